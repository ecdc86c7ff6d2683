package com.evririo.projects

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.kutils.view.BadgedToolbar
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.DownloadCompleteEvent
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.util.Statistics
import com.evririo.projects.view.SplashScreen
import com.evririo.projects.view.bottombar.BottomBarView
import com.evririo.projects.vanoord.R
import com.google.android.material.navigation.NavigationView

class ProjectActivity : BaseActivity() {

    /**
     * Handles the end of a division download. A pending language change rebuilds the whole
     * activity; otherwise the tabs are rebuilt only when the content actually changed.
     */
    private fun onDownloadComplete(event: DownloadCompleteEvent) {
        if (Divisions.pendingLanguage != null) {
            // Clearing the viewed flag lets the page that is open now be treated as pending
            // content again after the rebuild.
            intent.removeExtra("com.evririo.projects.vanoord.extra.hasViewedContentId")

            // recreate() keeps this intent. onDestroy resets the Divisions selection, and onCreate
            // restores it from these extras.
            intent.putExtra("com.evririo.projects.vanoord.extra.contentId", backstack.peek()?.pageId)
            intent.putExtra("com.evririo.projects.vanoord.extra.lang", Divisions.selectedLanguage)

            if (!event.success) {
                // Mark that the language load failed.
                // On recreate we will show a message
                intent.putExtra("com.evririo.projects.vanoord.extra.failedLanguageLoad", true)
            }

            // Return at once, because this instance is being torn down.
            recreate()
            return
        }

        if (!event.hasUpdated) {
            return
        }

        // Re-read the division and language from the intent so that Divisions.currentContent holds
        // the updated content before the tabs are rebuilt.
        setDivisionsContentId()

        val contentId = intent.getIntExtra("com.evririo.projects.vanoord.extra.contentId", -1)
        val hasViewedPage = intent.getBooleanExtra("com.evririo.projects.vanoord.extra.hasViewedContentId", false)
        // Pending content exists only if a contentId was passed and has not yet been marked as
        // viewed.
        val openPendingContent = contentId != -1 && !hasViewedPage

        // When the user is deeper than the first page, the old tabs stay until the dialog is
        // dismissed. If the activity is finishing, no dialog is shown and the content is not
        // rebuilt.
        if (!openPendingContent && shouldShowUpdateDialog()) {
            val message = getString(R.string.update_available)

            if (!isFinishing && !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("")
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener {
                    setupDivisionContent()
                }
                builder.show()
            }
        } else {
            setupDivisionContent()

            if (openPendingContent) {
                openContentItem(contentId, false)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Check if the cache should be cleared
        // because app is waking up from the background
        if (ProjectApp.INSTANCE.isInBackground) {
            // Reload cached app data when returning from the background so that stale content is
            // not shown.
            AppData.reload()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also runs on recreate(). The next onCreate restores the selection from the intent.
        Divisions.resetSelection()
    }

    override fun setupDrawer() {
        super.setupDrawer()

        val divisionMeta = Divisions.getDivisionMeta(Divisions.selectedDivision)

        drawerNavHeader.bindDivision(divisionMeta)

        // Hide the division screen entry in the drawer when the division screen is skipped
        if (AppData.skipDivisionScreen) {
            val drawer = findViewById<NavigationView>(R.id.drawer_nav_view)

            val divisionItem = drawer.menu.findItem(R.id.menu_division_activity)
            divisionItem.isVisible = false
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu_division_activity) {
            // Finishing hands control back to whatever started this activity, which is how the
            // division screen is reached.
            finish()
            return true
        }

        return super.onNavigationItemSelected(item)
    }

    override fun setupBottomBar() {
        super.setupBottomBar()

        setupDivisionContent()
    }

    override fun createBottomBarPage(view: View, menuId: Int): BasePage? {
        val meta = Divisions.currentContent.findById(menuId)

        if (meta != null) {
            val page = PageFactory.createBottomBarPage(this, meta)

            if (page is MapsPage) {
                // Map pages opened from the bottom bar get the showContent argument set.
                page.createArguments().putBoolean("com.evririo.projects.vanoord.extra.showContent", true)
            }
            return page
        }

        return null
    }

    override fun popBackStack(): Boolean {
        val page = backstack.peek()

        // Remove the pending contentId intent extra
        // if the page that is requesting it has been opened
        if (page?.pageId == intent.getIntExtra("com.evririo.projects.vanoord.extra.contentId", -1)) {
            intent.removeExtra("com.evririo.projects.vanoord.extra.contentId")
        }

        return super.popBackStack()
    }

    override fun onLoginChanged(isLoggedIn: Boolean) {
        super.onLoginChanged(isLoggedIn)

        // Close a private division when the user is no longer logged in
        if (!isLoggedIn && Divisions.currentMeta.optString("private") == "Yes") {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Divisions must reflect this intent's division before super.onCreate, so that base setup
        // running through the overrides here reads the right content.
        setDivisionsContentId()

        val contentId = intent.getIntExtra("com.evririo.projects.vanoord.extra.contentId", -1)

        super.onCreate(savedInstanceState)

        Divisions.downloadCompleteEvent.addListener(this, this::onDownloadComplete)

        // Splash and initial navigation run only on a fresh start, not when state is restored.
        if (savedInstanceState == null) {
            val contentRoot = findViewById<RelativeLayout>(R.id.content_root_view)

            // Hide the content while animating.
            // The animation sets the view to visible again
            contentRoot.visibility = View.INVISIBLE

            showSplashScreen(Divisions.selectedDivision) {
                val contentRoot = findViewById<RelativeLayout>(R.id.content_root_view)
                contentRoot.visibility = View.VISIBLE
            }

            if (contentId != -1) {
                // Posted so it runs after onCreate returns and the bottom bar has been populated.
                // It is not added to the backstack.
                Handler().post {
                    openContentItem(contentId, false)
                }
            }
        }

        if (intent.hasExtra("com.evririo.projects.vanoord.extra.failedLanguageLoad")) {
            // Show message that language change was failed and clear the extra
            intent.removeExtra("com.evririo.projects.vanoord.extra.failedLanguageLoad")

            val message = getString(R.string.err_language_not_changed)

            if (!isFinishing && !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("")
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener { }
                builder.show()
            }
        }
    }

    /*
     * Opens a content item with @contentId
     * Will switch to selected menu item if needed.
     *
     * Note that this method does not have to execute synchronously.
     */
    fun openContentItem(contentId: Int, addToBackstack: Boolean = true) {
        // Nothing to do if it is already the current page.
        if (currentPage?.pageId == contentId) {
            return
        }

        // Nothing to do if it is already the pending page.
        // The page might not be loaded yet so no check can be performed against currentPage.
        if (pendingPage?.pageId == contentId) {
            return
        }

        // Reset the view to the first bottombar item if passed 0
        if (contentId == 0) {
            val bottomView = findViewById<BottomBarView>(R.id.bottom_bar)
            val view = bottomView.getChildAt(0) ?: return
            val firstcontentId = view.id
            bottomView.selectItem(firstcontentId)
            return
        }

        val content = Divisions.currentContent
        val meta = content.findById(contentId)

        // If there is meta for this page and it has a content id open it
        if (meta != null && meta.getInt("content_id") != null) {
            val page = PageFactory.createContentPage(this, meta)

            if (page != null) {
                // Force the page change so showPage does not skip it.
                forceNextPageChange()
                showPage(page, replaceTop = !addToBackstack)
            }

            return
        }

        // Check if there is a bottombar item
        val bottomItem = findViewById<BottomBarView>(R.id.bottom_bar).findViewById<View>(contentId)

        if (bottomItem != null) {
            forceNextPageChange()

            // As this is a page that needs the BottomBar,
            // switch the selected item and also show the page

            val bottomBar = findViewById<BottomBarView>(R.id.bottom_bar)
            bottomBar.selectItem(contentId)

            return
        }

        // Check if there is a drawer item
        val drawerItem = drawerMenu.findItem(contentId)
        // If the drawer does not handle the item, fall through to the error check below.
        if (drawerItem != null && onNavigationItemSelected(drawerItem)) {
            // As this is a page that needs the Drawer,
            // switch the selected item and also show the page
            return
        }

        // If this error happens the page is not yet added to a tab or in the drawer
        if (!content.data.isEmpty() && !Divisions.isReloading && !Divisions.isDownloading) {
            Log.e(ProjectActivity::class.java.simpleName, "Cannot find item with contentId $contentId")
        }
    }

    private fun setupDivisionContent() {
        val content = Divisions.currentContent

        // Remove old tabs
        if (findViewById<BottomBarView>(R.id.bottom_bar).childCount > 0) {
            findViewById<BottomBarView>(R.id.bottom_bar).removeAllViews()

            // Reset page caches we have switched to a new division, pages cannot be used
            clearPageCache()
            forceNextPageChange()
        }

        val pagesWithContent = content.data.objects().filter { !PageFactory.isPageEmpty(it) }

        // A division with nothing to show is closed after the user dismisses the dialog.
        if (pagesWithContent.isEmpty()) {
            val title = getString(R.string.dialog_division_no_content_title)
            val message = getString(R.string.dialog_division_no_content)

            if (!isFinishing && !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(title)
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener {
                    finish()
                }
                builder.show()
            }

            return
        }

        for (meta in content.data.objects()) {
            if (PageFactory.isPageEmpty(meta)) {
                continue
            }

            // menu_id becomes the bottom bar item id. openContentItem later finds tabs by that id.
            val menuId = meta.optInt("menu_id")
            val name = meta.optString("title")
            val type = meta.get("content_type")

            if (type == "system_type_contentsextended_news") {
                findViewById<BottomBarView>(R.id.bottom_bar)
                        .addItem(menuId, name, ContextCompat.getDrawable(this@ProjectActivity, R.drawable.ic_news))

            } else if (type == "system_type_contentsextended_agenda") {
                findViewById<BottomBarView>(R.id.bottom_bar)
                        .addItem(menuId, name, ContextCompat.getDrawable(this@ProjectActivity, R.drawable.ic_calendar))

            } else if (type == "system_type_enquette") {
                findViewById<BottomBarView>(R.id.bottom_bar)
                        .addItem(menuId, name, ContextCompat.getDrawable(this@ProjectActivity, R.drawable.ic_form))

            } else if (type == "system_type_map") {
                findViewById<BottomBarView>(R.id.bottom_bar)
                        .addItem(menuId, name, ContextCompat.getDrawable(this@ProjectActivity, R.drawable.ic_map))
            } else if (type == "system_type_poll") {
                findViewById<BottomBarView>(R.id.bottom_bar)
                        .addItem(menuId, name, ContextCompat.getDrawable(this@ProjectActivity, R.drawable.ic_poll))
            } else {
                Log.w(ProjectActivity::class.java.simpleName, "Unknown page content type '" + meta.get("content_type") + "'")
            }
        }
    }

    fun setDivisionsContentId() {
        // Without extras this gives division 0 and an empty language. Statistics are recorded only
        // for positive ids.
        val divisionId = intent.getIntExtra("com.evririo.projects.vanoord.extra.divisionId", 0)
        val languageId = intent.getStringExtra("com.evririo.projects.vanoord.extra.lang") ?: ""

        Divisions.selectedDivision = divisionId
        Divisions.selectedLanguage = languageId

        Divisions.loadCurrentDivisionContent()

        if (divisionId > 0) {
            Statistics.addValue("open division", "division_id" to divisionId)
        }

        // The notification was clicked on so cancel it
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the "Auto update" notification whose id is this division id.
        notificationManager.cancel("Auto update", divisionId)
    }

    private fun shouldShowUpdateDialog(): Boolean {
        // Only show the update dialog when more than one page is on the backstack
        return backstack.size > 1
    }

    private fun showSplashScreen(divisionId: Int, onReady: () -> Unit) {
        val metas = Divisions.divisionMetas
        // If no division meta matches, the splash text is empty.
        val divisionTitle = metas.objects().firstOrNull {
            it.get("division_id") == divisionId
        }.getString("name") ?: ""

        val rootView = window.decorView as ViewGroup
        val splashView = layoutInflater.inflate(R.layout.view_splash, rootView, false) as SplashScreen

        splashView.setSplashText(divisionTitle)
        splashView.animationListener = object : SplashScreen.SplashAnimationListener {
            override fun onStartTranslate() {
                // Content is made visible when the splash starts its translate animation, not when
                // it finishes.
                onReady()
            }
        }

        val toolbar = findViewById<BadgedToolbar>(R.id.toolbar)
        splashView.start(rootView, toolbar)
    }
}
