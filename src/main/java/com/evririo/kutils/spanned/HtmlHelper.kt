/*
 * Converts HTML to styled text after stripping the attributes from every tag except a and img,
 * then picks a list-aware tag handler by API level.
 */
package com.evririo.kutils.spanned

import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.text.Spannable

object HtmlHelper {
    @SuppressLint("InlinedApi")
    fun fromHtml(input: String): CharSequence {
        val whiteList = listOf("a", "img")
        val inputTrimmed = stripXmlAttributes(input.trim(), whiteList)
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(inputTrimmed, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM, DummyImageGetter(), ListItemTagHandlerV24())
        } else {
            Html.fromHtml(inputTrimmed, DummyImageGetter(), ListItemTagHandler())
        }).trim()
    }

    // Removes the attributes of every tag except the whitelisted ones
    fun stripXmlAttributes(input: String, whitelist: List<String>): String {
        // With ["a", "img"] this builds "(?!(a\s|img\s))", so "<p class=x>" becomes "<p>" and "<a
        // href=u>" is kept, while "<abbr title=t>" is stripped because the lookahead needs
        // whitespace after the name.
        val white = whitelist.joinToString("\\s|", "(?!(", "\\s))")
        val regex = """(<$white[^>\s]+) ([^>]+)>""".toRegex()
        return input.replace(regex, "$1>")
    }
}

fun <T> Spannable.getLast(kind: Class<T>): T? = getSpans(0, length, kind).lastOrNull()
