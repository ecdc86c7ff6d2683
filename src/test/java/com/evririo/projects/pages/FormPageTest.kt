/*
 * Drives the app's form pages from start to finish: a poll is checked, posted and then closed once
 * its answer limit is reached, and the drawer's feedback form is posted to support. The web view
 * never runs the page itself. RecordingWebView records every URL and script the page loads, and
 * the test calls onPageFinished by hand so that the page emits its Form.init script. The steps
 * must run in this order: the page is loaded first, then it is finished by hand, and only then can
 * answers be sent. The stub server is stopped, restarted and slowed to cover the failure paths.
 */
package com.evririo.projects.pages

import android.view.Gravity
import android.webkit.WebView
import androidx.drawerlayout.widget.DrawerLayout
import com.evririo.projects.ProjectActivity
import com.evririo.projects.vanoord.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Every WebView in this test gets the recording shadow. That lets both the poll's and the feedback
 * form's web views be extracted as RecordingWebView.
 */
@Config(shadows = [FormPageTest.RecordingWebView::class])
class FormPageTest : ContentTest() {
    /** Keeps every script that the page hands its web view. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Kept in load order, so the test can use first and last to tell the init before
         * submission from the one after it.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        override fun loadUrl(url: String) {
            scripts += url
            // Calling the base shadow keeps its own bookkeeping, so shadowOf(web) still reports
            // what was loaded.
            super.loadUrl(url)
        }
    }

    @Test
    fun pollIsCheckedPostedAndClosedAtItsLimit() {
        openHarbourEast()
        tap("Poll")
        val web = view<WebView>(R.id.form_webview)
        // The form's HTML arrives through loadDataWithBaseURL and carries the script that defines
        // Form.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("var Form = "))
        val scripts = Shadow.extract<RecordingWebView>(web).scripts
        // Finishing the page by hand is what makes the page send Form.init. Without this call the
        // first() below finds nothing and throws.
        shadowOf(web).webViewClient.onPageFinished(web, "")
        val init = scripts.first { it.startsWith("javascript:Form.init(") }
        // Before any answer is sent, the last argument of init is false. The init text is the
        // failure message, so a mismatch prints the whole script.
        assertTrue(init, init.contains("How satisfied") && init.endsWith(", false);"))

        // A required question left open.
        link(web, "shell://invalid")
        assertMessage(R.string.form_fields_required)
        // The server can't be reached: nothing is counted.
        val answers = JSONArray().put(JSONObject().put("id", 1).put("type", "radio").put("answer", "Satisfied"))
        stub.stop()
        send(web, answers)
        assertMessage(R.string.err_server_connection)

        startStub()
        send(web, answers)
        assertMessage(R.string.form_sent)
        val post = stub.formPosts.single()
        assertEquals("/gateway/post_results.php", post.getString("endpoint"))
        assertEquals(1030, post.getInt("menu_id"))
        assertEquals("Satisfied", post.getJSONArray("data").getJSONObject(0).getString("answer"))
        shadowOf(web).webViewClient.onPageFinished(web, "")
        // After a successful post, the re-run init ends with true instead of false.
        assertTrue(scripts.last { it.startsWith("javascript:Form.init(") }.endsWith(", true);"))

        // Its one answer given, the poll says so when it is opened again.
        back()
        tap("Harbour East")
        // Reopening the division can take a while, so the wait is raised to 30 seconds. It ends
        // only once ProjectActivity is on top and lists the poll.
        await(30_000) { host.top() is ProjectActivity && host.texts().contains("Poll") }
        host.settle(1500)
        tap("Poll")
        assertMessage(R.string.form_submissions_reached)

        // The drawer's feedback form comes with the app, and goes to support.
        view<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        tap("Feedback")
        // The feedback form is located by searching the whole window for a WebView, not by id.
        val feedback = find(host.top().window.decorView) { it is WebView } as WebView
        shadowOf(feedback).webViewClient.onPageFinished(feedback, "")
        assertTrue(Shadow.extract<RecordingWebView>(feedback).scripts.any { it.contains("What would you like to tell us?") })
        // Left while the server still answers, the page is gone when the answer comes.
        stub.bytesPerSecond = 1
        send(feedback, JSONArray().put(JSONObject().put("id", 3).put("type", "textarea").put("answer", "Less noise")))
        back()
        await { stub.formPosts.size == 2 }
        // The long settle lets the slow answer arrive after the page has been left. The test still
        // passes, and the second post went to the support endpoint.
        host.settle(6000)
        assertEquals("/gateway/support.php", stub.formPosts.last().getString("endpoint"))
    }

    /**
     * Waits until the string for the given id is on screen, then dismisses the dialog so the next
     * tap is not blocked. The !! fails the test if no dialog is showing.
     */
    private fun assertMessage(id: Int) {
        await { host.texts().contains(host.top().getString(id)) }
        host.dialog()!!.dismiss()
    }
}
