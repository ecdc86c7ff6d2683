/*
 * A ListPreference that shows a message instead of an empty picker when it has no entries.
 */
package com.evririo.projects.page.settings

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import com.evririo.kutils.extention.findActivity
import com.evririo.projects.vanoord.R

class LanguagePreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ListPreference(context, attrs) {

    private fun showNoOptionsDialog() {
        val ctx = this.context.findActivity()
        val message = ctx.getString(R.string.setting_no_language_available)

        // This skips the dialog for an activity that is finishing or destroyed, since such an
        // activity cannot host a new window.
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            AlertDialog.Builder(ctx).apply {
                setTitle("")
                setMessage(message)
                setPositiveButton(android.R.string.ok, null)
                setOnDismissListener {  }
                show()
            }
        }
    }

    override fun onClick() {
        // The condition is true both when entries is null and when it is empty.
        if ((entries?.isEmpty() != false)) {
            showNoOptionsDialog()
        } else super.onClick()
    }
}
