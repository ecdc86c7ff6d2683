/*
 * Shows division metadata as a tabbed pager grouped into now, future and past, with an optional
 * category spinner that filters which divisions reach the pager. updateAdapter reads Divisions'
 * current meta, refills the pager through updatePagerAdapter, rebuilds the spinner options and
 * sets the status message. It runs when the view is created, on each division update event while a
 * view exists, and on start when the meta object has changed. The chosen category is kept in
 * preferences and re-applied on each rebuild. Device location, window insets and the toolbar
 * search view are pushed into each page's list as pages are created, selected or already attached.
 */
package com.evririo.projects.page.divisions

import android.Manifest
import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.LazyPreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.children
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.setGone
import com.evririo.kutils.extention.setVisible
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.Config
import com.evririo.projects.Constants
import com.evririo.projects.DivisionActivity
import com.evririo.projects.R
import com.evririo.projects.data.AppData
import com.evririo.projects.data.DivisionCategory
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.view.ReselectSpinner
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import java.util.Date

class DivisionListPage : BasePage() {
    override val pageId = R.id.menu_division_list
    /**
     * Kept under "division_category" so the choice outlives the page; -1 means all categories,
     * matching the 'all' spinner entry and the early return in filterDivisions.
     */
    private var selectedCategory: Int by LazyPreferenceDelegate({
        PreferenceDelegateHelper.getPreferences(requireContext(), null)
    }, "division_category", -1)
    private lateinit var adapter: DivisionListPagerAdapter
    private var searchView: SearchView? = null
    internal val locationHelper by lazy { MyLocationHelper(requireContext()) }
    /**
     * Last insets given to applyWindowInsets, kept so pages the pager creates later get the same
     * padding in onCreateList.
     */
    internal var insets: Rect? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bottom bar starts hidden; updateAdapter shows it once divisions exist, unless the
        // division screen is skipped.
        hideBottomBar = true
        // updateAdapter uses requireView, so events that arrive before the view exists or after it
        // is destroyed are ignored here and caught up in onStart.
        Divisions.divisionUpdateEvent.addListener(this) {
            if (this@DivisionListPage.hasView) {
                updateAdapter()
            }
        }
    }

    /** The division meta that the pages were last filled from. */
    private var shownMeta: KJsonObject? = null

    override fun onStart() {
        super.onStart()
        // An update that came while the list was stopped reached no listener, so a restarted list
        // that finds other meta reads the divisions again, e.g. without a private one after a
        // logout elsewhere.
        if (hasView && shownMeta !== Divisions.divisionMeta) {
            updateAdapter()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_division_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = DivisionListPagerAdapter(this)
        val viewPager: ViewPager = view.findViewById(R.id.division_list_pager)
        viewPager.adapter = adapter
        // Runs for each page list the pager adapter creates, wiring clicks, the no-results text
        // and the saved insets into that page.
        adapter.onCreateList = { view, adapter ->
            adapter.onItemClickListener = {
                val context = context
                val tag = it.tag
                if (context is DivisionActivity && tag is Int) {
                    context.openDivision(tag)
                }
            }
            adapter.onSearchResultChanged = {
                val noResults = it.isEmpty() && adapter.searchHelper.lastSearch.isNotEmpty()
                view.findViewById<TextView>(R.id.division_no_results).animateVisibility(if (noResults)
                    View.VISIBLE else View.GONE)
            }
            insets?.let { setupInsets(view, it) }
        }
        viewPager.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The search view is bound to one page's list adapter at a time, so a page change
                // rebinds it to the newly selected page.
                searchView?.let { rebindSearchView(it) }
            }
        })

        val spinner: ReselectSpinner = view.findViewById(R.id.divisionlist_category_selector)
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Writing selectedCategory stores it in preferences before the pager is refilled;
                // the spinner options themselves are not rebuilt here.
                selectedCategory = -1
                updatePagerAdapter()
            }
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = parent.getItemAtPosition(position) as DivisionCategory
                selectedCategory = item.id
                updatePagerAdapter()
            }
        }

        updateAdapter()
        view.findViewById<TabLayout>(R.id.divisionlist_tablayout).setupWithViewPager(viewPager, true)
        startLocationUpdate()
    }

    private fun updateAdapter() {
        // Records which meta object was read, for the comparison in onStart.
        shownMeta = Divisions.divisionMeta
        val divisions = Divisions.divisionMetas.objects()
        updatePagerAdapter()
        val categories = getCategoryOptions(divisions)
        val spinnerAdapter = DivisionCategoryAdapter(requireContext(), categories)
        val spinner: ReselectSpinner = requireView().findViewById(R.id.divisionlist_category_selector)
        spinner.adapter = spinnerAdapter
        val categoryLayout: FrameLayout = requireView().findViewById(R.id.divisionlist_category_layout)
        categoryLayout.setVisibleIf(categories.isNotEmpty())
        // indexOfLast gives -1 when the stored category is not offered, and maxOf turns that into
        // 0, the 'all' entry; e.g. stored 7 with options [-1, 3, 5] selects index 0.
        spinner.setSelection(maxOf(0, categories.indexOfLast { it.id == selectedCategory }))
        updateStatusMessage(divisions)

        // The bottom bar is only ever shown here, never hidden again by this method.
        if (divisions.isNotEmpty() && !AppData.skipDivisionScreen) {
            hideBottomBar = false
            baseActivity?.hideBottomBar(false)
        }
    }

    private fun updateLocation(loc: LatLng?) {
        adapter.updateUserLocation(loc)
        // update the distance in all view holders within the recyclers
        val viewPager: ViewPager? = view?.findViewById(R.id.division_list_pager)
        if (viewPager != null) {
            // Only the pager's currently attached page views are visited; the adapter receives the
            // location first so it holds it as well.
            for (i in 0 until viewPager.childCount) {
                // Each child is a page layout that holds its recycler.
                val recycler = viewPager.getChildAt(i).findViewById<View>(R.id.recycler)
                if (recycler is RecyclerView) {
                    recycler.children().map { recycler.getChildViewHolder(it) }
                            .filterIsInstance(DivisionListViewHolder::class.java)
                            .forEach { it.updateDistance(loc) }
                }
            }
        }
    }

    /**
     * Stores the insets for pages created later and applies them to the pages already attached.
     */
    override fun applyWindowInsets(insets: Rect) {
        this.insets = insets
        val viewPager: ViewPager = requireView().findViewById(R.id.division_list_pager)
        for (i in 0 until viewPager.childCount) {
            val view = viewPager.getChildAt(i)
            setupInsets(view, insets)
        }
    }

    private fun updatePagerAdapter() {
        val categoryId = selectedCategory
        // Divisions are read fresh and filtered by the stored category, so a category that no
        // division carries yields an empty pager.
        val divisions = Divisions.divisionMetas.objects().let { filterDivisions(it, categoryId) }
        val grouped = groupContent(divisions)
        adapter.updateData(grouped)
        val layout: HorizontalScrollView = requireView().findViewById(R.id.divisionlist_tablayout)
        // Tabs appear only with more than one group; if every division is current there is one
        // group and the tab bar is hidden.
        layout.visibility = if (grouped.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * Branches are tried in order: any divisions hide the status; reloading shows a message
     * without a button; then no network, then a login needed while logged out, and otherwise an
     * unknown cause with a retry button.
     */
    private fun updateStatusMessage(divisions: List<KJsonObject>) {
        val view = requireView()
        if (divisions.isNotEmpty()) {
            setGone(view.findViewById<TextView>(R.id.divisionlist_status_text),
                    view.findViewById<Button>(R.id.divisionlist_action_button))
        } else if (Divisions.isReloading) {
            setVisible(view.findViewById<TextView>(R.id.divisionlist_status_text))
            setGone(view.findViewById<Button>(R.id.divisionlist_action_button))
            view.findViewById<TextView>(R.id.divisionlist_status_text)
                    .setText(R.string.no_divisions_loading)
        } else if (!requireContext().hasNetworkConnection()) {
            setVisible(view.findViewById<TextView>(R.id.divisionlist_status_text),
                    view.findViewById<Button>(R.id.divisionlist_action_button))
            view.findViewById<TextView>(R.id.divisionlist_status_text)
                    .setText(R.string.no_divisions_network)
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setText(R.string.action_try_again)
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setOnClickListener(this::onTryAgainClicked)
        } else if (Config.LOGIN_TYPE != Config.LoginType.NONE && !AppData.isLoggedIn()) {
            setVisible(view.findViewById<TextView>(R.id.divisionlist_status_text),
                    view.findViewById<Button>(R.id.divisionlist_action_button))
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setText(R.string.action_login)
            view.findViewById<TextView>(R.id.divisionlist_status_text)
                    .setText(R.string.no_divisions_private)
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setOnClickListener(this::onLoginClicked)
        } else {
            setVisible(view.findViewById<TextView>(R.id.divisionlist_status_text),
                    view.findViewById<Button>(R.id.divisionlist_action_button))
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setText(R.string.action_try_again)
            view.findViewById<TextView>(R.id.divisionlist_status_text)
                    .setText(R.string.no_divisions_unknown)
            view.findViewById<Button>(R.id.divisionlist_action_button)
                    .setOnClickListener(this::onTryAgainClicked)
        }
    }

    /**
     * Returns an empty list when fewer than two distinct categories exist, which makes
     * updateAdapter hide the category layout.
     */
    private fun getCategoryOptions(divisions: List<KJsonObject>): List<DivisionCategory> {
        // get a list of all categories
        val categories = divisions.flatMap { it.optArray("categories").objects() }
        // remove duplicates
        val uniqueCategories = HashSet<Int>()
        // HashSet.add returns false for an id already seen, so only the first category object with
        // each id is kept.
        val categoriesFiltered = categories.filterTo(ArrayList()) { uniqueCategories.add(it.optInt("id")) }
        // return now if fewer than two, since no need to select a category
        if (categoriesFiltered.size < 2) {
            return emptyList()
        }

        // add the 'all' option with ID -1
        val result = mutableListOf(DivisionCategory(-1, getString(R.string.division_category_all)))

        // sort
        val allCategories = Divisions.divisionCategories.objects()
        // Order follows each category's position in Divisions.divisionCategories; one missing
        // there gets -1 and sorts before all known ones.
        categoriesFiltered.sortedWith(Comparator { o1, o2 ->
            val pos1 = allCategories.indexOfLast { it["id"] == o1["id"] }
            val pos2 = allCategories.indexOfLast { it["id"] == o2["id"] }
            return@Comparator pos1.compareTo(pos2)
        }).mapTo(result) { DivisionCategory(it.optInt("id"), it.optString("title")) }

        return result
    }

    private fun filterDivisions(divisions: List<KJsonObject>, category: Int): List<KJsonObject> {
        // Any negative id, such as the 'all' entry's -1, disables filtering.
        if (category < 0) return divisions
        // return only divisions in that category
        return divisions.filter { it.optArray("categories").objects().any { it["id"] == category } }
    }

    /**
     * Keys are the localized group labels. A past end date wins over a future start date, and
     * divisions with missing or unparseable dates fall into "now".
     */
    private fun groupContent(divisions: List<KJsonObject>): Map<String, List<KJsonObject>> {
        val groups = listOf(R.string.division_group_now,
                R.string.division_group_future,
                R.string.division_group_past).map { resources.getString(it) }
        val grouped = divisions.groupBy {
            val start = Constants.INPUT_DATE_FORMAT.parseOrNull(it.getString("startdate"))
            val end = Constants.INPUT_DATE_FORMAT.parseOrNull(it.getString("enddate"))
            val now = Date()
            val group: String = when {
                end?.before(now) == true -> groups[2] // past
                start?.after(now) == true -> groups[1] // future
                else -> groups[0] // now
            }
            return@groupBy group
        }
        // Sorting by the label's index keeps tabs in now, future, past order whichever groups are
        // present; e.g. only past and now gives now, then past.
        return grouped.toSortedMap(compareBy { groups.indexOf(it) })
    }

    private fun startLocationUpdate() {
        PreferenceManager.getDefaultSharedPreferences(context)
                .getString("location_search", null)
        // The location is requested only from inside the permission callback.
        requireBaseActivity().withPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                getString(R.string.permission_rationale_divisions_location)) {
            locationHelper.getCoarseLocation(15_000) { location ->
                onDeviceLocationChanged(location)
            }
        }
    }

    private fun onDeviceLocationChanged(location: Location?) {
        // A null location stays null, so updateLocation receives no position rather than a default
        // one.
        val deviceLatLng = location?.run { LatLng(latitude, longitude) }
        updateLocation(deviceLatLng)
    }

    private fun onTryAgainClicked(view: View) {
        Divisions.updateMetaAsync()
        // Passing an empty list re-runs the status branches so the message reflects the new state
        // instead of being hidden.
        updateStatusMessage(emptyList())
    }

    private fun onLoginClicked(view: View) {
        // Login is reached by selecting the drawer's login item as if tapped; nothing happens when
        // there is no activity or no such item.
        val item = baseActivity?.drawerMenu?.findItem(R.id.menu_login)
        if (item != null) {
            baseActivity?.onNavigationItemSelected(item)
        }
    }

    override fun onShow() {
        if (!AppData.skipDivisionScreen) {
            updatePreferenceLocation()
        }
    }

    override fun setupToolbarMenu(menu: Menu) {
        (menu.findItem(R.id.menu_search)?.apply {
            isVisible = true
        }?.actionView as? SearchView)?.let { search ->
            searchView = search
            // The binding is posted instead of run inline; rebindSearchView calls requireView,
            // which throws if the view is gone by then.
            handler.post { rebindSearchView(search) }
        }
    }

    internal fun rebindSearchView(search: SearchView) {
        val viewPager: ViewPager = requireView().findViewById(R.id.division_list_pager)
        val pagerPos = viewPager.currentItem
        // Pages are found by a tag equal to their position as a string, so the pager adapter must
        // tag each page that way or nothing gets bound.
        val recyclerView: RecyclerView? = viewPager.findViewWithTag<View>(pagerPos.toString())
                ?.findViewById(R.id.recycler)
        (recyclerView?.adapter as? DivisionListAdapter)?.bindToView(search)
    }

    internal fun setupInsets(view: View, insets: Rect) {
        // The insets become the recycler's padding, so list content is laid out inside them.
        view.findViewById<RecyclerView>(R.id.recycler)?.let {
            it.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
        view.findViewById<RecyclerView>(R.id.recycler)?.let {
            // Rect.isEmpty is true when right <= left or bottom <= top, so insets such as (0, 24,
            // 0, 48) count as empty and keep clipping on.
            it.setClipToPadding(!insets.isEmpty)
        }
    }

    private fun updatePreferenceLocation() {
    }
}
