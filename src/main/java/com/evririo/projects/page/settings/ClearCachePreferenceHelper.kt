/*
 * Wires the clear_cache preference to a confirmation dialog. On OK it deletes all app data through
 * ProjectApp and starts DivisionActivity as a fresh task. The dialog ignores Back and outside
 * touches, so only its two buttons close it.
 */
package com.evririo.projects.page.settings

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import android.content.DialogInterface
import android.content.Intent
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectApp
import com.evririo.projects.vanoord.R

class ClearCachePreferenceHelper(val f: PreferenceFragmentCompat) {
    fun setup(root: PreferenceScreen) {
        root.findPreference<Preference>("clear_cache")?.setOnPreferenceClickListener {
            // If the fragment has no activity, no dialog appears, but the click still counts as
            // handled.
            f.activity?.let {activity ->
                val text = f.getString(R.string.dialog_clear_cache)
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(text)
                builder.setCancelable(false)
                builder.setNegativeButton(android.R.string.cancel) { _, _ -> }

                builder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                    ProjectApp.INSTANCE.deleteAllData()
                    // The activity is read again here because the fragment may have lost it by the
                    // time the button is pressed. In that case the data is deleted but no restart
                    // happens.
                    val ctx = f.activity
                    if (ctx != null) {
                        val intent = Intent(f.context, DivisionActivity::class.java).apply {
                            // CLEAR_TASK, which acts only with NEW_TASK, drops the existing back
                            // stack, so no screen that showed deleted data stays reachable.
                            flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        }

                        ctx.startActivity(intent)
                    }
                }

                builder.show().apply {
                    setCanceledOnTouchOutside(false)
                }
            }


            // Returning true marks the click as handled, so the default preference handling does
            // not run.
            true
        }
    }
}
