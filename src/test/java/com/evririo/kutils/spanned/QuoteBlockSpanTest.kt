/*
 * Tests QuoteBlockSpan: its indent and alignment in a laid out paragraph, the filled rectangle
 * drawBackground paints behind a line, and the text size, colour and style updateDrawState
 * applies. A canvas that records each rectangle and its paint colour shows what is drawn, and a
 * span built with no arguments shows that unset values draw nothing and change nothing.
 */
package com.evririo.kutils.spanned

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuoteBlockSpanTest {
    private val quote = QuoteBlockSpan(paddingStart = 10.5f, paddingVertical = 4f, leadingMargin = 5f, fillColor = Color.GRAY,
        textColor = Color.BLUE, textSizeDp = 16f, textStyle = Typeface.BOLD, alignment = Layout.Alignment.ALIGN_CENTER)

    private fun layout(span: Any) = SpannableString("A quote").let {
        it.setSpan(span, 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        StaticLayout.Builder.obtain(it, 0, it.length, TextPaint(), 500).build()
    }

    @Test
    fun quoteIsIndentedAlignedAndFilledBehindItsLines() {
        val rects = mutableListOf<Pair<RectF, Int>>()
        val canvas = object : Canvas() {
            override fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) { rects += RectF(l, t, r, b) to p.color }
        }
        val layout = layout(quote)
        val paint = Paint().apply { color = Color.RED }
        quote.drawBackground(canvas, paint, 0, 500, 10, 20, 30, layout.text, 0, layout.text.length, 0)

        // paddingStart 10.5 plus leadingMargin 5 gives 15.5, which comes out as a paragraph left
        // of 16.
        assertEquals(16, layout.getParagraphLeft(0))
        assertEquals(Layout.Alignment.ALIGN_CENTER, layout.getParagraphAlignment(0))
        // The rectangle starts at paddingStart and widens the line by paddingVertical: top 10 - 4
        // = 6, bottom 30 + 4 = 34.
        assertEquals(listOf(RectF(10.5f, 6f, 500f, 34f) to Color.GRAY), rects)
        // The fill colour is used for drawing only; the caller's paint colour is left as it was.
        assertEquals(Color.RED, paint.color)
        QuoteBlockSpan().drawBackground(canvas, paint, 0, 500, 10, 20, 30, layout.text, 0, layout.text.length, 0)
        // With no fill colour the default span draws no rectangle.
        assertEquals(1, rects.size)
    }

    @Test
    fun quoteTextGetsItsSizeColourAndStyleOnlyWhereTheyAreSet() {
        val paint = TextPaint().apply { density = 2f; textSize = 10f; color = Color.RED }
        QuoteBlockSpan().updateDrawState(paint)
        assertEquals(10f, paint.textSize)
        assertEquals(Color.RED, paint.color)

        quote.updateDrawState(paint)
        // 16 dp times the paint's density of 2 gives 32.
        assertEquals(32f, paint.textSize)
        assertEquals(Color.BLUE, paint.color)
        assertEquals(Typeface.BOLD, paint.typeface.style)
    }
}
