/*
 * Drives DownloadService by starting FileManager[101, "en"].update directly and listening to its
 * local broadcasts. completion intents collect in completed and all other matched intents collect
 * in progress. The tests cover how the file list decides what is fetched and deleted, retries
 * after network failures, failures that end a run, and paths that would leave the content folder.
 * The last test covers DownloadTracker's speed and time-left arithmetic. download() returns the
 * first completion that arrives after it starts.
 */
package com.evririo.projects.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.SystemClock
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evririo.projects.data.downloader.DownloadTracker
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.data.downloader.NoWifiDialogActivity
import com.evririo.projects.data.files.FileManager
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

/** The rules that DownloadService runs by, through a division's download as the app starts it. */
class DownloadRulesTest : OpeningTest() {
    /**
     * Both lists are fresh for each test and receive broadcasts from the receiver registered in
     * listen().
     */
    private val completed = mutableListOf<Intent>()
    private val progress = mutableListOf<Intent>()

    /**
     * Registered before every test so that no broadcast from the first download is missed.
     */
    @Before
    fun listen() {
        LocalBroadcastManager.getInstance(host.application()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action!!.endsWith("UPDATE_COMPLETE")) completed += intent else progress += intent
            }
        }, DownloaderIntentFilter())
    }

    /** Starts division 101's English download and, if the no-wifi question comes, runs [atQuestion] and goes on. */
    private fun start(atQuestion: (() -> Unit)? = null) {
        FileManager[101, "en"].update(host.application())
        // Without atQuestion the caller expects no no-wifi question, for example on wifi.
        if (atQuestion == null) return
        await { host.top() is NoWifiDialogActivity }
        atQuestion()
        // After atQuestion runs, the download goes on as if the user had chosen Continue.
        host.top().findViewById<View>(R.id.dialog_no_wifi_continue).performClick()
    }

    private fun download(atQuestion: (() -> Unit)? = null): Intent {
        // Counting before the start means the wait below ends only on this run's result, even when
        // earlier runs have already completed.
        val done = completed.size
        start(atQuestion)
        await(30_000) { completed.size > done }
        return completed.last()
    }

    /**
     * A missing extra reads as false for success and null for error.
     */
    private val Intent.success get() = getBooleanExtra("success", false)
    private val Intent.error get() = getStringExtra("error")

    @Test
    fun theFileListDecidesWhatIsFetchedAndWhatIsDeleted() {
        // 5 shl 20 is 5 MiB, large enough to count as a large download.
        contentFile(5 shl 20)
        network(TYPE_WIFI)
        assertTrue(download().success)
        assertEquals(5L shl 20, device("101/video/large.mp4").length())

        // A modified time of 0 that survives the next download shows the unchanged file was not
        // written again.
        val unchanged = device("101/img/news-2.png").apply { setLastModified(0) }
        // The new bytes have the same length as the device copy, so only the content differs.
        val changed = contentFile(device("101/img/news-1.png").length().toInt(), "101/all/img/news-1.png").readBytes()
        // A file removed from the device but still listed is fetched again.
        device("101/doc/info.pdf").delete()
        // A file removed from the server is deleted from the device.
        data.resolve("content/101/all/img/gallery-3.png").toFile().delete()
        assertTrue(download().getBooleanExtra("has_updated", false))
        assertArrayEquals(changed, device("101/img/news-1.png").readBytes())
        assertTrue(device("101/doc/info.pdf").exists())
        assertFalse(device("101/img/gallery-3.png").exists())
        assertEquals(0, unchanged.lastModified())

        // A third run with nothing changed reports has_updated false. The default of true makes a
        // missing extra fail the test.
        assertFalse(download().getBooleanExtra("has_updated", true))
    }

    @Test
    fun networkFailuresAreTriedAgainAndOtherFailuresEndTheRunKeepingTheOldList() {
        // A large download on a mobile network waits for the question's answer: the moment to break things.
        contentFile(5 shl 20)
        // A large download on a mobile network stops at the question, and the stub is stopped at
        // that moment.
        network(TYPE_MOBILE)
        // With the server gone, every attempt fails until the retry limit is reached.
        assertEquals("Maximum download attempts done.\n", download { stub.stop() }.error)

        startStub()
        // Disconnecting during the question leaves the download waiting for the network.
        start { network(TYPE_MOBILE, connected = false) }
        // The test waits for a progress broadcast with download_speed -2 before reconnecting.
        await { progress.any { it.getLongExtra("download_speed", 0) == -2L } }
        network(TYPE_MOBILE)
        // Two completions so far: the failed run and this one, which succeeds once the network is
        // back.
        await(30_000) { completed.size == 2 }
        assertTrue(completed.last().success)

        // The file list from the successful run, to compare against after the failing run.
        val list = device("101/filelist.txt").readBytes()
        contentFile(5 shl 20)
        // Deleting the file on the server gives a 404, which ends the run instead of retrying.
        val failed = download { data.resolve("content/101/all/video/large.mp4").toFile().delete() }
        assertEquals("IOException: HTTP not OK. Code = 404: Not Found\n", failed.error)
        // The failed run leaves the previous file list unchanged.
        assertArrayEquals(list, device("101/filelist.txt").readBytes())
    }

    @Test
    fun pathsOutsideTheContentFolderAreNeitherWrittenNorDeleted() {
        network(TYPE_WIFI)
        // A server path whose ".." parts would climb out of the division's folder is refused. The
        // error shows the path without its "all/" part.
        val escaping = contentFile(10, "101/all/x\\..\\..\\outside.txt")
        assertEquals("IOException: Invalid file path: 101/x\\..\\..\\outside.txt\n", download().error)

        escaping.delete()
        val outside = File(host.application().filesDir, "outside.txt").apply { writeText("kept") }
        device("101/old.png").writeText("gone")
        // An old list on the device that names a path outside the content folder and one inside
        // it. The new list has neither, so both are candidates for removal.
        device("101/filelist.txt").writeText("""[{"url": "a", "path": "../outside.txt", "md5": "", "size": 4},
            {"url": "b", "path": "101/old.png", "md5": "", "size": 4}]""")
        assertTrue(download().success)
        // Only the file inside the content folder is deleted.
        assertTrue(outside.exists())
        assertFalse(device("101/old.png").exists())
    }

    @Test
    fun theTrackerGivesTheAverageSpeedAndTheTimeLeftAtIt() {
        // Total size 3000 bytes, with tracking started at the current clock.
        val tracker = DownloadTracker().apply { totalSize = 3000; startTracking() }
        tracker.notifyBytesCompleted(1000)
        // With no time passed yet, speed and time left are both 0.
        assertEquals(0, tracker.bytesPerSec)
        assertEquals(0, tracker.timeRemaining)
        SystemClock.sleep(1000)
        // After 1 s, 1000 bytes give 1000 B/s. The 2000 bytes left at that rate take 2000 ms.
        assertEquals(1000, tracker.bytesPerSec)
        assertEquals(2000, tracker.timeRemaining)
        tracker.stopTracking()
        SystemClock.sleep(1000)
        // After stopping, more time passes but the speed stays at 1000 B/s.
        assertEquals(1000, tracker.bytesPerSec)

        val resources = host.application().resources
        // 1001 ms is shown as "2 s", so partial seconds round up.
        assertEquals("2 s remaining", DownloadTracker.formatMillisRemaining(resources, 1001))
        assertEquals("2 min 5 s remaining", DownloadTracker.formatMillisRemaining(resources, 125_000))
        // 3 725 000 ms is 1 h 2 min 5 s and is shown without the seconds.
        assertEquals("1 h 2 min remaining", DownloadTracker.formatMillisRemaining(resources, 3_725_000))
        assertEquals("", DownloadTracker.formatMillisRemaining(resources, -1))
    }
}
