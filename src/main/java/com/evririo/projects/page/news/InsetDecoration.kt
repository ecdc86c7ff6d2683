/*
 * Compares each child's adapter position with the item count, so only the final item gets the
 * bottom offset. All other sides stay zero.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [insetBottom] pixels of space below the last item.
 */
class InsetDecoration : RecyclerView.ItemDecoration() {

    var insetBottom = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val last = parent.getChildAdapterPosition(view) == state.itemCount - 1
        outRect.set(0, 0, 0, if (last) insetBottom else 0)
    }

}
