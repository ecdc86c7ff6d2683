/*
 * Downloads division 101 once, returns to the list through the drawer, then changes the server's
 * content and opens the division again. The division opens at once, before the changed file
 * arrives. A refresh runs behind the project screen: it replaces the changed file, leaves
 * untouched files as they are, and deletes the removed one last.
 */
package com.evririo.projects.download

import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.vanoord.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReopenDivisionTest : OpeningTest() {
    @Test
    fun aDownloadedDivisionOpensAtOnceAndFetchesOnlyWhatChanged() {
        launch()
        await { host.texts().contains("Harbour East") }
        tap("Harbour East")
        await { host.top() is ProjectActivity }
        // Lets the opened division settle before the drawer is used.
        host.settle(2500)

        // The drawer's way back to the division list.
        host.top().findViewById<NavigationView>(R.id.drawer_nav_view).menu
            .performIdentifierAction(R.id.menu_division_activity, 0)
        await { host.top() is DivisionActivity && host.texts().contains("Harbour East") }

        val changed = contentFile(2000, "101/all/img/news-1.png").readBytes()
        data.resolve("content/101/all/img/gallery-3.png").toFile().delete()
        device("101/img/news-2.png").setLastModified(0)
        // At 1000 B/s the changed 2000-byte file cannot arrive before the division opens.
        stub.bytesPerSecond = 1000
        tap("Harbour East")
        await { host.top() is ProjectActivity }
        // The screen opened on the old copy of the changed file.
        assertFalse(changed.contentEquals(device("101/img/news-1.png").readBytes()))

        // The refresh goes on behind it; removing what is gone is its last step.
        stub.bytesPerSecond = 0
        await { !device("101/img/gallery-3.png").exists() }
        assertArrayEquals(changed, device("101/img/news-1.png").readBytes())
        // A modified time still at 0 shows the unchanged file was not written again.
        assertEquals(0, device("101/img/news-2.png").lastModified())
        assertTrue(host.top() is ProjectActivity)
    }
}
