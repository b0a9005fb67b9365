/*
 * Fills two RecyclerViews with a list of theme apps, fetched as JSON over HTTPS or read from a
 * cache file, and runs the theme-apply and rate-popup flow. setupAdapter must run first: it binds
 * the UIView, preferences and both adapters, then calls load. load works on a background thread,
 * parse fills the shared items list and reads a launcher package and action pair, and the UI
 * thread then hands items to both adapters. actionTap sends that pair as an intent and stores the
 * apply time, which isRatePopupDue reads on the next setup, while dispose sets destroyed so a
 * pending result is dropped.
 */
package com.dordemex.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.io.File
import java.net.URL
import java.util.Collections
import javax.net.ssl.HttpsURLConnection

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

object UIViewController {

    private lateinit var uiView: UIView

    private lateinit var adapter: MoreAdapter

    private lateinit var allAdapter: AllAdapter

    /**
     * Stays blank until parse decodes a valid two-part pair, so actionTap treats blank as nothing
     * loaded yet.
     */
    internal var LAUNCHER_PACKAGE = ""

    internal var THEME_CHANGE = ""

    /**
     * Written by parse on the worker thread and read on the UI thread, hence the synchronized
     * list; it outlives each setupAdapter call because it lives in the object.
     */
    private val items = Collections.synchronizedList(mutableListOf<Model>())

    private lateinit var pref: SharedPreferences

    /**
     * actionTap writes the apply time and showRatePopup writes the show time, while the public
     * rate keys are only read here, apart from actionTap resetting the count to 0.
     */
    private const val KEY_APPLY_TIME = "key_atimestamps"
    const val KEY_RATE_TIME = "key_rtimestamps"
    private const val KEY_RATE_SHOW_TIME = "key_timestamps"
    const val KEY_RATE_COUNT = "key_counting"

    /**
     * Computed once per setupAdapter and cleared by showRatePopup, so the popup shows at most once
     * per setup.
     */
    private var canShowPopup = false

    private var thread: Thread? = null

    internal var destroyed = false

    /**
     * Resets destroyed before starting load, so a controller disposed earlier can be set up again.
     */
    internal fun setupAdapter(uiView: UIView) {
        this.uiView = uiView
        destroyed = false
        pref = PreferenceManager.getDefaultSharedPreferences(this.uiView.activity)
        adapter = MoreAdapter(this.uiView)
        allAdapter = AllAdapter(this.uiView)
        this.uiView.allRecyclerview.adapter = allAdapter
        this.uiView.moreRecyclerview.adapter = adapter
        canShowPopup = isRatePopupDue()
        load()
    }

    internal fun load() {
        // Items kept from an earlier run are reused without network access, and this path never
        // checks the popup.
        if (items.isNotEmpty()) {
            adapter.setModels(items)
            allAdapter.setModels(items)
            return
        }

        thread = thread {
            try {
                val file = File(uiView.activity.externalCacheDir, "listadeaplicaciones")

                // With the network off the result is empty, which sends control to the cached file
                // below.
                val downloaded = if (isNetworkSettingsON(uiView.activity)) {
                    (URL(System.getProperty("list.url", "https://203.0.113.10/listadeaplicaciones.json")).openConnection() as HttpsURLConnection)
                        .inputStream.bufferedReader().use { it.readText() }
                } else {
                    ""
                }

                // Fall back to the cached copy when nothing was downloaded
                val message = if (downloaded.isBlank()) {
                    // With nothing downloaded and no cache, the thread ends without touching the
                    // adapters or the popup.
                    if (!file.exists()) return@thread
                    file.readText()
                } else downloaded

                // JSONObject throws on text that is not valid JSON, so the outer catch skips
                // writeText and the cache keeps its last good copy.
                if (message.isNotBlank()) {
                    parse(JSONObject(message))
                    file.writeText(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Checked twice, because dispose may run between posting the runnable and its run on
            // the UI thread.
            if (destroyed) return@thread
            uiView.activity.runOnUiThread {
                if (destroyed) return@runOnUiThread
                adapter.setModels(items)
                allAdapter.setModels(items)
                if (canShowPopup) showRatePopup()
            }
        }
    }

    internal fun parse(json: JSONObject) {

        // "sign" holds a Base64 encoded "package:action" pair
        try {
            val sig = String(Base64.decode(json.getString("sign"), Base64.DEFAULT))
            if (sig.contains(":")) {
                // For "a:b" this gives two parts, but "a:b:c" gives three and leaves the previous
                // values unchanged.
                val args = sig.split(":")
                if (args.size == 2) {
                    LAUNCHER_PACKAGE = args[0]
                    THEME_CHANGE = args[1]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {

            val arr = json.getJSONArray("themes")

            synchronized(items) {
                // Clearing and refilling happen under one lock, so a reader of the synchronized
                // list never sees a half-built list.
                items.clear()

                for (i in 0 until arr.length()) {
                    // A bad entry only skips itself, and the loop goes on with the next index.
                    try {
                        val theme = arr.getJSONObject(i)

                        val model = toModel(theme)

                        // Apps already installed on the device are left out of the list.
                        if (!isApplicationPackageInstalled(uiView.activity, model.pname)) items.add(model)

                    } catch (e: JSONException) {

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shares the binding and click behaviour of MoreAdapter and differs only in its item layout.
     */
    internal open class AllAdapter(uiView: UIView): MoreAdapter(uiView) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.view_all_item, parent, false))
        }
    }

    internal open class MoreAdapter(val uiView: UIView) : RecyclerView.Adapter<MoreAdapter.Holder>() {

        private val models = mutableListOf<Model>()

        /**
         * Copies the list, so changes to items do not reach this adapter until the next call.
         */
        fun setModels(items: List<Model>) {
            models.clear()
            models.addAll(items)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.view_more_item, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(models[position])
            // A tap opens the store page for that item's package.
            holder.itemView.setOnClickListener { redirectApp(models[position]) }
        }

        override fun getItemCount(): Int {
            return models.size
        }

        private fun redirectApp(item: Model) {
            try {
                // The market URI is tried first, and if starting it throws, the web URL is opened
                // instead.
                UIViewController.uiView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${item.pname}")))
            } catch (e: Exception) {
                UIViewController.uiView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${item.pname}")))
            }
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val image = itemView.findViewById<ImageView>(R.id.imageview)
            private val text = itemView.findViewById<TextView>(R.id.texview)

            fun bind(model: Model) {
                Picasso.with(itemView.context).load(model.url).into(image)
                text.text = model.name
            }
        }
    }

    /**
     * Only name, pname and url are read here, and dl and time keep their defaults unless given.
     */
    internal data class Model (
    val name: String,
    val pname: String,
    val url: String,
    val dl: Int = 500,
    val time: Long = 0)

    /**
     * After this, load's result is discarded both before and after it is posted to the UI thread.
     */
    fun dispose() {
        try {
            if (thread != null && thread!!.isAlive) thread!!.interrupt()
        } catch (e: Exception){}
        destroyed = true
    }

    internal fun actionTap() {
        // A blank package means parse never got a pair, so error1 is shown when the network is on
        // and error2 when it is off.
        if (LAUNCHER_PACKAGE.isBlank()) {
            if (isNetworkSettingsON(uiView.activity.applicationContext)) uiView.error1()
            else uiView.error2()
        } else {
            if (isApplicationPackageInstalled(uiView.activity, LAUNCHER_PACKAGE)) {
                try {
                    // THEME_CHANGE serves as the intent action, sent to LAUNCHER_PACKAGE with this
                    // app's package name as an extra.
                    val intent = Intent(THEME_CHANGE)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setPackage(LAUNCHER_PACKAGE)
                    intent.putExtra("package", uiView.activity.packageName)
                    uiView.activity.startActivity(intent)

                    // A new apply time newer than the rate time, with the count reset to 0, lets
                    // isRatePopupDue pass on a later setup.
                    pref.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).putInt(KEY_RATE_COUNT, 0).apply()

                    uiView.activity.finishAffinity()

                } catch (e: Exception) {
                    uiView.error1()
                }
            } else uiView.noLauncher()
        }
    }

    /**
     * The app's package name is copied to the clipboard only when the market URI starts without
     * throwing.
     */
    internal fun installLauncher(appPackageName: String) {
        try {
            uiView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            val clipboard = uiView.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("package", uiView.activity.packageName)
            clipboard.setPrimaryClip(clip)
        } catch (anfe: Exception){
            uiView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    // The rate popup may show once an apply happened after the last rating,
    // at most a few times and not more often than once an hour
    private fun isRatePopupDue(): Boolean {
        // No apply ever recorded means no popup.
        if (pref.getLong(KEY_APPLY_TIME, 0) == 0L) return false
        if (pref.getLong(KEY_APPLY_TIME, 0L) > pref.getLong(KEY_RATE_TIME, 0L)) {
            // A count of 4 or more blocks the popup, while 3 still allows it.
            if (pref.getInt(KEY_RATE_COUNT, 0) > 3) return false
            val timestamps = pref.getLong(KEY_RATE_SHOW_TIME, 0L)
            val current = System.currentTimeMillis()
            // The window is 3,600,000 ms, so a popup shown at 10:00 blocks another at 10:59 and
            // allows one after 11:00.
            return current - timestamps > (60 * 60 * 1000)
        }
        return false
    }

    internal fun showRatePopup() {
        // Clearing the flag first stops a second load result from showing the popup again.
        canShowPopup = false
        pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()
        uiView.showRate()
    }
}
