package com.evririo.projects.login

import android.view.View
import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PollingTest : LoginAppTest() {
    private fun waiting() = view<View>(R.id.login_email_waiting).visibility == View.VISIBLE

    @Test
    fun waitingGoesOnUntilAllowedOrStoppedByAServerErrorOrCancel() {
        openLogin()
        type(R.id.login_username_text, "willem@example.com")
        tap(R.id.login_button)
        await { waiting() }

        // Not allowed yet, then offline: it keeps waiting.
        host.settle(2000)
        setOnline(false)
        host.settle(4500)
        assertEquals(0.05f, view<View>(R.id.login_waiting_checkmark).alpha)
        setOnline(true)
        assertFalse(AppData.isLoggedIn())

        // The server can't be reached: its message, and the form again.
        stub.stop()
        assertEquals(string(R.string.err_server_connection), answerDialog())
        assertFalse(waiting())
        assertFalse(AppData.isWaiting)

        // Cancel stops the polling: an approval afterwards logs nobody in.
        startStub()
        tap(R.id.login_button)
        await { waiting() }
        tap(R.id.login_cancel_button)
        assertFalse(waiting())
        assertEquals("", AppData.key)
        approveWillem()
        host.settle(6000)
        assertFalse(AppData.isLoggedIn())
    }
}
