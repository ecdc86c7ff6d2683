/*
 * Builds list formatting for Html.fromHtml by marking where li, ul and ol open with marker spans.
 * When an li closes, its marker is replaced by a ListItemSpan over the item's text. Ordered lists
 * keep a running count on their OrderedListSpan, and each closing item bumps that count to get its
 * number. The last marker of each kind stands for the innermost open element, so nesting depends
 * on tags closing in order.
 */
package com.evririo.kutils.spanned

import android.text.Editable
import android.text.Html
import android.text.Spannable
import org.xml.sax.XMLReader

@Suppress("NestedLambdaShadowedImplicitParameter")
internal class ListItemTagHandler : Html.TagHandler {

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag) {
            "li" -> {
                if (opening) {
                    // This zero-length marker records where the item's text begins.
                    output.setSpan(ListItem(), output.length, output.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    output.getLast(ListItem::class.java)?.let {
                        val start = output.getSpanStart(it)
                        output.removeSpan(it)

                        // Inside an open ol this bumps that list's counter, so items are numbered
                        // 1, 2, 3 in order. An item of a ul opened inside the ol gets a bullet.
                        val bullets = output.getLast(UnorderedList::class.java)
                        val itemSpan: ListItemSpan = output.getLast(OrderedListSpan::class.java)
                            ?.takeIf { bullets == null || output.getSpanStart(it) > output.getSpanStart(bullets) }?.let {
                            it.count++
                            ListItemSpan(orderIndex = it.count)
                        } ?: ListItemSpan()

                        // A leading margin applies to whole paragraphs, so the item is ended with
                        // a newline before its span is set.
                        if (output.lastOrNull() != '\n') {
                            output.append('\n')
                        }
                        output.setSpan(itemSpan, start, output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            "ul" -> {
                if (opening) {
                    output.setSpan(UnorderedList(), output.length, output.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                } else {
                    // Removing the marker ends the list, so later items no longer see it.
                    output.getLast(UnorderedList::class.java)?.let { output.removeSpan(it) }
                }
            }

            "ol" -> {
                if (opening) {
                    output.setSpan(OrderedListSpan(), output.length, output.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                } else {
                    output.getLast(OrderedListSpan::class.java)?.let {
                        output.removeSpan(it)
                    }
                }
            }
        }
    }

    /**
     * These marker types are private, so a getLast lookup by class finds only the markers this
     * handler set.
     */
    private class ListItem

    private class UnorderedList
}
