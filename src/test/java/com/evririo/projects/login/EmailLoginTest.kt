/*
 * Follows an e-mail user who must wait for approval. The private division stays hidden and the
 * drawer offers login until the stub's user data allows the user. After that, polling logs them
 * in.
 */
package com.evririo.projects.login

import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailLoginTest : LoginAppTest() {
    @Test
    fun aWaitingUserIsLoggedInOnceApprovedAndSeesThePrivateDivisions() {
        launch()
        await { shows("Harbour East") }
        assertFalse(shows("Wind Farm West"))
        assertEquals(string(R.string.action_login), drawerTitle())
        tapDrawer(R.id.menu_login)
        await { shows(string(R.string.action_disclaimer)) }

        type(R.id.login_username_text, "willem@example.com")
        tap(R.id.login_button)
        await { shows(string(R.string.login_waiting_mail_sent, "willem@example.com")) }
        // Two seconds of polling while still not allowed must leave the user logged out.
        host.settle(2000)
        assertFalse(AppData.isLoggedIn())

        approveWillem()
        await { shows("Wind Farm West") }
        assertTrue(AppData.isLoggedIn())
        assertEquals(string(R.string.action_logout), drawerTitle())
    }
}
