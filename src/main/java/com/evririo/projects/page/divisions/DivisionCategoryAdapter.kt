/*
 * Adapts a list of DivisionCategory items for a spinner: the selected item is drawn with the
 * page_news_header layout, and drop-down rows use the platform spinner drop-down layout.
 */
package com.evririo.projects.page.divisions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.view.ViewCompat
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.data.DivisionCategory
import com.evririo.projects.vanoord.R

class DivisionCategoryAdapter(context: Context, items: List<DivisionCategory>) :
    ArrayAdapter<DivisionCategory>(context, R.layout.page_news_header, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Clears the header layout's background and elevation so the selected item sits flat inside
     * its host.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getView(position, convertView, parent).apply {
            background = null
            ViewCompat.setElevation(this, 0.0f)
        }
    }

    /**
     * Gives each drop-down row 16dp of left and right padding, converted by the dp() extension.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getDropDownView(position, convertView, parent).apply {
            updatePadding(
                left = 16.dp(),
                right = 16.dp()
            )
        }
    }
}
