/*
 * Feeds news categories to a spinner. The closed spinner shows the selected category through the
 * same header view holder as the news list. The drop-down shows each name in the platform's simple
 * drop-down item layout.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evririo.projects.vanoord.R

class CategorySpinnerAdapter(private val categories: List<NewsEntry.Category>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The holder is read from the recycled view's tag; when the tag holds none, a new header
        // layout is inflated.
        val holder = convertView?.tag as? NewsHeaderViewHolder ?: NewsHeaderViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.page_news_header,
                parent, false
            )
        )
        holder.bind(getItem(position))
        return holder.itemView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled drop-down view is reused as is; only its text1 is updated.
        val v = convertView ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)

        val cat = getItem(position)
        val name = v.findViewById<TextView>(android.R.id.text1)

        name.text = cat.name

        return v
    }

    override fun getItem(position: Int): NewsEntry.Category =
        categories[position]

    override fun getItemId(position: Int): Long =
        getItem(position).id.toLong()

    override fun getCount(): Int =
        categories.size

}
