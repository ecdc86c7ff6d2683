/*
 * Shows the terms text in a bottom sheet that opens fully expanded. onCreateView builds a padded
 * NestedWebView and keeps it in webview, onViewCreated loads the terms string formatted with the
 * app name as HTML, and onActivityCreated configures the sheet's behavior.
 */
package com.evririo.projects.page.login

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.evririo.kutils.extention.dp
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.NestedWebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class DisclaimerPopup: BottomSheetDialogFragment() {
    private var webview: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val wv = NestedWebView(activity!!)
        wv.setPadding(dp(16), dp(24), dp(16), dp(16))
        webview = wv
        return wv
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val styledHtml = "<p style=\"padding: 24px 16px 24px;\">" + getString(
            R.string.terms_text, getString(R.string.app_name)) + "</p>"
        // On Lollipop and later the charset goes in the MIME type, and earlier versions get plain
        // "text/html" with the encoding argument.
        val mimeType = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) "text/html; charset=utf-8" else "text/html"
        webview?.loadData(styledHtml, mimeType, "utf-8")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Posting defers the expansion until after this method returns, so the peek height and
            // skip-collapsed settings below are already in place.
            Handler().post {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            // A peek height equal to the screen height, together with skipping the collapsed
            // state, keeps the sheet from stopping part-way.
            behavior.peekHeight = resources.displayMetrics
                .heightPixels
            behavior.setSkipCollapsed(true)
            // Integer math: a 1920 px screen gives 1920 / 4 * 3 = 1440 px.
            bottomSheet.minimumHeight = resources.displayMetrics
                .heightPixels / 4 * 3
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
