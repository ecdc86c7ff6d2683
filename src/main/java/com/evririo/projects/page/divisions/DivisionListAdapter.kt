/*
 * Shows division JSON objects in a RecyclerView, ordered by name and, once a user location is set,
 * by distance from it. setData hands the full list to a JsonSearchHelper and keeps a sorted copy
 * for display. bindToView connects a SearchView so that each search result replaces the displayed
 * list. sortData rebuilds the displayed list from the helper's data set, so callers run it after
 * changing userLocation.
 */
package com.evririo.projects.page.divisions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.R
import com.evririo.projects.page.JsonSearchHelper
import com.google.android.gms.maps.model.LatLng

class DivisionListAdapter :
    RecyclerView.Adapter<DivisionListViewHolder>() {

    private var data = emptyList<KJsonObject>()

    var onItemClickListener: ((view: View) -> Unit)? = null
    var onSearchResultChanged: ((List<KJsonObject>) -> Unit)? = null
    var userLocation: LatLng? = null

    init {
        // Stable ids come from each object's division_id, read in getItemId.
        setHasStableIds(true)
    }


    val searchHelper = JsonSearchHelper<KJsonObject>().apply {
        setSearchPredicate(JsonSearchHelper.divisionPredicate())
    }

    fun setData(data: List<KJsonObject>) {
        searchHelper.dataSet = data
        this.data = data.sorted()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DivisionListViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(com.evririo.projects.vanoord.R.layout.item_division_list, parent, false)
            .apply {
                // The listener is read only when a holder is created, so it must be set before
                // rows are first created; while it is null, rows get no click handler.
                setOnClickListener(onItemClickListener?.let { listener -> View.OnClickListener { view -> listener(view) } })
                findViewById<ImageView>(R.id.division_favourite).visibility = View.GONE
            }.run(::DivisionListViewHolder)
    }

    override fun onBindViewHolder(holder: DivisionListViewHolder, position: Int) {
        holder.bind(getItem(position))
        holder.updateDistance(userLocation)
    }

    override fun getItemCount() = data.size

    override fun getItemId(position: Int) = getItem(position).optLong("division_id")


    fun getItem(position: Int) = data[position]

    fun sortData() {
        data = searchHelper.dataSet.sorted()
        notifyDataSetChanged()
    }

    private fun List<KJsonObject>.sorted(): List<KJsonObject> =
        sortedBy { it.optString("name") }.let {
            val userLocation = this@DivisionListAdapter.userLocation
            if (userLocation != null) {
                // sortedBy is stable, so divisions at equal distance keep the name order from the
                // first pass.
                it.sortedBy { item -> calculateDistance(item, userLocation, Float.MAX_VALUE) }
            } else it
        }


    fun bindToView(view: SearchView) {
        searchHelper.bindToView(view) { results ->
            data = results.sorted()
            notifyDataSetChanged()
            // The callback receives the results in the helper's order, not the sorted order on
            // screen.
            onSearchResultChanged?.invoke(results)
        }
    }

}
