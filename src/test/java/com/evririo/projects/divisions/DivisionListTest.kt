/*
 * Exercises the division list screen of the running app. It covers the period tabs and their pager
 * pages, filtering by category and by search, the favourite star, the location rationale, ordering
 * by distance once a fix arrives, and the empty-list states. The helpers read the screen afresh on
 * each call: tabs() reads the tab labels, and names() reads the row titles of one pager page,
 * which is found by a tag equal to its position. editDivisions rewrites the stub's divisions.json
 * in place, so the change shows only on the next load, for example after
 * Divisions.updateMetaAsync() or a new launch().
 */
package com.evririo.projects.divisions

import android.Manifest
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evririo.projects.AppTest
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Favourites
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.vanoord.R
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class DivisionListTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use looks the pager up again. After the
     * activity is finished and launched anew, it reads the new screen's pager and not the old one.
     */
    private val pager get() = view<ViewPager>(R.id.division_list_pager)

    /**
     * Returns the labels in tab order, for example ["Now", "Future", "Past"]. The !! fails the
     * test if a tab index inside tabCount has no tab.
     */
    private fun tabs() = view<TabLayout>(R.id.divisionlist_tablayout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** The division names on the pager's page [position], top to bottom. */
    private fun names(position: Int = pager.currentItem): List<String> {
        // Each page carries its position as a tag, such as "2" for the third page. A page that is
        // not built yet gives an empty list, so an await on names() keeps polling instead of
        // throwing.
        val list = pager.findViewWithTag<View>(position.toString())?.findViewById<RecyclerView>(R.id.recycler)
            ?: return emptyList()
        // Reads only the rows laid out as the recycler's children, not every item of its adapter.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.division_title).text.toString() }
    }

    /** Edits the stub's division data as a person would. */
    private fun editDivisions(edit: (JSONObject) -> Unit) {
        val file = data.resolve("divisions.json").toFile()
        val divisions = JSONObject(file.readText())
        val list = divisions.getJSONArray("divisions")
        // The lambda gets each division object in turn and decides for itself which ones to
        // change, for example only the one whose division_id is 103.
        for (i in 0 until list.length()) edit(list.getJSONObject(i))
        // Writes the whole document back over the same file, so any later load reads the edited
        // data.
        file.writeText(divisions.toString())
    }

    private fun chooseCategory(name: String) {
        val spinner = view<Spinner>(R.id.divisionlist_category_selector)
        // first throws if no spinner item has exactly this text. The settle lets the selection
        // take effect before the caller reads the tabs.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == name })
        host.settle(300)
    }

    private fun search(query: String) {
        val search = view<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        // The search item is expanded first so its SearchView is attached and settled before a
        // query is typed into it.
        search.expandActionView()
        host.settle(300)
        (search.actionView as SearchView).setQuery(query, false)
    }

    /**
     * Unlike names(), this throws if the page is not built, so call it only for a page that
     * exists.
     */
    private fun noResultsShown(position: Int) =
        pager.findViewWithTag<View>(position.toString()).findViewById<View>(R.id.division_no_results).visibility == View.VISIBLE

    @Test
    fun divisionsShowByPeriodAndFilterByCategoryAndSearch() {
        launch()
        // Waits for three tabs and a filled second page before any assertion, since the list loads
        // asynchronously.
        await { tabs().size == 3 && names(1).isNotEmpty() }
        assertEquals(listOf("Now", "Future", "Past"), tabs())
        assertEquals(listOf("Harbour East"), names(0))
        assertEquals(listOf("Dike Reinforcement North"), names(1))
        // The third page is awaited only after the pager has moved to it.
        pager.currentItem = 2
        await { names(2) == listOf("Bridge South") }

        // "harbour" matches nothing on the Past page, which holds only Bridge South. The page
        // therefore empties and shows its no-results view.
        search("harbour")
        await { names(2).isEmpty() }
        await { noResultsShown(2) }

        // The row's star keeps the division among the favourites.
        pager.currentItem = 0
        host.settle(300)
        // Page 0 holds Harbour East, whose id the next lines check as 101. Two clicks on the same
        // star first add it to the favourites and then remove it.
        val star = pager.findViewWithTag<View>("0").findViewById<View>(R.id.division_favourite)
        star.performClick()
        assertTrue(Favourites.isDivisionFavourite(101))
        star.performClick()
        assertTrue(!Favourites.isDivisionFavourite(101))

        // The category is kept across starts.
        chooseCategory("Water")
        // With the Water category the Now tab is gone, so no Water division runs now.
        assertEquals(listOf("Future", "Past"), tabs())
        // Finishing and launching again shows that the chosen category is stored, not just held by
        // the old activity.
        host.top().finish()
        launch()
        await { tabs() == listOf("Future", "Past") }

        // Back to all categories, the shown tab stays, and a search filters the tab shown.
        chooseCategory("All categories")
        assertEquals(listOf("Now", "Future", "Past"), tabs())
        // With Water, only Future and Past exist. When Now comes back in front, the index that
        // keeps the same tab shown becomes 1.
        assertEquals(1, pager.currentItem)
        chooseCategory("Water")
        chooseCategory("All categories")
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        // On the Now page "bridge" matches nothing, because Bridge South is not on that page in
        // this test.
        search("bridge")
        await { names(0).isEmpty() && noResultsShown(0) }
    }

    @Test
    fun theLocationRequestIsExplainedFirstWhenItWasDeniedBefore() {
        // Tells the shadowed package manager that a rationale should be shown for fine location.
        // The launch is then expected to open the explanation dialog and check its message.
        shadowOf(host.application().packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        launch()
        await { host.dialog() != null }
        assertEquals(host.application().getString(R.string.permission_rationale_divisions_location),
            host.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun nearestDivisionComesFirstOnceLocationIsAllowed() {
        // Bridge South runs now too, so two divisions share a page.
        editDivisions { if (it.getInt("division_id") == 103) it.put("enddate", "2098-11-30") }
        // The permission is granted up front, so no dialog appears and the list can use location
        // updates.
        shadowOf(host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        await { names(0).size == 2 }
        // Without a fix, Bridge South comes first.
        assertEquals(listOf("Bridge South", "Harbour East"), names(0))

        // The device gets a fix near Rotterdam.
        val locations = host.top().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fix at 51.92, 4.48 with 10 m accuracy, near Harbour East.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.92; longitude = 4.48; accuracy = 10f
            // Both timestamps are set to now so the fix is a complete, current Location rather
            // than one with zero times.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            time = System.currentTimeMillis()
        })
        // Once the fix arrives, the nearer Harbour East moves to the top.
        await { names(0).first() == "Harbour East" }
        assertEquals(listOf("Harbour East", "Bridge South"), names(0))
        val distance = pager.findViewWithTag<View>("0").findViewById<RecyclerView>(R.id.recycler)
            .getChildAt(0).findViewById<TextView>(R.id.division_distance)
        // Once a location is known, each row can show its distance in kilometres.
        assertEquals(View.VISIBLE, distance.visibility)
        assertTrue(distance.text.endsWith(" km"))
    }

    @Test
    fun anEmptyListOffersLoginOrTryAgainWhenOffline() {
        launch()
        await { names(0).isNotEmpty() }

        // A person makes every division private; the list is refreshed.
        editDivisions { it.put("private", "Yes") }
        Divisions.updateMetaAsync()
        // The empty state shows the action button together with the no_divisions_private status.
        await { view<View>(R.id.divisionlist_action_button).visibility == View.VISIBLE }
        assertEquals(host.application().getString(R.string.no_divisions_private), view<TextView>(R.id.divisionlist_status_text).text)


        // Offline, the same empty list offers to try again, which reloads once back online.
        val connectivity = host.application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so it can be put back after the offline part.
        val online = connectivity.activeNetworkInfo
        // A null active network makes the app see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Divisions.updateMetaAsync()
        // Offline, the same empty list gives the network message and a Try again button.
        await { view<TextView>(R.id.divisionlist_status_text).text == host.application().getString(R.string.no_divisions_network) }
        assertEquals(host.application().getString(R.string.action_try_again), view<TextView>(R.id.divisionlist_action_button).text)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Back online, Try again reloads, and the list returns to the private-divisions state.
        view<TextView>(R.id.divisionlist_action_button).performClick()
        await { view<TextView>(R.id.divisionlist_status_text).text == host.application().getString(R.string.no_divisions_private) }

        // In that state the same button opens the e-mail login page.
        view<TextView>(R.id.divisionlist_action_button).performClick()
        await { host.top().supportFragmentManager().fragments.any { it is EmailLoginPage && it.isVisible } }
    }

    /**
     * The cast fails for an activity that is not a FragmentActivity.
     */
    private fun android.app.Activity.supportFragmentManager() =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager
}
