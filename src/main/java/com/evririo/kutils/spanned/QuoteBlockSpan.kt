/*
 * Styles a quoted block: it indents the lines, fills a background behind each line, and can change
 * text size, style, color and alignment. A fillColor, textColor or textStyle of 0, or a textSizeDp
 * of zero or less, leaves that property unchanged.
 */
package com.evririo.kutils.spanned

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan
import com.evririo.kutils.extention.dp

class QuoteBlockSpan(
    private val paddingStart: Float = 24f.dp,
    private val paddingVertical: Float = 12f.dp,
    private val leadingMargin: Float = 8f.dp,
    private val fillColor: Int = 0,
    private val textColor: Int = 0,
    private val textSizeDp: Float = -1f,
    private val textStyle: Int = 0,
    private val alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
) : MetricAffectingSpan(), AlignmentSpan, LineBackgroundSpan, LeadingMarginSpan {

    /**
     * For example, 8.5 plus 24.25 gives 32.75, which is rounded up to 33.
     */
    override fun getLeadingMargin(first: Boolean) = Math.ceil((leadingMargin + paddingStart).toDouble()).toInt()
    override fun getAlignment() = alignment

    /**
     * Draws nothing, so the margin only indents the text.
     */
    override fun drawLeadingMargin(c: Canvas?, p: Paint?, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence?, start: Int, end: Int, first: Boolean, layout: Layout?) {}

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val prevColor = p.color
        val prevStyle = p.style
        if (fillColor != 0) {
            p.color = fillColor
            p.style = Paint.Style.FILL
            // The rectangle starts paddingStart to the right of the line's left edge and reaches
            // paddingVertical above and below the line, so the fills of adjoining lines overlap.
            c.drawRect(left + paddingStart, top - paddingVertical, right.toFloat(), bottom + paddingVertical, p)
        }
        p.color = prevColor
        p.style = prevStyle
    }

    override fun updateDrawState(p: TextPaint) {
        // Size is applied here too, so text is drawn at the same size it was measured at.
        updateMeasureState(p)
        if (textStyle != 0) {
            p.typeface = Typeface.create(p.typeface, textStyle)
        }
        if (textColor != 0) {
            p.color = textColor
        }
    }

    override fun updateMeasureState(p: TextPaint) {
        if (textSizeDp > 0) {
            // Density converts dp to pixels, so 14 at density 2 gives 28.
            p.textSize = textSizeDp * p.density
        }
    }
}
