/*
 * Declares the update contract plus a companion registry that returns one DownloadFileManger per
 * division id and language pair, creating it on first request and reusing it afterwards.
 */
package com.evririo.projects.data.files

import android.content.Context

interface FileManager {
    fun update(ctx: Context)
    companion object {
        private val fileManagers: HashMap<Pair<Int, String>, FileManager> = HashMap()

        operator fun get(divisionId: Int, language: String): FileManager {
            return fileManagers.getOrPut(Pair(divisionId, language), { DownloadFileManger(divisionId, language) })
        }
    }
}
