/*
 * Checks the first screen a start shows: three carousel pages, the three buttons' labels, every
 * overlay hidden, and then the three promoted apps once the list arrives.
 */
package com.dordemex.base

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun startShowsTheThemeScreen() {
        val activity = startApp()
        val strip = activity.view<RecyclerView>(R.id.carouselView)
        // The page count is already 3 right after setup, before any thumbnail has loaded.
        assertEquals(3, (strip.adapter as UIView.PageAdapter).getPageCount())
        waitFor("thumbnails shown") { strip.childCount > 0 }
        assertEquals("Apply", activity.view<Button>(R.id.applyButton).text)
        assertEquals("Rate", activity.view<Button>(R.id.rates_button).text)
        assertEquals("View all", activity.view<Button>(R.id.viewAllButton).text)
        // The full pager, the all-apps panel and the rate dialog all start hidden, but are
        // INVISIBLE rather than GONE.
        for (id in listOf(R.id.fullView, R.id.allView, R.id.rateView)) {
            assertEquals(View.INVISIBLE, activity.view<View>(id).visibility)
        }
        waitFor("promoted apps shown") { activity.view<RecyclerView>(R.id.moreRecyclerView).childCount == 3 }
    }
}
