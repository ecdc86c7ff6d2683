/*
 * Tests the Settings page reached from the drawer. A division chosen under Notifications is sent
 * to the stub once both pages are left. Clear cache asks first, then removes the downloaded
 * content and returns to the division list, and the content downloads again on opening. The second
 * test covers a single division, which the app opens straight into.
 */
package com.evririo.projects.drawer

import android.widget.TextView
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.Divisions
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

class SettingsTest : DrawerAppTest() {
    @Test
    fun notificationChoicesReachTheServerAndClearCacheDownloadsAgain() {
        launch()
        await { "Harbour East" in host.texts() }
        drawer("Settings")
        tap("Notifications")
        tap("Bridge South")
        host.top().onBackPressed()
        host.top().onBackPressed()
        // Passes once the stub holds one entry listing both 101 and 102.
        await { stub.categories.values.map { it.toString() } == listOf("[101,102]") }

        openDivision("Harbour East", "Work started")
        drawer("Settings")
        tap("Clear cache")
        assertEquals(host.application().getString(R.string.dialog_clear_cache),
            host.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        tap("OK")
        await { host.top() is DivisionActivity && "Harbour East" in host.texts() }
        assertFalse(Divisions.isContentAvailable(101))
        openDivision("Harbour East", "Work started")
        assertTrue(Divisions.isContentAvailable(101))
    }

    @Test
    fun clearingTheCacheOfTheOnlyDivisionLeavesNoScreenOfTheOldContent() {
        val file = data.resolve("divisions.json").toFile()
        // The divisions file is cut down to its first entry, so launch goes straight into that
        // division's content.
        file.writeText(JSONObject(file.readText()).apply { put("divisions", JSONArray().put(getJSONArray("divisions")[0])) }.toString())
        launch()
        await(30_000) { host.top() is ProjectActivity && "Work started" in host.texts() }
        val old = host.top()
        drawer("Settings")
        tap("Clear cache")
        tap("OK")
        await(30_000) { host.top() is ProjectActivity && host.top() !== old && "Work started" in host.texts() }
        host.top().onBackPressed()
        host.settle(500)
        // Back on the new content screen closes the app, so no screen of the old content is left
        // below it.
        assertNull(host.top())
    }
}
