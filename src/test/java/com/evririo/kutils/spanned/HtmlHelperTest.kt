/*
 * Tests HtmlHelper.fromHtml on lists and attributes. The items helper lays the result out, then
 * for each ListItemSpan in text order calls drawLeadingMargin on a canvas that records the last
 * text drawn or a bullet circle, and pairs that label with the item's first line of text. The
 * tests check numbering per ordered list, bullets for unordered ones, the plain text produced, and
 * that only link attributes survive.
 */
package com.evririo.kutils.spanned

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlHelperTest {
    /** Each list item's text with what it draws in its margin: its number, or "•" for a bullet. */
    private fun items(html: String): List<String> {
        val text = HtmlHelper.fromHtml(html) as Spanned
        // A layout is needed because drawLeadingMargin takes one.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 500).build()
        return text.getSpans(0, text.length, ListItemSpan::class.java).sortedBy { text.getSpanStart(it) }.map { span ->
            var label = ""
            val canvas = object : Canvas() {
                override fun drawText(t: String, x: Float, y: Float, p: Paint) { label = t }
                override fun drawCircle(cx: Float, cy: Float, radius: Float, p: Paint) { label = "•" }
            }
            val start = text.getSpanStart(span)
            // Drawn as the first line of the item, so the number or bullet is painted.
            span.drawLeadingMargin(canvas, Paint(), 0, 1, 0, 10, 20, text, start, text.getSpanEnd(span), true, layout)
            "$label ${text.substring(start, text.getSpanEnd(span)).substringBefore('\n')}"
        }
    }

    @Test
    fun orderedItemsAreNumberedAndUnorderedOnesGetBullets() {
        val html = "<ol><li>one</li><li>two</li></ol><ul><li>dot</li></ul>"

        assertEquals(listOf("1. one", "2. two", "• dot"), items(html))
        // The lists are separated by a blank line, and the margin labels are not part of the text.
        assertEquals("one\ntwo\n\ndot", HtmlHelper.fromHtml(html).toString())
    }

    @Test
    fun aNestedOrderedListCountsOnlyItsOwnItems() {
        // The inner ordered list counts from 1 using only its own items, and the outer items keep
        // their bullets.
        assertEquals(listOf("• a", "1. b", "2. c", "• d"),
            items("<ul><li>a<ol><li>b</li><li>c</li></ol></li><li>d</li></ul>"))
    }

    @Test
    fun attributesAreDroppedExceptOnLinks() {
        val text = HtmlHelper.fromHtml("""<p><span style="color:#ff0000">red</span> <a href="https://example.com/" class="c">link</a></p>""") as Spanned

        assertEquals("red link", text.toString())
        // The inline colour style is dropped, so no colour span is made.
        assertEquals(0, text.getSpans(0, text.length, ForegroundColorSpan::class.java).size)
        assertEquals("https://example.com/", text.getSpans(0, text.length, URLSpan::class.java).single().url)
    }
}
