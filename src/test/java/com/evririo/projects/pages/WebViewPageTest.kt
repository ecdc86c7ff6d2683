/*
 * Checks the web page: it hides the web view and offers to try again when offline, shows load
 * progress, and hides the bars while a page video plays full screen. The connection is removed and
 * then restored through the shadow ConnectivityManager. Progress and full-screen video are driven
 * by calling the page's WebViewClient and WebChromeClient directly.
 */
package com.evririo.projects.pages

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewPageTest : ContentTest() {
    @Test
    fun webPageLoadsWithProgressAsksToTryAgainOfflineAndPlaysVideoFullScreen() {
        openHarbourEast()
        // Without a connection the page offers to try again.
        val connectivity = host.application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is kept so it can be restored after the offline check.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        tap("About the project")
        assertTrue(host.texts().contains(host.top().getString(R.string.web_no_internet)))
        val web = view<WebView>(R.id.web_webview)
        // While offline, the web view stays invisible and nothing is loaded.
        assertEquals(View.INVISIBLE, web.visibility)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        tap(host.top().getString(R.string.action_try_again))
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("https://portal.example/web/info-en.html", shadowOf(web).lastLoadedUrl)

        // The bar shows the loading progress, as the web view reports it.
        val progress = view<ProgressBar>(R.id.web_progress)
        // The page must have started before the reported progress shows in the bar.
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // Finishing the page hides the bar again, as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, progress.visibility)

        // A video of the page full screen hides the toolbar and the bottom bar until it ends.
        val video = View(host.top())
        // The page's full-screen view is placed into the video layout. The callback does nothing
        // here.
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { })
        host.settle(500)
        assertEquals(video, view<ViewGroup>(R.id.web_video_layout).getChildAt(0))
        // A bottom edge at or above 0 means the toolbar has moved off screen.
        assertTrue(view<View>(R.id.toolbar).bottom <= 0)
        shadowOf(web).webChromeClient.onHideCustomView()
        host.settle(500)
        assertTrue(view<View>(R.id.toolbar).bottom > 0)
    }
}
