// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): it lets the app's code run
// and shows no ads.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun init(context: Context, appId: String, returnAds: Boolean) {}
}

object StartAppAd {
    /**
     * Does nothing here, while the StartApp SDK shows a splash ad.
     */
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {}

    fun showAd(context: Context) {}
}
