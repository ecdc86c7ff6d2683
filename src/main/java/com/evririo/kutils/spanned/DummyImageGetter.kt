/*
 * Answers every image request with one shared transparent drawable, so img tags show nothing
 * visible.
 */
package com.evririo.kutils.spanned

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html

internal class DummyImageGetter : Html.ImageGetter {
    private val emptyDrawable = ColorDrawable(Color.TRANSPARENT)
    override fun getDrawable(source: String?) = emptyDrawable
}
