package com.evririo.projects.pages

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.evririo.projects.page.news.NewsEntry
import com.evririo.projects.page.news.NewsPageAdapter
import com.evririo.projects.page.news.StickyViewHolder
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NewsPageTest : ContentTest() {
    @Test
    fun newsPagesThroughBackgroundsGroupsByCategoryAndRefreshes() {
        openHarbourEast()
        // The header shows the division's backgrounds and pages through them by itself.
        val header = view<ViewPager>(R.id.news_header_pager)
        await { (0 until header.childCount).all { (header.getChildAt(it) as ImageView).drawable != null } }
        val page = header.currentItem
        await { header.currentItem != page }

        // Pulling the list down downloads the division again (pulled again while the header pages).
        val refresh = view<SwipeRefreshLayout>(R.id.news_refresh)
        await { drag(refresh, 0f, 600f); refresh.isRefreshing }
        await(20_000) { !refresh.isRefreshing }

        // Three of the four works, with a way to the rest; the sticky one with its PDF and video marks.
        val texts = host.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Work started", "Residents' evening", "More in Works", "Media", "Photos")))
        assertFalse(texts.contains("Crane installed"))
        val list = view<RecyclerView>(R.id.news_recycler)
        assertTrue((list.findContainingViewHolder(row("Work started")) as StickyViewHolder).isSticky())
        assertEquals(2, row("Work started").findViewById<LinearLayout>(R.id.news_list_ic_layout).childCount)
        assertEquals(0, row("Cycle path diversion").findViewById<LinearLayout>(R.id.news_list_ic_layout).childCount)
        tap("More in Works")
        assertTrue(host.texts().containsAll(listOf("Works", "Work started", "Crane installed")))
        assertFalse(host.texts().contains("Photos"))
        // Two backs faster than the page change debounce go back two pages.
        tap("Crane installed")
        host.top().onBackPressed()
        back()
        assertTrue(host.texts().contains("Photos"))

        // Picking a category in the spinner scrolls its news to the top.
        val spinner = view<Spinner>(R.id.news_selector)
        assertEquals(listOf("Works", "Media"), (0 until spinner.count).map { (spinner.getItemAtPosition(it) as NewsEntry.Category).name })
        spinner.setSelection(1)
        host.settle(1500)
        val first = (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        assertEquals("Photos", (list.adapter as NewsPageAdapter).getItemAt(first)?.get("title"))
    }
}
