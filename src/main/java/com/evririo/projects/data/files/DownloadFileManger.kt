/*
 * Implements FileManager by starting DownloadService with an intent whose extras carry this
 * manager's division id and language; each update call starts the service again with the same
 * pair.
 */
package com.evririo.projects.data.files

import android.content.Context
import android.content.Intent

import com.evririo.projects.data.downloader.DownloadService

class DownloadFileManger(private val divisionId: Int, private val language: String) : FileManager {
    override fun update(context: Context) {
        val intent: Intent = Intent(context, DownloadService::class.java)
        intent.putExtra("com.evririo.projects.vanoord.extra.ID", divisionId)
        intent.putExtra("com.evririo.projects.vanoord.extra.LANG", language)
        context.startService(intent)
    }
}
