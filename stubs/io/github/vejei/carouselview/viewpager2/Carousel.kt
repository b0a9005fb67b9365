// Replacement for the carousel library io.github.vejei.carouselview, which no registry serves:
// only the members that UIView calls, handing the paging on to androidx.viewpager2.
package io.github.vejei.carouselview.viewpager2

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/** An adapter whose pages repeat without end; each item binds page position % getPageCount(). */
abstract class InfiniteAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    abstract fun onCreatePageViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindPageViewHolder(holder: VH, position: Int)

    abstract fun getPageCount(): Int

    override fun getItemCount() = if (getPageCount() == 0) 0 else Int.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = onCreatePageViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = onBindPageViewHolder(holder, position % getPageCount())
}

/** A full-size pager around androidx's ViewPager2, which is final. */
class ViewPager2(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val pager = androidx.viewpager2.widget.ViewPager2(context)

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var adapter: RecyclerView.Adapter<*>?
        get() = pager.adapter
        set(value) {
            pager.adapter = value
        }

    /** Shows the given page at once. */
    fun setCurrentItem(item: Int) = pager.setCurrentItem(item, false)
}
