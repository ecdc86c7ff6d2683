/*
 * Drives the push path end to end: the messaging service, built directly with Robolectric,
 * registers a new token with the stub backend and then takes two data messages, and the test
 * checks the one notification, its channel, the badge count, the in-app list and where tapping it
 * leads.
 */
package com.evririo.projects.push

import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import com.evririo.projects.ProjectActivity
import com.evririo.projects.drawer.DrawerAppTest
import com.evririo.projects.firebase.AsFirebaseMessagingService
import com.evririo.projects.vanoord.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : DrawerAppTest() {
    @Test
    fun aMessageShowsANotificationThatOpensItsItemAndANewTokenIsRegistered() {
        launch()
        await { "Harbour East" in host.texts() }
        val service = Robolectric.buildService(AsFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        // The list holds every token registered so far, so this wait ends only when exactly one
        // registration, with "token-1", has reached the stub.
        await { stub.tokens.values.map { it.getString("deviceToken") } == listOf("token-1") }

        // A message may come with a body and no title.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("body", "The crane is up")
            .addData("division_id", "101").addData("menu_id", "1010").addData("content_id", "1014").build())
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("new_item", "true").build())
        val notifications = host.application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails if the new_item message also posted a notification, or if none was
        // posted.
        val notification = shadowOf(notifications).allNotifications.single()
        assertNotNull(notifications.getNotificationChannel(notification.channelId))
        assertEquals("The crane is up", shadowOf(notification).contentText)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.application()).getInt("badge_count", 0))
        // The open app lists it among the notifications.
        hiddenDrawerItem(R.id.menu_notifications)
        assertTrue("The crane is up" in host.texts())

        // Sending the content intent stands in for a tap; the host's step loop picks up the
        // started activity and launches it.
        notification.contentIntent.send()
        await(30_000) { host.top() is ProjectActivity && "The big crane is in place." in host.texts() }
    }
}
