/*
 * Tests the Notifications rules with no UI and backendUp false: which entries count as unread when
 * the server's list is set again, and how a division switch hides them. It also checks which
 * content item a notification points to.
 */
package com.evririo.projects.drawer

import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.AppTest
import com.evririo.projects.data.AppData
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotificationRulesTest : AppTest() {
    override val backendUp = false

    private fun meta(vararg titles: String) = KJsonArray(titles.map {
        // Only the title "b" gets division 2, so turning notif_2 off hides that one alone.
        KJsonObject("title" to it, "body" to "", "adddate" to "2024-01-01 10:00:00", "division_id" to if (it == "b") 2 else 1)
    })
    private fun unread() = Notifications.visibleNotifications.filter { it.unread }.map { it.title }

    @Test
    fun theServersListKeepsWhatWasReadAndFollowsTheDivisionSwitches() {
        Notifications.setNotifications(meta("a", "b"))
        assertEquals(listOf<String>(), unread())
        Notifications.setNotifications(meta("a", "b", "c"))
        Notifications.setNotifications(meta("a", "b", "c"))
        // Only the title new since the previous list is unread, and setting the same list a second
        // time neither reads it nor adds it twice.
        assertEquals(listOf("c"), unread())
        Notifications.markAllAsRead()
        assertEquals(listOf<String>(), unread())

        AppData.preferences().edit().putBoolean("notif_2", false).commit()
        assertEquals(listOf("a", "c"), Notifications.visibleNotifications.map { it.title })

        // Per these cases, a nonzero third argument wins over the second, a zero third falls back
        // to the second, and a zero first gives null.
        assertEquals(ContentItem(3, 12), Notifications.getContentItem(3, 7, 12))
        assertEquals(ContentItem(3, 7), Notifications.getContentItem(3, 7, 0))
        assertNull(Notifications.getContentItem(0, 7, 12))
    }
}
