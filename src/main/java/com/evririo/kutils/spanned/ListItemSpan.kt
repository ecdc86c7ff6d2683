/*
 * Draws the marker of one list item in its leading margin: a filled circle when orderIndex is -1,
 * otherwise the text "n." with the item's number. The paint's style and color are changed only for
 * drawing and are restored afterwards, so the following text keeps its look.
 */
package com.evririo.kutils.spanned

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import com.evririo.kutils.extention.dp

class ListItemSpan(
    private var radius: Float = 3f.dp,
    private var margin: Float = 32f.dp,
    private var color: Int? = null,
    private var orderIndex: Int = -1
) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int {
        // Rounded up, so a fractional margin such as 31.4 px still reserves 32 px.
        return Math.ceil(margin.toDouble()).toInt()
    }

    override fun drawLeadingMargin(c: Canvas,
                                   p: Paint,
                                   x: Int,
                                   dir: Int,
                                   top: Int,
                                   baseline: Int,
                                   bottom: Int,
                                   text: CharSequence,
                                   start: Int,
                                   end: Int,
                                   first: Boolean,
                                   layout: Layout) {
        // The marker is drawn only on the line where this span starts, so the wrapped lines of an
        // item get no second marker.
        if ((text as Spanned).getSpanStart(this) == start) {
            val style = p.style
            val oldColor = p.color
            p.style = Paint.Style.FILL
            color?.let {
                p.color = it
            }

            if (orderIndex == -1) {
                // With a 32 px margin, the bullet's center sits about 10.7 px plus the radius in
                // from x, on the side that dir selects.
                val marginBullet = (getLeadingMargin(first).toFloat() / 3)
                c.drawCircle(x + dir * (marginBullet + radius),
                    ((top + bottom) / 2.0f) - radius, radius, p)

            } else {
                // Numbers are centered on the width of a two-digit label
                val mMarginOrderList = 10
                val stringOrderList = mMarginOrderList.toString() + "."
                val orderTextWidth = p.measureText(stringOrderList)
                // With a 32 px margin and a 20 px wide label, the label starts 6 px in from x, and
                // dir flips the offset for right-to-left text.
                val orderListPosition: Float = x + dir * (getLeadingMargin(first) / 2f - orderTextWidth / 2)
                c.drawText("$orderIndex.", orderListPosition, baseline.toFloat(), p)
            }

            p.color = oldColor
            p.style = style
        }
    }
}
