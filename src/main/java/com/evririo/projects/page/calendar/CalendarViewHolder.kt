/*
 * Renders one calendar entry as a title, a subtitle and a styled date column. Rows flagged sticky
 * get a distinct background and report true from isSticky. The date column's width is fixed when
 * the holder is built, and it is wider when wideDate is set. buildDate turns the raw date text
 * into the two-line day/month label and returns empty text when the date cannot be parsed.
 */
package com.evririo.projects.page.calendar

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.extention.updatePaddingRelative
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.R
import com.evririo.projects.page.news.StickyViewHolder
import java.util.Date

class CalendarViewHolder(view: View, wideDate: Boolean = false) : StickyViewHolder(view) {

    init {
        view.findViewById<TextView>(R.id.calendar_date).apply {
            // The date column is 72dp wide by default and 106dp when wideDate is set.
            layoutParams.width = (if (wideDate) 106 else 72).dp()
        }
    }

    fun bind(json: KJsonObject) {
        with(itemView) {
            findViewById<TextView?>(R.id.calendar_title)?.text = json.optString("title")
            findViewById<TextView?>(R.id.calendar_subtitle)?.text = json.optString("subtitle")
            findViewById<TextView>(R.id.calendar_date)?.text =
                buildDate(context, json.optString("date"))
            // These checks run after all three texts are set, so each one sees this entry's
            // values, including an empty date label from an unparseable date.
            findViewById<TextView?>(R.id.calendar_title)?.setGoneIfEmpty()
            findViewById<TextView?>(R.id.calendar_subtitle)?.setGoneIfEmpty()
            findViewById<TextView?>(R.id.calendar_date)?.setGoneIfEmpty()
            // The 16dp start padding is applied only when the date column is gone; otherwise the
            // padding is 0.
            updatePaddingRelative(
                start = if (findViewById<TextView>(R.id.calendar_date).visibility == View.GONE) 16.dp() else 0
            )
            // The match ignores case, so "yes" and "YES" also mark a row sticky.
            isSticky = json.optString("sticky").equals("Yes", true)
            setBackgroundResource(
                if (isSticky) com.evririo.projects.vanoord.R.color.list_background_sticky
                else com.evririo.projects.vanoord.R.color.list_background
            )
        }
    }

    /**
     * Holds the flag of the last bound entry; a recycled holder gets it overwritten on each bind.
     */
    private var isSticky = false
    override fun isSticky(): Boolean = isSticky

    companion object {

        fun buildDate(context: Context, input: String): CharSequence = Constants.INPUT_DATE_FORMAT.parseOrNull(input)?.let { date ->
            LIST_DATE_FORMAT.format(date).let { result ->
                SpannableString(result).apply {
                    // For example, in "05\nMar" index 3 is where the month starts, so only the
                    // month shrinks to 40% size, while the day keeps full size.
                    setSpan(
                        RelativeSizeSpan(0.4f),
                        3,
                        result.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    // The whole label is colored by whether the date is later than the moment of
                    // binding, so the color only changes when the row is bound again.
                    setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context,
                                if (date.after(Date())) com.evririo.projects.vanoord.R.color.calendar_date_future
                                else com.evririo.projects.vanoord.R.color.calendar_date_default
                            )
                        ),
                        0,
                        result.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    // The sans-serif face covers the same month range as the size span.
                    setSpan(
                        TypefaceSpan("sans-serif"),
                        3,
                        result.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
        } ?: ""

    }

}
