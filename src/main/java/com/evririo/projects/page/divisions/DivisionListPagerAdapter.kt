/*
 * Serves one ViewPager page per titled division group, each page holding a RecyclerView with its
 * own DivisionListAdapter. updateData swaps the groups and keeps the previous titles so
 * getItemPosition can move surviving pages and drop removed ones. childAdapters tracks live pages
 * from instantiateItem until destroyItem, and each page view stores its index as a string tag.
 * updateUserLocation keeps the location for pages created later and re-sorts the live ones.
 */
package com.evririo.projects.page.divisions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.vanoord.R
import com.google.android.gms.maps.model.LatLng

class DivisionListPagerAdapter(private val page: DivisionListPage) : PagerAdapter() {

    private var data = emptyList<Pair<String, List<KJsonObject>>>()
    private var oldData = emptyList<String>()
    /** Each page's list adapter, keyed by the page, whose tag holds its position. */
    private val childAdapters = HashMap<View, DivisionListAdapter>()

    var onCreateList: ((view: View, adapter: DivisionListAdapter) -> Unit)? = null
    private var userLocation: LatLng? = null

    fun updateData(content: Map<String, List<KJsonObject>>) {
        // Captured before data is replaced, because getItemPosition looks up each page's old title
        // here by its tag.
        oldData = data.map { it.first }
        data = content.entries.map { it.toPair() }
        // This runs getItemPosition for each page first, which retags surviving pages and destroys
        // removed ones, so the loop below reads the updated tags.
        notifyDataSetChanged()
        for ((view, adapter) in childAdapters) {
            // A tag past the end of the new data gives that page an empty list.
            adapter.setData(data.getOrNull(view.tag.toString().toInt())?.second ?: listOf())
            adapter.notifyDataSetChanged()
        }
    }

    fun updateUserLocation(userLocation: LatLng?) {
        this.userLocation = userLocation
        for (adapter in childAdapters.values) {
            adapter.userLocation = userLocation
            adapter.sortData()
        }
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return LayoutInflater.from(container.context)
            .inflate(R.layout.page_division_list_list, container, false)
            .apply {
                val listAdapter =
                    DivisionListAdapter().also { listAdapter ->
                        childAdapters[this] = listAdapter
                        listAdapter.setData(data[position].second)
                        listAdapter.userLocation = userLocation
                        // userLocation is assigned before sortData, so the first order shown
                        // already includes distance.
                        listAdapter.sortData()
                    }
                findViewById<RecyclerView>(com.evririo.projects.R.id.recycler).adapter = listAdapter
                findViewById<RecyclerView>(com.evririo.projects.R.id.recycler).layoutManager =
                    LinearLayoutManager(container.context)

                page.setupRefreshLayout(findViewById<SwipeRefreshLayout>(com.evririo.projects.R.id.division_refresh))

                tag = position.toString()
                onCreateList?.invoke(this, listAdapter)
            }
            .also(container::addView)
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        // Once its adapter is removed, later data and location updates no longer reach this page.
        childAdapters.remove(obj)
    }

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getItemPosition(obj: Any): Int {
        // Views without a numeric tag stay put; a page whose title is gone returns POSITION_NONE
        // and is destroyed. A page that stays takes its new position as its tag.
        val position = (obj as View).tag?.toString()?.toIntOrNull() ?: return POSITION_UNCHANGED
        // Example: with old titles A, B, C and new titles B, C, the page tagged 1 (B) is found at
        // index 0 and retagged 0, while the page tagged 0 (A) is not found and gets POSITION_NONE.
        return oldData[position].let { name -> data.indexOfFirst { it.first == name } }
            .takeIf { it != -1 }?.also { obj.tag = it.toString() } ?: POSITION_NONE
    }

    override fun getCount(): Int = data.size

    override fun getPageTitle(position: Int): String = data[position].first
}
