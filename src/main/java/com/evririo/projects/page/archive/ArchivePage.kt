/*
 * Shows the current division's archive entries in the news list layout, ordered by their date
 * text, with the bottom bar hidden.
 */
package com.evririo.projects.page.archive

import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.news.NewsListPage
import com.evririo.projects.vanoord.R

class ArchivePage : NewsListPage() {

    override val pageId = R.id.menu_archive

    override var hideBottomBar = true

    /**
     * The sort compares the date strings as text, so the order is chronological only when the date
     * format sorts that way.
     */
    override fun getListItems() = Divisions.currentContent.archive.sortedBy { json -> json.optString("date") }

}
