/*
 * Fills a fragment from the JSON object in data: the header fields first, then one view per
 * sub-item appended in array order to mixed_content_layout through addView. Images open a
 * GalleryPage that gets all of the item's images as a JSON string, plus the tapped index. Pdf and
 * video rows hand the sub-item to NavigationHelper. The toolbar gets a favourite item and a share
 * action whose plain-text body is built from the same data.
 */
package com.evririo.projects.page.mixed

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString
import com.evririo.kutils.spanned.HtmlHelper
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.NavigationHelper
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.divisions.formatDateRange
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.vanoord.R

import kotlinx.android.synthetic.main.page_mixed.*

/**
 * One content item: its title, subtitle and date, then each sub-item of its "data" in order (text,
 * image, pdf or video by content_type). Sub-items that PageFactory counts as empty are left out.
 */
class MixedContentPage : BasePage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_mixed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val item = data ?: return
        mixed_title.text = item.optString("title")
        mixed_subtitle.text = item.optString("subtitle")
        mixed_date.text = formatDateRange(item.optString("date"), "")
        // Each header field that came out empty is hidden, so it takes no room.
        mixed_title.setGoneIfEmpty()
        mixed_subtitle.setGoneIfEmpty()
        mixed_date.setGoneIfEmpty()

        // Sub-items with an unknown content_type pass this filter, but the when below adds no view
        // for them.
        val subItems = item.optArray("data").objects().filterNot { PageFactory.isItemEmpty(it) }
        // The gallery gets every image of the item and starts at the tapped one.
        val images = subItems.filter { it.optString("content_type") == "image" }
        subItems.forEach { subItem ->
            when (subItem.optString("content_type")) {
                "text" -> addView<TextView>(R.layout.page_mixed_text) {
                    it.text = HtmlHelper.fromHtml(subItem.optString("text"))
                    // LinkMovementMethod makes links in the HTML clickable.
                    it.movementMethod = LinkMovementMethod.getInstance()
                }
                "image" -> addView<ImageView>(R.layout.page_mixed_image) {
                    it.setImageAsync(AppData.getFilePath(subItem.optString("file")), R.color.division_no_image, R.drawable.img_no_thumbnail)
                    // indexOfFirst compares by identity, so two images with equal JSON still open
                    // at the tapped one. The index is always found, since images was filtered from
                    // the same list.
                    it.setOnClickListener { openGallery(images, images.indexOfFirst { image -> image === subItem }) }
                }
                "pdf" -> addFileView(subItem, R.drawable.ic_file_small) {
                    NavigationHelper.openPdf(requireContext(), subItem.optString("file"))
                }
                "video" -> addFileView(subItem, R.drawable.ic_video_small) {
                    NavigationHelper.openVideo(requireContext(), subItem)
                }
            }
        }
    }

    // With attachToRoot false, the layout parameters come from mixed_content_layout, but the view
    // is added only after bind has set it up. The cast is not checked here, so a layout whose root
    // is not a T fails only when bind uses it.
    private fun <T : View> addView(layoutId: Int, bind: (T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val view = layoutInflater.inflate(layoutId, mixed_content_layout, false) as T
        bind(view)
        mixed_content_layout.addView(view)
    }

    /**
     * A row with the sub-item's title, or else its file's name or its link.
     */
    private fun addFileView(subItem: KJsonObject, iconId: Int, open: () -> Unit) = addView<TextView>(R.layout.page_mixed_file) {
        // Example: with no title and file "docs/plan.pdf", the row shows "plan.pdf". A file
        // without a slash is shown whole. With neither a title nor a file, the link is shown.
        it.text = subItem.optString("title")
            .ifEmpty { subItem.optString("file").substringAfterLast('/') }
            .ifEmpty { subItem.optString("link") }
        it.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
        it.setOnClickListener { open() }
    }

    private fun openGallery(images: List<KJsonObject>, startIndex: Int) {
        val page = GalleryPage()
        val args = page.createArguments()
        // The images are passed as one JSON text in the arguments, not as these objects.
        args.putString("images", KJsonArray(images).toString())
        args.putInt("startIndex", startIndex)
        baseActivity?.showPage(page)
    }

    // The padding is set anew from the fixed 16dp on each call, so new insets replace the old ones
    // instead of adding to them.
    override fun applyWindowInsets(insets: Rect) {
        // The insets are added to the layout's 16dp padding.
        view?.setPadding(
            dp(16) + insets.left,
            dp(16) + insets.top,
            dp(16) + insets.right,
            dp(16) + insets.bottom
        )
    }

    override fun setupToolbarMenu(menu: Menu) {
        super.setupToolbarMenu(menu)
        val content = data ?: return
        setupFavouriteItem(menu, content)
        // Without a share item in the menu, findItem gives null and nothing changes.
        menu.findItem(R.id.menu_share)?.let { shareItem ->
            shareItem.isVisible = true
            shareItem.setOnMenuItemClickListener {
                context?.startActivity(Intent.createChooser(createShareIntent(content), resources.getString(R.string.share_with)))
                true
            }
        }
    }

    /**
     * Shares the item as plain text: its title, subtitle and the text of its text sub-items.
     */
    private fun createShareIntent(content: KJsonObject): Intent {
        // Reads "data" without the isItemEmpty filter used for display. The HTML becomes plain
        // text through fromHtml's toString.
        val texts = content.optArray("data").objects()
            .filter { it.optString("content_type") == "text" }
            .map { HtmlHelper.fromHtml(it.optString("text")).toString() }
        // Blank parts are dropped before joining, so a missing subtitle leaves no empty paragraph.
        // Example: title "A", subtitle "" and one text "B" give A, a blank line, then B.
        val body = (listOf(content.optString("title"), content.optString("subtitle")) + texts)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, content.optString("title"))
            .putExtra(Intent.EXTRA_TEXT, body)
    }
}
