/*
 * Plays both kinds of video in VideoActivity. A downloaded file goes to the VideoView as a local
 * path, and a linked YouTube video loads its embed URL in the web view. Back returns from the
 * player to ProjectActivity between the two cases.
 */
package com.evririo.projects.pages

import android.webkit.WebView
import android.widget.VideoView
import com.evririo.projects.ProjectActivity
import com.evririo.projects.VideoActivity
import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class VideoActivityTest : ContentTest() {
    @Test
    fun videoFilePlaysInAVideoViewAndAYouTubeLinkInTheWebView() {
        openHarbourEast()
        tap("More in Media")
        tap("Timelapse")
        assertTrue(host.top() is VideoActivity)
        // The VideoView's URI string is a plain path, so it compares directly with the stored
        // file.
        val file = File(shadowOf(view<VideoView>(R.id.video_videoview)).videoURIString)
        assertEquals(AppData.getFile("101/video/clip.mp4"), file)
        assertTrue(file.isFile)
        back()

        assertTrue(host.top() is ProjectActivity)
        // This back leaves the Media list, so the news item can be tapped.
        back()
        tap("Work started")
        tap("Film about the project")
        assertTrue(host.top() is VideoActivity)
        assertEquals("https://www.youtube.com/embed/stubvideo01", shadowOf(view<WebView>(R.id.video_webview)).lastLoadedUrl)
    }
}
