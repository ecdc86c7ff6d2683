/*
 * Filters a list of items against the text typed into a SearchView and hands the filtered list to
 * a callback. Keystrokes are debounced: each change replaces any pending message on a Handler, and
 * filtering runs 250 ms after the last one. bindToView first detaches any helper already tagged on
 * the view, then applies the view's current query at once. With no predicate set, the whole
 * dataSet is passed through, and closing the view reports the unfiltered dataSet. The companion
 * builds case-insensitive predicates for JSON objects.
 */
package com.evririo.projects.page

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import androidx.appcompat.widget.SearchView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.vanoord.R

class JsonSearchHelper<T> : SearchView.OnQueryTextListener {
	private val handler = SearchHandler()

	private var searchPredicate: ((T, String) -> Boolean)? = null

	var lastSearch = ""
		private set
	private var searchView: SearchView? = null
	/**
	 * Reset to a no-op on unbind, so a debounced message still pending after unbinding reaches
	 * nobody.
	 */
	private var onResult: ((List<T>) -> Unit) = { }
	var dataSet = emptyList<T>()

	fun getSearchPredicate(): ((T, String) -> Boolean)? {
		return searchPredicate
	}

	fun setSearchPredicate(searchPredicate: ((T, String) -> Boolean)?) {
		this.searchPredicate = searchPredicate
	}

	fun bindToView(view: SearchView, onResult: (List<T>) -> Unit) {
		// The tag allows one bound helper per view, of any type parameter, and lets a new helper
		// detach the old one's listeners.
		val helper = view.getTag(R.id.bound_search_helper) as? JsonSearchHelper<*>
		helper?.unbindFromView()
		this.onResult = onResult
		this.searchView = view

		view.setOnCloseListener {
			onResult(dataSet)
			// Returning false lets SearchView carry on with its default close behaviour.
			false
		}

		view.setOnQueryTextListener(this)
		view.setTag(R.id.bound_search_helper, this)
		// Drops a pending debounced query so stale text cannot overwrite the result applied just
		// below.
		handler.removeMessages(1)
		// Apply the current query right away instead of waiting for the delayed post
		val msg = handler.obtainMessage(1, view.query)
		handler.handleMessage(msg)
	}

	fun unbindFromView() {
		onResult = { }
		searchView?.apply {
			setOnQueryTextListener(null)
			setOnQueryTextFocusChangeListener(null)
			setOnCloseListener(null)
			setOnSearchClickListener(null)
			setOnSuggestionListener(null)
			setTag(R.id.bound_search_helper, null)
		}
		searchView = null
	}

	override fun onQueryTextChange(s: String): Boolean {
		// Typing "a" then "b" quickly removes the "a" message, so the filter runs once, with "ab",
		// 250 ms after the last key.
		handler.removeMessages(1)
		val msg = handler.obtainMessage(1, s)
		handler.sendMessageDelayed(msg, 250)
		return true
	}

	/**
	 * Returning false leaves submit to SearchView; filtering already follows text changes.
	 */
	override fun onQueryTextSubmit(s: String) = false

	@SuppressLint("HandlerLeak")
	inner class SearchHandler : Handler() {
		override fun handleMessage(msg: Message) {
			// A null message object becomes "", which is also stored as lastSearch.
			val search = msg.obj?.toString() ?: ""
			lastSearch = search
			val result = searchPredicate?.let { predicate -> dataSet.filter { predicate.invoke(it, search) } } ?: dataSet
			onResult(result)
		}
	}

	companion object {
		fun divisionPredicate(): ((KJsonObject, String) -> Boolean) = { json, search ->
			val fields = listOf("name")
			fields.any { json.optString(it).contains(search, true) }
		}
		fun contentSearchPredicate(): ((KJsonObject, String) -> Boolean) = { json, search ->
			val fields = listOf("title", "subtitle", "text")
			// Matches the object itself or any nested object in its "data" array
			fun test(json: KJsonObject): Boolean = fields.any { json.optString(it).contains(search, true) } || json.getArray("data").objects().any { test(it) }
			test(json)
		}
	}
}
