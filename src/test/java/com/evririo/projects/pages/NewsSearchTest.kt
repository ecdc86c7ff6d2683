/*
 * Searches the news from the toolbar and opens the archive from the drawer. The uppercase query
 * shows that matching ignores case and filters out items that don't match. The archive has to list
 * the older entry before the newer one.
 */
package com.evririo.projects.pages

import android.view.Gravity
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NewsSearchTest : ContentTest() {
    @Test
    fun searchFindsNewsAndTheDrawerOpensTheArchive() {
        openHarbourEast()
        click(R.id.menu_search)
        val search = find(host.top().window.decorView) { it is SearchView } as SearchView
        search.setQuery("CRANE", false)
        host.settle(800)
        assertTrue(host.texts().contains("Crane installed"))
        assertFalse(host.texts().contains("Work started"))
        tap("Crane installed")
        // An opened item shows its title, subtitle, date and body in this order.
        assertEquals(listOf("Crane installed", "Lifting work in April", "02 Apr 2024", "The big crane is in place."),
            host.texts().take(4))
        back()

        // The drawer offers the archive, which holds the archived news and agenda, oldest first.
        view<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        host.settle(800)
        tap("Archive")
        val texts = host.texts()
        // Both entries must be present, and the sketch must come before the announcement. If
        // either is missing, indexOf gives -1 and the check fails.
        assertTrue(texts.indexOf("First sketch") in 0 until texts.indexOf("Announcement"))
        assertFalse(texts.contains("Work started"))
    }
}
