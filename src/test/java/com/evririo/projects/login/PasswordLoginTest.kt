/*
 * Logs a password user in through the password page and checks the stored id and name, the private
 * division now shown, and the drawer item turned to logout.
 */
package com.evririo.projects.login

import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordLoginTest : LoginAppTest() {
    @Test
    fun aPasswordUserIsLoggedInAndSeesThePrivateDivisions() {
        openPasswordLogin()

        type(R.id.login_username_text, "piet@example.com")
        type(R.id.login_password_text, "welkom123")
        tap(R.id.login_button)
        await { shows("Wind Farm West") }
        assertTrue(AppData.isLoggedIn())
        assertEquals(7, AppData.userId)
        assertEquals("Piet Jansen", AppData.name)
        assertEquals(string(R.string.action_logout), drawerTitle())
    }
}
