/*
 * Defines a SearchView that is built over a light AppCompat theme overlay and gives its search
 * plate a custom background drawable at construction. An extension function is also provided that
 * clears the five listeners set through SearchView's setters.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper

import androidx.annotation.Keep
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.evririo.projects.vanoord.R

@Keep
class ToolbarSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SearchView(
    ContextThemeWrapper(
        context,
        R.style.Base_ThemeOverlay_AppCompat_Light
    ), attrs
) {
    init {
        ViewCompat.setBackground(
            findViewById(androidx.appcompat.R.id.search_plate),
            ContextCompat.getDrawable(context, R.drawable.bg_search_field)
        )
    }
}

/**
 * Passes null to each setter so the view stops calling back into its former listeners.
 */
fun SearchView.removeSearchListeners() {
    setOnSearchClickListener(null)
    setOnCloseListener(null)
    setOnQueryTextFocusChangeListener(null)
    setOnQueryTextListener(null)
    setOnSuggestionListener(null)
}
