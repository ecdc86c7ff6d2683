/*
 * Buffers named statistic events with optional JSON extras in memory and sends them as one batch
 * to a remote stats endpoint on flush, which runs whenever the app reports closing. A flush first
 * pulls back any batch left in the cache file and merges it with the in-memory list. It then
 * either posts everything or, without a network connection, writes it to the cache file. A failed
 * post, or a response whose status is not "ok", also writes the batch back to the cache, so unsent
 * entries wait for the next flush.
 */
package com.evririo.projects.util

import android.os.Build
import android.util.Log
import com.evririo.kutils.async
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.AppData
import java.io.File
import java.io.IOException
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONException

/**
 * Collects statistics data to save to a remote server
 */
object Statistics {

    /**
     * Pending statistics not yet sent or cached; each flush empties it.
     */
    private val statList = mutableListOf<Statistic>()
    private var enabled = true

    /**
     * Runs on first access to this object, so the close listener is registered only once something
     * touches Statistics.
     */
    init {
        ProjectApp.INSTANCE.addOnCloseListener {
            flush()
        }
    }

    fun addValue(value: String) {
        addStatistic(Statistic(value, KJsonObject()))
    }

    fun addValue(value: String, extras: Pair<String, Any>) {
        addStatistic(Statistic(value, KJsonObject(extras)))
    }

    fun addValue(value: String, vararg extras: Pair<String, Any>) {
        addStatistic(Statistic(value, KJsonObject(*extras)))
    }

    /**
     * When enabled is false the statistic is dropped rather than queued.
     */
    private fun addStatistic(statistic: Statistic) {
        if (enabled) {
            statList.add(statistic)
        }
    }

    internal fun flush() {
        // Reading also deletes the cache file, so cached entries now live only in memory until
        // they are sent or saved again.
        val cached = readFromCache()
        statList.addAll(cached)

        // The copy taken before clearing is the batch handed on, while values added afterwards
        // stay in statList for the next flush.
        val copy = statList.toMutableList()
        statList.clear()
        if (ProjectApp.INSTANCE.hasNetworkConnection()) {
            sendToServer(copy)
        } else {
            saveToCache(copy)
        }
    }

    /**
     * The file holds only the latest list written, since writeText replaces its content, and an
     * empty list removes the file instead.
     */
    internal fun saveToCache(list: List<Statistic>) {
        async {
            try {
                val file = cacheFile
                if (list.isEmpty()) {
                    file.delete()
                } else {
                    file.writeText(toJsonArray(list).toString())
                }
            } catch (e: IOException) {
                Log.e(javaClass.simpleName, "Failed to save statistics cache", e)
            }
        }
    }

    private fun readFromCache(): List<Statistic> {
        if (!cacheFile.exists()) {
            return emptyList()
        }

        // The file is deleted right after its text is read and before parsing, so a cache that
        // fails to parse is discarded and an empty list is returned.
        try {
            val file = cacheFile
            val text = file.readText()
            file.delete()
            return fromJsonArray(KJsonArray(text))
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, "Failed to restore statistics cache", e)
        } catch (e: JSONException) {
            Log.e(javaClass.simpleName, "Failed to restore statistics cache", e)
        }
        return emptyList()
    }

    private fun sendToServer(list: List<Statistic>) {
        // An empty batch sends no request.
        if (list.isEmpty()) {
            return
        }
        val json = KJsonObject(
                "stats" to toJsonArray(list),
                "app" to AppData.appId,
                "key" to AppData.key,
                "device_id" to AppData.deviceId,
                "devicetype" to AppData.deviceType,
                "version" to AppData.appVersion,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE
        )

        // The batch and the app and device fields go as a single form parameter named json,
        // holding the whole object as a string.
        HttpRequest(url = "https://stats.example/gateway/savestats.php",
                requestParams = mapOf("json" to json.toString()),
                onError = { e ->
                    Log.e(javaClass.simpleName, "Failed to send statistics to server", e)
                    saveToCache(list)
                },
                onSuccess = { response ->
                    // parse status
                    val statusOk = try {
                        // The comparison ignores case, so "OK" or "Ok" also count as success.
                        val ok = KJsonObject(response).optString("status").equals("ok", true)
                        if (!ok) {
                            Log.e(javaClass.simpleName, "Failed to send statistics to server. Status not OK: $response")
                        }
                        ok
                    } catch (e: JSONException) {
                        Log.e(javaClass.simpleName, "Failed to send statistics to server. Could not read server response", e)
                        false
                    }

                    // cache if any error found
                    if (!statusOk) {
                        saveToCache(list)
                    }
                }
        ).execute()
    }

    internal val cacheFile: File
        get() = AppData.getFile("stats.json")

    internal fun toJsonArray(list: List<Statistic>): KJsonArray {
        return KJsonArray(list.map { it.toJson() })
    }

    /**
     * Rebuilds each entry through the Statistic constructor that takes a JSON object; parse errors
     * propagate to readFromCache, which logs them.
     */
    @Throws(JSONException::class)
    private fun fromJsonArray(array: KJsonArray) = array.objects().map { Statistic(it) }
}
