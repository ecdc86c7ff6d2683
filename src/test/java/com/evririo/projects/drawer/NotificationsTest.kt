/*
 * Runs the notifications page on a small phone screen. A message handed to the messaging service
 * adds an unread entry and a count on the drawer item. The page lists the titles newest first with
 * one unread badge, and the toolbar search filters them. Leaving the page marks all read, and a
 * tapped row opens its content item.
 */
package com.evririo.projects.drawer

import android.view.View
import android.widget.TextView
import com.evririo.projects.BaseActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.firebase.AsFirebaseMessagingService
import com.evririo.projects.vanoord.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h640dp")
class NotificationsTest : DrawerAppTest() {
    /**
     * The titles in their expected order; the last is the text shown when a search finds nothing,
     * so the full list is every title but that one.
     */
    private val titles = listOf("Crane news", "Evening work", "Work started", "Plans published", "No results")

    private fun rows() = host.texts().filter { it in titles }
    private fun unreadBadges() = shown { it.id == R.id.notification_new_badge }.size
    /**
     * Reads the count from the drawer item's action view, or gives "" while that view is hidden.
     */
    private fun drawerCount() = ((host.top() as BaseActivity).drawerMenu.findItem(R.id.menu_notifications).actionView as TextView)
        .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun notificationsShowNewestFirstAreReadOnLeavingAndOpenTheirItem() {
        launch()
        await { "Harbour East" in host.texts() }
        // The meta's notifications of a first start count as read; a message that comes in now does not.
        Robolectric.buildService(AsFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "Crane news").addData("body", "The crane is up").build())
        host.settle(300)
        assertEquals("1", drawerCount())

        hiddenDrawerItem(R.id.menu_notifications)
        assertEquals(titles.dropLast(1), rows())
        assertEquals(1, unreadBadges())
        search("dike")
        assertEquals(listOf("Plans published"), rows())
        search("crane tower")
        assertEquals(listOf("No results"), rows())
        search("")

        drawer("Favourites")
        // Having left the page for Favourites, the drawer count is gone.
        assertEquals("", drawerCount())
        hiddenDrawerItem(R.id.menu_notifications)
        assertEquals(0, unreadBadges())
        tap("Work started")
        await(30_000) { host.top() is ProjectActivity && "Today the first pile of the new quay wall was driven." in host.texts() }
    }
}
