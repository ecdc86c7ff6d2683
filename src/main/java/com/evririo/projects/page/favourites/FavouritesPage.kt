/*
 * Shows favourites in a pager with up to two lists, divisions and content, each backed by its own
 * FavouritesAdapter and filtered by the toolbar search. The pager adapter's onCreatePage callback
 * wires each page's RecyclerView as the page is created, and updateData fills it from
 * Favourites.items by the type stored in the page's tag. onShow refills the attached pages, and
 * rebindSearchView points the one toolbar SearchView at the selected page, both at menu setup and
 * on every page change.
 */
package com.evririo.projects.page.favourites

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.setPadding
import com.evririo.projects.R.id
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.Favourites
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.NavigationHelper
import com.evririo.projects.page.news.StickyItemDecoration
import com.evririo.projects.vanoord.R
import com.google.android.material.tabs.TabLayout

class FavouritesPage : BasePage() {

    override val pageId = R.id.menu_favourites
    override var hideBottomBar: Boolean = true

    /**
     * Kept so page changes can rebind it; stays null until setupToolbarMenu finds a search item.
     */
    private var searchView: SearchView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_favourites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pagerAdapter = FavouritesPagerAdapter(view.context).apply {
            onCreatePage = { pageRoot, type ->
                val adapter = FavouritesAdapter()
                pageRoot.findViewById<RecyclerView>(R.id.recycler).apply {
                    layoutManager = LinearLayoutManager(pageRoot.context)
                    this.adapter = adapter
                    addItemDecoration(StickyItemDecoration(pageRoot.context))
                }
                updateData(pageRoot, type)
                adapter.onItemClickListener = { position, item ->
                    NavigationHelper.openContentItem(requireContext(), ContentItem(item.division_id, item.content_id))
                }
                adapter.onSearchResultChanged = { results ->
                    val noResults = results.isEmpty() && adapter.lastSearchText.isNotEmpty()
                    pageRoot.findViewById<TextView>(R.id.favourites_no_results)
                        .animateVisibility(if (noResults) View.VISIBLE else View.GONE)
                }
            }
        }

        requireView().findViewById<ViewPager>(R.id.favourites_pager).apply {
            adapter = pagerAdapter
        }

        // Tabs are shown only when both pages exist; with a single page, for example only content
        // favourites, the tab strip is hidden.
        if (pagerAdapter.count > 1) {
            requireView().findViewById<TabLayout>(R.id.favourites_tablayout).setupWithViewPager(
                requireView().findViewById<ViewPager>(R.id.favourites_pager), true
            )
        } else {
            requireView().findViewById<TabLayout>(R.id.favourites_tablayout).apply {
                visibility = View.GONE
            }
        }

        // Listen for ViewPager page changes to rebind searchView with the new page's adapter
        requireView().findViewById<ViewPager>(R.id.favourites_pager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    searchView?.let { rebindSearchView(it) }
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
            })
    }

    override fun onShow() {
        val pager = requireView().findViewById<ViewPager>(R.id.favourites_pager)
        // Only pages the ViewPager currently holds as children are refreshed, and children without
        // an Int tag are skipped; pages created later are filled by onCreatePage.
        for (i in 0 until pager.childCount) {
            val page = pager.getChildAt(i)
            val type = page.tag as? Int ?: continue
            updateData(page, type)
        }
    }

    private fun updateData(pageRoot: View, type: Int) {
        // Returns without doing anything when the page has no recycler or its adapter is not a
        // FavouritesAdapter.
        val adapter = pageRoot.findViewById<RecyclerView>(R.id.recycler)?.adapter as? FavouritesAdapter ?: return
        // Type 0 keeps favourites with content_id 0, which are divisions, and type 1 keeps the
        // rest; any other type leaves the data unchanged.
        when (type) {
            0 -> adapter.setData(Favourites.items.filter { it.content_id == 0 })
            1 -> adapter.setData(Favourites.items.filter { it.content_id != 0 })
        }
        pageRoot.findViewById<TextView>(R.id.textNoFavourites).visibility =
            if (adapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    override fun setupToolbarMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.menu_search)
        searchItem?.let { item ->
            item.isVisible = true
            val sv = item.actionView as SearchView
            searchView = sv
            // Posted rather than run now, so it happens after the current message and the pager
            // has a chance to create its pages; if the page is not found, the rebind does nothing.
            handler.post { rebindSearchView(sv) }
        }
    }

    private fun rebindSearchView(sv: SearchView) {
        val pager = requireView().findViewById<ViewPager>(R.id.favourites_pager)
        val position = pager.currentItem
        val pageType = (pager.adapter as FavouritesPagerAdapter).getItemType(position)
        // FavouritesPagerAdapter tags each page root with its type, and each type appears at most
        // once, so the tag picks out the selected page.
        val currentPage = pager.findViewWithTag<View>(pageType)
        val adapter = currentPage
            ?.findViewById<RecyclerView>(R.id.recycler)
            ?.adapter as? FavouritesAdapter
        adapter?.bindToView(sv)
    }
    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
