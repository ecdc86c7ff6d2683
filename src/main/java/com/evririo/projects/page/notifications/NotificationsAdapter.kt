/*
 * Adapter for the searchable notifications list. It inflates each row, binds it through
 * NotificationViewHolder and passes clicks on to onItemClickListener. Its search matches the query
 * against the title or body, ignoring case.
 */
package com.evririo.projects.page.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.SearchableAdapter
import com.evririo.projects.vanoord.R

class NotificationsAdapter : SearchableAdapter<NotificationViewHolder, Notifications.Notification>() {

    init {
        // Passing true ignores case, so a query such as "news" matches a title containing "News".
        setSearchPredicate { notification, query ->
            notification.title.contains(query, true) || notification.body.contains(query, true)
        }
    }

    var onItemClickListener: ((Notifications.Notification) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notifications_list, parent, false)
        val holder = NotificationViewHolder(view)
        holder.itemView.apply {
            // This listener is set once per holder and reads the item position from the tag at
            // click time, so it follows whatever the holder was last bound to.
            setOnClickListener {
                // The item position is stored in the view tag when binding
                onItemClickListener?.invoke(getItem(tag as Int))
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // The tag must be set on every bind, because the click listener relies on it to find the
        // item.
        holder.itemView.tag = position
        holder.bind(getItem(position))
    }

}
