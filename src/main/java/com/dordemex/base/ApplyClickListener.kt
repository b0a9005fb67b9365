/*
 * Forwards each tap on the apply button to UIViewController.actionTap.
 */
package com.dordemex.base

import android.view.View

internal object ApplyClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        UIViewController.actionTap()
    }
}
