package com.evririo.projects.drawer

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.evririo.projects.AppTest
import com.evririo.projects.BaseActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.vanoord.R

/** [AppTest] with the taps that a user of the drawer's pages makes. */
abstract class DrawerAppTest : AppTest() {
    /** Taps what shows [text]: in a dialog if one shows, else in [root] or the activity. */
    protected fun tap(text: String, root: View? = null) {
        val roots = listOfNotNull(host.dialog()?.window?.decorView, root ?: host.top().window.decorView)
        var view = roots.firstNotNullOfOrNull { find(it) { v -> v is TextView && v.text.toString() == text } }
            ?: throw AssertionError("no \"$text\" in ${host.texts()}")
        while (!view.isClickable && view.parent !is AbsListView) view = view.parent as View
        val list = view.parent as? AbsListView
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
        settle()
    }

    /** Lets the app run until the next tap: half a second, on the device's clock too (a busy machine slows it). */
    private fun settle() {
        val end = SystemClock.uptimeMillis() + 500
        host.settle(300)
        host.await({ SystemClock.uptimeMillis() >= end }, 10_000)
    }

    /** Opens the drawer and taps its item [title]; the drawer opens and closes at once instead of sliding. */
    protected fun drawer(title: String) {
        host.top().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        host.settle(300)
        tap(title, view(R.id.drawer_nav_view))
        host.top().findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START, false)
    }

    /** What a tap on a drawer item does, for the items that this build hides (notifications, terms). */
    protected fun hiddenDrawerItem(id: Int) {
        val activity = host.top() as BaseActivity
        activity.onNavigationItemSelected(activity.drawerMenu.findItem(id))
        settle()
    }

    /** Taps a toolbar action. */
    protected fun toolbar(id: Int) {
        view<View>(id).performClick()
        settle()
    }

    /** Opens the toolbar's search and types [query]. */
    protected fun search(query: String) {
        if (shown { it is SearchView }.isEmpty()) toolbar(R.id.menu_search)
        (shown { it is SearchView }.single() as SearchView).setQuery(query, false)
        settle()
    }

    /** Taps a division in the list and waits until its content shows. */
    protected fun openDivision(name: String, shows: String) {
        tap(name)
        await(30_000) { host.top() is ProjectActivity && shows in host.texts() }
    }

    /** The views on screen that match. */
    protected fun shown(match: (View) -> Boolean) = views(host.top().window.decorView, match)

    private fun views(view: View, match: (View) -> Boolean): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOfNotNull(view.takeIf(match)) + (0 until view.childCount).flatMap { views(view.getChildAt(it), match) }
        else -> listOfNotNull(view.takeIf(match))
    }
}
