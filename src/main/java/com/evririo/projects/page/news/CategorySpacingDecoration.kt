/*
 * Adds top spacing above list items whose view holder class is one of the given classes, but not
 * above the first adapter position.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.vanoord.R

class CategorySpacingDecoration(
    private vararg val spaceBefore: Class<out RecyclerView.ViewHolder>
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)

        // The class must match exactly; a subclass of a listed holder class gets no spacing.
        parent.getChildViewHolder(view)?.let { holder ->
            if (holder.javaClass in spaceBefore && holder.adapterPosition > 0) {
                outRect.top = parent.resources.getDimensionPixelOffset(R.dimen.news_category_spacing)
            }
        }
    }

}
