/*
 * Shows the terms in a TextView built in code. The app name is formatted into the terms string,
 * and the result is rendered as HTML with tappable links. Padding combines a fixed base with the
 * window insets.
 */
package com.evririo.projects.page.terms

import android.graphics.Rect
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.evririo.kutils.extention.dp
import com.evririo.kutils.spanned.HtmlHelper
import com.evririo.projects.page.BasePage
import com.evririo.projects.vanoord.R

class TermsPage : BasePage() {
    override val pageId: Int = R.id.menu_terms
    override var hideToolbar = false
    override var hideBottomBar: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TextView(requireContext()).apply {
            TextViewCompat.setTextAppearance(this, R.style.TextAppearance_AppCompat_Body1)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // No extra spacing is added; each line's height is multiplied by 1.3.
            setLineSpacing( 0F, 1.3F)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as TextView).apply {
            // The app name fills the format argument of the terms string before HTML parsing.
            text = HtmlHelper.fromHtml(getString(R.string.terms_text, getString(R.string.app_name)))
            // Without LinkMovementMethod, link spans would display but not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)
        // Replaces the padding from onCreateView after the base class handles the insets, adding
        // the dp(16) base to each side's inset so the text keeps its margin inside them.
        view?.setPadding(
            dp(16) + insets.left,
            dp(16) + insets.top,
            dp(16) + insets.right,
            dp(16) + insets.bottom
        )
    }
}
