/*
 * Tests the app's first start while the backend is down. The launcher passes to DivisionActivity,
 * which shows a network error dialog; the test presses retry once while the backend is still down
 * and expects a new dialog, then starts the stub backend, retries again and expects the divisions
 * to load and the dialog to close.
 */
package com.evririo.projects

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /**
     * Keeps AppTest from starting the stub before the test, so the first fetch fails.
     */
    override val backendUp = false

    @Test
    fun launcherHandsOnToTheDivisionListAndRetriesUntilTheBackendIsUp() {
        launch()
        await { host.dialog() != null }
        assertTrue(host.top() is DivisionActivity)
        val dialog = host.dialog() as AlertDialog
        assertEquals(host.application().getString(R.string.no_divisions_network),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Try again while the backend is still down asks again, and fails again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for a different dialog instance shows the retry really ran and failed again.
        await { host.dialog().let { it != null && it !== dialog } }

        // Brings the backend up so the next retry can load the stub's divisions.
        startStub()
        (host.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Harbour East appearing shows the list came from the stub's data.
        await { host.texts().contains("Harbour East") }
        assertEquals(null, host.dialog())
    }
}
