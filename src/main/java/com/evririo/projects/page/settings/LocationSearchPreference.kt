/*
 * A settings preference that lets the user type a place name, geocodes it in the background and
 * lists matching places as tappable rows. Binding the row wires the search box so that submitting
 * a query hides the keyboard and starts the lookup. The lookup shows a loading state, then either
 * an error dialog when no result list comes back or one row per result. Tapping a row hands its
 * LocationItem to the change listener and, if accepted, stores the coordinates as the preference
 * string. The three view fields are only set in onBindViewHolder, so requestFocus, setLoading and
 * setResults must not run before the first bind.
 */
package com.evririo.projects.page.settings

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.evririo.kutils.extention.findActivity
import com.evririo.kutils.extention.hideIme
import com.evririo.kutils.geocode.GeocodeResult
import com.evririo.kutils.geocode.GeocodeTask
import com.evririo.projects.R.id
import com.evririo.projects.vanoord.R
import com.google.android.gms.maps.model.LatLng

class LocationSearchPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {
    private lateinit var loadingView: View
    private lateinit var searchView: SearchView
    private lateinit var resultsLayout: ViewGroup

    init {
        layoutResource = R.layout.preference_search_location
    }

    internal fun showLocationError(query: String) {
        @Suppress("DEPRECATION", "RedundantSuppression")
        val activity = context.findActivity()
        val message = context.resources.getString(R.string.location_err_not_found, query)

        // A dialog cannot be shown on an activity that is finishing or destroyed, so the error is
        // dropped silently then.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        AlertDialog.Builder(activity).also {
            it.setTitle("")
            it.setMessage(message)
            it.setPositiveButton(android.R.string.ok, null)
            it.setOnDismissListener {}
            it.show()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        val view = holder.itemView

        loadingView = view.findViewById(id.location_loading)
        searchView = view.findViewById(id.location_searchview)
        resultsLayout = view.findViewById(id.location_results)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves text edits to the default handling; a search only starts
                // on submit.
                return false
            }

            // Returning true marks the submit as handled, so the SearchView does not run its own
            // default submit action.
            override fun onQueryTextSubmit(query: String): Boolean {
                hideIme(context.findActivity())
                doLocationSearch(query)
                return true
            }
        })
    }

    fun requestFocus() {
        searchView.also {
            it.requestFocus()
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // findFocus returns the focused view inside the SearchView, so the keyboard opens for
            // its text field rather than the container.
            imm.showSoftInput(it.findFocus(), 0)
        }
    }

    /**
     * The value is saved only when the change listener accepts the item; latitude 52.1 and
     * longitude 4.3 are stored as "52.1,4.3".
     */
    private fun onListLocationClicked(item: LocationItem) {
        // notify pref listener
        if (callChangeListener(item)) {
            // location selected, save string encoded coordinates as value
            persistString("${item.location.latitude},${item.location.longitude}")
        }
    }

    internal fun setResults(results: List<LocationItem>) {
        // clear existing
        resultsLayout.removeAllViews()

        // populate results layout
        results.forEach { result ->
            val inflater = LayoutInflater.from(context)
            // Inflating with attachToRoot false gives the row layout params from resultsLayout,
            // while addView below attaches it exactly once.
            val itemView = inflater.inflate(R.layout.preference_search_location_result, resultsLayout, false)
            itemView.findViewById<TextView>(id.location_item_title).also { title ->
                title.text = result.displayName
            }

            itemView.setOnClickListener {
                // send location coordinates to click listener
                onListLocationClicked(result)
            }

            resultsLayout.addView(itemView)
        }
    }

    /**
     * Turning loading on also clears old rows, so stale results never sit under the spinner.
     */
    internal fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            // remove last search results
            resultsLayout.removeAllViews()
            loadingView.visibility = View.VISIBLE
        } else {
            loadingView.visibility = View.GONE
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun doLocationSearch(query: String) {
        setLoading(true)

        // A late reply is ignored once the results container is no longer shown, and the loading
        // indicator is then left as it was. A null list brings up the error dialog, while an empty
        // list just leaves no rows. Each address loses its trailing country, so "Main St 1, Town,
        // Netherlands" with country "Netherlands" becomes "Main St 1, Town".
        object : GeocodeTask(context, query) {
            override fun onPostExecute(results: List<GeocodeResult>?) {
                // if no longer shown, view is detached and we can just bail silently
                if (!resultsLayout.isShown) return

                // kill loading state
                setLoading(false)

                // if no results, show a helpful alert
                if (results == null) {
                    showLocationError(query)
                    return
                }

                // show results or none
                setResults(results.map { result ->
                    // strip out the country
                    val address = result.fullAddress.removeSuffix(", ${result.country}")
                    // build a list item for the outbound callback
                    LocationItem(LatLng(result.lat, result.lng), address)
                })
            }
        }.execute()
    }
}
