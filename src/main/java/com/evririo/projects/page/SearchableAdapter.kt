/*
 * A RecyclerView adapter that keeps the full list and a filtered visible list, with
 * JsonSearchHelper filtering from a bound SearchView. setData replaces both lists and the helper's
 * data set; search results arrive in setFilteredData, which notifies onSearchResultChanged and
 * dispatches a DiffUtil update. Positions in getItem and getItemCount always refer to the visible
 * list.
 */
package com.evririo.projects.page

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class SearchableAdapter<VH: RecyclerView.ViewHolder, T>: RecyclerView.Adapter<VH>() {
    private val searchHelper = JsonSearchHelper<T>()
    private var allData: List<T> = emptyList()
    private var visibleData: List<T> = emptyList()
    val lastSearchText: String
        get() = searchHelper.lastSearch

    var onSearchResultChanged: ((List<T>) -> Unit)? = null

    open fun setData(data: List<T>) {
        // Copies the input so later changes to the caller's list do not reach the adapter, and
        // shows the whole list again.
        allData = ArrayList(data)
        visibleData = allData
        searchHelper.dataSet = allData
        notifyDataSetChanged()
    }

    open fun bindToView(view: SearchView) {
        searchHelper.bindToView(view, this::setFilteredData)
        // Restores the last query into the view, submitting it only when it is non-empty.
        view.setQuery(lastSearchText, lastSearchText.isNotEmpty())
    }

    open fun unbindFromView() {
        searchHelper.unbindFromView()
    }

    fun resetFilter() {
        if (visibleData.size != allData.size) setFilteredData(allData)
    }

    fun setSearchPredicate(predicate: (T, String) -> Boolean) {
        searchHelper.setSearchPredicate(predicate)
    }

    protected open fun setFilteredData(newList: List<T>) {
        // Same size and same elements means no visible change, so a reordered result is ignored.
        if (newList.size == visibleData.size && newList.containsAll(visibleData)) return
        onSearchResultChanged?.invoke(newList)
        val oldList = visibleData
        visibleData = newList
        DiffUtil.calculateDiff(object: DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return this@SearchableAdapter.areItemsTheSame(oldList[oldItemPosition], newList[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return this@SearchableAdapter.areContentsTheSame(oldList[oldItemPosition], newList[newItemPosition])
            }
        }).dispatchUpdatesTo(this)
    }

    open fun getItem(position: Int): T {
        return visibleData[position]
    }

    override fun getItemCount(): Int {
        return visibleData.size
    }

    open fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        // By default items match by identity and contents by equals.
        return oldItem === newItem
    }

    open fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem == newItem
    }
}
