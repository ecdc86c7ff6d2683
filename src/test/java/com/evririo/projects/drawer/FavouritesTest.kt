/*
 * Checks favourites from three sides: set and cleared with the toolbar star on content pages, set
 * by the star on a division's page in the list, and kept in the Favourites data across a reload.
 * The UI tests read the drawer's Favourites page row by row by title. The last test calls
 * Favourites directly and launches no activity.
 */
package com.evririo.projects.drawer

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Favourites
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FavouritesTest : DrawerAppTest() {
    /**
     * Keeps only the known titles, in screen order, so an assertion checks which favourites show,
     * their order, or the empty-list text.
     */
    private fun favourites() = host.texts().filter { it in listOf("Work started", "Open day", "No favourites yet") }

    @Test
    fun favouritesSetOnContentPagesOpenTheirItems() {
        launch()
        await { "Harbour East" in host.texts() }
        drawer("Favourites")
        assertEquals(listOf("No favourites yet"), favourites())
        // Back leaves the Favourites page before a division is opened from the list.
        host.top().onBackPressed()

        openDivision("Harbour East", "Work started")
        tap("Work started")
        toolbar(R.id.menu_favourite)
        tap("Agenda")
        tap("Open day")
        toolbar(R.id.menu_favourite)
        drawer("Favourites")
        assertEquals(listOf("Work started", "Open day"), favourites())
        // A news item shows its image, an agenda item its date; both name their division.
        assertEquals(listOf(1, 1, 2), listOf(R.id.news_list_image, R.id.calendar_date).map { id -> shown { it.id == id }.size }
            + host.texts().count { it == "Harbour East" })

        // Tapping the agenda favourite opens its item, and the star there clears it, so only the
        // news item is left.
        tap("Open day")
        assertTrue("Spend a day on the building site." in host.texts())
        toolbar(R.id.menu_favourite)
        drawer("Favourites")
        assertEquals(listOf("Work started"), favourites())

        // From the division list's drawer a favourite opens its division at that item.
        drawer("All projects")
        await { host.top() is DivisionActivity }
        drawer("Favourites")
        tap("Work started")
        await(30_000) { host.top() is ProjectActivity && "Today the first pile of the new quay wall was driven." in host.texts() }
    }

    @Test
    fun aStarredDivisionShowsAmongTheFavourites() {
        launch()
        await { "Harbour East" in host.texts() }
        // The pager's page for the first division is found by its tag "0", and its star is clicked
        // directly.
        view<ViewPager>(R.id.division_list_pager).findViewWithTag<View>("0").findViewById<View>(R.id.division_favourite).performClick()
        drawer("Favourites")
        assertEquals(listOf("Harbour East"), host.texts().filter { it in listOf("Harbour East", "No favourites yet") })
    }

    @Test
    fun favouritesOutliveARestartAndAreClearedByTheirItem() {
        val item = KJsonObject("content_id" to 1011, "division" to 101, "title" to "Work started", "thumb" to "img/news-1.png")
        Favourites.setContentFavourite(item, true)
        Favourites.setContentFavourite(KJsonObject("menu_id" to 1020, "division" to 101, "title" to "Agenda"), true)
        val saved = Favourites.items.toList()
        // The list taken before AppData.reload must equal the one after it, with the same items in
        // the same order.
        AppData.reload()
        assertEquals(saved, Favourites.items)
        assertTrue(Favourites.isContentFavourite(1020))

        Favourites.setContentFavourite(item, false)
        assertFalse(Favourites.isContentFavourite(item))
        // The menu item stored with menu_id 1020 reports 1020 as its content_id, so once news item
        // 1011 is cleared the ids are [1020].
        assertEquals(listOf(1020), Favourites.items.map { it.content_id })
    }
}
