/*
 * The kinds of news list entry: a category, a news item kept as raw JSON, or a read-more for a
 * category.
 */
package com.evririo.projects.page.news

import com.evririo.kutils.json.KJsonObject

sealed class NewsEntry {
    data class Category(val id: Int, val name: String, val icon: String) : NewsEntry()

    data class NewsItem(val json: KJsonObject) : NewsEntry()

    data class ReadMore(val category: Category) : NewsEntry()
}
