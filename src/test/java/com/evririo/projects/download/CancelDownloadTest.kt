/*
 * Tests two ways a division download ends early. A tap on the Cancel action of the progress
 * notification ends the download without a dialog or a saved file list. A second start command
 * sent to a running DownloadService still runs after the first download is cancelled. The stub's
 * bytesPerSecond slows the transfer so there is time to act while the download is running.
 */
package com.evririo.projects.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evririo.projects.DivisionActivity
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CancelDownloadTest : OpeningTest() {
    @Test
    fun theProgressNotificationsCancelEndsTheDownloadQuietly() {
        // 512 KiB at 128 KiB/s takes about four seconds, which leaves time to cancel while the
        // download runs.
        contentFile(512 * 1024)
        launch()
        await { host.texts().contains("Harbour East") }
        stub.bytesPerSecond = 128 * 1024
        tap("Harbour East")
        await { text(R.id.download_progress).isNotEmpty() && progressNotification() != null }

        // The notification's first action is its Cancel button.
        progressNotification()!!.actions[0].actionIntent.send()
        await { host.texts().contains("Harbour East") }
        assertTrue(host.top() is DivisionActivity)
        assertEquals(null, host.dialog())
        assertEquals(null, progressNotification())
        // Nothing counts as downloaded: the next open fetches the whole list again.
        assertFalse(device("101/filelist.txt").exists())
    }

    @Test
    fun aDownloadQueuedBehindACancelledOneStillRuns() {
        contentFile(512 * 1024)
        launch()
        await { host.texts().contains("Harbour East") }
        val results = mutableListOf<Boolean>()
        // Records the success flag of each completion broadcast, in the order the downloads end.
        LocalBroadcastManager.getInstance(host.application()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { results.add(intent.getBooleanExtra("success", false)) }
        }, IntentFilter("com.evririo.projects.vanoord.action.UPDATE_COMPLETE"))
        // The second request reaches the running service, which is not destroyed in between.
        val start = Intent().putExtra("com.evririo.projects.vanoord.extra.ID", 101).putExtra("com.evririo.projects.vanoord.extra.LANG", "en")
        stub.bytesPerSecond = 128 * 1024
        // The same service controller receives both start commands, with start ids 1 and 2, so the
        // second request reaches the instance that is still running.
        val service = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        // Cancelling is sent only once the sticky intent says a download is running.
        await { DownloadService.getStickyIntent()?.action == "com.evririo.projects.vanoord.action.DOWNLOADING" }
        service.startCommand(0, 2)
        DownloadService.cancel()
        stub.bytesPerSecond = 0
        await(30_000) { results.size == 2 }
        // The first download was cancelled and the queued one succeeded, which leaves a file list
        // on the device.
        assertEquals(listOf(false, true), results)
        assertTrue(device("101/filelist.txt").exists())
    }
}
