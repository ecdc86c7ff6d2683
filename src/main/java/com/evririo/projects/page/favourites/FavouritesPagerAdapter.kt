/*
 * Builds the favourites pager's pages from a list of types fixed once at construction from
 * Favourites. Each page inflates the shared list layout, is tagged with its type and is passed to
 * onCreatePage for wiring, and titles follow the same order as the types.
 */
package com.evririo.projects.page.favourites

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.evririo.projects.data.Favourites
import com.evririo.projects.vanoord.R

class FavouritesPagerAdapter(context: Context) : PagerAdapter() {

    private val pageTypes: List<Int> = initPageTypes()
    /**
     * Must stay declared below pageTypes, because initPageTitles reads it during construction.
     */
    private val pageTitles: List<CharSequence> = initPageTitles(context)

    var onCreatePage: ((view: View, type: Int) -> Unit)? = null

    override fun getCount() = pageTypes.size

    /**
     * instantiateItem returns the page view itself, so identity is the matching test.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getPageTitle(position: Int) = pageTitles.getOrNull(position)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.page_favourites_list, container, false)
        container.addView(view)
        val type = pageTypes[position]
        view.tag = type
        onCreatePage?.invoke(view, type)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    fun getItemType(position: Int) = pageTypes[position]

    /**
     * Yields [0, 1], [0] or [1]; when neither check adds a type it falls back to [1], so the pager
     * always has a page. For example, only division favourites give [0].
     */
    private fun initPageTypes(): List<Int> = mutableListOf<Int>().apply {
        if (Favourites.items.any { it.content_id == 0 }) {
            add(0)
        }
        if (Favourites.contentItems.isNotEmpty()) {
            add(1)
        }
        if (isEmpty()) {
            add(1)
        }
    }

    private fun initPageTitles(context: Context): List<CharSequence> = pageTypes.map { pageType ->
        when (pageType) {
            0 -> context.getText(R.string.favourite_division)
            else -> context.getText(R.string.favourite_content)
        }
    }
}
