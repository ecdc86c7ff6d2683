/*
 * Lists favourite items for one pager page, picking a row layout per item and reporting taps
 * through onItemClickListener. Items come from the SearchableAdapter base via getItem;
 * getItemViewType picks the row kind, onCreateViewHolder inflates the matching layout and
 * onBindViewHolder calls the matching FavouriteViewHolder bind method.
 */
package com.evririo.projects.page.favourites

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.evririo.projects.data.FavouriteItem
import com.evririo.projects.page.SearchableAdapter
import com.evririo.projects.vanoord.R

class FavouritesAdapter : SearchableAdapter<FavouriteViewHolder, FavouriteItem>() {

    var onItemClickListener: ((Int, FavouriteItem) -> Unit)? = null

    init {
        // A query matches when the title or subtitle contains it, ignoring case, so "PORT" matches
        // a title of "Rotterdam port works".
        setSearchPredicate { item, query ->
            item.title.contains(query, true) ||
                item.subtitle.contains(query, true)
        }
    }

    // Content items are identified by their content id, division items by their division id
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        return (if (item.content_id != 0) item.content_id else item.division_id).toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Items with no content id are divisions (0); content items with type 2 use the calendar
        // row (2); every other content item uses the news row (1).
        return when {
            item.content_id == 0 -> 0
            item.type == 2 -> 2
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavouriteViewHolder {
        val layout = when (viewType) {
            0 -> R.layout.item_division_list
            1 -> R.layout.page_news_list_item
            2 -> R.layout.page_calendar_list_item
            else -> throw IllegalStateException("Unknown view type: $viewType")
        }
        val view = LayoutInflater
            .from(parent.context)
            .inflate(layout, parent, false)
        ViewCompat.setElevation(view, 0f)
        return FavouriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavouriteViewHolder, position: Int) {
        val item = getItem(position)
        when (getItemViewType(position)) {
            0 -> holder.bindDivision(item)
            1 -> holder.bindContent(item)
            2 -> holder.bindCalendarItem(item)
        }
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position, item)
        }
    }
}
