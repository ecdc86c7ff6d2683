/*
 * Shows the notification list, newest first, and refreshes it on each onShow and whenever the
 * Notifications data set reports a change. The observer is registered in onViewCreated and
 * unregistered in onDestroyView, so it lives only as long as the view. The toolbar's SearchView is
 * bound to the adapter, and a no-results label appears only when a non-empty query matches
 * nothing. Leaving the page calls markAllAsRead, and system insets become list padding.
 */
package com.evririo.projects.page.notifications

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.vanoord.R
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.NavigationHelper
import com.evririo.projects.page.hasView
import kotlinx.android.synthetic.main.page_notifications.*

class NotificationsPage : BasePage() {
    override val pageId: Int = R.id.menu_notifications
    override var hideBottomBar = true

    private val notificationsObserver = object : DataSetObserver() {
        // The hasView guard skips the refresh when there is no view, because updateAdapter touches
        // view widgets.
        override fun onChanged() { if (hasView) updateAdapter() }
        override fun onInvalidated() { if (hasView) updateAdapter() }
    }

    // This is assigned only in onViewCreated, so updateAdapter and setupToolbarMenu must not run
    // before then.
    lateinit var adapter: NotificationsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = NotificationsAdapter()

        recycler.addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_list_hairline)!!)
        })
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // A clicked item with a null contentItem does nothing.
        adapter.onItemClickListener = {
            it.contentItem?.let { content ->
                NavigationHelper.openContentItem(requireContext(), content)
            }
        }

        adapter.onSearchResultChanged = { results ->
            notifications_no_results.animateVisibility(
                if (results.isEmpty() && adapter.lastSearchText.isNotEmpty()) View.VISIBLE else View.GONE
            )
        }

        Notifications.registerObserver(notificationsObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Notifications.unregisterObserver(notificationsObserver)
    }

    fun updateAdapter() {
        val notifications = Notifications.visibleNotifications.sortedByDescending { it.date }
        adapter.setData(notifications)

        // The empty label depends on the adapter's count after setData, not on the source list.
        textNoMessages.isVisible = adapter.itemCount == 0
    }

    override fun onShow() {
        updateAdapter()
    }

    override fun onHide() {
        Notifications.markAllAsRead()
    }

    override fun applyWindowInsets(insets: Rect) {
        recycler.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        // With clipping off, rows scroll under the inset areas, while the first and last rows
        // still rest inside the padding.
        recycler.clipToPadding = false
        textNoMessages.updatePadding(bottom = insets.bottom)
    }

    override fun setupToolbarMenu(menu: Menu) {
        val item = menu.findItem(R.id.menu_search)
        // An expanded search item is skipped, so the SearchView is bound again only while it is
        // collapsed.
        if (item != null && !item.isActionViewExpanded) {
            item.isVisible = true
            (item.actionView as? SearchView)?.let { searchView ->
                adapter.bindToView(searchView)
            }
            // This drops any click listener set on the item before.
            item.setOnMenuItemClickListener(null)
        }
    }

}
