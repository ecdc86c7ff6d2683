package com.evririo.projects.data.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a division's file list: where the file is fetched from, where it is saved and what
 * it should be.
 */
public class FileListItem {
    public final String url;
    public final String path;
    public final String md5;
    public final long size;
    /**
     * 0 not downloaded yet, 1 downloaded, -1 to be tried again, -2 failed for good.
     */
    public int resultCode = 0;

    public FileListItem(JSONObject json) throws JSONException {
        url = json.getString("url");
        path = json.getString("path");
        md5 = json.getString("md5");
        size = json.getLong("size");
    }
}
