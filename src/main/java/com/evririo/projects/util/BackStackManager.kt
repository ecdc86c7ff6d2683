/*
 * Keeps the ordered history of shown pages as PageEntry records and holds their instances in a
 * PageCache. When an instance is no longer cached, getOrCreateInstance builds it again from the
 * entry's class name and arguments, plus any saved state stored under the entry's id.
 * onSaveInstanceState writes the history and each page's fragment state into a Bundle, and restore
 * reads them back. restore must run before top is read so that recreated pages get their saved
 * state. onTrimMemory drops cached instances but keeps the history.
 */
package com.evririo.projects.util

import android.content.ComponentCallbacks2
import android.os.Bundle
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evririo.kutils.extention.set
import com.evririo.projects.page.BasePage
import java.util.LinkedList

class BackStackManager(private val activity: AppCompatActivity) {

    private val pageHistory = LinkedList<PageEntry>()
    private val instanceCache = PageCache()
    /**
     * Keyed by entry id and filled only by restore, then read when a page is recreated or when its
     * state is saved again.
     */
    private val savedState = SparseArray<Fragment.SavedState>()
    private val fm = activity.supportFragmentManager

    val size get() = pageHistory.size
    val isEmpty get() = pageHistory.isEmpty()

    fun addEntry(page: BasePage) {
        PageEntry(page).also {
            pageHistory.add(it)
            // Goes into the temporary cache unless the entry is already permanent, so older
            // entries may lose their instance and be rebuilt later.
            instanceCache.put(it, page, false)
        }
    }

    /**
     * Never creates an instance: null for an empty history or an evicted page.
     */
    fun peek() = getInstance(pageHistory.peekLast())

    /**
     * Needs a non-empty history, because peekLast gives null when the history is empty.
     */
    val top: BasePage get() = getOrCreateInstance(pageHistory.peekLast())

    fun removeLast() {
        pageHistory.removeLast()?.also {
            // Drops the cached instance even if permanent, but leaves the fragment in the
            // FragmentManager and keeps its saved state.
            instanceCache.remove(it)
        }
    }

    fun removeAll(predicate: (PageEntry) -> Boolean) {
        // Matches are collected first, so the history is not changed while it is being filtered.
        val items = pageHistory.filter(predicate)
        items.forEach { entry ->
            instanceCache.remove(entry)
            pageHistory.remove(entry)
        }
    }

    fun resetHistory() {
        pageHistory.clear()
        // Permanent instances stay cached.
        instanceCache.clearTemporaryCache()
    }

    fun clearCache() {
        val ft = activity.supportFragmentManager.beginTransaction()
        // All added fragments are removed in one transaction, before the cache that lists them is
        // cleared.
        instanceCache.values().forEach { fragment ->
            if (fragment.isAdded) {
                ft.remove(fragment)
            }
        }
        ft.setReorderingAllowed(true)
        ft.commit()
        pageHistory.clear()
        instanceCache.clearAll()
    }

    fun cacheInstance(page: BasePage, permanent: Boolean = false) {
        // A fresh entry with the same id, class and args equals the one addEntry made, so it maps
        // to the same cache slot.
        instanceCache.put(PageEntry(page), page, permanent)
    }

    /**
     * Matches by id only, so the permanent cache is searched before the temporary one.
     */
    fun findInstance(id: Int) = instanceCache.find(id)

    fun getInstance(entry: PageEntry?) =
        if (entry != null) instanceCache.get(entry) else null

    fun getOrCreateInstance(entry: PageEntry): BasePage {
        val instance: BasePage? = getInstance(entry)
        if (instance != null) return instance
        val fragment = fm.fragmentFactory
            .instantiate(BackStackManager::class.java.classLoader!!, entry.className) as BasePage
        fragment.arguments = entry.args
        fragment.setInitialSavedState(savedState[entry.id])
        // Cached as temporary.
        cacheInstance(fragment)
        return fragment
    }

    fun onTrimMemory(level: Int) {
        // BACKGROUND is the higher level, so it is tested first: level 20 (UI_HIDDEN) clears only
        // temporary pages, and 40 or above clears all of them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            instanceCache.clearAll()
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            instanceCache.clearTemporaryCache()
        }
    }

    fun onSaveInstanceState(bundle: Bundle) {
        val ssBundle = Bundle()
        pageHistory.forEach { entry ->
            val instance = getInstance(entry)
            if (instance != null && instance.isAdded) {
                // Bundle keys are strings, so the id is stored as text and parsed back in restore.
                ssBundle.putParcelable(entry.id.toString(), fm.saveFragmentInstanceState(instance))
            } else {
                // An entry without an added instance keeps the state that it was restored with.
                savedState[entry.id]?.let { ssBundle.putParcelable(entry.id.toString(), it) }
            }
        }
        bundle.putBundle("page_state", ssBundle)
        bundle.putParcelableArrayList("page_back_stack", ArrayList(pageHistory))
    }

    fun restore(bundle: Bundle?) {
        // Cleared first so restore replaces the history; a null bundle leaves it empty.
        pageHistory.clear()
        if (bundle != null) {
            val backStack = bundle.getParcelableArrayList<PageEntry>("page_back_stack")
            pageHistory.addAll(backStack ?: emptyList())
            val ssBundle = bundle.getBundle("page_state") ?: Bundle()
            ssBundle.keySet().forEach { stringId ->
                val id = stringId!!.toInt()
                ssBundle.getParcelable<Fragment.SavedState>(stringId)?.let {
                    savedState[id] = it
                }
            }
        }
    }
}
