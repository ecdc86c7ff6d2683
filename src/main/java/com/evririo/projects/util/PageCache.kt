package com.evririo.projects.util

import android.util.LruCache
import com.evririo.projects.page.BasePage
import java.util.HashMap

/**
 * An internal cache of page instances.
 * Pages put as permanent are kept in a map until removed or cleared,
 * other pages are kept in an LRU cache of 2 items.
 */
class PageCache {
    // permanent pages, never evicted by the LRU policy
    private val permanentCache = HashMap<PageEntry, BasePage>(5)
    // temporary pages, evicted when the LRU cache is full
    private val temporaryCache = LruCache<PageEntry, BasePage>(2)

    fun put(entry: PageEntry, page: BasePage, permanent: Boolean) {
        if (permanent) {
            // An entry lives in one map only. A later non-permanent put never demotes a permanent
            // page.
            temporaryCache.remove(entry)
            permanentCache[entry] = page
        } else if (!permanentCache.containsKey(entry)) {
            temporaryCache.put(entry, page)
        }
    }

    /**
     * This is a snapshot copy, with temporary pages first.
     */
    fun values(): List<BasePage> = temporaryCache.snapshot().values + permanentCache.values

    /**
     * Matches on id alone and prefers permanent pages. When several entries share an id, the first
     * found wins.
     */
    fun find(id: Int): BasePage? {
        permanentCache.entries.firstOrNull { it.key.id == id }?.let {
            return it.value
        }
        temporaryCache.snapshot().entries.firstOrNull { it.key.id == id }?.let {
            return it.value
        }
        return null
    }

    fun get(entry: PageEntry): BasePage? {
        permanentCache[entry]?.let {
            return it
        }
        // LruCache.get also marks the entry as most recently used.
        temporaryCache[entry]?.let {
            return it
        }
        return null
    }

    fun remove(entry: PageEntry) {
        permanentCache.remove(entry)
        temporaryCache.remove(entry)
    }

    fun clearAll() {
        permanentCache.clear()
        temporaryCache.evictAll()
    }

    fun clearTemporaryCache() {
        temporaryCache.evictAll()
    }
}
