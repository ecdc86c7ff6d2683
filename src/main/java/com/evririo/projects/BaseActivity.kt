/*
 * Hosts the app's pages, which are fragments, inside one activity that also holds a toolbar, a
 * navigation drawer and a bottom bar. Every page change goes through showPage. It defers the
 * change until fragments are ready and ignores changes that come too fast. It then updates the
 * BackStackManager, runs the fragment transactions with an optional transition, and calls
 * onPageChanged to adjust orientation, menu, bars, selection and the back arrow. Window insets
 * pass from the content root to the toolbar, then to the bottom bar, then to the current page. The
 * isToolbarHidden and isBottomBarHidden flags are shared by the hide methods and the inset and
 * layout listeners.
 */
package com.evririo.projects

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.ActivityInfo
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.drawerlayout.widget.DrawerLayout
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager

import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.PermissionHelper
import com.evririo.kutils.extention.commitNow
import com.evririo.kutils.extention.contains
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.round
import com.evririo.kutils.extention.consumeSystemWindowInsets
import com.evririo.kutils.extention.resolveThemeDimen
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.extention.systemWindowInsets
import com.evririo.kutils.extention.updatePadding
import com.evririo.kutils.json.optInt
import com.evririo.kutils.view.BadgedToolbar
import com.evririo.projects.data.AppData
import com.evririo.projects.data.DivisionUpdateEvent
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.DummyPage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.page.PageSlideTransition
import com.evririo.projects.page.hasView
import com.evririo.projects.util.BackStackManager
import com.evririo.projects.util.Statistics
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.BottomFitBitmapDrawable
import com.evririo.projects.view.DrawerHeader
import com.evririo.projects.view.removeSearchListeners
import com.evririo.projects.view.bottombar.BottomBarView
import com.google.android.material.navigation.NavigationView

/**
 * Subclasses supply bottom bar pages through createBottomBarPage and may override the open setup
 * hooks. The activity is its own bottom bar listener and drawer item listener.
 */
abstract class BaseActivity : AppCompatActivity(), BottomBarView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in setupDrawer, which onCreate calls before onPostCreate runs syncState on it.
     */
    protected lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Set by showPage before the fragment transactions run, so during a transition it already
     * names the incoming page. It is null until the first page is accepted.
     */
    protected var currentPage: BasePage? = null
        private set
    /**
     * Created first in onCreate, because showPage and onPageChanged read it.
     */
    protected lateinit var backstack: BackStackManager
    /**
     * Holds the page requested while fragments were not ready. Only the latest request is kept,
     * and onResumeFragments replays it with replaceTop false.
     */
    protected var pendingPage: BasePage? = null
        private set
    /**
     * Looked up from the NavigationView on every access rather than cached.
     */
    val drawerMenu: Menu
        get() = findViewById<NavigationView>(R.id.drawer_nav_view).menu
    /**
     * True only between onResumeFragments and onStop; showPage defers every request made outside
     * that window.
     */
    private var areFragmentsReady = false
    /**
     * Uptime in ms of the last accepted page change, used for the 350 ms debounce in showPage.
     */
    private var lastPageChange = 0L

    /**
     * Receives permission results forwarded from onRequestPermissionsResult.
     */
    private val permissionHelper = PermissionHelper(this)

    companion object {
        // Above API 17 USER_PORTRAIT is used, otherwise PORTRAIT; onPageChanged falls back to this
        // when a page requests orientation 0.
        private val DEFAULT_ORIENTATION = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * The order matters: window flags and setContentView come first because the setup methods look
     * up views from activity_base.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backstack = BackStackManager(this)

        setupWindowFlags(window)

        setContentView(R.layout.activity_base)
        setupToolbar()
        setupDrawer()
        setupBottomBar()

        // Login and division updates keep the drawer's login item, header subtitle and feedback
        // item current.
        AppData.loginChangeEvent.addListener(this, this::onLoginChanged)
        Divisions.divisionUpdateEvent.addListener(this, this::onDivisionChanged)

        // Only on API 20 and up. The root listener feeds the raw insets to the toolbar first,
        // passes what it leaves to the bottom bar, and hands the remainder to the current page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            findViewById<RelativeLayout>(R.id.content_root_view).setOnApplyWindowInsetsListener { _, windowInsets ->

                // Intercept the window inset before it is actually applied
                var insets: WindowInsets = findViewById<BadgedToolbar>(R.id.toolbar).dispatchApplyWindowInsets(windowInsets)
                // The bottom bar sees the insets after the toolbar has taken the top inset, if it
                // did.
                insets = findViewById<BottomBarView>(R.id.bottom_bar).dispatchApplyWindowInsets(insets)
                dispatchApplyContentPadding(insets)
                // The unmodified insets are returned, so the root view still receives the full
                // system insets.
                windowInsets
            }

            // The toolbar grows by the status bar inset. For example, an action bar size of 56 px
            // plus a 24 px top inset gives a height of 80 px, and the top padding keeps its
            // content below the status bar.
            findViewById<BadgedToolbar>(R.id.toolbar).setOnApplyWindowInsetsListener { v, insets ->
                val defSize = resolveThemeDimen(android.R.attr.actionBarSize).round()
                v.layoutParams.height = defSize + insets.systemWindowInsetTop
                v.updatePadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight)
                // Recomputes the hidden negative margin from the new height.
                hideToolbar(isToolbarHidden)
                // The top inset is consumed only while the toolbar shows, so a hidden toolbar
                // leaves it for the page.
                return@setOnApplyWindowInsetsListener insets.consumeSystemWindowInsets(top = !isToolbarHidden)
            }

            // When the bar is hidden, the untouched insets pass on so the page pads for the
            // navigation bar itself.
            findViewById<BottomBarView>(R.id.bottom_bar).setOnApplyWindowInsetsListener { _, insets ->
                val bottomBarInsets = findViewById<BottomBarView>(R.id.bottom_bar).onApplyWindowInsets(insets)
                hideBottomBar(isBottomBarHidden)
                return@setOnApplyWindowInsetsListener if (!isBottomBarHidden) bottomBarInsets else insets
            }
        }

        // In onCreate fragments are never ready yet, so this showPage only stores the top entry in
        // pendingPage. The force flag set here stays set until onResumeFragments replays the
        // request past the debounce.
        backstack.restore(savedInstanceState)
        if (!backstack.isEmpty) {
            forceNextPageChange()
            showPage(backstack.top, animate = false)
        }
    }

    /**
     * Fragment manager state is dropped so the framework recreates no fragments; pages come back
     * only through the backstack's own saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.remove("android:support:fragments")
        // The same fragment state may also sit nested inside the saved state registry bundle, so
        // it is removed there too.
        outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.remove("android:support:fragments")
        backstack.onSaveInstanceState(outState)
    }

    /**
     * Marks fragments usable and replays the deferred page without replaceTop and with the default
     * animation.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        areFragmentsReady = true

        // Execute pending page change
        pendingPage?.let {
            showPage(it, false)
            // Cleared after the call; since fragments are now ready, showPage does not set it
            // again.
            pendingPage = null
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Brings the drawer icon in line with the drawer state restored after onCreate.
        drawerToggle.syncState()
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale context is applied before any resource is resolved.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onResume() {
        super.onResume()
        // Login or notification state may have changed while the activity was paused.
        updateDrawerLoginBtn()
        updateDrawerNotificationsBadge()
    }

    override fun onStart() {
        super.onStart()
        // Registration pairs with the unregister in onStop. onShow runs only when the page's view
        // exists.
        Notifications.registerObserver(notificationsObserver)
        if (currentPage?.view != null) currentPage?.onShow()
    }

    override fun onStop() {
        super.onStop()
        // From here until onResumeFragments, page changes are stored as pending instead of shown.
        areFragmentsReady = false
        Notifications.unregisterObserver(notificationsObserver)
        if (currentPage?.view != null) currentPage?.onHide()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Memory trimming is left to the backstack, which owns the cached pages.
        backstack.onTrimMemory(level)
    }

    /**
     * The current page gets onHide before the backstack drops its cached pages.
     */
    open fun clearPageCache() {
        currentPage?.onHide()
        backstack.clearCache()
    }
    /**
     * Hook called from changePage for each outgoing page, before its onHide.
     */
    open fun onPageRemoved(oldPage: BasePage) {}

    @SuppressLint("CommitTransaction")
    fun showPage(page: BasePage?, replaceTop: Boolean = false, animate: Boolean = true): Boolean {
        if (!areFragmentsReady) {
            // A deferred request keeps only the page; replaceTop and animate are not stored.
            pendingPage = page
            return false
        }

        val fm = supportFragmentManager
        val oldPage: BasePage? = currentPage
        val uptimeMs = SystemClock.uptimeMillis()

        // Do not change page if we're already at that page or if pages are switched too fast
        if (page === oldPage || (!forceNextPageChange && uptimeMs - lastPageChange < 350L)) {
            // A rejected call leaves the force flag set for the next call.
            return false
        } else {
            // Accepting a change consumes the force flag and restarts the 350 ms window.
            currentPage = page
            forceNextPageChange = false
            lastPageChange = uptimeMs
        }

        // Manage backstack
        val isBack = !backstack.isEmpty && backstack.top === page
        // A page that is already the backstack top is a back navigation, for example after
        // popBackStack removed the entry above it. Nothing is pushed, and the old page is removed
        // instead of hidden.
        if (!isBack) {
            // With replaceTop the current top is dropped before the push; for example, [A, B]
            // showing C becomes [A, C].
            if (replaceTop) {
                if (backstack.size > 0)
                    backstack.removeLast()
            }
            if (page != null)
                backstack.addEntry(page)
        }
        // After onSaveInstanceState a normal commit is not allowed, so this branch commits
        // allowing state loss and without a transition.
        if (fm.isStateSaved) {
            // Hide and show fragments without animations
            val fragmentTransaction = fm.beginTransaction()
            if (page != null) {
                if (!page.isAdded) fragmentTransaction.add(R.id.page_container, page)
                else if (page.isDetached) fragmentTransaction.attach(page)
                else if (page.isHidden) fragmentTransaction.show(page)
            }
            if (oldPage != null) {
                // Forward navigation only hides the old page so it can be shown again; going back
                // removes it.
                if (isBack) fragmentTransaction.remove(oldPage) else fragmentTransaction.hide(oldPage)
            }
            fragmentTransaction.commitNowAllowingStateLoss()

        } else {
            // Animate fragment transitions
            val transition = if (animate) getPageTransition(oldPage, page, backstack.size, isBack) else null
            // isBack is passed as changePage's replaceTop, so only back navigation removes the old
            // fragment. async is false, so both commits finish before returning.
            changePage(oldPage, page, transition, false, isBack)
        }

        // Set up the newly shown page
        if (page != null) {
            // Base flags are reapplied first because setupWindowFlags overwrites
            // systemUiVisibility, which clears whatever the previous page set.
            setupWindowFlags(window)
            page.setupWindowFlags(window)
            // onShow is skipped for a page whose view has not been created yet.
            if (page.view != null) page.onShow()
            onPageChanged(page, isBack)
            // Insets are requested again so the new page receives its padding; before Lollipop the
            // padding comes from the bottom bar height alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.decorView.requestApplyInsets()
            else
                dispatchApplyContentPadding()
        }
        return true
    }

    @SuppressLint("CommitTransaction")
    private fun changePage(oldPage: BasePage?, newPage: BasePage?, transition: Transition?, async: Boolean, replaceTop: Boolean) {
        val fm = supportFragmentManager

        // Add the new page hidden
        if (newPage != null) {
            val fragmentPageTransition = fm.beginTransaction()
            if (!newPage.isAdded)
                fragmentPageTransition.add(R.id.page_container, newPage)
            else if (newPage.isDetached)
                fragmentPageTransition.attach(newPage)

            // Keeping it hidden puts its appearance inside the transition's end scene rather than
            // before it.
            fragmentPageTransition.hide(newPage)
            fragmentPageTransition.commitNow(async)
        }

        // Apply animations
        if (transition != null) {
            // Exclude the children of the new and old pages from the transition
            newPage?.view?.let { transition.excludeChildren(it, true) }
            // Children are excluded so only the page containers animate, not every view inside
            // them.
            oldPage?.view?.let { transition.excludeChildren(it, true) }

            // Delete replaced fragments when the animation ends
            if (oldPage != null && replaceTop) {
                // The replaced page is removed only when the animation ends. Allowing state loss
                // covers an end that arrives after state was saved.
                transition.addListener(object : TransitionListenerAdapter() {
                    override fun onTransitionEnd(transition: Transition) {
                        val fragmentTransition = fm.beginTransaction()
                        fragmentTransition.remove(oldPage)
                        fragmentTransition.commitAllowingStateLoss()
                    }
                })
            }

            // beginDelayedTransition captures the current state; the show and hide commit below
            // becomes the end state.
            TransitionManager.beginDelayedTransition(findViewById<RelativeLayout>(R.id.content_root_view), transition)
        }

        // Hide the old page
        if (oldPage != null) {
            // Called for every outgoing page, including one that is only hidden.
            onPageRemoved(oldPage)
            if (oldPage.view != null) oldPage.onHide()
        }

        val fragmentTransaction = fm.beginTransaction()
        // Show the new page
        if (newPage != null) fragmentTransaction.show(newPage)

        // Hide the old page fragment
        if (oldPage != null) {
            // If no animation was used then remove the old page
            if (transition == null && replaceTop) fragmentTransaction.remove(oldPage) else fragmentTransaction.hide(oldPage)
        }

        // Without a transition, back navigation removes the old page right here; otherwise the
        // transition listener removes it.
        fragmentTransaction.commitNow(async)
    }

    /**
     * Must run before any login or division callback, since it assigns drawerNavHeader. Initial
     * drawer item visibility is also set here.
     */
    open fun setupDrawer() {
        drawerToggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<BadgedToolbar>(R.id.toolbar), R.string.desc_nav_drawer_open, R.string.desc_nav_drawer_close)
        // The arrow drawable serves as the up indicator so onPageChanged can animate its progress
        // between hamburger and arrow.
        drawerToggle.drawerArrowDrawable.let {
            drawerToggle.setHomeAsUpIndicator(it)
        }
        // This listener is used while the drawer indicator is disabled, that is when there is
        // history, so the toolbar icon acts as back.
        drawerToggle.toolbarNavigationClickListener = View.OnClickListener {
            onBackPressed()
        }
        findViewById<NavigationView>(R.id.drawer_nav_view).setNavigationItemSelectedListener(this)
        // The header at index 0 is expected to be a DrawerHeader; onLoginChanged updates its
        // subtitle.
        drawerNavHeader = findViewById<NavigationView>(R.id.drawer_nav_view).getHeaderView(0) as DrawerHeader
        updateDrawerNotificationsBadge()
        updateDrawerLoginBtn()

        // Setup notifications item
        val notificationsItem = drawerMenu.findItem(R.id.menu_notifications)
        // The item's action view acts as the unread badge whose text and visibility
        // updateDrawerNotificationsBadge sets.
        val notificationText = notificationsItem.actionView as TextView


        notificationText.layoutParams = FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER_VERTICAL)
        notificationText.gravity = Gravity.CENTER
        notificationText.setBackgroundResource(R.drawable.bg_badge)
        notificationText.setTypeface(null, Typeface.BOLD)
        notificationText.setTextColor(Color.WHITE)

        // The notifications and terms items are always hidden here. The login item is hidden when
        // no login is configured, and the feedback item follows the current divisions.
        if (Config.LOGIN_TYPE == Config.LoginType.NONE)
            findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_login)?.isVisible = false
        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_notifications)?.isVisible = false
        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_terms)?.isVisible = false
        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_feedback)?.isVisible = Divisions.hasFeedbackPage
    }

    /**
     * Bitmap toolbar images are wrapped in BottomFitBitmapDrawable; any other drawable is used
     * unchanged.
     */
    open fun setupToolbar() {
        setSupportActionBar(findViewById<BadgedToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Apply the toolbar image background
        ContextCompat.getDrawable(this, R.drawable.toolbar_image).let {
            if (it is BitmapDrawable) {
                findViewById<BadgedToolbar>(R.id.toolbar).background = BottomFitBitmapDrawable(resources, it.bitmap)
            } else {
                findViewById<BadgedToolbar>(R.id.toolbar).background = it
            }
        }

        // Change badge background
        findViewById<BadgedToolbar>(R.id.toolbar).badgeDrawable.backgroundColor = ContextCompat
                .getColor(this, R.color.badge_new_color)

        // Place the page_container below the toolbar
        (findViewById<FrameLayout>(R.id.page_container).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.toolbar)
        // With the container placed below the toolbar, the toolbar's negative top margin also
        // pulls the pages up.
        findViewById<FrameLayout>(R.id.page_container).requestLayout()

        // Refresh toolbar visibility once it's layout is done
        findViewById<BadgedToolbar>(R.id.toolbar).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            // A one-shot listener that removes itself and reapplies the hidden state once the
            // toolbar has been laid out.
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Unregister layout change listener
                findViewById<BadgedToolbar>(R.id.toolbar).removeOnLayoutChangeListener(this)

                // Force refresh toolbar offsets
                hideToolbar(isToolbarHidden)
            }
        })
    }

    /**
     * Mirrors the toolbar's one-shot layout listener so the bottom bar's hidden margin is
     * refreshed after its first layout.
     */
    open fun setupBottomBar() {
        findViewById<BottomBarView>(R.id.bottom_bar).onItemClickListener = this

        // Refresh bottom bar visibility once it's layout is done
        findViewById<BottomBarView>(R.id.bottom_bar).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Unregister layout change listener
                findViewById<BottomBarView>(R.id.bottom_bar).removeOnLayoutChangeListener(this)
                // Force refresh bottom bar offsets
                hideBottomBar(isBottomBarHidden)
            }
        })
    }

    /**
     * Runs after every accepted page change. Statistics are added only for forward navigation, so
     * returning to a page is not counted as a new open.
     */
    open fun onPageChanged(page: BasePage, isBack: Boolean) {
        // Change orientation, a requested orientation of 0 falls back to the default
        requestedOrientation = page.requestedOrientation.let { if (it == 0) null else it } ?: DEFAULT_ORIENTATION

        // Alter menu
        onCreateToolbarMenu()

        // Hide/show elements
        hideToolbar(page.hideToolbar)
        // The bars are set before the selection, and both bars follow the flags of the new page.
        hideBottomBar(page.hideBottomBar)
        // Marks the page's menu entry in both the drawer and the bottom bar.
        updateSelectedPage(page)

        // Set statistics
        if (!isBack) addPageChangeStat(page)

        // Toggle general page archive option
        drawerMenu.findItem(R.id.menu_archive)?.isVisible = this is ProjectActivity && Divisions.currentContent.archive.isNotEmpty()

        // Back navigation frontend
        val historyEnabled = backstack.size > 1
        // With more than one backstack entry, the drawer indicator is off and the arrow animates
        // to progress 1. A single entry shows the hamburger at progress 0 and the logo. The
        // animation is skipped while the toolbar is hidden.
        drawerToggle.isDrawerIndicatorEnabled = !historyEnabled
        findViewById<BadgedToolbar>(R.id.toolbar).setBadgeEnabled(false)
        if (!isToolbarHidden) ObjectAnimator.ofFloat(drawerToggle.drawerArrowDrawable, "progress", if (historyEnabled) 1f else 0f).start()
        findViewById<BadgedToolbar>(R.id.toolbar).findViewById<ImageView>(R.id.toolbar_logo)?.setVisibleIf(!historyEnabled, View.INVISIBLE)
    }

    /**
     * Page data without a menu_id is resolved through the content's parent menu. For example,
     * content_id 12 with no menu_id uses findParentMenuId(12). Nothing is recorded when both ids
     * are 0 or the data is null, and the division defaults to the selected one.
     */
    private fun addPageChangeStat(page: BasePage) {
        page.data?.let {
            val divisionId = it.optInt("division", Divisions.selectedDivision)
            var menuId = it.optInt("menu_id")
            val contentId = it.optInt("content_id")
            if (menuId == 0 && contentId != 0) {
                menuId = Divisions.currentContent.findParentMenuId(contentId)
            }
            if (menuId == 0 && contentId == 0) return
            Statistics.addValue("open page", "menu_id" to menuId, "content_id" to contentId, "division_id" to divisionId)
        }
    }

    /**
     * The page's own transition wins: the outgoing page's on back, the incoming page's otherwise.
     * showPage passes the size after the push, so a first page (size 1) fades and later forward
     * pages slide.
     */
    open fun getPageTransition(oldPage: BasePage?, newPage: BasePage?, backstackSize: Int, isBackPress: Boolean): Transition {
        // Give page custom transition
        (if (isBackPress) oldPage else newPage)?.getPreferredTransition()?.let { return it }

        // Default transitions
        return when {
            isBackPress -> PageSlideTransition(true)
            backstackSize > 1 -> PageSlideTransition(false)
            else -> PageFadeTransition()
        }
    }

    /**
     * Each drawer item is checked only if its id equals the page's menu id, which clears the
     * previous selection.
     */
    protected open fun updateSelectedPage(page: BasePage) {
        val newKey = page.findMenuId()

        drawerMenu.forEach {
            it.isChecked = it.itemId == newKey
        }

        findViewById<BottomBarView>(R.id.bottom_bar).selectVisually(newKey)
    }

    /**
     * A cached page for the menu id is reused, otherwise one is created. A null result still
     * consumes the click without changing the page.
     */
    override fun onBottomBarItemClick(view: View, menuId: Int): Boolean {
        if (view == null) return true
        val existingPage = backstack.findInstance(menuId)

        val newPage = existingPage ?: createBottomBarPage(view, menuId) ?: return true
        backstack.cacheInstance(newPage, true)

        if (newPage !== currentPage) {
            // History is cleared so the bottom bar page becomes the only history, and the back
            // arrow is not shown. The page change bypasses the debounce to follow the history.
            backstack.resetHistory()
            forceNextPageChange()
            // Returns whether showPage accepted the change.
            return showPage(newPage)
        } else {
            // Already at that fragment, notify it that it was reselected
            newPage.onReselected()
            return true
        }
    }

    /**
     * Default page for bottom bar items; subclasses override it to build real pages.
     */
    open fun createBottomBarPage(view: View, menuId: Int): BasePage? {
        return DummyPage()
    }

    /**
     * The login item while logged in only opens the logout dialog and returns false. Other items
     * reuse a cached page or ask PageFactory. When the current page is itself a drawer item, the
     * new page replaces it on the backstack instead of stacking on it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId

        // Logout
        if (menuId == R.id.menu_login && AppData.isLoggedIn()) {
            showLogoutDialog()
            return false
        }

        // Select pages
        val existingPage = backstack.findInstance(menuId)
        val newPage = existingPage ?: PageFactory.createDrawerPage(menuId)

        // Replace the top of the backstack when coming from a drawer page
        val shouldReplaceTopWithNext = drawerMenu.findItem(currentPage?.pageId ?: 0) != null

        // An unknown item returns false and leaves the drawer open.
        return if (newPage != null) {
            backstack.cacheInstance(newPage)
            forceNextPageChange()
            showPage(newPage, shouldReplaceTopWithNext)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            true
        } else {
            false
        }
    }

    /**
     * Neither back nor an outside touch dismisses the dialog; only OK calls AppData.logout.
     */
    protected open fun showLogoutDialog() {
        val dialogMsgLogout = getString(R.string.dialog_logout_confirmation)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(dialogMsgLogout)
        builder.setCancelable(false)
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            AppData.logout()
        }

        val dlg = builder.show()
        dlg.setCanceledOnTouchOutside(false)
    }

    /**
     * Kept so onPageChanged can rebuild the menu for each page; null until the options menu is
     * created.
     */
    private var toolbarMenu: Menu? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        toolbarMenu = menu
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        onCreateToolbarMenu()
        return true
    }

    /**
     * Every item is collapsed, hidden and stripped of listeners, then the current page shows what
     * it needs. Nothing happens before the options menu exists.
     */
    protected fun onCreateToolbarMenu() {
        toolbarMenu?.let {
            it.forEach { item ->
                item.collapseActionView()
                item.isVisible = false
                item.setOnActionExpandListener(null)
                item.setOnMenuItemClickListener(null)
                // Detach the listeners of a previous page's search view
                (item.actionView as? SearchView)?.removeSearchListeners()
            }
            currentPage?.setupToolbarMenu(it)
        }
    }

    /**
     * The non-insets path. It is posted so the bottom bar has a measured height, sets only the
     * bottom inset, and reads currentPage again when the post runs.
     */
    fun dispatchApplyContentPadding() {
        val page = currentPage
        if (page == null || !page.hasView) return
        findViewById<RelativeLayout>(R.id.content_root_view).post {
            val insets = Rect()
            if (!isBottomBarHidden) insets.bottom = findViewById<LinearLayout>(R.id.bottom_bar).height
            currentPage?.applyWindowInsets(insets)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    fun dispatchApplyContentPadding(insets: WindowInsets) {
        val page = currentPage
        if (page == null || !page.hasView) return
        val windowInset = insets.systemWindowInsets()
        if (!isBottomBarHidden) windowInset.bottom = findViewById<LinearLayout>(R.id.bottom_bar).layoutParams.height
        currentPage?.applyWindowInsets(windowInset)
    }

    /**
     * Overwrites systemUiVisibility entirely, so any page flags must be applied after this call.
     */
    open fun setupWindowFlags(window: Window) {
        val desiredSystemUI: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw behind a translucent navigation bar and a transparent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            desiredSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            desiredSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        window.decorView.systemUiVisibility = desiredSystemUI
    }

    /**
     * Read by the toolbar inset listener, the layout listener and onPageChanged.
     */
    private var isToolbarHidden = false

    /**
     * Hides by a negative top margin equal to the height; a height of 80 gives a topMargin of -80.
     * Layout is requested only when the margin changes. With light_toolbar, API 23 and up uses a
     * light status bar only while the toolbar shows, and API 21–22 toggles a translucent status
     * bar.
     */
    open fun hideToolbar(isHidden: Boolean) {
        isToolbarHidden = isHidden
        // Add negative top margin to the toolbar to get it off-screen
        val currentLp = findViewById<BadgedToolbar>(R.id.toolbar).layoutParams as ViewGroup.MarginLayoutParams
        val beforeTopMargin = currentLp.topMargin
        currentLp.topMargin = if (isHidden) -currentLp.height else 0
        if (beforeTopMargin != currentLp.topMargin) {
            findViewById<BadgedToolbar>(R.id.toolbar).requestLayout()
        }

        // Make status bar text light if the global attribute light_toolbar is true
        @Suppress("DEPRECATION")
        if (resources.getBoolean(R.bool.light_toolbar) && !window.decorView.systemUiVisibility.contains(View.SYSTEM_UI_FLAG_FULLSCREEN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<BadgedToolbar>(R.id.toolbar).systemUiVisibility = if (!isHidden)
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_VISIBLE
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isHidden) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * Read by both inset paths and the bottom bar listeners to decide whether the bar's height
     * counts as padding.
     */
    private var isBottomBarHidden = false

    /**
     * Works like hideToolbar, using a negative bottom margin; the page's bottom inset follows the
     * flag through dispatchApplyContentPadding.
     */
    open fun hideBottomBar(isHidden: Boolean) {
        isBottomBarHidden = isHidden
        // Add negative bottom margin to the bottom bar to get it off-screen
        val currentLp = findViewById<LinearLayout>(R.id.bottom_bar).layoutParams as ViewGroup.MarginLayoutParams
        val beforeBottomMargin = currentLp.bottomMargin
        currentLp.bottomMargin = if (isHidden) -currentLp.height else 0
        if (beforeBottomMargin != currentLp.bottomMargin) {
            findViewById<BottomBarView>(R.id.bottom_bar).requestLayout()
        }
    }

    /**
     * Base flags come first, then the page's, the same order as in showPage.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapply the window flags when focus returns
            setupWindowFlags(window)
            currentPage?.setupWindowFlags(window)
        }
    }

    /**
     * Back is handled in order: close the drawer, then the page's own handling, then the
     * backstack, and only then the system default.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START, true)
            return
        }
        if (currentPage?.onBackPressed() == true) return
        if (popBackStack()) return
        super.onBackPressed()
    }

    /**
     * After removing the top, showPage sees the new top as the backstack top, treats it as back
     * navigation and removes the old page. With one entry or none it returns false so the system
     * handles back.
     */
    open fun popBackStack(): Boolean {
        if (backstack.size > 1) {
            backstack.removeLast()
            // Back bypasses the 350 ms debounce, so the shown page follows the removed entry.
            forceNextPageChange()
            showPage(backstack.top)
            return true
        }
        return false
    }

    /**
     * A one-shot bypass of the debounce, cleared only when showPage accepts a change.
     */
    private var forceNextPageChange = false

    open fun forceNextPageChange() {
        forceNextPageChange = true
    }

    /**
     * Assigned in setupDrawer.
     */
    protected lateinit var drawerNavHeader: DrawerHeader

    /**
     * Refreshes the login item and the header subtitle to match the new login state.
     */
    open fun onLoginChanged(loggedIn: Boolean) {
        updateDrawerLoginBtn()
        drawerNavHeader.updateSubtitle()
    }

    /**
     * Feedback availability can differ per division, so it is rechecked on every update.
     */
    open fun onDivisionChanged(event: DivisionUpdateEvent) {
        drawerMenu.findItem(R.id.menu_feedback).isVisible = Divisions.hasFeedbackPage
    }

    /**
     * Title and icon switch between login and logout based on the current login state.
     */
    open fun updateDrawerLoginBtn() {
        val loginItem = findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_login)
        val titleId = if (AppData.isLoggedIn()) R.string.action_logout else R.string.action_login
        val iconId = if (AppData.isLoggedIn()) R.drawable.ic_logout else R.drawable.ic_login
        loginItem?.title = getString(titleId)
        loginItem?.setIcon(iconId)
    }

    /**
     * Both data events recompute the badge; registered only between onStart and onStop.
     */
    private val notificationsObserver = object : DataSetObserver() {
        override fun onChanged() = updateDrawerNotificationsBadge()
        override fun onInvalidated() = updateDrawerNotificationsBadge()
    }

    /**
     * Counts unread items among the visible notifications; 3 unread shows "3", and 0 hides the
     * drawer badge. The toolbar badge text is set too, but the badge is kept disabled.
     */
    private fun updateDrawerNotificationsBadge() {
        val notificationsText = findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_notifications).actionView as TextView
        val notifs = Notifications.visibleNotifications
        val unreadNotifs = notifs.count { it.unread }
        notificationsText.visibility = if (unreadNotifs > 0) View.VISIBLE else View.GONE
        notificationsText.text = unreadNotifs.toString()

        findViewById<BadgedToolbar>(R.id.toolbar).badgeDrawable.text = unreadNotifs.toString()
        findViewById<BadgedToolbar>(R.id.toolbar).setBadgeEnabled(false)
        findViewById<BadgedToolbar>(R.id.toolbar).invalidate()
    }

    /**
     * Defaults to an empty rationale and a no-op denial callback; the helper decides when
     * onGranted or onDenied runs.
     */
    fun withPermission(
            permissions: Array<String>,
            rationale: String = "",
            onDenied: (List<String>) -> Unit = {},
            onGranted: () -> Unit
    ) {
        permissionHelper.request(permissions, rationale, onDenied, onGranted)
    }

    /**
     * super runs only for results the helper reports it did not handle.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Let the permission helper handle the result first
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
