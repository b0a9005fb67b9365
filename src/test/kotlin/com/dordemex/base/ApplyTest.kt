/*
 * Drives the Apply and Rate flows through the real screen: apply with the launcher installed,
 * apply with the launcher missing, apply before any list has loaded (offline and online), and when
 * the rate dialog may open. Each test starts from freshProcess, which resets UIViewController's
 * static list and launcher fields. The default preferences are not reset, so tests seed them with
 * the counters and timestamps the screen reads.
 */
package com.dordemex.base

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.neon.car.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplyTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The screen keeps its rate count and its apply, rate and dialog timestamps in this same
     * store, so the tests can seed it and read it back.
     */
    private val pref = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = freshProcess()

    /**
     * Three rows in moreRecyclerView mean the served list has arrived. The tests below need the
     * launcher package that comes with that list.
     */
    private fun startWithList(): MainActivity {
        val activity = startApp()
        waitFor("list loaded") { activity.view<RecyclerView>(R.id.moreRecyclerView).childCount == 3 }
        return activity
    }

    private fun dialogTitle(activity: MainActivity): String? =
        activity.view<TextView>(R.id.dialog_title).text.toString().takeIf { activity.view<View>(R.id.rateView).visibility == View.VISIBLE }

    @Test
    fun installedLauncherGetsTheTheme() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.launcher" })
        // A nonzero count is seeded here so that a successful apply can be seen to reset it to 0.
        pref.edit().putInt(UIViewController.KEY_RATE_COUNT, 2).apply()
        val activity = startWithList()
        activity.view<View>(R.id.applyButton).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.launcher.APPLY_THEME", sent.action)
        assertEquals("com.example.launcher", sent.`package`)
        assertEquals("com.dordemex.neon.car", sent.getStringExtra("package"))
        // assertEquals on the whole flags value means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sent.flags)
        assertTrue(pref.getLong("key_atimestamps", 0) > 0)
        assertEquals(0, pref.getInt(UIViewController.KEY_RATE_COUNT, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingLauncherIsOfferedFromTheStore() {
        val activity = startWithList()
        activity.view<View>(R.id.applyButton).performClick()
        assertEquals(app.getString(R.string.head_label_launcher), dialogTitle(activity))
        activity.view<View>(R.id.positiveButton).performClick()
        assertEquals(Uri.parse("market://details?id=com.example.launcher"), shadowOf(activity).nextStartedActivity.data)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Besides the store page, the apply leaves this theme's own package name on the clipboard.
        assertEquals("com.dordemex.neon.car", clip.getItemAt(0).text)
    }

    @Test
    fun withoutListOfflineRetryLoadsIt() {
        // The connected info is saved so the test can restore it after starting offline.
        val connected = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network().setActiveNetworkInfo(null)
        val activity = startApp()
        activity.view<View>(R.id.applyButton).performClick()
        assertEquals(app.getString(R.string.message_label_error2), activity.view<TextView>(R.id.dialog_content).text)
        network().setActiveNetworkInfo(connected)
        activity.view<View>(R.id.positiveButton).performClick()
        // The retry succeeds only because the network was restored before positiveButton was
        // tapped. Loading the list also sets the launcher package.
        waitFor("list loaded") { activity.view<RecyclerView>(R.id.moreRecyclerView).childCount == 3 }
        assertEquals("com.example.launcher", UIViewController.LAUNCHER_PACKAGE)
    }

    @Test
    fun withoutListOnlineOkClosesTheError() {
        // An HTTPS URL on a closed loopback port makes the load fail while the network is up. That
        // gives error1, whereas the offline case gives error2.
        System.setProperty("list.url", "https://127.0.0.1:1/listadeaplicaciones.json")
        val activity = startApp()
        activity.view<View>(R.id.applyButton).performClick()
        assertEquals(app.getString(R.string.message_label_error1), activity.view<TextView>(R.id.dialog_content).text)
        activity.view<View>(R.id.positiveButton).performClick()
        // The dialog only goes invisible once its slide ends, and finishSlides forces that end.
        finishSlides(activity)
        assertEquals(null, dialogTitle(activity))
    }

    @Test
    fun rateDialogOpensOnTheStartAfterAnApplyButNotTwiceInAnHour() {
        val now = System.currentTimeMillis()
        // An apply 1 s ago plus a count of 3 makes the next start open the rate dialog.
        pref.edit().putLong("key_atimestamps", now - 1000).putInt(UIViewController.KEY_RATE_COUNT, 3).apply()
        val first = startWithList()
        assertEquals(app.getString(R.string.head_label_rate), dialogTitle(first))
        // key_timestamps records when the dialog was shown, and it is at least the test's start
        // time.
        assertTrue(pref.getLong("key_timestamps", 0) >= now)
        // freshProcess clears the static state but keeps preferences, so the second start sees
        // key_timestamps from under an hour ago and shows nothing.
        freshProcess()
        val second = startWithList()
        assertEquals(null, dialogTitle(second))
    }
}
