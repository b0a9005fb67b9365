/*
 * Checks the overlay panels and the menu on the theme screen. View all slides in the all-apps
 * panel and turns the more button into a close button. The menu shares a store link and opens the
 * policy page. Rate counts a rating and falls back to an https store link. Back closes the topmost
 * layer before finishing. A list that arrives after the screen is destroyed is only shown on the
 * next start. Panel closes are checked after finishSlides, since they only take effect when their
 * slide ends.
 */
package com.dordemex.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.neon.car.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PanelsTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun viewAllSlidesInAndMoreClosesIt() {
        val activity = startApp()
        val more = activity.view<ImageButton>(R.id.moreButton)
        activity.view<View>(R.id.viewAllButton).performClick()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.allView).visibility)
        // While allView is open the more button's icon is the close drawable, and it switches back
        // once the panel has closed.
        assertEquals(R.drawable.ic_close, shadowOf(more.drawable).createdFromResId)
        more.performClick()
        finishSlides(activity)
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.allView).visibility)
        assertEquals(R.drawable.ic_more_z, shadowOf(more.drawable).createdFromResId)
    }

    @Test
    fun moreMenuSharesTheStoreLinkAndOpensThePolicy() {
        val activity = startApp()
        activity.view<View>(R.id.moreButton).performClick()
        // Menu item 1 shares and item 2 opens the policy. Clicks are fed straight to the popup's
        // listener instead of through its views.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val click = shadowOf(menu).onMenuItemClickListener
        click.onMenuItemClick(menu.menu.findItem(1))
        // The started intent is a chooser, and the share intent travels inside it as EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Try this launcher theme: https://play.google.com/store/apps/details?id=com.dordemex.neon.car", share.getStringExtra(Intent.EXTRA_TEXT))
        click.onMenuItemClick(menu.menu.findItem(2))
        assertEquals("https://privacy-policy.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun rateNowCountsAndOpensTheStoreOverHttpsWithoutAMarketApp() {
        val activity = startApp()
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // https store link registered next can start, so the market link has to fail.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dordemex.neon.car"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        activity.view<View>(R.id.rates_button).performClick()
        assertEquals("Rate now", activity.view<Button>(R.id.positiveButton).text)
        activity.view<View>(R.id.positiveButton).performClick()
        // A tap on Rate now counts one rating and stores when it happened, even when the store is
        // reached over https.
        assertEquals(1, pref.getInt("key_counting", 0))
        assertTrue(pref.getLong("key_rtimestamps", 0) > 0)
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
        activity.view<View>(R.id.cancelButton).performClick()
        finishSlides(activity)
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.rateView).visibility)
    }

    @Test
    fun backClosesTheTopLayerThenLeaves() {
        val activity = startApp()
        activity.view<View>(R.id.viewAllButton).performClick()
        activity.view<View>(R.id.rates_button).performClick()
        // Back closes rateView first and allView second, as the rate panel lies on top.
        for (layer in listOf(R.id.rateView, R.id.allView)) {
            activity.onBackPressed()
            finishSlides(activity)
            assertEquals(View.INVISIBLE, activity.view<View>(layer).visibility)
        }
        val strip = activity.view<RecyclerView>(R.id.carouselView)
        waitFor("thumbnails shown") { strip.childCount > 0 }
        strip.getChildAt(0).performClick()
        // fullView closes with no slide, so finishSlides is not needed here. The activity finishes
        // only on the next back, when no layer is open.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.fullView).visibility)
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aListThatComesAfterTheScreenIsGoneWaitsForTheNextStart() {
        val connected = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network().setActiveNetworkInfo(null)
        // Built offline, the screen loads no list while it is alive.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val more = screen.get().view<RecyclerView>(R.id.moreRecyclerView)
        screen.pause().stop().destroy()
        network().setActiveNetworkInfo(connected)
        // This load runs after the destroyed screen is gone, with the network restored.
        UIViewController.load()
        waitFor("list downloaded") { File(screen.get().externalCacheDir, "listadeaplicaciones").exists() }
        // The sleep and idle let any posted result reach the old adapter. That adapter must stay
        // empty.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, more.adapter!!.itemCount)
        // After freshProcess the next start shows all three rows.
        freshProcess()
        val again = startApp().view<RecyclerView>(R.id.moreRecyclerView)
        waitFor("list shown on the next start") { again.childCount == 3 }
    }
}
