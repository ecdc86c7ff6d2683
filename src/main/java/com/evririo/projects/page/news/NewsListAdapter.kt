/*
 * Supplies a searchable RecyclerView list of news JSON items, showing each row as a news row or,
 * when the item's parent menu entry is an agenda, as a calendar row. getItemId feeds both stable
 * ids and getItemViewType, so an item's content_id decides its layout. Clicks report that id and
 * the item to onItemClickListener.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.JsonSearchHelper
import com.evririo.projects.page.SearchableAdapter
import com.evririo.projects.page.calendar.CalendarViewHolder
import com.evririo.projects.vanoord.R

class NewsListAdapter : SearchableAdapter<RecyclerView.ViewHolder, KJsonObject>() {

    init {
        // Stable ids come from content_id; items without one all share NO_ID.
        setHasStableIds(true)
        setSearchPredicate(JsonSearchHelper.contentSearchPredicate())
    }

    var onItemClickListener: ((Long, KJsonObject) -> Unit)? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Types 0 and 1 match getItemViewType; any other type throws.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.page_news_list_item, parent, false)
                ViewCompat.setElevation(view, 0f)
                NewsPageViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.page_calendar_list_item, parent, false)
                CalendarViewHolder(view, true)
            }

            else -> error("Unknown view type $viewType")
        }.apply {
            itemView.setOnClickListener {
                // Ignores clicks while the holder still carries an old position from a pending
                // change, or once it has no valid position.
                if (oldPosition == RecyclerView.NO_POSITION && adapterPosition in 0 until itemCount) {
                    onItemClickListener?.invoke(getItemId(adapterPosition), getItem(adapterPosition))
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // content_id is truncated to Int to find the parent. A parent whose content_type is
        // system_type_contentsextended_agenda gives type 1; any other parent, or none, gives 0.
        val itemId = getItemId(position).toInt()
        val container = Divisions.currentContent.findParentMenuId(itemId)
        val containerJson = Divisions.currentContent.findById(container)
        return if (containerJson?.optString("content_type") == "system_type_contentsextended_agenda") {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if(holder is NewsPageViewHolder) {
            holder.bind(getItem(position))
        }
        if(holder is CalendarViewHolder) {
            holder.bind(getItem(position))
        }
    }

    override fun getItemId(position: Int): Long = getItem(position).optLong("content_id", RecyclerView.NO_ID)

}
