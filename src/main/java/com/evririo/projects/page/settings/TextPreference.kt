/*
 * Shows a preference's summary as unlimited-line HTML in the theme's primary text color, reapplied
 * on every bind.
 */
package com.evririo.projects.page.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.evririo.kutils.extention.resolveThemeColorStateList
import com.evririo.kutils.spanned.HtmlHelper

class TextPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.itemView.findViewById<TextView>(android.R.id.summary)?.apply {
            maxLines = Int.MAX_VALUE
            // The bound summary is read back as plain text, parsed as HTML and trimmed, so markup
            // in the summary string becomes formatting.
            text = HtmlHelper.fromHtml(text.toString()).trim()
            setTextColor(context.resolveThemeColorStateList(android.R.attr.textColorPrimary))
        }
    }
}
