/*
 * Opens a division with 5 MiB of content on a mobile network and checks that the no-wifi question
 * appears first, giving the size and file count. Cancel returns to the list with nothing
 * downloaded. Continue fetches the content and opens the project screen.
 */
package com.evririo.projects.download

import android.net.ConnectivityManager
import android.view.View
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.downloader.NoWifiDialogActivity
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoWifiTest : OpeningTest() {
    @Test
    fun aLargeDownloadOffWifiAsksFirstAndTheAnswerStopsOrGoesOn() {
        contentFile(5 shl 20)
        network(ConnectivityManager.TYPE_MOBILE)
        launch()
        await { host.texts().contains("Harbour East") }
        tap("Harbour East")
        await { host.top() is NoWifiDialogActivity }
        // The first argument prints all visible texts if the match fails.
        assertTrue(host.texts().toString(), host.texts().any { it.matches(Regex("The update is 5\\.\\d MB in 12 files\\..*")) })

        host.top().findViewById<View>(R.id.dialog_no_wifi_cancel).performClick()
        await { host.top() is DivisionActivity && host.texts().contains("Harbour East") }
        assertEquals(null, host.dialog())
        // After Cancel, the large file was never written.
        assertFalse(device("101/video/large.mp4").exists())

        tap("Harbour East")
        await { host.top() is NoWifiDialogActivity }
        host.top().findViewById<View>(R.id.dialog_no_wifi_continue).performClick()
        await(20_000) { host.top() is ProjectActivity }
        // The full 5 MiB file arrives after Continue.
        assertEquals(5L shl 20, device("101/video/large.mp4").length())
    }
}
