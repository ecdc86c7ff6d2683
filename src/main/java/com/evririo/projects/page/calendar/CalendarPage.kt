/*
 * Shows the non-archived entries of the page's data array as a searchable calendar list and opens
 * a content page for a tapped entry. onViewCreated sets up the adapter, decorations, click and
 * search callbacks, and then scrolls near today. items is rebuilt from data on each read, so
 * scrollToNow indexes the same filtered list the adapter was given. The toolbar search view is
 * bound to the adapter while the page is shown, and onHide unbinds it and clears the filter.
 */
package com.evririo.projects.page.calendar

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.news.StickyItemDecoration
import com.evririo.projects.vanoord.R
import kotlinx.android.synthetic.main.page_calendar_list.*
import java.text.ParseException
import java.util.Date
import kotlin.math.max

class CalendarPage : BasePage() {

    /**
     * Only entries whose archive field is exactly "Yes" are dropped; any other value keeps the
     * entry. The filter runs again on every access.
     */
    private val items get() = data.getArray("data").objects().filter { json -> json.optString("archive") != "Yes" }

    private lateinit var adapter: CalendarAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.page_calendar_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CalendarAdapter()
        adapter.setData(items)
        calendar_recycler.adapter = adapter
        calendar_recycler.layoutManager = LinearLayoutManager(requireContext())
        calendar_recycler.addItemDecoration(StickyItemDecoration(requireContext()))
        calendar_recycler.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL).apply {
            // The inset divider is used when the drawable resolves; otherwise the decoration keeps
            // its default divider.
            ContextCompat.getDrawable(requireContext(), R.drawable.divider_list_inset)?.let(this::setDrawable)
        })
        // createContentPage can return null, and such taps do nothing.
        adapter.onItemClickListener = { _, json ->
            val page = PageFactory.createContentPage(requireContext(), json)
            if (page != null) {
                baseActivity?.showPage(page)
            }
        }
        // The no-results view appears only when a non-empty search finds nothing. An empty result
        // with no search text keeps it hidden.
        adapter.onSearchResultChanged = { newResult ->
            calendar_no_results.animateVisibility(
                if (newResult.isEmpty() && adapter.lastSearchText.isNotEmpty()) View.VISIBLE else View.GONE
            )
        }
        setupRefreshLayout(calendar_refresh)
        scrollToNow()
    }

    // Scrolls to the entry just before the first one dated in the future, or to the end if there is none.
    private fun scrollToNow() {
        val now = Date()
        // For example, with dates [past, past, future] the first future entry is at index 2, so
        // the list scrolls to 1, the last past entry. With no future entry the index becomes
        // itemCount, which lands on the last row. Unparseable dates never count as future.
        val index = items.indexOfFirst { json -> parseDate(json.optString("date"))?.after(now) == true }.takeIf { index -> index >= 0 } ?: adapter.itemCount
        // max keeps the position at 0 when the first entry is already in the future or the list is
        // empty.
        calendar_recycler.scrollToPosition(max(0, index - 1))
    }

    private fun parseDate(date: String) = try {
        Constants.INPUT_DATE_FORMAT.parse(date)
    } catch (e: ParseException) {
        null
    }

    override fun onHide() {
        super.onHide()
        // Releases the search view bound in setupToolbarMenu and restores the full list for the
        // next showing.
        adapter.unbindFromView()
        adapter.resetFilter()
    }

    override fun setupToolbarMenu(menu: Menu) {
        // This is skipped while the search view is expanded, so a menu rebuild during an active
        // search leaves the bound view alone.
        menu.findItem(R.id.menu_search)?.takeIf { item -> !item.isActionViewExpanded }?.run {
            isVisible = true
            (actionView as? SearchView)?.let(adapter::bindToView)
            setOnMenuItemClickListener(null)
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        with(calendar_recycler) {
            setPadding(insets)
            // Padding is clipped only when there are no insets. Otherwise rows can draw into the
            // padded area.
            clipToPadding = !insets.isEmpty
        }
    }

}
