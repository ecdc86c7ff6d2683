/*
 * Feeds push messages straight into the Firebase messaging service and checks the notifications
 * that result. The app is in the background with no backend, so nothing starts and no messages are
 * listed. Each message is followed by a second of main-looper time so its notification is posted
 * before the next one arrives. Five messages produce four notifications, and only a complete id
 * set carries the division on to the tap intent.
 */
package com.evririo.projects.push

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.evririo.projects.AppTest
import com.evririo.projects.data.Notifications
import com.evririo.projects.firebase.AsFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PushRulesTest : AppTest() {
    /**
     * No backend runs for this test.
     */
    override val backendUp = false

    @Test
    fun eachNotificationOpensItsOwnItemAndOnlyTheForegroundListsMessages() {
        val service = Robolectric.buildService(AsFirebaseMessagingService::class.java).create().get()
        fun send(vararg data: Pair<String, String>) {
            service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
            // Idling the main looper runs the work that each message posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        send("title" to "Crane news", "division_id" to "101", "menu_id" to "1010", "content_id" to "1014")
        // Without content_id, the notification still shows, but its intent carries no division.
        send("title" to "No item", "division_id" to "101", "menu_id" to "1010")
        // A body without a title gives a null title, and the ids that don't parse give no
        // division.
        send("body" to "Bad ids", "division_id" to "101", "menu_id" to "x", "content_id" to "1")
        // The notification payload counts only when the data has neither title nor body.
        send("gcm.n.e" to "1", "gcm.n.title" to "From the console", "gcm.n.body" to "Hello", "body" to "")
        // A message with only content_id shows no notification.
        send("content_id" to "1014")

        val notifications = host.application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(notifications).allNotifications
        assertEquals(listOf("Crane news", "No item", null, "From the console"), shown.map { shadowOf(it).contentTitle?.toString() })
        assertEquals(listOf(101, -1, -1, -1), shown.map {
            shadowOf(it.contentIntent).savedIntent.getIntExtra("com.evririo.projects.vanoord.extra.divisionId", -1)
        })
        // The app is in the background: no activity has started.
        assertEquals(listOf<Notifications.Notification>(), Notifications.visibleNotifications)
    }
}
