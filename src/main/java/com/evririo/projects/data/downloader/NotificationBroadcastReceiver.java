/*
 * Turns DownloadService's progress broadcasts into a single notification. A start records the
 * service's current division and posts it, downloading updates repost it at most every 500 ms, and
 * completion or onDestroy removes it. TAG and division together identify the notification, so a
 * start has to arrive before updates and removal refer to the right one. The cancel PendingIntent
 * is built once and reused on each post.
 */
package com.evririo.projects.data.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evririo.kutils.extention.FilesKt;
import com.evririo.projects.DivisionActivity;
import com.evririo.projects.firebase.AsFirebaseMessagingService;
import com.evririo.projects.vanoord.R;

/**
 * Shows the progress of DownloadService in a notification tagged "Auto update" with the division
 * id, from the start of the download until it completes. Its cancel action reaches
 * DownloadService.CancelActionReceiver, and a tap opens the division.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "Auto update";
    private static final String CHANNEL_ID = "download";

    private final DownloadService service;
    private final NotificationManager notificationManager;
    private final PendingIntent cancelIntent;
    /**
     * Set only on DOWNLOAD_START. It is both the notification id and the request code of the tap's
     * PendingIntent, so each division keeps its own tap intent.
     */
    private int division;
    private long lastNotified;

    public NotificationBroadcastReceiver(DownloadService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        AsFirebaseMessagingService.createNotificationChannel(service, CHANNEL_ID,
                R.string.download_channel_name, 0, NotificationManager.IMPORTANCE_LOW);
        Intent cancel = new Intent("com.evririo.projects.vanoord.CANCEL")
                .setClass(service, DownloadService.CancelActionReceiver.class);
        cancelIntent = PendingIntent.getBroadcast(service, 0, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evririo.projects.vanoord.action.DOWNLOAD_START".equals(action)) {
            division = service.getCurrentDivision();
            notifyProgress(intent);
        } else if ("com.evririo.projects.vanoord.action.DOWNLOADING".equals(action)) {
            // The system drops a notification's updates past a few a second.
            long now = SystemClock.uptimeMillis();
            // Example: updates at 1000, 1300 and 1600 ms post at 1000 and 1600, and the one at
            // 1300 is dropped because only 300 ms had passed. A start is never throttled.
            if (now - lastNotified >= 500) {
                lastNotified = now;
                notifyProgress(intent);
            }
        } else if ("com.evririo.projects.vanoord.action.UPDATE_COMPLETE".equals(action)) {
            notificationManager.cancel(TAG, division);
        }
    }

    /**
     * Removes the notification even when no UPDATE_COMPLETE arrived, because an ongoing
     * notification cannot be swiped away by the user.
     */
    public void onDestroy() {
        notificationManager.cancel(TAG, division);
    }

    private void notifyProgress(Intent intent) {
        long bytesDone = intent.getLongExtra("bytes_done", 0);
        long bytesTotal = intent.getLongExtra("bytes_total", 0);
        long timeRemaining = intent.getLongExtra("time_remaining", -1);
        // A download_speed of -2 shows the paused text instead of the byte counts. Any other
        // value, including a missing extra read as -1, shows done / total.
        String text = intent.getLongExtra("download_speed", -1) == -2
                ? service.getString(R.string.download_paused_no_connection)
                : FilesKt.toByteDisplayString(bytesDone) + " / " + FilesKt.toByteDisplayString(bytesTotal);

        Intent open = DivisionActivity.Companion.getLaunchIntent(service, null)
                .putExtra("com.evririo.projects.vanoord.extra.divisionId", division)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Progress is in whole percent: 3 000 000 of 12 000 000 bytes gives 25. Math.max turns a
        // missing or zero total into 1, so the division never fails.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(ContextCompat.getColor(service, R.color.colorPrimary))
                .setContentTitle(service.getString(R.string.download_downloading))
                .setContentText(text)
                .setSubText(DownloadTracker.formatMillisRemaining(service.getResources(), timeRemaining))
                .setProgress(100, (int) (100 * bytesDone / Math.max(1, bytesTotal)), false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(service, division, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, service.getString(android.R.string.cancel), cancelIntent);
        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(TAG, division, notification.build());
    }
}
