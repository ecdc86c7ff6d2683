/*
 * Lists non-archived news items from the page data, optionally narrowed to the category in the
 * category_id argument, with a toolbar search box filtering the list. onViewCreated loads the
 * items into NewsListAdapter and sets up decorations, the no-results message and the category
 * header. setupToolbarMenu binds the search view, onHide unbinds it and onDestroyView clears the
 * filter. Subclasses can override getListItems and onItemClicked.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.changePadding
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.vanoord.R
import kotlinx.android.synthetic.main.page_news_searchable.*

open class NewsListPage : BasePage() {
    // Gives each category its own id. With a base id of 10, category 3 gives 30, and no category
    // (0) gives 10.
    override val pageId: Int get() {
        return categoryFilter.coerceAtLeast(1) * super.pageId
    }

    protected val adapter = NewsListAdapter()

    // 0 means no category filter, and is also used when there are no arguments.
    protected val categoryFilter: Int get() = arguments?.getInt("category_id", 0) ?: 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_news_searchable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setData(getListItems())
        adapter.onItemClickListener = ::onItemClicked

        news_recycler.adapter = adapter
        news_recycler.layoutManager = LinearLayoutManager(context)
        news_recycler.addItemDecoration(ItemSpacingDecoration(0, 1, 0, 0))
        news_recycler.addItemDecoration(StickyItemDecoration(requireContext()))

        news_recycler.addItemDecoration(
            SimpleDividerDecoration(
                color = ContextCompat.getColor(requireContext(), R.color.content_divider),
                width = dp(1f),
                isShort = true
            )
        )

        adapter.onSearchResultChanged = { filteredResult ->
            val noResults = filteredResult.isEmpty() && adapter.lastSearchText.isNotEmpty()
            news_no_results.animateVisibility(when {
                noResults -> View.VISIBLE
                else -> View.GONE
            })
        }

        // Sets the header text only when the filter matches a category in the current content;
        // setGoneIfEmpty below hides the header if its text is empty.
        categoryFilter.takeIf { it > 0 }?.let { id ->
            Divisions.currentContent.newsCategories.objects().firstOrNull { it.optInt("id") == id }?.let { category ->
                news_category_header.text = category.optString("name")
            }
        }

        news_category_header.setGoneIfEmpty()
    }

    override fun onShow() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter outlives the view, so clearing the filter makes a recreated view start
        // unfiltered.
        adapter.resetFilter()
    }

    override fun onHide() {
        adapter.unbindFromView()
    }

    protected open fun onItemClicked(id: Long, data: KJsonObject) {
        val page = PageFactory.createContentPage(requireContext(), data)
        // Items that PageFactory cannot turn into a page are ignored.
        if(page != null)
            baseActivity?.showPage(page)
    }

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.let {
            it.isVisible = true

            val searchView = (it.actionView as SearchView)
            adapter.bindToView(searchView)
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        // A visible header grows by the top inset and takes it as padding, then zeroes insets.top
        // so the list is not padded twice.
        if(news_category_header.visibility != View.GONE) {
            news_category_header.layoutParams.height = resources.getDimensionPixelSize(R.dimen.news_category_header_height) + insets.top
            news_category_header.changePadding(top = insets.top + dp(4))
            insets.top = 0
        }
        // Left, right and any remaining top inset become list padding; the bottom inset is applied
        // as a margin below.
        news_recycler.setPadding(
            insets.left,
            insets.top,
            insets.right,
            0
        )

        news_recycler.clipToPadding = !insets.isEmpty

        (news_recycler.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = insets.bottom
    }

    protected open fun getListItems() : List<KJsonObject>
    {
        // Drops items whose archive is "Yes". With a category filter, it keeps only items whose
        // category_id equals the filter; without one, it keeps every remaining item.
        return (data.getArray("data").objects())
            .filter { it.optString("archive") != "Yes" }
            .let { categoryFilter.takeIf { it > 0 }?.let { id -> it.filter { it["category_id"] == id } } ?: it }
    }

}
