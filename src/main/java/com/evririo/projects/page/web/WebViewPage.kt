/*
 * Shows a link in a WebView page, and switches to a no-connection layout when an http link is
 * requested offline or loading fails with a host, connect or timeout error. onViewCreated first
 * runs setupWebView, which attaches AppWebChromeClient (progress and full-screen toggles) and
 * AppWebViewClient (errors, progress bar, a 20-second timeout), and then runs loadUrl. Window
 * insets are kept in padding and injected into the page as CSS body padding once a page has
 * finished loading. Lifecycle hooks pause, resume, stop and destroy the WebView. Back and reselect
 * walk its history, and the toolbar offers favourite and share for the content found by
 * content_id.
 */
package com.evririo.projects.page.web

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.optString
import com.evririo.kutils.view.LinkingWebViewClient
import com.evririo.projects.vanoord.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.view.web.VideoEnabledWebChromeClient
import com.evririo.projects.view.web.VideoEnabledWebView

import kotlin.properties.Delegates

class WebViewPage : BasePage() {

    /**
     * Latest window insets in pixels, kept so updatePagePadding can reapply them after every page
     * finishes loading.
     */
    private val padding = Rect()
    /**
     * False until the first onPageFinished. Until then, applyWindowInsets only stores the insets,
     * and onPageFinished applies them.
     */
    private var initialised = false
    override var hideToolbar = true

    /**
     * A change made after the view exists is pushed straight into the live WebView settings.
     * Before that, setupWebView reads this value when it configures the WebView.
     */
    var enableJavascript by Delegates.observable(true) { _, _, new ->
        if (hasView) {
            val settings = requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).settings
            settings.javaScriptEnabled = new
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
        loadUrl()
        // Retry reruns loadUrl, so the network check is repeated before loading again.
        view.findViewById<Button>(R.id.web_try_again).setOnClickListener {
            loadUrl()
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        padding.set(insets)
        // The native no-connection layout takes the raw insets directly, while the web content
        // gets them through JavaScript.
        requireView().findViewById<LinearLayout>(R.id.web_no_conntection_layout).setPadding(insets)
        if (initialised)
            updatePagePadding()
    }

    fun setNetworkError(networkError: Boolean) {
        // Off the main thread, the call reposts itself to the UI thread through the activity and
        // returns. If there is no activity, the call is dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity?.runOnUiThread { setNetworkError(networkError) }
            return
        }
        // The WebView is made invisible rather than gone, so it keeps its layout size while the
        // error layout covers it.
        if (networkError) {
            view?.findViewById<LinearLayout>(R.id.web_no_conntection_layout)?.isVisible = true
            view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.isInvisible = true
        } else {
            view?.findViewById<LinearLayout>(R.id.web_no_conntection_layout)?.isVisible = false
            view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.isInvisible = false
        }
    }

    private fun loadUrl() {
        // The link is looked up in page data, then in arguments, then falls back to about:blank.
        var link = data?.getString("link") ?: arguments?.getString("link") ?: "about:blank"
        // Only links starting with "http" (http and https) are checked for connectivity, so
        // about:blank or other schemes still load offline.
        if (link.startsWith("http") && !requireContext().hasNetworkConnection()) {
            setNetworkError(true)
            return
        }
        setNetworkError(false)
        view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.loadUrl(link)
    }

    /**
     * Converts pixel insets to dp, adds the 24 default margin, and writes the result as CSS px.
     * For example, a 64px top inset at density 2.625 gives 24.38, which truncates to 24, plus 24
     * makes "48px". The trailing void 0 makes the javascript: URL evaluate to undefined, so the
     * WebView keeps the current page instead of showing the result.
     */
    private fun updatePagePadding() {
        val density = resources.displayMetrics.density
        /* find DP based on 24dp as the default margin */
        val paddingDp = Rect(
            (padding.left / density).toInt() + 24,
            (padding.top / density).toInt() + 24,
            (padding.right / density).toInt() + 24,
            (padding.bottom / density).toInt() + 24
        )
        /* build a paddingJS to apply */
        val js = "document.body.style.padding = \"" +
                "${paddingDp.top}px " +
                "${paddingDp.right}px " +
                "${paddingDp.bottom}px " +
                "${paddingDp.left}px\";"
        /* apply these padding through js */
        view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.loadUrl("javascript:$js void 0")
    }

    private fun setupWebView() {
        // The chrome client gets the layout around the WebView, the separate video layout, a new
        // progress bar as its loading view, and the WebView itself.
        val chrome = AppWebChromeClient(
            requireView().findViewById(R.id.web_webview_layout),
            requireView().findViewById(R.id.web_video_layout),
            createProgressBar(),
            requireView().findViewById(R.id.web_webview)
        )
        val client = AppWebViewClient()
        // While full screen, both bars are hidden. When leaving full screen, each bar goes back to
        // this page's own hideToolbar or hideBottomBar setting.
        chrome.setOnToggledFullscreen { fullscreen ->
            baseActivity?.hideToolbar(fullscreen || hideToolbar)
            baseActivity?.hideBottomBar(fullscreen || hideBottomBar)
        }
        requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).apply {
            webChromeClient = chrome
            webViewClient = client
            settings.apply {
                setDisplayZoomControls(false)
                javaScriptEnabled = enableJavascript
                // Wide viewport plus overview mode loads pages zoomed out to fit the screen width.
                useWideViewPort = true
                loadWithOverviewMode = true
            }
        }
    }

    /**
     * WebView timers and media resume only while the page is shown, and are paused again by
     * onHide.
     */
    override fun onShow() {
        requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).onResume()
    }

    override fun onHide() {
        requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).onPause()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).stopLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).destroy()
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun setupWindowFlags(window: Window) {
        // The flags are only set when the page hides the toolbar. They give sticky immersive full
        // screen, with content laid out behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hideToolbar) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Reselecting the page rewinds to the first history entry by stepping back one entry at a
     * time.
     */
    override fun onReselected() {
        with(requireView().findViewById<VideoEnabledWebView>(R.id.web_webview)) {
            while (canGoBack())
                goBack()
        }
    }

    /**
     * Returns true when the WebView consumed back by going to its previous entry. False leaves
     * back handling to the caller.
     */
    override fun onBackPressed(): Boolean {
        val webview = requireView().findViewById<VideoEnabledWebView>(R.id.web_webview)
        return if (webview.canGoBack()) {
            webview.goBack()
            true
        } else false
    }

    override fun setupToolbarMenu(menu: Menu) {
        super.setupToolbarMenu(menu)
        // A missing content_id becomes -1. When no content matches, neither the favourite item nor
        // the share item is set up.
        val contentId = arguments?.getInt("content_id", -1) ?: -1
        Divisions.currentContent.findById(contentId)?.let { content ->
            setupFavouriteItem(menu, content)

            menu.findItem(R.id.menu_share)?.let { shareItem ->
                shareItem.isVisible = true
                shareItem.setOnMenuItemClickListener {
                    context?.startActivity(Intent.createChooser(createShareIntent(), resources.getString(R.string.share_with)))
                    true
                }
            }
        }
    }

    /**
     * Builds the SEND intent that the share item wraps in a chooser. The link goes in as the text
     * extra and the page title as the subject.
     */
    private fun createShareIntent(): Intent {
        /* get link from page data, then arguments, as loadUrl does */
        val link = data?.getString("link") ?: arguments?.getString("link") ?: "about:blank"
        /* get title from data */
        val title = data.optString("title")
        /* return a intent of action send with data and plain text type */
        return Intent().apply {
            action = Intent.ACTION_SEND
            data = Uri.parse(link)
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
            putExtra(Intent.EXTRA_SUBJECT, title)
        }
    }

    inner class AppWebViewClient : LinkingWebViewClient() {

        /**
         * Host lookup, connect and timeout errors show the no-connection layout. Any other error
         * shows a dialog, but only while the WebView is shown and the activity is alive, and
         * dismissing it pops the back stack.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            when (errorCode) {
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> setNetworkError(true)
                else -> {
                    if (!requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).isShown) return
                    activity?.let {
                        val message = "${getString(R.string.err_unknown)}\n$description"
                        if (!it.isFinishing && !it.isDestroyed) {
                            AlertDialog.Builder(it)
                                .setTitle("")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener { baseActivity?.popBackStack() }
                                .show()
                        }
                    }
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            this@WebViewPage.view?.findViewById<ProgressBar>(R.id.web_progress)?.isInvisible = false
            // Each page start schedules timeoutTask 20000 ms later. removeCallbacks in
            // onPageFinished cancels every pending post of it.
            view.postDelayed(timeoutTask, 20000)
        }

        override fun onPageFinished(view: WebView, url: String) {
            this@WebViewPage.view?.findViewById<ProgressBar>(R.id.web_progress)?.isInvisible = true
            view.removeCallbacks(timeoutTask)
            // From here on, inset changes go straight into the page, and the current padding is
            // applied at once if the view still exists.
            initialised = true
            if (this@WebViewPage.view != null)
                updatePagePadding()
        }

        /**
         * If a page has not finished after 20 seconds, loading is stopped and an ERROR_TIMEOUT is
         * reported through onReceivedError, which then shows the no-connection layout.
         */
        private val timeoutTask = Runnable {
            this@WebViewPage.view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.let { webview ->
                webview.stopLoading()
                val description = webview.context.getString(R.string.web_no_internet)
                onReceivedError(webview, ERROR_TIMEOUT, description, this@WebViewPage.requireView().findViewById<VideoEnabledWebView>(R.id.web_webview).url)
            }
        }
    }

    inner class AppWebChromeClient(
        activityNonVideoView: View,
        activityVideoView: ViewGroup,
        loadingView: View,
        webView: VideoEnabledWebView
    ) : VideoEnabledWebChromeClient(activityNonVideoView, activityVideoView, loadingView, webView) {

        /**
         * The progress bar follows the load percentage reported by the WebView, from 0 to 100.
         */
        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            this@WebViewPage.view?.findViewById<ProgressBar>(R.id.web_progress)?.progress = newProgress
        }
    }

    /**
     * Creates an indeterminate spinner centred in a FrameLayout parent, which the chrome client
     * uses as its loading view.
     */
    private fun createProgressBar(): ProgressBar {
        /* create progress bar */
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        /* add layout params */
        progressBar.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        /* return result */
        return progressBar
    }
}
