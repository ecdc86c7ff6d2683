/*
 * Turns a list of news JSON objects into one flat list of category headers, news items and
 * read-more rows for a RecyclerView. setData groups the items by category_id and orders the groups
 * by the division's news categories. It caps each group at three items when more than one group
 * exists, and stores the result in flatData, which every other method indexes by adapter position.
 * onBindViewHolder writes each position into the item view's tag, and the click handlers read the
 * tag back.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.Divisions
import com.evririo.projects.vanoord.R

class NewsPageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Set only by setData; reading it earlier, as getItemCount does, throws because it is
	 * lateinit.
	 */
	lateinit var flatData: List<NewsEntry>
	/**
	 * Fallback header with id 0; it is first in the category list, so an item whose category_id
	 * reads as 0 matches it before any server category.
	 */
	private val emptyCategory = NewsEntry.Category(0, ProjectApp.INSTANCE.getString(R.string.category_top), "")
	var onItemClickListener: ((id: Long, json: KJsonObject) -> Unit)? = null
	var onReadMoreClickListener: ((category: NewsEntry.Category) -> Unit)? = null
	/**
	 * Keys iterate in category-list order; setData replaces the whole map on every call.
	 */
	var categories: Map<NewsEntry.Category, List<NewsEntry.NewsItem>> = mapOf()
		private set

	init {
		// Stable ids come from getItemId, which derives them from content ids and category
		// indexes.
		setHasStableIds(true)
	}

	fun setData(data: List<KJsonObject>) {
		val categoryList = Divisions.currentContent.newsCategories.objects().map {
			NewsEntry.Category(it.optInt("id"), it.optString("name"), it.optString("icon"))
		}.toMutableList().apply {
			// Added first, so news with no matching category_id is grouped under it and sorted
			// before every known category, whose headers stay.
			add(0, emptyCategory)
		}

		val newsItems = data.map { NewsEntry.NewsItem(it) }
		val categorizedNews = newsItems.groupBy { item ->
			categoryList.firstOrNull {
				it.id == item.json.optInt("category_id")
			} ?: emptyCategory
		}

		// Sort map entries according to the originating order in `categoryList`
		categories = categorizedNews.toSortedMap(Comparator { lhs, rhs ->
			categoryList.indexOf(lhs).compareTo(categoryList.indexOf(rhs))
		})

		// if there are multiple categories, limit the items shown in each
		val toMore = mutableListOf<NewsEntry.Category>()
		if (categories.size > 1) {
			// toMap keeps the sorted iteration order because it builds an insertion-ordered map.
			categories = categories.map {
				val items = if (it.value.count() > 3) {
					toMore.add(it.key)
					// Keeps the first three: with 5 items, 5 - 3 = 2 are dropped from the end, and
					// the category gets a read-more row.
					it.value.dropLast(it.value.size - 3)
				} else { it.value }
				it.key to items
			}.toMap()
		}

		val flatData = categories
			.flatMap { (category, items) ->
				val list = mutableListOf<NewsEntry>(category)
				list.addAll(items)
				if (toMore.contains(category)) list.add(NewsEntry.ReadMore(category))
				list
			}

		// Drop the leading category headers so the list starts with the first entry
		this.flatData = flatData.dropWhile { it is NewsEntry.Category }
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when(viewType) {
			0 -> NewsHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.page_news_header, parent, false))
			1 -> NewsPageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.page_news_list_item, parent, false)).apply {
				itemView.setOnClickListener {
					// The tag holds the position written by the last onBindViewHolder call for
					// this holder.
					val position = itemView.tag as Int
					getItemAt(position)?.let { json -> onItemClickListener?.invoke(getItemId(position), json) }
				}
			}
			2 -> NewsReadMoreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.page_news_read_more, parent, false)).apply {
				val textView: Button = itemView.findViewById(R.id.news_read_more_text)
				textView.setOnClickListener {
					(flatData[itemView.tag as Int] as? NewsEntry.ReadMore)?.let { onReadMoreClickListener?.invoke(it.category) }
				}
			}
			else -> throw IllegalStateException("Unknown view type $viewType")
		}
	}

	override fun getItemCount() = flatData.count()

	override fun getItemId(position: Int): Long = when (getItemViewType(position)) {
		// Headers get the negated key index and read-more rows the negated index minus 1000, so
		// index 2 gives -2 and -1002.
		0 -> -categories.keys.indexOf(flatData[position] as NewsEntry.Category).toLong()
		1 -> getItemAt(position).optInt("content_id").toLong()
		2 -> -(categories.keys.indexOf((flatData[position] as NewsEntry.ReadMore).category).toLong() + 1000)
		else -> throw IllegalStateException("Unknown type ${getItemViewType(position)} at pos $position")
	}

	override fun getItemViewType(position: Int): Int {
		return when (flatData[position]) {
			is NewsEntry.Category -> 0
			is NewsEntry.NewsItem -> 1
			is NewsEntry.ReadMore -> 2
		}
	}

	fun getItemAt(position: Int): KJsonObject? {
		return (flatData[position] as? NewsEntry.NewsItem)?.json
	}

	fun getAdapterPosition(category: NewsEntry.Category): Int = flatData.indexOf(category)

	fun findCategory(position: Int): NewsEntry.Category {
		return when {
			// With one group or none, setData leaves no header in flatData, so every position maps
			// to the fallback.
			!hasCategories() -> emptyCategory
			itemCount <= position || position < 0 -> emptyCategory
			else -> {
				// Walks back to the nearest header. setData dropped the first group's header, so
				// positions inside that group find none and fall through to the first key.
				for (i in position downTo 0) {
					val value = flatData[i]
					if (value is NewsEntry.Category) {
						return value
					}
				}
				categories.keys.first()
			}
		}
	}

	fun hasCategories(): Boolean {
		return categories.count() > 1
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		holder.itemView.tag = position
		when (holder) {
			is NewsPageViewHolder -> holder.bind(getItemAt(position))
			is NewsHeaderViewHolder -> holder.bind(flatData[position] as? NewsEntry.Category ?: emptyCategory)
			is NewsReadMoreViewHolder -> holder.bind(flatData[position] as NewsEntry.ReadMore)
		}
	}
}
