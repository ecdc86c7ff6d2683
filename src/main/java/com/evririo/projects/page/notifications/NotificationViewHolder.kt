/*
 * Fills one notification row with a title, body, relative date and unread badge, and hides any
 * text field that ends up empty. The row is clickable only when the notification has a content
 * item. When more than one division exists, a non-empty division name is added after the date.
 */
package com.evririo.projects.page.notifications

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.optString
import com.evririo.projects.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Notifications
import java.util.Date

class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val title = itemView.findViewById<TextView>(R.id.notification_title)
    private val body = itemView.findViewById<TextView>(R.id.notification_body)
    private val date = itemView.findViewById<TextView>(R.id.notification_date)
    private val badge = itemView.findViewById<ImageView>(R.id.notification_new_badge)

    fun bind(item: Notifications.Notification) {
        title.text = item.title
        body.text = item.body
        date.text = formatText(item.date)

        // Visibility follows the text just set, so an empty title or body collapses instead of
        // leaving a blank gap.
        title.visibility = if (title.length() > 0) View.VISIBLE else View.GONE
        body.visibility = if (body.length() > 0) View.VISIBLE else View.GONE
        date.visibility = if (date.length() > 0) View.VISIBLE else View.GONE

        badge.visibility = if (item.unread) View.VISIBLE else View.GONE

        itemView.isClickable = item.contentItem != null

        // Show the division name only when there is more than one division
        if (Divisions.divisionMetas.size > 1) {
            Divisions.getDivisionMeta(item.divisionId).optString("name").let {
                if (it.isNotEmpty()) {
                    date.append(" · $it")
                }
            }
        }
    }

    /**
     * Times within a day are shown relative at minute resolution; older times become a date with
     * its weekday, without the year, plus the time.
     */
    private fun formatText(time: Date) : CharSequence? {
        return DateUtils.getRelativeDateTimeString(itemView.context, time.time,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_NO_YEAR)
    }

}
