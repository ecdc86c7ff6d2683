/*
 * Tests what a logout and a changed division list do to an open private division.
 * openPrivateDivision logs in by e-mail and opens division 104 once its download has stopped. The
 * first test declines and then accepts the logout dialog. The second empties the key and refreshes
 * the meta while the content screen is on top.
 */
package com.evririo.projects.login

import androidx.appcompat.app.AlertDialog
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class LogoutTest : LoginAppTest() {
    /** Logs Anna in and opens Wind Farm West, a division only for her. */
    private fun openPrivateDivision() {
        openLogin()
        type(R.id.login_username_text, "anna@example.com")
        tap(R.id.login_button)
        await { shows("Wind Farm West") }
        tapDivision(104)
        // Waiting for DownloadService to stop lets the test check the content folder afterwards.
        await(30_000) { host.top() is ProjectActivity && shows("Turbine installed") && !DownloadService.isRunning() }
    }

    @Test
    fun logoutAsksThenClearsTheUserAndClosesTheOpenPrivateDivision() {
        openPrivateDivision()
        val content = File(ProjectApp.contentDir, "104")
        assertTrue(content.isDirectory)

        tapDrawer(R.id.menu_login)
        // The negative button cancels: the user stays logged in on the content screen.
        assertEquals(string(R.string.dialog_logout_confirmation), answerDialog(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(AppData.isLoggedIn())
        assertTrue(host.top() is ProjectActivity)

        tapDrawer(R.id.menu_login)
        answerDialog()
        await { host.top() is DivisionActivity && shows("Harbour East") && !Divisions.isReloading }
        assertFalse(shows("Wind Farm West"))
        // Logout resets key, e-mail and name to "", the user id to 0, and deletes the private
        // division's folder.
        assertEquals(listOf("", 0, "", ""), listOf(AppData.key, AppData.userId, AppData.email, AppData.name))
        assertFalse(content.exists())
        assertEquals(string(R.string.action_login), drawerTitle())
    }

    @Test
    fun theListShowsDivisionsThatChangedWhileItWasStopped() {
        openPrivateDivision()
        // The refreshed divisions come before the list is shown again.
        AppData.key = ""
        Divisions.updateMetaAsync()
        await { !Divisions.isReloading }
        host.top().finish()
        await { host.top() is DivisionActivity && shows("Harbour East") }
        assertFalse(shows("Wind Farm West"))
    }
}
