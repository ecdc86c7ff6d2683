/*
 * Adapts calendar JSON entries to CalendarViewHolder rows and uses the searchable base adapter for
 * filtering. Taps are passed back to the page through onItemClickListener with the entry's id and
 * object. Stable ids come from each entry's content_id. The shared day-and-month format that
 * renders the date column is also defined here.
 */
package com.evririo.projects.page.calendar

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.projects.page.JsonSearchHelper
import com.evririo.projects.page.SearchableAdapter
import com.evririo.projects.vanoord.R
import java.text.SimpleDateFormat

class CalendarAdapter : SearchableAdapter<CalendarViewHolder, KJsonObject>() {

    var onItemClickListener: ((Long, KJsonObject) -> Unit)? = null

    init {
        setHasStableIds(true)
        setSearchPredicate(JsonSearchHelper.contentSearchPredicate())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val holder = CalendarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.page_calendar_list_item, parent, false))
        with(holder) {
            itemView.setOnClickListener {
                // A tap only counts when the holder has no old position and its adapter position
                // lies inside the list, so clicks during layout changes are dropped.
                if (oldPosition == RecyclerView.NO_POSITION && holder.adapterPosition in 0 until itemCount) {
                    onItemClickListener?.invoke(
                        getItemId(holder.adapterPosition),
                        getItem(holder.adapterPosition)
                    )
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Entries without a content_id all get NO_ID, so they share one id.
     */
    override fun getItemId(position: Int) = getItem(position).optLong("content_id", RecyclerView.NO_ID)

}

/**
 * The day goes on the first line and the month abbreviation on the second. buildDate styles the
 * text from index 3 onward, which depends on the two-digit day plus the newline.
 */
@SuppressLint("SimpleDateFormat")
val LIST_DATE_FORMAT = SimpleDateFormat("dd\nMMM")
