/*
 * Base view holder for items that StickyItemDecoration may mark with a pin icon.
 */
package com.evririo.projects.page.news

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class StickyViewHolder(view: View): RecyclerView.ViewHolder(view) {

    abstract fun isSticky(): Boolean

}
