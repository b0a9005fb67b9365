// Replacement for the carousel library io.github.vejei.carouselview, which no registry serves:
// only the members that UIView calls.
package io.github.vejei.carouselview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** An adapter whose pages repeat without end; each item binds page position % getPageCount(). */
abstract class CarouselAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    abstract fun onCreatePageViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBindPageViewHolder(holder: VH, position: Int)

    abstract fun getPageCount(): Int

    override fun getItemCount() = if (getPageCount() == 0) 0 else Int.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = onCreatePageViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = onBindPageViewHolder(holder, position % getPageCount())
}
