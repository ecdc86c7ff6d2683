/*
 * Marks pinned items in a RecyclerView with a tinted pin icon. An item counts as pinned when its
 * view holder is a StickyViewHolder whose isSticky returns true. getItemOffsets adds no offsets,
 * but it widens the right padding of pinned items so their content leaves room for the icon.
 * onDrawOver then draws the icon in each pinned item's top-right corner.
 */
package com.evririo.projects.page.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.colorize
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.vanoord.R
import kotlin.math.max

class StickyItemDecoration(context: Context, icRes: Int = R.drawable.ic_sticky_pin, private val size: Int = 15f.dp().toInt(), private val margin: Int = 16f.dp().toInt()) :
    RecyclerView.ItemDecoration() {

    /**
     * The drawable is asserted non-null, so a missing resource throws when the decoration is
     * constructed.
     */
    private val icon: Drawable = ContextCompat.getDrawable(context, icRes)!!
                .colorize(ContextCompat.getColor(context, R.color.ic_sticky_tint))

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        var view: View

        repeat(parent.childCount) {
            view = parent.getChildAt(it)
            val viewHolder = parent.getChildViewHolder(view)
            if (viewHolder is StickyViewHolder && viewHolder.isSticky()) {
                // Pin icon in the top-right corner of the item
                val x = view.right - margin
                val y = view.top + margin
                icon.setBounds(x - size, y, x, y + size);
                icon.draw(canvas)
            }
        }

    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)
        val viewHolder = parent.getChildViewHolder(view)
        if (viewHolder is StickyViewHolder && viewHolder.isSticky()) {
            // Padding only grows here: a larger existing right padding is kept, and a smaller one
            // becomes size plus margin.
            view.updatePadding(right = max(view.paddingRight, size + margin))
        }
    }
}
