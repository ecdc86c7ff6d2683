package com.evririo.projects.firebase;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evririo.projects.DivisionActivity;
import com.evririo.projects.ProjectApp;
import com.evririo.projects.data.ContentItem;
import com.evririo.projects.data.Notifications;
import com.evririo.projects.data.UnreadCount;
import com.evririo.projects.vanoord.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM token refreshes and messages, and turns message data or notification payloads into
 * a system notification on the "push_notification" channel.
 */
public class AsFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * New token is available. Notify the notify server.
     *
     * @param token new token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FirebaseTokenRegistration.notifyServerAsync(this, token);
    }

    /**
     * Message received from firebase.
     *
     * @param message firebase message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the exact string "true" counts. Such a message just bumps the badge, and no
        // notification is shown even if a title or body is present.
        if ("true".equals(message.getData().get("new_item"))) {
            // Should only increment badge number.
            UnreadCount.INSTANCE.incrementBadge(this);
            return;
        }

        // The item may be null. It is passed to the launch intent as it is.
        ContentItem contentItem = getContentItem(message);

        String title = message.getData().get("title");
        String body = message.getData().get("body");
        // Title and body from the data payload win. One non-empty field is enough. The
        // notification payload is used only when both are empty or missing, and a message with
        // neither produces nothing.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body)) {
            sendNotification(this, title, body, contentItem);
            return;
        }

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            sendNotification(this, notification.getTitle(), notification.getBody(), contentItem);
        }
    }

    private ContentItem getContentItem(RemoteMessage message) {
        String divisionId = message.getData().get("division_id");
        String menuId = message.getData().get("menu_id");
        String contentId = message.getData().get("content_id");
        // All three ids are required. A missing or non-integer id (e.g. "12", "3", "x") yields
        // null instead of an exception.
        if (divisionId == null || menuId == null || contentId == null) {
            return null;
        }
        try {
            return Notifications.INSTANCE.getContentItem(Integer.valueOf(divisionId), Integer.valueOf(menuId), Integer.valueOf(contentId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Display a notification in the notification area
     *
     * @param context     application context
     * @param title       the title text
     * @param message     the content text
     * @param contentItem item that the notification links to
     */
    public static void sendNotification(Context context, String title, String message, ContentItem contentItem) {
        if (context == null) {
            return;
        }

        // The system notification below is posted whether or not the app is in the foreground.
        if (!ProjectApp.INSTANCE.isInBackground()) {
            // Adding it to the menu items. Only if the app is on the foreground
            addLocalNotification(title, message);
        }

        Intent intent = DivisionActivity.Companion.getLaunchIntent(context, contentItem);
        intent.putExtra("fromnotif", true);
        intent.putExtra("message", message);
        // CLEAR_TASK together with NEW_TASK makes a tap replace any existing task of the app with
        // a fresh launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The notification id, also the request code that keeps each tap's PendingIntent apart,
        // is uptime in whole seconds, e.g. 3,600,500 ms gives 3600. Two notifications posted
        // within the same second share an id, so the second replaces the first.
        int requestID = (int) (SystemClock.uptimeMillis() / 1000L);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This id must match the channel made in createNotificationChannels. On API 26+ a
        // notification on a channel that was never created is not shown.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "push_notification");
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.icon_notification);
        notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // LED on for 100 ms, off for 1500 ms. On API 26+ the channel settings govern lights
        // instead.
        notification.setLights(ContextCompat.getColor(context, R.color.colorPrimary), 100, 1500);
        notification.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notification.setStyle(bigTextStyle);
        notification.setContentTitle(title);
        notification.setContentText(message);
        notification.setContentIntent(pendingIntent);

        notificationManager.notify(requestID, notification.build());
    }

    /**
     * Adds a menu item for opening the received message. Only use if the main activity is active.
     * <p>
     * Must add item using main thread.
     *
     * @param title   title of notification
     * @param message message of notification
     */
    private static void addLocalNotification(final String title, final String message) {
        // onMessageReceived runs off the main thread, so the update is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Notifications.INSTANCE.addNewMessage(title, message);
            }
        });
    }

    /**
     * Creates the notification channels.
     * Creates only for api level 26+.
     *
     * @param context context of the app
     */
    @SuppressLint("InlinedApi")
    public static void createNotificationChannels(Context context) {
        createNotificationChannel(context, "push_notification", R.string.notification_channel_name, R.string.notification_channel_desc, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Create a notification channel.
     *
     * @param context    context of the app
     * @param id         unique channel identifier in the app
     * @param nameId     id of channel name text
     * @param descId     id of channel description text
     * @param importance the importance of the notifications
     */
    public static void createNotificationChannel(Context context, String id, int nameId, int descId, int importance) {
        // Notification channels exist only from API 26. Creating an existing id again does not
        // recreate it; only name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(id, context.getText(nameId), importance);
            // Passing 0 leaves the channel without a description.
            if (descId != 0) {
                channel.setDescription(context.getString(descId));
            }
            notificationManager.createNotificationChannel(channel);
        }
    }
}
