/*
 * Walks the e-mail login page's checks in order: an empty address, a malformed one, one the server
 * refuses, and a valid one while offline. Each check has its own field error or dialog text. Last,
 * the disclaimer sheet must hold the terms text.
 */
package com.evririo.projects.login

import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailLoginRulesTest : LoginAppTest() {
    @Test
    fun theEmailIsCheckedAndRefusalsAreShown() {
        openLogin()

        tap(R.id.login_button)
        assertEquals(string(R.string.login_err_no_email), fieldError(R.id.login_username_layout))
        type(R.id.login_username_text, "anna@")
        tap(R.id.login_button)
        assertEquals(string(R.string.login_err_invalid_email), fieldError(R.id.login_username_layout))

        type(R.id.login_username_text, "nobody@example.com")
        tap(R.id.login_button)
        assertEquals(string(R.string.login_not_allowed_email), answerDialog())

        // With no active network the login ends at the connection message and nobody is logged in.
        setOnline(false)
        type(R.id.login_username_text, "anna@example.com")
        tap(R.id.login_button)
        assertEquals(string(R.string.err_no_connection), answerDialog())
        assertFalse(AppData.isLoggedIn())

        assertTrue(disclaimer().contains(string(R.string.terms_text, string(R.string.app_name))))
    }
}
