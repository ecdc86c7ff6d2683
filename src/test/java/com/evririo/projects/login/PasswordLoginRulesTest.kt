/*
 * Checks the password login page: the missing e-mail and password errors, refused credentials, a
 * forgotten-password request for an unknown and for a known address, and the terms text in the
 * disclaimer sheet.
 */
package com.evririo.projects.login

import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordLoginRulesTest : LoginAppTest() {
    @Test
    fun fieldsAreCheckedCredentialsRefusedAndAForgottenPasswordAsked() {
        openPasswordLogin()

        tap(R.id.login_button)
        assertEquals(string(R.string.login_err_no_email), fieldError(R.id.login_username_layout))
        type(R.id.login_username_text, "piet@example.com")
        tap(R.id.login_button)
        assertEquals(string(R.string.login_err_no_password), fieldError(R.id.login_password_layout))
        // Not the password the password login test logs in with, so the stub answers with its
        // invalid-credentials message.
        type(R.id.login_password_text, "welkom")
        tap(R.id.login_button)
        assertEquals(string(R.string.login_invalid_credentials), answerDialog())
        assertFalse(AppData.isLoggedIn())

        type(R.id.login_username_text, "nobody@example.com")
        tap(R.id.login_button_forgot_password)
        assertEquals(string(R.string.login_forgot_invalid_email), answerDialog())
        type(R.id.login_username_text, "piet@example.com")
        tap(R.id.login_button_forgot_password)
        assertEquals(string(R.string.login_forgot_mail_sent, "piet@example.com"), answerDialog())
        // Only the known address reaches the stub's reset list; the unknown one ends at its
        // dialog.
        assertEquals(listOf("piet@example.com"), stub.passwordResets)

        assertTrue(disclaimer().contains(string(R.string.terms_text, string(R.string.app_name))))
    }
}
