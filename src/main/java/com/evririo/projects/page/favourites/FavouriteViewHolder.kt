/*
 * Binds a favourite entry into one of three row layouts: a content row with a thumbnail, a
 * calendar row with a formatted date, or a division row. The caller picks the bind method that
 * matches the inflated layout, because each method looks up its own set of view ids. Content and
 * calendar rows share a helper that adds a small caption with the item's division name. Division
 * rows hide their favourite icon. Title and subtitle line limits are shared so that the two fit a
 * three-line budget. This budget can only be set after layout, because that is when lineCount
 * becomes known.
 */
package com.evririo.projects.page.favourites

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.extention.updatePaddingRelative
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.FavouriteItem
import com.evririo.projects.page.calendar.CalendarViewHolder
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.RoundedImageView

class FavouriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindContent(item: FavouriteItem) {
        // A thumb that starts with "http" loads as a remote URL. Any other value is resolved to a
        // local file through AppData.
        var imagePath: String? = if (item.thumb.startsWith("http")) item.thumb else null
        if (imagePath == null)
            imagePath = AppData.getFilePath(item.thumb)
        itemView.findViewById<RoundedImageView>(R.id.news_list_image).setImageAsync(imagePath, R.color.division_no_image, R.drawable.img_no_thumbnail)
        // lineCount is 0 until the title is laid out, so the subtitle limit is set in a posted
        // runnable. A 1-line title leaves the subtitle 2 lines, and a 2-line title leaves it 1.
        itemView.findViewById<TextView>(R.id.news_list_title).let { it.text = item.title; it.setGoneIfEmpty(); it.post { itemView.findViewById<TextView>(R.id.news_list_subtitle).maxLines = 3 - it.lineCount } }
        itemView.findViewById<TextView>(R.id.news_list_subtitle).let { it.text = item.subtitle; it.setGoneIfEmpty() }
        addDivisionTextView(itemView.findViewById(R.id.news_list_ic_layout), item)
    }

    fun bindCalendarItem(item: FavouriteItem) {
        // Gives the date column a fixed width of 106dp.
        itemView.findViewById<TextView>(R.id.calendar_date).layoutParams.width = 106.dp()
        itemView.findViewById<TextView>(R.id.calendar_title)?.text = item.title
        itemView.findViewById<TextView>(R.id.calendar_subtitle)?.text = item.subtitle
        itemView.findViewById<TextView>(R.id.calendar_date)?.text = CalendarViewHolder.buildDate(itemView.context, item.date)
        itemView.findViewById<TextView>(R.id.calendar_title)?.setGoneIfEmpty()
        itemView.findViewById<TextView>(R.id.calendar_subtitle)?.setGoneIfEmpty()
        itemView.findViewById<TextView>(R.id.calendar_date)?.setGoneIfEmpty()
        // When the date is empty and gone, 16dp padding takes its place. Otherwise the padding is
        // 0.
        itemView.updatePaddingRelative(if (itemView.findViewById<View>(R.id.calendar_date).visibility == View.GONE) 16.dp() else 0)
        addDivisionTextView(itemView.findViewById(R.id.calendar_list_ic_layout), item)
    }

    fun bindDivision(item: FavouriteItem) {
        itemView.findViewById<TextView>(R.id.division_title).text = item.title
        itemView.findViewById<TextView>(R.id.division_subtitle).text = item.subtitle
        // Unlike bindContent, the thumb is passed on as is, without resolving local paths.
        itemView.findViewById<RoundedImageView>(R.id.division_image).setImageAsync(item.thumb, R.color.division_no_image, R.drawable.img_no_thumbnail)
        // Capping the title at 2 lines, together with maxOf(..., 1), always leaves the subtitle at
        // least one line.
        itemView.findViewById<TextView>(R.id.division_title).maxLines = 2
        // A recycled row that is already laid out has a valid lineCount now. Otherwise the code
        // waits for the first global layout and removes the listener at once, so it runs a single
        // time.
        if (ViewCompat.isLaidOut(itemView)) {
            itemView.findViewById<TextView>(R.id.division_subtitle).maxLines = maxOf(3 - itemView.findViewById<TextView>(R.id.division_title).lineCount, 1)
        }
        else {
            itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    itemView.findViewById<TextView>(R.id.division_subtitle).maxLines = maxOf(3 - itemView.findViewById<TextView>(R.id.division_title).lineCount, 1)
                }
            })
        }
        itemView.findViewById<ImageView>(R.id.division_favourite).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.division_title).setGoneIfEmpty()
        itemView.findViewById<TextView>(R.id.division_subtitle).setGoneIfEmpty()
    }

    private fun addDivisionTextView(layout: ViewGroup, item: FavouriteItem) {
        // Recycled rows still hold the caption from their previous binding. Without this, captions
        // would pile up.
        layout.removeAllViews()
        // A content_id of 0, the skipDivisionScreen flag, or an empty division name each leave the
        // layout empty.
        if (item.content_id == 0 || AppData.skipDivisionScreen) return
        val divisionName = Divisions.getDivisionMeta(item.division_id).optString("name")
        if (divisionName.isNotEmpty()) {
            val view = createDivisionTextView(layout.context)
            view.text = divisionName
            layout.addView(view)
        }
    }

    private fun createDivisionTextView(context: Context): TextView {
        val textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        TextViewCompat.setTextAppearance(textView, R.style.TextAppearance_AppCompat_Caption)
        // Called after setTextAppearance, so this 10dip size overrides the size from the Caption
        // style.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        textView.setTextColor(ContextCompat.getColor(context, R.color.ic_filetype_tint))
        return textView
    }
}
