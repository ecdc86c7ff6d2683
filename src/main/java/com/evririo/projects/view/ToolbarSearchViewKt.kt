package com.evririo.projects.view

import androidx.appcompat.widget.SearchView

/**
 * Detaches every callback so the view stops calling and holding its former listeners.
 */
fun SearchView.removeSearchListeners() {
    setOnSearchClickListener(null)
    setOnCloseListener(null)
    setOnQueryTextFocusChangeListener(null)
    setOnQueryTextListener(null)
    setOnSuggestionListener(null)
}
