/*
 * Forwards this activity's lifecycle calls to a UIView, which can intercept back presses.
 */
package com.dordemex.neon.car

import android.app.Activity
import android.os.Bundle
import com.dordemex.base.UIView

class MainActivity : Activity() {

    lateinit var view: UIView

    override fun onCreate(savedInstanceState: Bundle?) {
        view = UIView(this)
        // Called before super.onCreate, so the view sees saved state first.
        view.onPreCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        view.onCreateView()
    }

    override fun onBackPressed() {
        // A true result skips the default back action.
        if (view.onBackPressedHandled()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        view.onDestroyView()
        super.onDestroy()
    }
}
