/*
 * Shows the read-more row by formatting news_read_more_text with the category's name; the adapter
 * attaches the button's click handler.
 */
package com.evririo.projects.page.news

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.vanoord.R

class NewsReadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {

	private val text: TextView? = view.findViewById(R.id.news_read_more_text)

	fun bind(readMore: NewsEntry.ReadMore) {
		text?.text = itemView.resources.getString(R.string.news_read_more_text, readMore.category.name)
	}
}
