/*
 * Binds one news JSON object to a list row: its thumbnail, title and subtitle, one tinted icon per
 * entry from PageFactory.getFileIconList, and a background chosen by the sticky flag, which
 * isSticky() reports afterwards. Each bind rewrites every field, so a recycled row keeps nothing
 * from its previous item.
 */
package com.evririo.projects.page.news

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.page.PageFactory
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.vanoord.R

class NewsPageViewHolder(view: View): StickyViewHolder(view) {

	private val image: ImageView? = view.findViewById(R.id.news_list_image)
	private val title: TextView? = view.findViewById(R.id.news_list_title)
	val subtitle: TextView? = view.findViewById(R.id.news_list_subtitle)
	private var isSticky = false

	fun bind(json: KJsonObject?) {
		image?.setImageAsync(AppData.getFilePath(json.optString("thumb")), R.color.division_no_image, R.drawable.img_no_thumbnail)

		title?.let {
			it.text = json.getString("title")
			it.visibility = if (it.text.isNotEmpty()) View.VISIBLE else View.GONE
			// Posted so the title's line count is known after layout; title and subtitle share
			// three lines, so a two-line title leaves the subtitle one.
			it.post { subtitle?.maxLines = 3 - it.lineCount }
		}

		subtitle?.let {
			it.text = json.getString("subtitle")
			it.visibility = if (it.text.isNotEmpty()) View.VISIBLE else View.GONE
		}

		// file icons
		val iconLayout: LinearLayout = itemView.findViewById(R.id.news_list_ic_layout)
		// Rows are recycled, so old icons are removed before the current item's icons are added.
		iconLayout.removeAllViews()
		for (icon in PageFactory.getFileIconList(json ?: KJsonObject())) {
			val imageView = iconLayout.newFileIconView()
			imageView.setImageResource(icon)
			iconLayout.addView(imageView)
		}

		// A sticky value marks the row sticky only when it equals Yes, ignoring case.
		isSticky = json.optString("sticky").equals("Yes", ignoreCase = true)
		itemView.setBackgroundResource(if (isSticky) R.color.list_background_sticky else R.color.list_background)
	}

	override fun isSticky(): Boolean = isSticky

	/**
	 * Builds a square icon view sized from ic_filetype_size and tinted with ic_filetype_tint; the
	 * caller adds it to the layout.
	 */
	private fun ViewGroup.newFileIconView() = AppCompatImageView(context).apply {
		val accentColor = ContextCompat.getColor(context, R.color.ic_filetype_tint)
		val colorStateList = ColorStateList.valueOf(accentColor)
		val layoutSize = context.resources.getDimensionPixelSize(R.dimen.ic_filetype_size)
		layoutParams = ViewGroup.LayoutParams(layoutSize, layoutSize)
		ImageViewCompat.setImageTintList(this, colorStateList)
	}
}
