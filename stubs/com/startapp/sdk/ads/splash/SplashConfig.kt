// Stand-in for the StartApp ad SDK's splash settings (an ad service, not rebuilt here).
package com.startapp.sdk.ads.splash

class SplashConfig {

    var theme = Theme.GLOOMY

    enum class Theme { GLOOMY }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
