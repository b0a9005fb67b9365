/*
 * Checks the thumbnail strip and the full-screen pager it opens. One test taps a partly hidden
 * thumbnail, expects the pager at that page, then taps the page to close it and expects the strip
 * to scroll that page fully into view. The other binds a position far past the page count on a
 * loose adapter, showing that the repeat wraps back to a real page.
 */
package com.dordemex.base

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarouselTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun thumbnailOpensFullPagerAtItsPageAndBackScrollsTheStrip() {
        val activity = startApp()
        val strip = activity.view<RecyclerView>(R.id.carouselView)
        // The second thumbnail's drawable and a settled layout are awaited, so that the visible
        // positions read next are final.
        waitFor("thumbnails shown") { strip.childCount > 1 && (strip.getChildAt(1) as ImageView).drawable != null && !strip.isLayoutRequested }
        val layout = strip.layoutManager as LinearLayoutManager
        // The first page that the strip does not show whole.
        val page = layout.findLastCompletelyVisibleItemPosition() + 1
        strip.findViewHolderForAdapterPosition(page)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.fullView).visibility)
        val pager = activity.view<ViewPager2>(R.id.carouselViewFull)
        assertEquals(page, pager.currentItem)
        // A ViewPager2 holds its pages in an inner RecyclerView, which is its first child.
        val pages = pager.getChildAt(0) as RecyclerView
        waitFor("full page shown") { (pages.findViewHolderForAdapterPosition(page)?.itemView as ImageView?)?.drawable != null }
        pages.findViewHolderForAdapterPosition(page)!!.itemView.performClick()
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.fullView).visibility)
        // Closing the pager scrolls the strip until the tapped page is the last fully visible one.
        waitFor("strip scrolled to the page") { layout.findLastCompletelyVisibleItemPosition() == page }
    }

    @Test
    fun anItemPastTheLastPageBindsItsPage() {
        val strip = startApp().view<RecyclerView>(R.id.carouselView)
        var tapped = -1
        val adapter = UIView.PageAdapter(false) { tapped = it }
        // itemCount is Int.MAX_VALUE whenever there are pages, so positions run far beyond the
        // page count.
        assertTrue(adapter.itemCount > adapter.getPageCount())
        val holder = adapter.onCreateViewHolder(strip, 0)
        // The position 3001 is bound as 3001 % 3 = 1, because the strip has three pages, so the
        // click reports page 1.
        adapter.onBindViewHolder(holder, 3 * 1000 + 1)
        holder.itemView.performClick()
        assertEquals(1, tapped)
    }
}
