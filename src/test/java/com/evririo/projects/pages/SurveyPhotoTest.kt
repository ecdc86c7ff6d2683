/*
 * Answers a survey with a photo picked from a gallery app and checks that the photo is posted with
 * the other answers. A gallery activity is registered and read permission is granted before the
 * division opens. Picking runs as a full round trip: the page link asks for a photo, the chooser's
 * gallery choice hands on a get-content intent, and the test delivers the result. The picture then
 * goes back into the page and is posted as Base64 JPEG data.
 */
package com.evririo.projects.pages

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebView
import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Base64

class SurveyPhotoTest : ContentTest() {
    @Test
    fun surveyPostsAPickedPhotoWithItsAnswers() {
        // Registers an activity that can answer get-content requests for openable images, so the
        // gallery choice resolves.
        val gallery = ComponentName("org.example.gallery", "org.example.gallery.Pick")
        shadowOf(host.application().packageManager).addActivityIfNotPresent(gallery)
        shadowOf(host.application().packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("image/*") })
        shadowOf(host.application()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        openHarbourEast()
        tap("Survey")
        val web = view<WebView>(R.id.form_webview)
        shadowOf(web).webViewClient.onPageFinished(web, "")

        // The photo question's button asks for a photo, which comes from the gallery.
        link(web, "shell://selectphoto-_____-5")
        tap(host.top().getString(R.string.pick_gallery))
        val pick = host.handedOn.last()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Delivers a stored image file as the gallery's result for the pick intent.
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(AppData.getFile("101/img/poll.png"))))
        host.settle(800)
        val shown = shadowOf(web).lastLoadedUrl
        // The picked photo is handed back to the page as setPhoto for question 5, with a data
        // string and the jpeg type.
        assertTrue(shown, shown.startsWith("javascript:Form.setPhoto(5, '") && shown.endsWith("', 'jpeg');"))

        send(web, JSONArray()
            .put(JSONObject().put("id", 3).put("type", "checkbox").put("answer", JSONArray().put("Noise")))
            .put(JSONObject().put("id", 5).put("type", "photo").put("answer", "photo")))
        await { stub.formPosts.size == 1 }
        val answers = stub.formPosts[0].getJSONArray("data")
        assertEquals("Noise", answers.getJSONObject(0).getJSONArray("answer").getString(0))
        // The MIME decoder tolerates line breaks in the Base64 text.
        val jpeg = Base64.getMimeDecoder().decode(answers.getJSONObject(1).getString("answer"))
        // Masking with 0xFF compares the bytes as unsigned values. They must be the start-of-image
        // marker that every JPEG begins with.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }
}
