/*
 * Binds a news category to a header row. The name goes into a text view. The icon, if any, is
 * loaded by Glide and set as the start compound drawable. The holder keeps its Glide target so a
 * later bind can cancel it.
 */
package com.evririo.projects.page.news

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.data.AppData
import com.evririo.projects.vanoord.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class NewsHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.news_category_header)
    /**
     * Holds the target from the last bind that loaded an icon; null until then.
     */
    private var iconTarget: SimpleTarget<Drawable>? = null

    fun bind(category: NewsEntry.Category) {
        title.text = category.name
        // A load from an earlier bind of this recycled holder is cancelled.
        iconTarget?.let { Glide.with(title).clear(it) }

        // An empty icon path removes any icon left from an earlier bind and starts no load.
        if (category.icon.isEmpty()) {
            title.setCompoundDrawablesRelative(null, null, null, null)
            return
        }

        // The icon's width and height in pixels, also the size requested from Glide.
        val size = title.resources.getDimensionPixelSize(R.dimen.news_category_header_icon_size)

        iconTarget = Glide.with(title)
            .load(AppData.getFilePath(category.icon))
            .apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
            .into(object : SimpleTarget<Drawable>(size, size) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // setCompoundDrawablesRelative draws the drawable at its own bounds, not its
                    // intrinsic size, so they are fixed to the square icon size first.
                    resource.setBounds(0, 0, size, size)
                    title.setCompoundDrawablesRelative(resource, null, null, null)
                }
            })
    }

}
