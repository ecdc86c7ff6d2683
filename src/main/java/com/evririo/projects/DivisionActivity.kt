/*
 * Serves as the entry screen. It waits for division metadata, then sends the user to one of
 * several places: straight into a division named by intent extras, into the first division when
 * the division screen is skipped, to a forced login page, to a retry dialog, or to a bottom bar
 * with list and map pages. A listener on Divisions' update event drives onDivisionUpdate, and
 * onNewIntent replays it with a successful event so new extras get handled. Opening a division
 * either starts ProjectActivity at once when content exists for the user's language, or shows a
 * download page and registers a receiver whose completion broadcast leads back into openDivision
 * or to an error dialog. setLoading keeps the isLoading flag, the spinner, the drawer lock and the
 * window background in step.
 */
package com.evririo.projects

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.postDelayed
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.optInt
import com.evririo.projects.data.AppData
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.DivisionUpdateEvent
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.data.files.FileManager
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.divisions.DivisionListPage
import com.evririo.projects.page.download.DownloadPage
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.page.login.PasswordLoginPage
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.bottombar.BottomBarView
import com.google.android.material.navigation.NavigationView

class DivisionActivity : BaseActivity() {

    private lateinit var locale: String
    private var isLoading: Boolean = false
    private var isInForcedLogin: Boolean = false
    private val loadingSpinner: ProgressBar by lazy { createLoadingSpinner() }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Only a fresh start counts as loading; a restored instance skips the splash background
        // and the metadata fetch. The flag is set before super.onCreate, so any overridden method
        // reached from there already sees it.
        isLoading = savedInstanceState == null

        if (isLoading)
            window.setBackgroundDrawableResource(R.color.splash_screen_background)

        // Kept so that onRestart can detect a language change made while this activity was
        // stopped.
        locale = LocaleHelper.getLanguage(this)

        super.onCreate(savedInstanceState)

        Divisions.divisionUpdateEvent.addListener(this) {
            onDivisionUpdate(it)
        }

        // The spinner stays up until the update event arrives and onDivisionUpdate clears it.
        if (savedInstanceState == null) {
            setLoading(true)
            Divisions.updateMetaAsync()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // After a language change the new instance's onCreate sets the pages up itself.
        if (locale != LocaleHelper.getLanguage(this)) {
            recreate()
            return
        }

        if (shouldSetupPages) {
            setupBottomBar()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onDivisionUpdate reads extras from `intent`, so the new intent must replace the old one
        // first. Passing a successful event means an empty division list leads to login or pages,
        // never to the retry dialog.
        this.setIntent(intent)
        onDivisionUpdate(DivisionUpdateEvent(true))
    }

    private fun onDivisionUpdate(event: DivisionUpdateEvent?) {
        if (event == null) {
            return
        }
        setLoading(false)

        // -1 marks an absent extra; getLaunchIntent called with a null item leaves both extras
        // unset.
        val divisionId = intent.getIntExtra("com.evririo.projects.vanoord.extra.divisionId", -1)
        val contentId = intent.getIntExtra("com.evririo.projects.vanoord.extra.contentId", -1)
        val divisionMetas = Divisions.divisionMetas
        if (divisionId != -1) {
            openDivision(divisionId, contentId)
            // The extras are removed after use, so a later update event, such as the one after a
            // forced login, does not reopen the same division.
            intent.removeExtra("com.evririo.projects.vanoord.extra.divisionId")
            intent.removeExtra("com.evririo.projects.vanoord.extra.contentId")
        } else {
            // Example trace: no divisionId, skipDivisionScreen false, no metas, event successful,
            // LOGIN_TYPE EMAIL, not logged in, which leads to showForcedLogin. The same case when
            // logged in leads to setupBottomBar.
            if (AppData.skipDivisionScreen) {
                openFirstDivision()
            } else if (divisionMetas.isEmpty()) {
                if (event.success) {
                    if (Config.LOGIN_TYPE != Config.LoginType.NONE && !AppData.isLoggedIn()) {
                        showForcedLogin()
                    } else {
                        setupBottomBar()
                    }
                } else {
                    showUpdateRetryDialog()
                }
            } else {
                setupBottomBar()
            }
        }
    }

    override fun setupDrawer() {
        super.setupDrawer()
        val navigationView = findViewById<NavigationView>(R.id.drawer_nav_view)
        val divisionActivityMenuItem = navigationView.menu.findItem(R.id.menu_division_activity)
        // Hides the drawer entry that would open this same activity.
        divisionActivityMenuItem?.isVisible = false
        drawerNavHeader.bindApp()
    }

    private val shouldSetupPages: Boolean
        get() = currentPage == null || backstack.isEmpty

    override fun setupBottomBar() {
        // This guard lets onRestart and repeated update events call setupBottomBar freely without
        // rebuilding pages that already exist.
        if (!shouldSetupPages) {
            // Pages are already set up
            return
        }

        super.setupBottomBar()
        drawerNavHeader.bindApp()

        // Items are only added once loading is over. Each call first clears the bar, so the two
        // items are never duplicated.
        if (!isLoading) {
            findViewById<BottomBarView>(R.id.bottom_bar).removeAllViews()
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(R.id.menu_division_list, R.string.action_division_list, R.drawable.ic_list)
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(R.id.menu_division_map, R.string.action_division_map, R.drawable.ic_map)
        }
    }

    private fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading

        // The spinner is always removed first, so calling setLoading(true) twice does not try to
        // add a view that already has a parent.
        findViewById<RelativeLayout>(R.id.content_root_view).removeView(loadingSpinner)
        if (isLoading) {
            findViewById<RelativeLayout>(R.id.content_root_view).addView(loadingSpinner)
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            hideBottomBar(true)
            hideToolbar(true)
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Posting defers the background swap past the current frame. The isFinishing check
            // skips it when the activity is closing, for example after finishIfSkipDivisions.
            findViewById<DrawerLayout>(R.id.drawer_layout).post {
                if (!isFinishing) {
                    window.setBackgroundDrawableResource(R.color.windowBackground)
                }
            }
        }
    }

    /**
     * Built lazily once, with a generated id and centred in the content root, so setLoading can
     * add and remove the same instance.
     */
    private fun createLoadingSpinner(): ProgressBar {
        val loadingSpinner = ProgressBar(this)
        loadingSpinner.id = View.generateViewId()

        val spinnerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        loadingSpinner.layoutParams = spinnerParams

        loadingSpinner.isIndeterminate = true

        // The spinner is tinted white unless the splash is configured as light, so it stays
        // visible on a dark splash background.
        if (!loadingSpinner.resources.getBoolean(R.bool.light_splash_screen)) {
            loadingSpinner.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        return loadingSpinner
    }

    override fun createBottomBarPage(view: View, menuId: Int): BasePage? {
        return when (menuId) {
            R.id.menu_division_list -> DivisionListPage()
            R.id.menu_division_map -> MapsPage().also {
                // Passes an argument that makes the map page show divisions rather than a single
                // division's content.
                it.createArguments().putBoolean("com.evririo.projects.vanoord.extra.showDivisions", true)
            }
            else -> super.createBottomBarPage(view, menuId)
        }
    }

    private fun showForcedLogin() {
        // NONE needs a branch only because the when must be exhaustive; onDivisionUpdate never
        // calls this method when the login type is NONE.
        val page: BasePage = when (Config.LOGIN_TYPE) {
            Config.LoginType.EMAIL -> EmailLoginPage()
            Config.LoginType.PASSWORD, Config.LoginType.NONE -> PasswordLoginPage()
        }
        showPage(page)
        isInForcedLogin = true
        // The drawer stays locked until onLoginChanged reports a login while isInForcedLogin is
        // set.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun showUpdateRetryDialog() {

        val message = getString(R.string.no_divisions_network)

        // The dialog cannot be dismissed without a choice. Cancel closes the activity. Try again
        // shows the spinner and refetches, and the result comes back through the same update
        // listener.
        val builder = AlertDialog.Builder(this).apply {
            setMessage(message)
            setCancelable(false)
            setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            setPositiveButton(R.string.action_try_again) { _, _ ->
                setLoading(true)
                Divisions.updateMetaAsync()
            }
        }

        builder.show().apply {
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Opens the division's content in the language tag from findUserLanguage, downloading it first
     * when it is missing or empty. The default initialItemId of -1 opens no specific item.
     */
    fun openDivision(divisionId: Int, initialItemId: Int = -1) {
        if (isFinishing) return

        val divisionMeta = Divisions.getDivisionMeta(divisionId)
        val tag = Divisions.findUserLanguage()

        if (divisionMeta == null) {
            val name = DivisionActivity::class.java.simpleName
            val message = "Failed to open division $divisionId (item $initialItemId). Division $divisionId not found"
            // A new exception is passed only to attach a stack trace to the log; the call then
            // returns without opening anything.
            Log.e(name, message, IllegalStateException())
            return
        }

        val intent = Intent(this, ProjectActivity::class.java).apply {
            putExtra("com.evririo.projects.vanoord.extra.divisionId", divisionId)
            putExtra("com.evririo.projects.vanoord.extra.lang", tag)
            putExtra("com.evririo.projects.vanoord.extra.contentId", initialItemId)
        }

        if (AppData.skipDivisionScreen) {
            // When the division screen is skipped, ProjectActivity appears without animation, as
            // if it were the first screen.
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        // fileManager.update runs in both branches below, so content that already exists still
        // gets updated after ProjectActivity starts.
        val fileManager = FileManager.get(divisionId, tag)

        if (Divisions.isContentAvailable(divisionId) && !Divisions.isContentEmpty(divisionId, tag)) {
            openDivision(intent)
            finishIfSkipDivisions()
        } else {
            // A new receiver is registered per call, and it unregisters itself on UPDATE_COMPLETE.
            LocalBroadcastManager.getInstance(this).registerReceiver(DownloadCompletionListener(divisionId, initialItemId, tag), DownloaderIntentFilter())
            showPage(DownloadPage())
        }

        fileManager.update(this)
    }

    private fun openFirstDivision() {
        // Takes the division_id of the first metadata entry; only a positive id is opened.
        val divisionId = Divisions.divisionMetas.getObject(0).optInt("division_id")

        if (divisionId > 0) {
            openDivision(divisionId)
        }
    }

    private fun openDivision(intent: Intent) {
        val languageCode = intent.getStringExtra("com.evririo.projects.vanoord.extra.lang")

        // No default language is configured
        val defaultLanguageBlank = "".isBlank()
        val languageNotEmpty = languageCode != null && !languageCode.isBlank()

        if (defaultLanguageBlank && languageNotEmpty) {
            // When these conditions hold, the app locale switches to the division's language tag
            // before ProjectActivity starts.
            LocaleHelper.setLocale(this, languageCode)
        }

        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        finishIfSkipDivisions()
    }

    private fun finishIfSkipDivisions() {
        if (AppData.skipDivisionScreen) {
            finish()
        }
    }

    override fun onLoginChanged(loggedIn: Boolean) {
        super.onLoginChanged(loggedIn)
        if (loggedIn && isInForcedLogin) {
            // The flag is cleared so that later login changes do not reset the history again.
            isInForcedLogin = false
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Shows the spinner again after a forced login. The next division update event clears
            // it and sets the pages up in place of the login page.
            backstack.resetHistory()
            setLoading(true)
        }
    }

    private fun onDivisionDownloadComplete(divisionId: Int, initialContentId: Int, language: String, success: Boolean, error: String) {
        // The next page change is forced before leaving the download page. If nothing can be
        // popped, the page is cleared instead.
        forceNextPageChange()

        if (currentPage is DownloadPage) {
            if (!popBackStack()) {
                showPage(null, true)
            }
        }

        // Every DownloadPage entry is removed, so Back never returns to a finished download.
        backstack.removeAll {
            DownloadPage::class.java.simpleName == it.className
        }

        if (success) {
            // The download can succeed yet leave no content for this language. In that case a
            // dialog is shown; calling openDivision would only download again.
            if (Divisions.isContentEmpty(divisionId, language)) {
                // no content for this language!

                val title = getString(R.string.dialog_division_no_content_title)
                val messge = getString(R.string.dialog_division_no_content)

                // Showing a dialog on a finishing or destroyed activity would fail, so the result
                // is dropped then.
                if (!isFinishing && !isDestroyed) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(title)
                    builder.setMessage(messge)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener { finishIfSkipDivisions() }
                    builder.show()
                }
            } else {
                // The content now exists, so this call takes the branch that starts
                // ProjectActivity directly.
                openDivision(divisionId, initialContentId)
            }
        } else {
            // A cancelled download shows no dialog; it only closes the activity when the division
            // screen is skipped.
            if (error == "Cancelled") {
                finishIfSkipDivisions()
            } else {
                if (!isFinishing && !isDestroyed) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("")
                    builder.setMessage(error)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener { finishIfSkipDivisions() }
                    builder.show()
                }
            }
        }
    }

    /**
     * Times the download so the result is never handled sooner than 500 ms after DOWNLOAD_START.
     * It must be registered before the download broadcasts begin.
     */
    inner class DownloadCompletionListener(val divisionId: Int, val contentId: Int, val language: String) : BroadcastReceiver() {

        private var startTime: Long = 0L

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.evririo.projects.vanoord.action.DOWNLOAD_START" -> {
                    startTime = SystemClock.uptimeMillis()
                }
                "com.evririo.projects.vanoord.action.UPDATE_COMPLETE" -> {
                    // Unregistering first ensures that any later completion broadcast is not
                    // handled a second time.
                    LocalBroadcastManager.getInstance(this@DivisionActivity).unregisterReceiver(this)

                    if (isFinishing) return

                    // Delay the display of the completion dialog to be delayed by 500 ms from the start.
                    val currentTime = SystemClock.uptimeMillis()
                    val minDuration = 500
                    // Example: a start at 1000 and a completion at 1200 give a delay of 300. A
                    // completion at 1800 gives -300, which is raised to 0. Without a
                    // DOWNLOAD_START the start stays 0, so on any device running longer than 500
                    // ms the delay is 0.
                    val delay = (minDuration - (currentTime - startTime)).coerceAtLeast(0).toInt()

                    // LocalBroadcastManager delivers on the main thread, so this Handler posts to
                    // the main looper.
                    val handler = Handler()
                    handler.postDelayed(delay) {

                        val success = intent.getBooleanExtra("success", false)
                        // A missing error becomes an empty string. That string is not "Cancelled",
                        // so the failure still shows a dialog.
                        val error = intent.getStringExtra("error") ?: ""
                        onDivisionDownloadComplete(divisionId, contentId, language, success, error)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP brings a running instance to the front and delivers the intent
         * to onNewIntent. A null item adds no extras, so routing falls back to the list or the
         * first division.
         */
        fun getLaunchIntent(context: Context, item: ContentItem?): Intent {
            return Intent(context, DivisionActivity::class.java).apply {
                val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                this.addFlags(flags)
                if (item != null) {
                    this.putExtra("com.evririo.projects.vanoord.extra.divisionId", item.divisionId)
                    this.putExtra("com.evririo.projects.vanoord.extra.contentId", item.contentId)
                }
            }
        }
    }

}
