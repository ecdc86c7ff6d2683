/*
 * On API 24 and later the framework already turns li into BulletSpan, so this handler only records
 * ol ranges. Once the closing html tag arrives, it swaps every bullet for a ListItemSpan. Each ol
 * becomes an OrderedListSpan whose count numbers the items found inside it.
 */
package com.evririo.kutils.spanned

import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.BulletSpan
import org.xml.sax.XMLReader

@Suppress("NestedLambdaShadowedImplicitParameter")
internal class ListItemTagHandlerV24 : Html.TagHandler {
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            "ol" -> {
                val len = output.length
                if (opening) {
                    // A marker is set here instead of the OrderedListSpan, so the final span can
                    // be placed with its real end once the list closes.
                    output.setSpan(OrderedList(), len, len, Spannable.SPAN_MARK_MARK)
                } else {
                    output.getLast(OrderedList::class.java)?.let {
                        val start = output.getSpanStart(it)
                        output.removeSpan(it)
                        // Covering the range from start to the closing position lets
                        // replaceHtmlBullets find the list by range.
                        output.setSpan(
                            OrderedListSpan(),
                            start,
                            len,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            "html" -> {
                if (!opening) {
                    replaceHtmlBullets(output)
                }
            }
        }
    }

    // Replaces the framework bullets with list item spans, numbered inside ordered lists
    fun replaceHtmlBullets(text: Spannable): Spanned = text.apply {
        getSpans(0, length, BulletSpan::class.java).also {
            if (it.size > 1) {
                // Sorting by start makes the counts follow document order, so items at 0, 5 and 10
                // of one ol get 1, 2 and 3.
                it.sortBy { getSpanStart(it) }
            }
        }.forEach {
            val start = getSpanStart(it)
            val end = getSpanEnd(it)
            // Uses the innermost ordered list that holds the item's start, so items outside any ol,
            // and an item that only holds a nested ol, stay bullets.
            val orderedListSpan =
                getSpans(start, end, OrderedListSpan::class.java).firstOrNull { getSpanStart(it) <= start }

            var listItemSpan: ListItemSpan = orderedListSpan?.let {
                it.count++
                ListItemSpan(orderIndex = it.count)
            } ?: ListItemSpan()

            // Reusing the bullet's flags keeps the new span's behavior on later edits the same.
            setSpan(listItemSpan, start, end, getSpanFlags(it))
            removeSpan(it)
        }
    }

    private class OrderedList
}
