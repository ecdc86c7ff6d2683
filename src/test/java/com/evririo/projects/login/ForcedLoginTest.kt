/*
 * Checks that when every division is private the app opens on the e-mail login page with the
 * drawer locked closed. Logging in then unlocks the drawer and shows the private divisions.
 */
package com.evririo.projects.login

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.evririo.projects.data.AppData
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ForcedLoginTest : LoginAppTest() {
    @Test
    fun noVisibleDivisionShowsTheLoginPageWithTheDrawerLockedUntilLoggedIn() {
        // Every non-private flag in the divisions file is switched, so no division is visible to a
        // new user.
        edit("divisions.json", "\"private\": \"No\"", "\"private\": \"Yes\"")
        launch()
        await { showsPage(EmailLoginPage::class.java) }
        val drawer = view<DrawerLayout>(R.id.drawer_layout)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))

        type(R.id.login_username_text, "anna@example.com")
        tap(R.id.login_button)
        await { shows("Harbour East") && shows("Wind Farm West") }
        assertTrue(AppData.isLoggedIn())
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
    }
}
