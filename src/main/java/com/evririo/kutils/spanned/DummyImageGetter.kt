package com.evririo.kutils.spanned

import android.graphics.drawable.ColorDrawable
import android.text.Html

internal class DummyImageGetter : Html.ImageGetter {
    /**
     * Every img renders as this one shared transparent drawable, so no image is ever loaded.
     */
    private val emptyDrawable = ColorDrawable(0)
    override fun getDrawable(source: String?) = emptyDrawable
}
