/*
 * Checks that LocaleHelper.setLocale stores a language that getLanguage returns, that onAttach
 * wraps a context so its first configured locale uses that language, and that a blank language
 * leaves the stored one in place.
 */
package com.evririo.kutils

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheChosenLanguageAndWrapsContextsInIt() {
        LocaleHelper.setLocale(context, "nl")

        assertEquals("nl", LocaleHelper.getLanguage(context))
        assertEquals("nl", LocaleHelper.onAttach(context).resources.configuration.locales[0].language)
        // A blank language keeps the chosen one.
        LocaleHelper.setLocale(context, " ")
        assertEquals("nl", LocaleHelper.getLanguage(context))
    }
}
