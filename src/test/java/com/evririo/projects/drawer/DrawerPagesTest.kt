/*
 * Runs the drawer's pages end to end once the division list shows. It opens Colophon from the
 * drawer and reaches the hidden Terms item through the activity's own selection handler. It then
 * opens Feedback and plays the form script's Send through the web view's client, and ends on what
 * the stub recorded for that post.
 */
package com.evririo.projects.drawer

import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerPagesTest : DrawerAppTest() {
    @Test
    fun feedbackReachesTheServerColophonAndTermsShowTheirText() {
        launch()
        await { "Harbour East" in host.texts() }
        drawer("Colophon")
        // Any shown text that contains the address passes, so the colophon may put other words
        // around it.
        assertTrue(host.texts().any { "editorial@brightwater.example" in it })
        hiddenDrawerItem(R.id.menu_terms)
        assertTrue(host.texts().any { it.startsWith("By using Projects you accept") })

        drawer("Feedback")
        // What the form's script does on Send: the answers, base64 in a shell:// link.
        val answers = """[{"id":3,"type":"textarea","question":"What would you like to tell us?","answer":"More photos"}]"""
        val web = view<WebView>(R.id.form_webview)
        // Base64.NO_WRAP keeps any line break out of the link, and Uri.encode escapes the +, / and
        // = that base64 output can hold.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "shell://send-_____-" + Uri.encode(Base64.encodeToString(answers.toByteArray(), Base64.NO_WRAP)))
        await { host.texts().contains(host.application().getString(R.string.form_sent)) }
        // single() also fails the test if the send reached the stub more than once.
        val post = stub.formPosts.single()
        assertTrue(post.getString("endpoint").endsWith("support.php"))
        assertEquals("More photos", post.getJSONArray("data").getJSONObject(0).getString("answer"))
    }
}
