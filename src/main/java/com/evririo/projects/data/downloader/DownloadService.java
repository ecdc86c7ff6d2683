/*
 * Runs one content update per start intent as a background service. It posts a division and
 * language to the server for a JSON file list and compares it with the list saved by the last
 * successful run. It then downloads the new or changed files on a three-thread pool, retries
 * network failures in further rounds, and promotes the new list before deleting files that left
 * it. Progress and the outcome go out as local broadcasts, and the latest one is kept in
 * stickyIntent. The static lock and flags link cancel(), the receivers and the worker thread, and
 * the worker blocks on the lock while the no-wifi dialog is open.
 */
package com.evririo.projects.data.downloader;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evririo.kutils.extention.ExtensionsKt;
import com.evririo.projects.ProjectApp;
import com.evririo.projects.data.AppData;
import com.evririo.projects.vanoord.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the downloading of content.
 */
public class DownloadService extends IntentService {

    /**
     * Monitor that guards isRunning and the final stickyIntent write, and that
     * showNetworkDialogAndWait waits on; cancel() and the dialog receiver notify it.
     */
    static final Object lock = new Object();
    /**
     * Last progress or completion broadcast, so a screen opened mid-run can read the current
     * state; cleared in onDestroy.
     */
    private static Intent stickyIntent = null;

    private static boolean isRunning;
    /**
     * Volatile because pool threads read it without the lock while receivers and handleException
     * set it. Tasks that have not started return at once when it is set, but a file already
     * streaming keeps going.
     */
    private static volatile boolean isQuitting;
    /**
     * While set, progress broadcasts carry -2 for speed and time remaining.
     */
    private static volatile boolean isWaitingForConnection;

    private int currentDivision;
    private String currentLanguage;
    /**
     * The totals are set once per run in publishDownloadStart, and the atomic counters are
     * advanced by up to three pool threads at once.
     */
    private volatile int totalFileCount;
    private AtomicInteger completedFiles = new AtomicInteger();
    private volatile long totalByteCount;
    private AtomicLong completedBytes = new AtomicLong();
    /**
     * Uptime of the last DOWNLOADING broadcast, used to throttle them.
     */
    private AtomicLong lastUpdateSent = new AtomicLong();
    private DownloadTracker tracker = new DownloadTracker();

    private ConnectivityManager connectivityManager;

    /**
     * newFileList is the list fetched in this run; fileList is the list saved by the last run that
     * fully succeeded.
     */
    private List<FileListItem> newFileList;
    private List<FileListItem> fileList;

    private File fileListFile;
    private File newFileListFile;

    private PowerManager.WakeLock cpuWakeLock;
    private LocalBroadcastManager broadcastManager;
    private NotificationBroadcastReceiver notificationReceiver;
    private CancelActionReceiver cancelActionReceiver;
    private ExecutorService executorService;
    /**
     * Collects error lines from all tasks for the completion broadcast; reset at the start of each
     * intent.
     */
    private volatile String errorMessage = "";

    /**
     * Returns true if the download service is currently running, false if not.
     */
    public static boolean isRunning() {
        synchronized (lock) {
            return isRunning;
        }
    }

    /**
     * Cancels the current download process.
     */
    public static void cancel() {
        // Only a running pass can be cancelled, so a cancel sent while idle is dropped rather than
        // aborting the next run.
        synchronized (lock) {
            if (isRunning) {
                isQuitting = true;
                // Wakes a run that waits for the no-wifi dialog's answer.
                lock.notify();
            }
        }
    }

    /**
     * Lets a late listener pick up the state it missed, because local broadcasts are not kept.
     */
    public static Intent getStickyIntent() {
        return stickyIntent;
    }

    public DownloadService() {
        super("DownloaderService");
    }

    /**
     * Sets up the receivers, a fixed pool of three threads with an unbounded queue, and a partial
     * wake lock that each intent acquires.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationReceiver = new NotificationBroadcastReceiver(this);
        cancelActionReceiver = new CancelActionReceiver();
        broadcastManager.registerReceiver(notificationReceiver, new DownloaderIntentFilter());
        broadcastManager.registerReceiver(cancelActionReceiver,
                new IntentFilter("com.evririo.projects.vanoord.CANCEL"));
        executorService = new ThreadPoolExecutor(3, 3, 1L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>());
        cpuWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "downloading");
    }

    /**
     * Clears the static flags so the next service instance starts fresh, and releases the wake
     * lock only if its 30-minute timeout has not already dropped it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            isQuitting = false;
            isRunning = false;
        }
        stickyIntent = null;
        notificationReceiver.onDestroy();
        broadcastManager.unregisterReceiver(notificationReceiver);
        broadcastManager.unregisterReceiver(cancelActionReceiver);

        if (cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        executorService.shutdown();
    }

    public int getCurrentDivision() {
        return currentDivision;
    }

    /**
     * Missing extras throw before the try, so no completion broadcast is sent for such an intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!intent.hasExtra("com.evririo.projects.vanoord.extra.ID")
            || !intent.hasExtra("com.evririo.projects.vanoord.extra.LANG")) {
            throw new IllegalArgumentException(
                    "Missing arguments. Need: EXTRA_DIVISION_ID, EXTRA_LANGUAGE");
        }

        try {
            // The timeout bounds how long the CPU stays awake if a pass hangs.
            cpuWakeLock.acquire(TimeUnit.MINUTES.toMillis(30));

            // A run that was cancelled or failed leaves its flag and errors to this one when no
            // destroy came in between.
            isQuitting = false;
            errorMessage = "";
            isRunning = true;
            // Files live under contentDir/<division>. The fetched list goes to filelistnew.txt and
            // replaces filelist.txt only after every download succeeds, so a failed run compares
            // against the old list next time and fetches the same files again.
            currentDivision = intent.getIntExtra("com.evririo.projects.vanoord.extra.ID", 0);
            currentLanguage = intent.getStringExtra("com.evririo.projects.vanoord.extra.LANG");

            File dir = new File(ProjectApp.contentDir, String.valueOf(currentDivision));
            fileListFile = new File(dir, "filelist.txt");
            newFileListFile = new File(dir, "filelistnew.txt");

            publishProgress("com.evririo.projects.vanoord.action.CHECK_FOR_UPDATES");
            // False when there is no network or the request, response or save fails.
            if (!downloadNewFileList(currentDivision, currentLanguage, newFileListFile)) {
                publishCompleted(false, false, getString(R.string.err_server_connection));
                return;
            }

            publishProgress("com.evririo.projects.vanoord.action.COMPARING");
            // A missing or unparseable list reads as empty, and an empty old list makes every
            // entry count as a download.
            fileList = readItems(fileListFile);
            newFileList = readItems(newFileListFile);

            boolean result = true;
            List<FileDownloadTask> downloadList = new ArrayList<>(newFileList.size());
            for (FileListItem file : newFileList) {
                if (shouldDownload(file, fileList)) {
                    downloadList.add(new FileDownloadTask(file));
                }
            }

            // With no updates, result stays true, so the new list is still promoted and cleanUp
            // still runs.
            boolean hasUpdates = downloadList.size() > 0;
            if (hasUpdates) {
                publishDownloadStart(downloadList);
                if (shouldShowNoWifiWarning()) {
                    showNetworkDialogAndWait();
                    if (isQuitting) {
                        publishCompleted(false, false, "Cancelled");
                        return;
                    }
                }

                // The tracker gets the byte total from the list sizes so it can estimate time
                // remaining.
                tracker.setTotalSize(totalByteCount);
                tracker.startTracking();
                try {
                    // invokeAll blocks until every task has returned; checkResult then retries
                    // network failures as needed.
                    result = checkResult(executorService.invokeAll(downloadList), 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = false;
                }
                tracker.stopTracking();
            }
            if (result) {
                saveNewFileListAsOld();
                publishCompleted(true, hasUpdates, errorMessage);
                cleanUp();
            } else {
                // Reports "Cancelled" only when the quit flag is set and no error text was
                // recorded.
                publishCompleted(false, hasUpdates, isQuitting && errorMessage.isEmpty() ? "Cancelled" : errorMessage);
            }
        } catch (Exception e) {
            Log.e("DownloadService", "Exception in downloader.", e);
            publishCompleted(false, false, e.getMessage());
        }
    }

    private void publishProgress(String action) {
        Intent i = new Intent(action);
        broadcastManager.sendBroadcast(i);
        stickyIntent = i;
    }

    /**
     * Throttled to roughly one broadcast per 100 ms across all threads. With the last send at 1000
     * ms, a call at 1050 is dropped and one at 1101 is sent. Speed and time use -2 while waiting
     * for a connection and -1 when the tracker has no positive value yet.
     */
    private void publishDownloadProgress() {
        long now = SystemClock.uptimeMillis();
        if (lastUpdateSent.get() + 100 < now) {
            lastUpdateSent.set(now);

            Intent i = new Intent("com.evririo.projects.vanoord.action.DOWNLOADING");
            i.putExtra("files_done", completedFiles.get());
            i.putExtra("files_total", totalFileCount);
            i.putExtra("bytes_done", completedBytes.get());
            i.putExtra("bytes_total", totalByteCount);
            long dlSpeed = tracker.getBytesPerSec();
            long timeRemaining = tracker.getTimeRemaining();
            if (isWaitingForConnection) {
                dlSpeed = -2;
            } else if (dlSpeed <= 0) {
                dlSpeed = -1;
            }
            i.putExtra("download_speed", dlSpeed);
            if (isWaitingForConnection) {
                timeRemaining = -2;
            } else if (timeRemaining <= 0) {
                timeRemaining = -1;
            }
            i.putExtra("time_remaining", timeRemaining);

            broadcastManager.sendBroadcast(i);
            stickyIntent = i;
        }
    }

    /**
     * Clears isRunning as soon as the result is known, so isRunning() turns false before the
     * service is destroyed. The error extra is attached only on failure, while the message is
     * logged in every case.
     */
    private void publishCompleted(boolean success, boolean hasUpdated, String message) {
        Intent i = new Intent("com.evririo.projects.vanoord.action.UPDATE_COMPLETE");
        i.putExtra("success", success);
        i.putExtra("has_updated", hasUpdated);
        if (!success) {
            i.putExtra("error", message);
        }
        broadcastManager.sendBroadcast(i);
        synchronized (lock) {
            stickyIntent = i;
            isRunning = false;
        }

        Log.d("DownloadService", String.format("Completed. hasUpdated: %s, success: %s. message: '%s'",
                hasUpdated, success, message));
    }

    /**
     * The byte total is the sum of the sizes declared in the list, not of actual response lengths.
     * The counters are reset here, so a second intent on the same instance starts from zero.
     */
    private void publishDownloadStart(List<FileDownloadTask> downloadList) {
        totalFileCount = downloadList.size();
        totalByteCount = 0;
        for (FileDownloadTask task : downloadList) {
            totalByteCount += task.item.size;
        }
        completedBytes.set(0);
        completedFiles.set(0);

        Intent i = new Intent("com.evririo.projects.vanoord.action.DOWNLOAD_START");
        i.putExtra("files_total", totalFileCount);
        i.putExtra("bytes_total", totalByteCount);

        broadcastManager.sendBroadcast(i);
        stickyIntent = i;
    }

    /**
     * Returns true when the local file is missing, when there is no old list, when the URL is
     * absent from the old list, or when the first old entry with the same URL differs in md5 or
     * size. The first two branches only spell out cases the initial true already covers.
     */
    private boolean shouldDownload(FileListItem file, List<FileListItem> fileList) {
        boolean mustDownload = true;
        if (!AppData.INSTANCE.getFile(file.path).exists()) {
            mustDownload = true;
        } else if (fileList.isEmpty()) {
            mustDownload = true;
        } else {
            for (FileListItem item : fileList) {
                if (item.url.equals(file.url)) {
                    if (file.md5.equals(item.md5) && file.size == item.size) {
                        mustDownload = false;
                    }
                    break;
                }
            }
        }

        return mustDownload;
    }

    /**
     * Matches by path, not URL. An empty new list deletes nothing, so a fetched list without
     * entries cannot wipe the content folder.
     */
    private boolean shouldDelete(FileListItem file, List<FileListItem> newFileList) {
        if (newFileList.isEmpty()) {
            return false;
        }
        for (FileListItem newFile : newFileList) {
            if (newFile.path.equals(file.path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if downloading about 4MB+ from a non-wifi, non-ethernet source. False if the
     * download is smaller or the source is wifi or ethernet.
     */
    private boolean shouldShowNoWifiWarning() {
        // 4 * 1024 * 1024 = 4,194,304 bytes. A 5,000,000-byte update over a mobile network returns
        // true, and with no active network it returns false.
        if (totalByteCount < 4 * 1024 * 1024) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.getType() != ConnectivityManager.TYPE_ETHERNET && ni.getType() != ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Starts the dialog activity, listens for its result, and parks this worker thread on lock
     * until the dialog receiver or cancel() calls notify. An interrupt is treated as a cancel.
     */
    private void showNetworkDialogAndWait() {
        Intent dialogIntent = new Intent(this, NoWifiDialogActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("bytes_total", totalByteCount);
        dialogIntent.putExtra("files_total", totalFileCount);
        startActivity(dialogIntent);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogBroadcastReceiver,
                new IntentFilter("com.evririo.projects.vanoord.wifi_dialog_result"));

        synchronized (lock) {
            try {
                lock.wait();
                // Runs after the wake-up while still holding the lock, so the 200 ms pause also
                // delays any other code that needs the lock.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                isQuitting = true;
            }
        }
    }

    /**
     * The delete result is ignored; only a failed rename is reported, as an IOException.
     */
    private void saveNewFileListAsOld() throws IOException {
        //noinspection ResultOfMethodCallIgnored
        fileListFile.delete();
        if (!newFileListFile.renameTo(fileListFile)) {
            throw new IOException("Failed to save downloaded files.");
        }
    }

    /**
     * Deletes files that were in the old list but have no matching path in the new one, but only
     * when their path stays inside the content tree.
     */
    private void cleanUp() {
        for (FileListItem file : fileList) {
            if (shouldDelete(file, newFileList) && isContainedPath(file.path)) {
                //noinspection ResultOfMethodCallIgnored
                AppData.INSTANCE.getFile(file.path).delete();
            }
        }
    }

    private static boolean isContainedPath(String path) {
        if (path == null) {
            return false;
        }
        // Splits on both slash kinds. "a/../b" yields a ".." segment and is rejected, while
        // "a/b..c" passes because "b..c" is not "..". A null path is rejected.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * An unparseable file gives an empty list, and malformed entries in a valid array are dropped
     * one by one.
     */
    private List<FileListItem> readItems(File file) {
        if (!file.exists()) {
            return new ArrayList<>();
        }
        JSONArray jsonArray;
        try {
            String json = FilesKt.readText(file, Charset.forName("utf-8"));
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        List<FileListItem> result = new ArrayList<>(jsonArray.length());
        for(int i=0; i < jsonArray.length(); i++ ) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                result.add(new FileListItem(object));
            } catch (JSONException e) {
                // Skip malformed entries
            }
        }
        return result;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Returns true only after the whole response body has been copied into saveFile. Any IO or
     * JSON failure returns false, and the connection is disconnected in either case.
     */
    public boolean downloadNewFileList(int divisionId, String lang, File saveFile) {
        if (!isNetworkAvailable()) {
            return false;
        }

        HttpURLConnection conn = null;
        OutputStreamWriter writer;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL("https://projects.vendor.example/gateway/files.php").openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setUseCaches(false);

            writer = new OutputStreamWriter(conn.getOutputStream());
            // The request body is a form field named json that holds the request object as text.
            writer.write("json=" + jsonForFileListRequest(divisionId, lang).toString());
            writer.close();

            ExtensionsKt.checkResponseCode(conn);

            saveFile.getParentFile().mkdirs();
            out = new FileOutputStream(saveFile);
            ByteStreamsKt.copyTo(conn.getInputStream(), out, 8192);
            out.close();
            return true;
        } catch (IOException | JSONException e) {
            // Reported to the caller as a failed download
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }
        return false;
    }

    /**
     * Builds the list request from the app id, stored key, OS details, app version, device type,
     * division and language.
     */
    protected JSONObject jsonForFileListRequest(int divisionId, String lang)
            throws JSONException {
        JSONObject object = new JSONObject();
        object.put("app", getString(R.string.app_id));
        object.put("key", AppData.INSTANCE.getKey());
        object.put("os", "ANDROID");
        object.put("os_version", Build.VERSION.RELEASE);
        object.put("version", AppData.INSTANCE.getAppVersion());
        object.put("devicetype", AppData.INSTANCE.getDeviceType());
        object.put("division_id", divisionId);
        object.put("language_code", lang);
        return object;
    }

    /**
     * Called with 0 after the first round. Each round that leaves -1 results runs only those items
     * again with the count raised by one. A call with count 3 returns false and records a message
     * without examining that round's futures. A -2 result or a task exception ends the check at
     * once, and resultCode 0 counts as neither success nor failure.
     */
    private boolean checkResult(List<Future<FileListItem>> futures, int attemptCount)
            throws InterruptedException {
        if (isQuitting) {
            return false;
        }
        if (attemptCount >= 3) {
            errorMessage += "Maximum download attempts done.\n";
            return false;
        }


        List<FileDownloadTask> retry = new ArrayList<>();
        for (Future<FileListItem> future : futures) {
            try {
                FileListItem item = future.get();
                if (item.resultCode == -2) {
                    return false;
                } else if (item.resultCode == -1) {
                    // The new task reuses the same item object and resets its resultCode to 0.
                    retry.add(new FileDownloadTask(item));
                }
            } catch (ExecutionException e) {
                // call() catches only IOException, so any other exception from a task arrives here
                // wrapped.
                errorMessage += "\n" + e.getCause().getMessage();
                return false;
            }
        }
        if (retry.isEmpty()) {
            return true;
        }

        // Download the failed files again
        return checkResult(executorService.invokeAll(retry), attemptCount + 1);
    }

    /**
     * Unregisters itself on the first delivery, so each dialog registers it anew.
     */
    private BroadcastReceiver dialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(DownloadService.this).unregisterReceiver(this);
            if ("com.evririo.projects.vanoord.wifi_dialog_result".equals(intent.getAction())) {
                synchronized (lock) {
                    // A missing "result" extra counts as declined, so anything but an explicit yes
                    // cancels the download, and a cancel made while the dialog was open stays.
                    isQuitting = isQuitting || !intent.getBooleanExtra("result", false);
                    lock.notify();
                }
            }
        }
    };

    /**
     * Registered on the local broadcast manager in onCreate and forwards the CANCEL action to
     * cancel().
     */
    public static class CancelActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evririo.projects.vanoord.CANCEL")) {
                cancel();
            }
        }
    }

    /**
     * Polls every 250 ms. A 10000 ms timeout gives 40 checks, about 10 seconds, and anything under
     * 250 ms still gets one check. Each poll sends a throttled progress broadcast showing the
     * waiting state, and an interrupt gives up early.
     */
    private boolean waitForConnection(int timeoutInMs) {
        isWaitingForConnection = true;
        int checkCount = Math.max(1, timeoutInMs / 250);
        int waitTime = 250;
        for (int i=0; i < checkCount; i++) {
            try {
                publishDownloadProgress();
                Thread.sleep(waitTime);
                if (isNetworkAvailable()) {
                    isWaitingForConnection = false;
                    return true;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        isWaitingForConnection = false;
        return false;
    }

    /**
     * Rolls back the bytes counted for this attempt so a retry counts from zero. If 300 bytes had
     * arrived before a socket error, completedBytes drops by 300 and the tracker total grows by
     * 300. Network-type exceptions mark the item for retry (-1). Anything else, including HTTP
     * errors, bad paths and the no-connection IOException, marks it fatal (-2), adds its message
     * once and stops the remaining tasks.
     */
    protected void handleException(FileDownloadTask task, Exception e) {
        completedBytes.addAndGet(-task.downloadedBytes);
        tracker.setTotalSize(tracker.getTotalSize() + task.downloadedBytes);
        task.downloadedBytes = 0;

        // Specific error cases: retry or stop all
        if (e instanceof UnknownHostException
                || e instanceof SocketException
                || e instanceof SocketTimeoutException
                || e instanceof TimeoutException
                || e instanceof SSLException) {
            task.item.resultCode = -1;
        } else {
            String message = createErrorMessage(e);
            if (!errorMessage.contains(message)) {
                errorMessage += message + "\n";
            }
            task.item.resultCode = -2;
            isQuitting = true;
        }
    }

    /**
     * For example "IOException: No internet connection".
     */
    protected String createErrorMessage(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * Downloads one list item. item.resultCode carries the outcome: 0 not run or skipped, 1 done,
     * -1 retry, -2 fatal. downloadedBytes counts only the current attempt so that handleException
     * can undo it.
     */
    private class FileDownloadTask implements Callable<FileListItem> {
        private final FileListItem item;
        private long downloadedBytes = 0;

        public FileDownloadTask(FileListItem item) {
            this.item = item;
            this.item.resultCode = 0;
        }

        /**
         * Streams the body into a temp file and renames it onto the target only after the whole
         * body arrived, so a broken transfer never replaces an existing file. The quit flag is
         * checked before starting and again after a connection wait.
         */
        @Override
        public FileListItem call() {
            if (isQuitting) {
                return item;
            }
            if (!isNetworkAvailable()) {
                if (!waitForConnection(10000)) {
                    handleException(this, new IOException("No internet connection"));
                    return item;
                }
                if (isQuitting) {
                    return item;
                }
            }

            InputStream input = null;
            BufferedOutputStream output = null;
            try {
                if (!isContainedPath(item.path)) {
                    throw new IOException("Invalid file path: " + item.path);
                }
                HttpURLConnection conn = (HttpURLConnection)
                        new URL("https://projects.vendor.example/" + item.url).openConnection();
                conn.setReadTimeout(360000);
                conn.setConnectTimeout(10000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setUseCaches(false);

                OutputStream opStream = conn.getOutputStream();
                opStream.write(jsonStringForFile().getBytes("UTF-8"));
                opStream.close();

                conn.connect();
                int code = conn.getResponseCode();
                // Non-2xx responses become an IOException, which handleException treats as fatal.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP not OK. Code = " + code + ": " + conn.getResponseMessage());
                }

                File outputFile = getDownloadFile();
                output = new BufferedOutputStream(new FileOutputStream(outputFile), 8192);
                input = conn.getInputStream();

                byte[] buffer = new byte[8192];
                int readCount;
                while ((readCount = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readCount);
                    // Each chunk updates the tracker, the shared counter and the per-attempt
                    // counter before the throttled broadcast.
                    tracker.notifyBytesCompleted(readCount);
                    completedBytes.addAndGet(readCount);
                    downloadedBytes += readCount;
                    publishDownloadProgress();
                }
                output.close();
                if (!outputFile.renameTo(getOutputFile())) {
                    throw new IOException("Failed to move temp file to output file");
                }

                // The file counter rises only after the rename succeeds.
                completedFiles.incrementAndGet();
                item.resultCode = 1;
            } catch (IOException e) {
                handleException(this, e);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {}
            }
            return item;
        }

        /**
         * Naming by thread id keeps the pool threads from sharing a temp file; a thread reuses its
         * file for each later item.
         */
        private File getDownloadFile() {
            String name = Thread.currentThread().getId() + "-dl.temp";
            File file = new File(getCacheDir(), name);
            file.getParentFile().mkdirs();
            return file;
        }

        private File getOutputFile() {
            File file = AppData.INSTANCE.getFile(item.path);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * A JSON error is only printed, and whatever fields were already added are still sent as
         * the json form field.
         */
        private String jsonStringForFile() {
            JSONObject object = new JSONObject();
            try {
                object.put("key", AppData.INSTANCE.getKey());
                object.put("version", AppData.INSTANCE.getAppVersion());
                object.put("app_version", AppData.INSTANCE.getAppVersion());
                object.put("os", "ANDROID");
                object.put("app", getString(R.string.app_id));
                object.put("appname", getString(R.string.app_id));
                object.put("language", AppData.INSTANCE.getUserLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "json=" + object.toString();
        }
    }
}
