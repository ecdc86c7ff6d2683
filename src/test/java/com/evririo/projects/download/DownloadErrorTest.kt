/*
 * Covers two dialogs shown when a division is opened. The first appears when the content server
 * cannot be reached. The second appears when the division has no content in the device's language.
 * After either dialog, the app stays on the division list.
 */
package com.evririo.projects.download

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evririo.projects.DivisionActivity
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadErrorTest : OpeningTest() {
    @Test
    fun aFailedDownloadAndALanguageWithoutContentShowTheirDialogs() {
        launch()
        await { host.texts().contains("Harbour East") }
        // With the stub stopped, the download fails with the server-connection message.
        stub.stop()
        tap("Harbour East")
        await { host.dialog() != null }
        val error = host.dialog() as AlertDialog
        assertEquals(host.application().getString(R.string.err_server_connection),
            error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button dismisses the error and returns to the list.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { host.dialog() == null && host.texts().contains("Harbour East") }

        // Division 102 has no content in English, the device's language.
        startStub()
        // Dike Reinforcement North is on the Future tab.
        tap("Future")
        tap("Dike Reinforcement North")
        await { host.dialog() != null }
        val title = (host.dialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        assertEquals(host.application().getString(R.string.dialog_division_no_content_title), title.toString())
        assertTrue(host.top() is DivisionActivity)
    }
}
