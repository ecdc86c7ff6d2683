/*
 * Keeps geocode results per query string in a bounded in-memory LRU map that is mirrored to a JSON
 * file. prepare must run before the first get so that the saved entries are loaded, and it loads
 * them only once. Each non-null put rewrites the whole file from a snapshot of the map. Saving and
 * restoring both hold the map's lock, so a save never writes a half-loaded map. Read and write
 * failures are logged rather than thrown.
 */
package com.evririo.kutils.geocode

import android.util.Log
import android.util.LruCache
import com.evririo.kutils.extention.set
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GeocodeCache(
    private val backingFile: File,
    cacheSize: Int,
) {
    /**
     * Evicts the least recently used query once cacheSize entries are held; LruCache rejects a
     * cacheSize of zero or less.
     */
    private val cache: LruCache<String, List<GeocodeResult>> = LruCache(cacheSize)
    private var initialized = false

    fun prepare() {
        // Only the first call reads the file; later calls do nothing.
        if (!initialized) {
            initialized = true
            restore()
        }
    }

    fun put(query: String, results: List<GeocodeResult>?) {
        // A null list is neither cached nor saved.
        results ?: return
        cache[query] = results
        apply()
    }

    private fun apply() {
        synchronized(cache) {
            // Only entries that survived eviction are written: with size 2, after putting a, b and
            // c, only b and c reach the file.
            val snapshot = cache.snapshot()
            val jsonObject = JSONObject()
            snapshot.forEach { entry ->
                val key = entry.key
                val value = entry.value
                val jsonArray = JSONArray().also { array ->
                    value.forEach { geocode ->
                        array.put(geocode.toJson())
                    }
                }
                jsonObject.put(key, jsonArray)
            }
            try {
                val jsonString = jsonObject.toString()
                // Replaces the previous file content rather than appending to it.
                backingFile.writeText(jsonString)
                Log.d(this.javaClass.simpleName, "Saved " + snapshot.size + " entries to cache.")
            } catch (e: IOException) {
                Log.e(this.javaClass.simpleName, "Error writing cache file", e)
            }
        }
    }

    private fun restore() {
        if (!backingFile.exists()) return
        synchronized(cache) {
            val jsonObject: JSONObject
            try {
                jsonObject = JSONObject(backingFile.readText())
            } catch (e: Exception) {
                // Also a file that an interrupted write left truncated.
                Log.e(this.javaClass.simpleName, "Error reading cache file", e)
                return
            }
            // If the file holds more keys than cacheSize, the map evicts some of them while
            // loading.
            for (key in jsonObject.keys()) {
                val jsonArray: JSONArray = jsonObject.getJSONArray(key)
                val list = ArrayList<GeocodeResult>(jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    // An entry with missing keys, such as a result without coordinates, is skipped.
                    try {
                        list.add(GeocodeResult.fromJson(jsonArray.getJSONObject(i)))
                    } catch (e: JSONException) {
                        Log.e(this.javaClass.simpleName, "Skipped an unreadable cache entry", e)
                    }
                }
                // A key whose entries were all skipped still caches an empty list, so get returns
                // an empty list instead of null.
                cache[key] = list
            }
            Log.d(this.javaClass.simpleName, "Restored " + cache.size() + " entries from cache.")
        }
    }

    fun get(query: String): List<GeocodeResult>? {
        // Returns null for an unknown query, and for every query before prepare has loaded the
        // file.
        return cache.get(query)
    }
}
