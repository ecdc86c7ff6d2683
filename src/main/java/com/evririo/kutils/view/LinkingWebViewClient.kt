/*
 * Routes the URLs a WebView is about to load by their scheme. Both platform callbacks turn their
 * URL into a Uri and pass it to one overridable method. That method hands map, phone and message
 * links to outside apps, turns mailto into a send intent and passes web links to handleWebLink.
 */
package com.evririo.kutils.view

import android.annotation.TargetApi
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evririo.kutils.extention.findActivity

open class LinkingWebViewClient @JvmOverloads constructor(
    private val openLinksInWebView: Boolean = false
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        return shouldOverrideUrlLoading(view, uri)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        return shouldOverrideUrlLoading(view, url)
    }

    protected open fun shouldOverrideUrlLoading(view: WebView, url: Uri): Boolean {
        val context = view.context
        val activity = context.findActivity()
        // These schemes return true, so the WebView never loads them itself, even when no app
        // resolves. Any other scheme falls through to false, and the WebView loads it.
        when (url.scheme) {
            "geo", "mms", "sms", "tel", "mmsto", "smsto" -> {
                val intent = Intent(Intent.ACTION_VIEW, url)
                if (intent.resolveActivity(view.context.packageManager) != null) {
                    activity.startActivity(intent)
                }
                return true
            }

            "mailto" -> {
                val intent = toIntent(MailTo.parse(url.toString()))
                if (intent.resolveActivity(view.context.packageManager) != null) {
                    activity.startActivity(intent)
                }
                return true
            }

            "http", "https" -> {
                handleWebLink(view, url)
                return true
            }
        }
        return false
    }

    protected open fun handleWebLink(view: WebView, url: Uri) {
        // The flag defaults to false, so web links leave the WebView for an external handler
        // unless it was set.
        if (openLinksInWebView) {
            view.loadUrl(url.toString())
        } else {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, url))
        }
    }

    /**
     * Builds an ACTION_SENDTO intent addressed to the parsed recipient and copies subject, body
     * and cc into the standard extras. The to and cc strings are each wrapped as a one-element
     * array.
     */
    fun toIntent(mailTo: MailTo): Intent {
        val intent = Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("mailto:" + mailTo.to)
        )
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(mailTo.to))
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        intent.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
        return intent
    }
}
