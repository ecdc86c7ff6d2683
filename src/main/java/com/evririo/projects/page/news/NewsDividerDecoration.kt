/*
 * Draws horizontal divider lines over a news list after its items are drawn. For each visible
 * child it picks a line by adapter position and holder type. The line is full width at the top or
 * bottom of the child's decorated bounds, or indented between two consecutive news items.
 */
package com.evririo.projects.page.news

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.dp
import kotlin.math.ceil

class NewsDividerDecoration(color: Int, width: Float) : RecyclerView.ItemDecoration() {
    private val dividerPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        this.color = color
        // drawLine uses the stroke width as the line thickness in pixels.
        strokeWidth = width
    }

    /**
     * Reused for each child; getDecoratedBoundsWithMargins overwrites it.
     */
    private val bounds = Rect()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(view)
            parent.getDecoratedBoundsWithMargins(view, bounds)


            // Only the first matching branch draws, so the item at position 0 gets just its top
            // line whatever its type.
            when {
                // The line moves down by half the stroke, rounded up, so its upper half is not cut
                // off; e.g. width 3 gives 2 pixels.
                holder.adapterPosition == 0 ->
                    drawDivider(c, bounds.top + ceil(dividerPaint.strokeWidth.times(0.5F)).toInt(), indent = false)

                holder is NewsHeaderViewHolder ->
                    drawDivider(c, bounds.bottom, indent = false)

                holder is NewsReadMoreViewHolder ->
                    drawDivider(c, bounds.top, indent = false)

                // The previous holder is found only if it is laid out; when it is not, no line is
                // drawn.
                holder is NewsPageViewHolder &&
                        parent.findViewHolderForAdapterPosition(holder.adapterPosition - 1) is NewsPageViewHolder ->
                    drawDivider(c, bounds.top, indent = true)

            }

        }

    }

    /**
     * Indented lines start 16 dp from the left; every line runs to the canvas's right edge.
     */
    private fun drawDivider(c: Canvas, y: Int, indent: Boolean) =
        c.drawLine(if (indent) 16F.dp else 0F, y.toFloat(), c.width.toFloat(), y.toFloat(), dividerPaint)
}
