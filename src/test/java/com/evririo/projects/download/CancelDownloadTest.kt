package com.evririo.projects.download

import com.evririo.projects.DivisionActivity
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CancelDownloadTest : OpeningTest() {
    @Test
    fun theProgressNotificationsCancelEndsTheDownloadQuietly() {
        contentFile(512 * 1024)
        launch()
        await { host.texts().contains("Harbour East") }
        stub.bytesPerSecond = 128 * 1024
        tap("Harbour East")
        await { text(R.id.download_progress).isNotEmpty() && progressNotification() != null }

        progressNotification()!!.actions[0].actionIntent.send()
        await { host.texts().contains("Harbour East") }
        assertTrue(host.top() is DivisionActivity)
        assertEquals(null, host.dialog())
        assertEquals(null, progressNotification())
        // Nothing counts as downloaded: the next open fetches the whole list again.
        assertFalse(device("101/filelist.txt").exists())
    }
}
