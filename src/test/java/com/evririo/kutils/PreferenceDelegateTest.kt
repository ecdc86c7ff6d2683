/*
 * Tests property delegates backed by SharedPreferences. Settings declares one delegated property
 * per supported type plus a Double, and the first test writes each, reads the raw preferences
 * directly, and checks defaults, a fresh instance, an unstored type and removal by null. The
 * second test checks that LazyPreferenceDelegate calls its preferences factory only on first
 * access.
 */
package com.evririo.kutils

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A null name gives the default preferences, which every Settings instance below shares.
     */
    private val prefs = PreferenceDelegateHelper.getPreferences(context, null)

    /** Properties kept in the default preferences, declared as the app declares its own. */
    private inner class Settings {
        // The implicit default for Int is 0, as the first assertion in the test expects.
        var count: Int by PreferenceDelegate(prefs, "count", PreferenceDelegateHelper.getImplicitDefault(Int::class.javaObjectType))
        // With a null key the value is stored under the property's own name, "name", as the direct
        // reads below show.
        var name: String? by PreferenceDelegate(prefs, null, "none")
        var waiting: Boolean by PreferenceDelegate(prefs, "waiting", PreferenceDelegateHelper.getImplicitDefault(Boolean::class.javaObjectType))
        var since: Long by PreferenceDelegate(prefs, "since", 0L)
        var radius: Float by PreferenceDelegate(prefs, "radius", 1f)
        var tags: Set<String> by PreferenceDelegate(prefs, "tags", emptySet())
        var ratio: Double by PreferenceDelegate(prefs, "ratio", 1.0)
    }

    @Test
    fun valuesAreWrittenToThePreferencesAndReadBackWithTheirDefaults() {
        val settings = Settings()
        assertEquals(listOf(0, "none", false), listOf(settings.count, settings.name, settings.waiting))

        // 1 shl 40 is beyond Int range, so reading it back checks that the Long is kept whole.
        settings.apply { count = 3; name = "Ann"; waiting = true; since = 1L shl 40; radius = 2.5f; tags = setOf("a"); ratio = 2.0 }

        assertEquals(listOf(3, "Ann", true, 1L shl 40, 2.5f, setOf("a")),
            listOf(prefs.getInt("count", 0), prefs.getString("name", null), prefs.getBoolean("waiting", false),
                prefs.getLong("since", 0), prefs.getFloat("radius", 0f), prefs.getStringSet("tags", null)))
        // A new Settings instance reads 3, so the value lives in the preferences and not in the
        // delegate.
        assertEquals(3, Settings().count)
        // A Double is no preference type: nothing is stored and the default stays.
        assertFalse(prefs.contains("ratio"))
        assertEquals(1.0, settings.ratio, 0.0)
        // Null removes the value, so the default comes back.
        settings.name = null
        assertFalse(prefs.contains("name"))
        assertEquals("none", settings.name)
    }

    @Test
    fun lazyDelegateOpensItsPreferencesOnFirstUse() {
        var opened = 0
        val holder = object {
            // The factory counts its calls so the test can see when the preferences are opened.
            var category: Int by LazyPreferenceDelegate({ opened++; PreferenceDelegateHelper.getPreferences(context, "lazy") }, "category", -1)
        }
        // Declaring the holder does not open the preferences yet.
        assertEquals(0, opened)

        assertEquals(-1, holder.category)
        holder.category = 4

        // One open serves both the read and the write.
        assertEquals(1, opened)
        assertEquals(4, context.getSharedPreferences("lazy", Context.MODE_PRIVATE).getInt("category", 0))
    }
}
