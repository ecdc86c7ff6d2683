/*
 * Checks the agenda page of division 101. Twelve meetings in 2022 and twelve in 2096 are written
 * into the menu file around its own items. The test then opens the agenda and reads the scroll
 * position, the date badges with their colours, and one item's detail page.
 */
package com.evririo.projects.pages

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.vanoord.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarPageTest : ContentTest() {
    @Test
    fun agendaShowsDateBadgesAndScrollsToTheFirstComingItem() {
        // A year of meetings before the coming ones, and a year after them.
        val menu = data.resolve("content/101/en/menu.json").toFile()
        val json = JSONArray(menu.readText())
        val agenda = json.getJSONObject(0).getJSONArray("languages").getJSONObject(0).getJSONArray("data").getJSONObject(1)
        val items = agenda.getJSONArray("data")
        // Each meeting gets content id year * 100 + month, e.g. 202212 for December 2022, and a
        // date on the tenth of that month.
        fun meetings(year: Int) = (1..12).map { JSONObject().put("content_id", year * 100 + it).put("title", "Meeting $it of $year").put("date", "$year-%02d-10".format(it)) }
        // The file's first item stays first, then 2022's meetings at positions 1 to 12, then the
        // rest of its items, then 2096's meetings.
        agenda.put("data", JSONArray(listOf(items[0]) + meetings(2022) + (1 until items.length()).map { items[it] } + meetings(2096)))
        menu.writeText(json.toString())

        openHarbourEast()
        tap("Agenda")
        val list = view<RecyclerView>(R.id.calendar_recycler)
        // The item just before the first coming one is at the top.
        assertEquals(12, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        assertTrue(host.texts().containsAll(listOf("Meeting 12 of 2022", "Open day", "Completion")))
        assertFalse(host.texts().contains("First sketch"))

        fun badge(title: String) = row(title).findViewById<TextView>(R.id.calendar_date).text as Spanned
        fun colour(badge: Spanned) = badge.getSpans(0, badge.length, ForegroundColorSpan::class.java)[0].foregroundColor
        // A badge reads day, line break, month; its first ForegroundColorSpan has the future
        // colour for the coming open day and the default colour for a past meeting.
        assertEquals("20\nMay", badge("Open day").toString())
        assertEquals(ContextCompat.getColor(host.top(), R.color.calendar_date_future), colour(badge("Open day")))
        assertEquals(ContextCompat.getColor(host.top(), R.color.calendar_date_default), colour(badge("Meeting 12 of 2022")))

        tap("Open day")
        // The detail page's first three texts are the title, "Building site" and the date written
        // out in full.
        assertEquals(listOf("Open day", "Building site", "20 May 2095"), host.texts().take(3))
    }
}
