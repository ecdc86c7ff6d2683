/*
 * Works as a news search screen built on the news list page: items come from the "data" array of
 * the page data, and the search action view opens already expanded and bound to the list adapter.
 * Clicking a result opens its content page and raises a flag, so the focus loss that follows does
 * not close the search. Any other loss of focus in the search field navigates back.
 */
package com.evririo.projects.page.news

import android.view.Menu
import androidx.appcompat.widget.SearchView
import androidx.transition.Transition
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.PageNoTransition
import com.evririo.projects.vanoord.R

class NewsSearchPage : NewsListPage() {

    override var hideBottomBar: Boolean = true

    // Set while a result page is being opened so the focus loss doesn't close the search
    private var isOpeningResult: Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getListItems() : List<KJsonObject> {
        return data.optArray("data").objects()
    }

    override fun getPreferredTransition(): Transition? {
        return PageNoTransition()
    }

    /**
     * The flag is raised after showPage is called, and the focus listener clears it on every focus
     * change, so it excuses only the next focus change.
     */
    override fun onItemClicked(id: Long, item: KJsonObject) {
        PageFactory.createContentPage(requireContext(), item)?.let {
            baseActivity?.showPage(it, true)
        }
        isOpeningResult = true
    }

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.let {
            it.expandActionView()
            (it.actionView as SearchView).apply {
                adapter.bindToView(this)
                // Losing focus without an open result closes the page, so tapping outside the
                // search field leaves the search.
                setOnQueryTextFocusChangeListener { _, hasFocus ->
                    if (!hasFocus && !isOpeningResult) {
                        baseActivity?.onBackPressed()
                    }
                    isOpeningResult = false
                }
            }
        }
    }

}
