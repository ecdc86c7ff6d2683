/*
 * Unit-checks the page rules without the app's screens: which page PageFactory makes for an item
 * or tab, how video links become embeddable players, how news is grouped by category, how search
 * matches, and how dates are formatted and coloured. A plain Robolectric Activity hosts the pages.
 * Items are assembled from small JSON fragments for each kind of sub-item, so each case differs
 * only in its data list. The grouping test writes a division menu and loads it first, because the
 * adapter reads category names from the loaded content.
 */
package com.evririo.projects.pages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.VideoActivity
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.DummyPage
import com.evririo.projects.page.JsonSearchHelper
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.calendar.CalendarViewHolder
import com.evririo.projects.page.divisions.formatDateRange
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.mixed.MixedContentPage
import com.evririo.projects.page.news.NewsEntry
import com.evririo.projects.page.news.NewsPage
import com.evririo.projects.page.news.NewsPageAdapter
import com.evririo.projects.page.web.WebViewPage
import com.evririo.projects.vanoord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
    /**
     * A plain Activity is enough to create pages, start the video activity and show dialogs.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val text = """{"content_type": "text", "text": "<p>Quay <b>wall</b></p>"}"""
    private val emptyText = """{"content_type": "text", "text": ""}"""
    private val image = """{"content_type": "image", "file": "101/img/a.png"}"""
    private val pdf = """{"content_type": "pdf", "file": "101/doc/info.pdf"}"""
    private val video = """{"content_type": "video", "type": "external", "link": "https://youtu.be/x1"}"""

    private fun item(data: String, more: String = "") = KJsonObject("""{"content_id": 7, "division": 101 $more, "data": [$data]}""")
    private fun page(data: String, more: String = "") = PageFactory.createContentPage(activity, item(data, more))

    @Test
    fun pageFactoryChoosesThePageByTheItemsContent() {
        assertTrue(page("$text, $image") is MixedContentPage)
        // An empty text item does not count as content, so images plus an empty text still make a
        // gallery.
        assertTrue(page("$image, $image, $emptyText") is GalleryPage)
        assertTrue(page("$pdf, $pdf") is MixedContentPage)
        // An empty text with a data_url opens the URL in a web view page.
        assertTrue(page(emptyText, """, "data_url": "https://portal.example/web/info-en.html"""") is WebViewPage)
        // Passing true forces a MixedContentPage even for a single image that would otherwise open
        // the gallery.
        assertTrue(PageFactory.createContentPage(activity, item(image), true) is MixedContentPage)
        // The item's content_id travels to the page as an argument.
        assertEquals(7, page(image)!!.requireArguments().getInt("content_id"))
        // A video or PDF alone opens by itself.
        assertNull(page(video))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        assertEquals("https://youtu.be/x1", started.dataString)
        // A lone PDF also returns no page, and a dialog is showing afterwards.
        assertNull(page(pdf))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A news tab of one item opens that item; others keep their page.
        fun tab(type: String, data: String) = PageFactory.createBottomBarPage(activity,
            KJsonObject("""{"menu_id": 5, "content_type": "$type", "data": [$data]}"""))
        // A news tab with a single item opens that item directly.
        assertTrue(tab("system_type_contentsextended_news", """{"content_id": 8, "data": [$text]}""") is MixedContentPage)
        val news = tab("system_type_contentsextended_news", """{"content_id": 8}, {"content_id": 9}""")
        assertTrue(news is NewsPage)
        assertEquals(5, news!!.requireArguments().getInt("content_id"))
        assertTrue(tab("system_type_unknown", "") is DummyPage)

        // A data list holding only an archived entry counts as empty. A data_url makes a page
        // non-empty even when its data is empty.
        assertTrue(PageFactory.isPageEmpty(KJsonObject("""{"data": [{"archive": "Yes"}]}""")))
        assertFalse(PageFactory.isPageEmpty(KJsonObject("""{"data_url": "https://x", "data": []}""")))
        // Two PDFs give a single file icon, text adds none, and the video adds its own icon.
        assertEquals(listOf(R.drawable.ic_file_small, R.drawable.ic_video_small),
            PageFactory.getFileIconList(item("$pdf, $text, $video, $pdf, $emptyText")))
    }

    @Test
    fun videoLinksPlayInTheirSitesEmbeddablePlayer() {
        // Starts VideoActivity with the link as its data and returns the URL its web view loaded.
        fun played(link: String) = Robolectric.buildActivity(VideoActivity::class.java, Intent().setData(Uri.parse(link))).setup().get()
            .let { shadowOf(it.findViewById<WebView>(R.id.video_webview)).lastLoadedUrl }
        // A watch link becomes the embed URL for its v parameter.
        assertEquals("https://www.youtube.com/embed/abc", played("https://www.youtube.com/watch?v=abc"))
        // A numeric video path becomes the player URL with autoplay. Other paths, such as a
        // channel, load unchanged.
        assertEquals("https://player.vimeo.com/video/123?autoplay=1", played("https://vimeo.com/123"))
        assertEquals("https://vimeo.com/channels/x", played("https://vimeo.com/channels/x"))
    }

    @Test
    fun newsIsGroupedByCategoryThreeEachWhenThereAreSeveral() {
        // The menu declares categories 1 and 2, and loading the division makes their names known
        // to the adapter.
        AppData.getFile("101").mkdirs()
        AppData.getFile("101/menu.json").writeText("""[{"languages": [{"language_code": "en", "data": []}],
            "categories": [{"id": 1, "name": "Works"}, {"id": 2, "name": "Media"}]}]""")
        Divisions.selectedDivision = 101
        Divisions.loadCurrentDivisionContent()
        // Each news item gets its list index as content_id, with the given category.
        fun news(vararg categories: Int) = categories.mapIndexed { i, c -> KJsonObject("""{"content_id": $i, "category_id": $c}""") }
        fun shown(adapter: NewsPageAdapter) = adapter.flatData.map {
            when (it) {
                is NewsEntry.Category -> it.name
                is NewsEntry.NewsItem -> it.json["content_id"].toString()
                is NewsEntry.ReadMore -> "more " + it.category.name
            }
        }
        val adapter = NewsPageAdapter()
        // Ids 0 to 5 have categories 2, 1, 1, 9, 1, 1. Item 3 has an unknown category, so it comes
        // first with no header. Works shows items 1, 2 and 4, and item 5 becomes a "more" entry.
        // Media follows with item 0.
        adapter.setData(news(2, 1, 1, 9, 1, 1))
        assertEquals(listOf("3", "Works", "1", "2", "4", "more Works", "Media", "0"), shown(adapter))
        // When every item shares one category, there are no headers and no limit of three, so all
        // four items show.
        adapter.setData(news(1, 1, 1, 1))
        assertEquals(listOf("0", "1", "2", "3"), shown(adapter))
        assertFalse(adapter.hasCategories())
    }

    @Test
    fun searchLooksIntoTitlesAndTextsOfSubItemsAnyCase() {
        // The predicate matches the title, the subtitle or a sub-item's text, ignoring case. An
        // empty query matches even an empty object.
        val matches = JsonSearchHelper.contentSearchPredicate()
        val item = KJsonObject("""{"title": "Work started", "subtitle": "Pile", "data": [$text]}""")
        assertTrue(matches(item, "WORK"))
        assertTrue(matches(item, "pile"))
        assertTrue(matches(item, "quay"))
        assertFalse(matches(item, "crane"))
        assertTrue(matches(KJsonObject(), ""))
    }

    @Test
    fun datesShowAsRangesAndBadgesColouredByPastOrFuture() {
        // Both dates give a range, and a missing or unreadable side leaves only the other date.
        assertEquals("01 Mar 2024 - 31 May 2024", formatDateRange("2024-03-01", "2024-05-31"))
        assertEquals("31 May 2024", formatDateRange("", "2024-05-31"))
        assertEquals("01 Mar 2024", formatDateRange("2024-03-01", "soon"))
        assertEquals("", formatDateRange("", ""))

        // Reads the colour of the first foreground span in the badge.
        fun colour(date: String) = (CalendarViewHolder.buildDate(activity, date) as Spanned)
            .let { it.getSpans(0, it.length, ForegroundColorSpan::class.java)[0].foregroundColor }
        // The badge puts the day and the short month on two lines. A 2099 date stays in the future
        // whenever the test runs.
        assertEquals("01\nJun", CalendarViewHolder.buildDate(activity, "2099-06-01").toString())
        assertEquals(ContextCompat.getColor(activity, R.color.calendar_date_future), colour("2099-06-01"))
        assertEquals(ContextCompat.getColor(activity, R.color.calendar_date_default), colour("2021-09-15"))
        assertEquals("", CalendarViewHolder.buildDate(activity, "").toString())
    }
}
