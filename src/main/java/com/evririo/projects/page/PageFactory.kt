/*
 * Turns page and menu JSON into page objects for the drawer, the bottom bar and content screens,
 * and judges whether pages or items have anything to show. Content items are first filtered
 * through isItemEmpty, then createContentPage picks a page type from data_url and the remaining
 * content types. A single PDF or video is opened directly through NavigationHelper, logged by
 * addContentItemStatistic, and yields null instead of a page.
 */
package com.evririo.projects.page

import android.content.Context
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Config
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.archive.ArchivePage
import com.evririo.projects.page.calendar.CalendarPage
import com.evririo.projects.page.favourites.FavouritesPage
import com.evririo.projects.page.form.FormPage
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.page.login.PasswordLoginPage
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.page.mixed.MixedContentPage
import com.evririo.projects.page.news.NewsPage
import com.evririo.projects.page.notifications.NotificationsPage
import com.evririo.projects.page.settings.SettingsPage
import com.evririo.projects.page.terms.TermsPage
import com.evririo.projects.page.vanoord.ColofonPage
import com.evririo.projects.page.web.WebViewPage
import com.evririo.projects.util.Statistics
import com.evririo.projects.vanoord.R

object PageFactory {
    /**
     * A page counts as empty when it has no data_url and every data item is archived; with no data
     * items at all, all() is true, so such a page is empty.
     */
    fun isPageEmpty(json: KJsonObject): Boolean {
        if (json.optString("data_url").isNotEmpty()) return false
        return json.optArray("data").objects().all { it.optString("archive")=="Yes" }
    }

    fun isItemEmpty(json: KJsonObject): Boolean {
        // Unknown content types never count as empty; a video counts as empty only when both its
        // file and its link are empty.
        return when (json.optString("content_type")) {
            "text" -> {
                json.optString("text").isEmpty()
            }
            "video" -> {
                json.optString("file").isEmpty() && json.optString("link").isEmpty()
            }
            "pdf", "image" -> {
                json.optString("file").isEmpty()
            }
            else -> {
                false
            }
        }
    }

    fun createDrawerPage(menuId: Int): BasePage? {
        // Maps a drawer menu id to a new page; unknown ids give null, as does the login entry when
        // Config.LOGIN_TYPE is NONE.
        return when (menuId) {
            R.id.menu_archive -> ArchivePage()
            R.id.menu_settings -> SettingsPage()
            R.id.menu_feedback -> createFeedbackPage()
            R.id.menu_favourites -> FavouritesPage()
            R.id.menu_notifications -> NotificationsPage()
            R.id.menu_terms -> TermsPage()
            R.id.menu_colofon -> ColofonPage()
            R.id.menu_login -> {
                when (Config.LOGIN_TYPE) {
                    Config.LoginType.EMAIL -> EmailLoginPage()
                    Config.LoginType.PASSWORD -> PasswordLoginPage()
                    Config.LoginType.NONE -> null
                }
            }
            else -> null
        }
    }

    private fun createFeedbackPage(): FormPage {
        val page = FormPage()
        page.createArguments().putString("form_asset", "feedback.json")
        page.hideBottomBar = true
        return page
    }

    fun createBottomBarPage(context: Context, pageItem: KJsonObject): BasePage? {
        return when (pageItem.getString("content_type")) {
            "system_type_contentsextended_news" -> NewsPage()
            "system_type_poll" -> FormPage()
            "system_type_enquette" -> FormPage()
            "system_type_contentsextended_agenda" -> CalendarPage()
            "system_type_map" -> MapsPage()
            else -> DummyPage()
        }.apply {
            // This return leaves createBottomBarPage itself because apply is inline: a news menu
            // with exactly one data item opens that item as a content page with a back button, and
            // skips the menu_id argument below.
            if (this is NewsPage && pageItem.optArray("data").size == 1) {
                return createContentPage(context, pageItem.optArray("data").optObject(0), true)
            }
            createArguments().putInt("content_id", pageItem.optInt("menu_id"))
        }
    }

    fun createContentPage(context: Context, pageItem: KJsonObject, showBackInToolbar: Boolean = false): BasePage? {
        val filteredList = pageItem.optArray("data").objects().filter { !isItemEmpty(it) }
        val types = filteredList.map { it.getString("content_type") }
        // Cases are checked in order, so a web view wins only when no non-empty items remain and
        // data_url is set, and showBackInToolbar then beats every content type check.
        return when {
            filteredList.isEmpty() && pageItem.optString("data_url").isNotBlank() -> {
                WebViewPage().apply {
                    hideToolbar = false
                    createArguments().apply {
                        putInt("content_id", pageItem.optInt("content_id"))
                        putString("link", pageItem.optString("data_url"))
                    }
                }
            }
            showBackInToolbar -> MixedContentPage().apply { createArguments().putBoolean("top_level", true) }
            // Any number of items that are all images give a gallery; two PDFs give types [pdf,
            // pdf], where singleOrNull is null, so they fall through to MixedContentPage.
            types.distinct().singleOrNull() == "image" -> GalleryPage()
            // A lone PDF or video is opened directly and logged, and null means no page is made,
            // so the ?.apply below is skipped.
            types.singleOrNull() == "pdf" -> run {
                NavigationHelper.openPdf(context, filteredList.first().optString("file"))
                addContentItemStatistic(pageItem)
                null
            }
            types.singleOrNull() == "video" -> run {
                NavigationHelper.openVideo(context, filteredList.first())
                addContentItemStatistic(pageItem)
                null
            }
            else -> MixedContentPage()
        }?.apply {
            createArguments().putInt("content_id", pageItem.optInt("content_id"))
        }
    }

    /**
     * Returns one icon per file kind in order of first appearance; items [video, text, pdf, video]
     * give the video icon, then the file icon.
     */
    fun getFileIconList(pageItem: KJsonObject): List<Int> {
        val filteredList = pageItem.optArray("data").objects().filter { !isItemEmpty(it) }
        val types = filteredList.map { it.optString("content_type") }
        return mutableListOf<Int>().apply {
            types.forEach {
                when (it) {
                    "pdf" -> R.drawable.ic_file_small
                    "video" -> R.drawable.ic_video_small
                    else -> null
                }?.let { iconId ->
                    if (iconId !in this) add(iconId)
                }
            }
        }
    }

    private fun addContentItemStatistic(pageItem: KJsonObject) {
        // The statistic is silently skipped when the item has no division or content_id.
        val divisionId = pageItem.getInt("division") ?: return
        val contentId = pageItem.getInt("content_id") ?: return
        val menuId = Divisions.currentContent.findParentMenuId(contentId)
        Statistics.addValue("open page", "menu_id" to menuId, "content_id" to contentId, "division_id" to divisionId)
    }
}
