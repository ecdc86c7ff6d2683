/*
 * A link span whose color and underline each apply only when their flag is set.
 */
package com.evririo.kutils.spanned

import android.text.TextPaint
import android.text.style.URLSpan

class StyledUrlSpan(
    url: String,
    private val useLinkColor: Boolean,
    private val useUnderline: Boolean
) : URLSpan(url) {

    /**
     * The base draw state is not applied, so with both flags false the link looks like plain text.
     */
    override fun updateDrawState(ds: TextPaint) {
        if (useLinkColor) ds.color = ds.linkColor
        if (useUnderline) ds.isUnderlineText = true
    }
}
