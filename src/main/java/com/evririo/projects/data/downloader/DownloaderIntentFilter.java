/*
 * An intent filter that holds only these five action strings. A broadcast matches when its action
 * equals any one of them.
 */
package com.evririo.projects.data.downloader;

import android.content.IntentFilter;

/**
 * Matches every progress broadcast that DownloadService sends.
 */
public class DownloaderIntentFilter extends IntentFilter {

    public DownloaderIntentFilter() {
        addAction("com.evririo.projects.vanoord.action.CHECK_FOR_UPDATES");
        addAction("com.evririo.projects.vanoord.action.COMPARING");
        addAction("com.evririo.projects.vanoord.action.DOWNLOAD_START");
        addAction("com.evririo.projects.vanoord.action.DOWNLOADING");
        addAction("com.evririo.projects.vanoord.action.UPDATE_COMPLETE");
    }
}
