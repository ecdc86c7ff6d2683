package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evririo.projects.vanoord.R

/**
 * The closed spinner shows a category header, the open dropdown a plain text row per category.
 */
class CategorySpinnerAdapter(private val categories: List<NewsEntry.Category>) : BaseAdapter() {

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val holder = view?.tag as? NewsHeaderViewHolder ?: NewsHeaderViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.page_news_header,
                viewGroup, false
            )
        )
        holder.bind(getItem(i))
        return holder.itemView
    }

    override fun getDropDownView(i: Int, view: View?, viewGroup: ViewGroup): View {
        // A reused view is assumed to come from this same dropdown layout.
        val v = view ?: LayoutInflater.from(viewGroup.context).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false)

        val cat = getItem(i)
        val name = v.findViewById<TextView>(android.R.id.text1)

        name.text = cat.name

        return v
    }

    override fun getItem(i: Int): NewsEntry.Category =
        categories[i]

    /**
     * Category ids double as item ids.
     */
    override fun getItemId(i: Int): Long =
        getItem(i).id.toLong()

    override fun getCount(): Int =
        categories.size

}
