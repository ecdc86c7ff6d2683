/*
 * Draws a horizontal line along the bottom of each visible RecyclerView item, over the item
 * content, using a filled paint with the given color and stroke width.
 */
package com.evririo.projects.page.news

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.dp

class SimpleDividerDecoration(private val color: Int, private val width: Float, private val isShort: Boolean): RecyclerView.ItemDecoration() {

    private val dividerPaint = Paint().apply {
        style = Paint.Style.FILL
        color = this@SimpleDividerDecoration.color
        strokeWidth = width
    }

    private val bounds = Rect()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        repeat(parent.childCount) {
            val view = parent.getChildAt(it)
            // These bounds include item decorations and margins, so the line sits at the bottom
            // edge of the whole decorated area.
            parent.getDecoratedBoundsWithMargins(view, bounds)

            // Short dividers start 16dp in from the left; both kinds run to the full canvas width.
            val left = if (isShort) 16f.dp() else 0f
            c.drawLine(left, bounds.bottom.toFloat(), c.width.toFloat(), bounds.bottom.toFloat(), dividerPaint)

        }
    }

}
