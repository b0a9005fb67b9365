/*
 * Helpers for the theme screen that build a list entry from JSON, tell whether a network is
 * connected, and tell whether a package is installed.
 */
package com.dordemex.base

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

import org.json.JSONObject

internal fun toModel(json: JSONObject): UIViewController.Model {
    // getString throws JSONException when name, pname or url is absent, so one such object fails
    // the whole call.
    return UIViewController.Model(json.getString("name"), json.getString("pname"), json.getString("url"))
}

internal fun isNetworkSettingsON(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null activeNetworkInfo, as when there is no network, gives false instead of throwing.
    return manager.activeNetworkInfo?.isConnected == true
}

internal fun isApplicationPackageInstalled(context: Context, packageName: String): Boolean {
    return try {
        // Only whether the lookup succeeds matters here, so flags 0 ask for no extra package data.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
