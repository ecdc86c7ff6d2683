package com.evririo.projects.data.downloader;

import android.content.res.Resources;
import android.os.SystemClock;

import com.evririo.projects.vanoord.R;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the average speed of a download since startTracking and the time it still needs. Up to
 * three download threads report their bytes at once.
 */
public class DownloadTracker {
    private final AtomicLong completedBytes = new AtomicLong();
    private volatile long totalSize;
    private volatile long startTime;
    private volatile long stopTime = -1;

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void startTracking() {
        completedBytes.set(0);
        stopTime = -1;
        startTime = SystemClock.elapsedRealtime();
    }

    public void stopTracking() {
        stopTime = SystemClock.elapsedRealtime();
    }

    public void notifyBytesCompleted(int bytes) {
        completedBytes.addAndGet(bytes);
    }

    /**
     * Returns 0 while no time has passed yet.
     */
    public long getBytesPerSec() {
        long elapsed = (stopTime < 0 ? SystemClock.elapsedRealtime() : stopTime) - startTime;
        return elapsed > 0 ? completedBytes.get() * 1000 / elapsed : 0;
    }

    /**
     * Returns the milliseconds left at the current speed, or 0 when the speed is not known.
     */
    public long getTimeRemaining() {
        long bytesPerSec = getBytesPerSec();
        return bytesPerSec > 0 ? (totalSize - completedBytes.get()) * 1000 / bytesPerSec : 0;
    }

    /**
     * Gives for example "2 min 5 s remaining", or "" for no time. Seconds are rounded up.
     */
    public static String formatMillisRemaining(Resources res, long millis) {
        if (millis <= 0) {
            return "";
        }
        long seconds = (millis + 999) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        String time;
        if (hours > 0) {
            time = hours + " " + res.getString(R.string.time_hour) + " "
                    + minutes + " " + res.getString(R.string.time_minute);
        } else if (minutes > 0) {
            time = minutes + " " + res.getString(R.string.time_minute) + " "
                    + seconds + " " + res.getString(R.string.time_second);
        } else {
            time = seconds + " " + res.getString(R.string.time_second);
        }
        return res.getString(R.string.download_time_remaining, time);
    }
}
