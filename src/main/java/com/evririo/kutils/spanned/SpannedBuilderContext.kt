/*
 * Wraps a SpannableStringBuilder with helpers that add line breaks only where needed.
 */
package com.evririo.kutils.spanned

import android.text.SpannableStringBuilder

class SpannedBuilderContext(text: CharSequence) {

    val builder = SpannableStringBuilder(text)

    fun append(text: CharSequence) {
        builder.append(text)
    }

    fun newline() {
        builder.append("\n")
    }

    /**
     * "abc" becomes "abc\n\n", while an empty builder gets a single "\n".
     */
    fun blankLine() {
        requireNewline()
        newline()
    }

    fun requireNewline() {
        if (builder.isNotEmpty() && builder.last() != '\n') newline()
    }
}
