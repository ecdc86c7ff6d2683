/*
 * Base fragment for app pages, holding display flags (toolbar, bottom bar, orientation) that
 * survive recreation through the saved-instance bundle. It lazily resolves its JSON content from
 * the current division content using the content_id argument, and derives page and menu ids from
 * that content. Subclasses override the open hooks for window flags, toolbar menu, visibility and
 * back handling. The helpers wire a favourite toggle to Favourites and a swipe-refresh spinner to
 * the Divisions download or metadata events.
 */
package com.evririo.projects.page

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.Window

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Transition

import com.evririo.kutils.extention.set
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getInt
import com.evririo.projects.BaseActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Favourites
import com.evririo.projects.vanoord.R

abstract class BasePage : Fragment() {
    open var hideToolbar = false
    open var hideBottomBar = false
    open var requestedOrientation = 0
    open fun applyWindowInsets(insets: Rect) {}

    open val pageId: Int get() = findContentId()

    open fun getPreferredTransition(): Transition? = null

    private var cachedData: KJsonObject? = null
    /**
     * Resolved on first read and then cached; a null result is not cached, so resolveData runs
     * again on each read until it returns an object. Subclasses can replace the value through the
     * protected setter.
     */
    var data: KJsonObject?
        get() {
            if (cachedData == null) {
                cachedData = resolveData()
            }
            return cachedData
        }
        protected set(value) {
            cachedData = value
        }

    val baseActivity
        get() = context as? BaseActivity

    open fun setupWindowFlags(window: Window) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores only on recreation; the keys match those written in onSaveInstanceState, and
        // the current values serve as defaults when a key is absent.
        if (savedInstanceState != null) {
            hideToolbar = savedInstanceState.getBoolean("hideToolbar", hideToolbar)
            hideBottomBar = savedInstanceState.getBoolean("hideBottomBar", hideBottomBar)
            requestedOrientation = savedInstanceState.getInt("orientation", requestedOrientation)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState["hideToolbar"] = hideToolbar
        outState["hideBottomBar"] = hideBottomBar
        outState["orientation"] = requestedOrientation
    }

    /**
     * A missing arguments bundle and a content_id of 0 both yield null, so an id of 0 never
     * reaches findById.
     */
    protected open fun resolveData(): KJsonObject? {
        val id = arguments?.getInt("content_id") ?: 0
        return if (id != 0) {
            Divisions.currentContent.findById(id)
        } else {
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun setupToolbarMenu(menu: Menu) {

    }

    /**
     * Shows the toolbar's favourite item for [content].
     */
    protected fun setupFavouriteItem(menu: Menu, content: KJsonObject) {
        menu.findItem(R.id.menu_favourite)?.let { favouriteItem ->
            favouriteItem.isVisible = true
            favouriteItem.isChecked = Favourites.isContentFavourite(content)
            favouriteItem.setIcon(Favourites.getDrawableResId(favouriteItem.isChecked))
            // Flips the checked state, then updates the icon and the stored favourite to match;
            // returning true marks the click as handled.
            favouriteItem.setOnMenuItemClickListener {
                favouriteItem.isChecked = !favouriteItem.isChecked
                favouriteItem.setIcon(Favourites.getDrawableResId(favouriteItem.isChecked))
                Favourites.setContentFavourite(content, favouriteItem.isChecked)
                true
            }
        }
    }

    open fun onHide() {

    }

    open fun onShow() {

    }

    open fun onReselected() {

    }

    open fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Uses content_id only when menu_id reads as null, and returns 0 when data itself is null.
     */
    open fun findContentId(): Int {
        return data?.getInt("menu_id")
                ?: data?.getInt("content_id")
                ?: 0
    }

    /**
     * A non-zero menu_id argument wins; otherwise the parent menu of pageId is looked up, and a
     * result of 0 makes the page its own menu id.
     */
    open fun findMenuId(): Int {
        val id = arguments?.getInt("menu_id")?.takeIf { it != 0 }
        if (id != null) return id

        val menuId = Divisions.currentContent.findParentMenuId(pageId)
        return if (menuId != 0) menuId else pageId
    }

    fun requireBaseActivity(): BaseActivity {
        val activity = requireContext()
        if (activity !is BaseActivity) error("Context $activity is not a BaseActivity")
        return activity
    }

    /**
     * Created when the fragment is constructed; the no-argument Handler binds to the constructing
     * thread's Looper.
     */
    val handler = Handler()

    open fun setupRefreshLayout(view: SwipeRefreshLayout) {
        // Evaluated once at setup, so the refresh action stays fixed for this layout: inside a
        // ProjectActivity with a selected division above 0 it re-downloads content, otherwise it
        // reloads division metadata.
        val isInsideProject = context is ProjectActivity && Divisions.selectedDivision > 0
        view.setColorSchemeResources(R.color.refresh_spinner_1, R.color.refresh_spinner_2)
        view.setOnRefreshListener {
            if (isInsideProject) {
                Divisions.startContentDownload(requireContext(), Divisions.selectedDivision, Divisions.selectedLanguage)
            } else {
                Divisions.updateMetaAsync()
            }
        }

        // Sets the spinner from the current state and clears it on the matching completion event;
        // the listener is bound to viewLifecycleOwner, so this must be called once the view
        // exists.
        if (isInsideProject) {
            view.isRefreshing = Divisions.isDownloading
            Divisions.downloadCompleteEvent.addListener(viewLifecycleOwner) {
                view.isRefreshing = false
            }
        } else {
            view.isRefreshing = Divisions.isReloading
            Divisions.divisionUpdateEvent.addListener(viewLifecycleOwner) {
                view.isRefreshing = false
            }
        }
    }


}

/**
 * True only while the fragment holds a view, between onCreateView and onDestroyView.
 */
val Fragment.hasView: Boolean get() = view != null
