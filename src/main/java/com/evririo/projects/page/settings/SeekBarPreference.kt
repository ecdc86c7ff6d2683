/*
 * A seek bar preference that also shows the current value as text, formatted by displayTransform.
 * It reads the parent class's private seek bar listener by reflection and installs its own
 * listener, which forwards each event to that one and then refreshes the text. Binding the row and
 * persisting a value also refresh the text. If reflection fails, the parent listener is null and
 * only the text updates on drags.
 */
package com.evririo.projects.page.settings

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.evririo.projects.vanoord.R

/**
 * SeekBar preference with a value display
 */
class SeekBarPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.preference.SeekBarPreference(context, attrs) {

    /**
     * Replace this before binding to change the label, e.g. { "$it km" } shows 5 as "5 km".
     */
    var displayTransform: ((Int) -> String) = { "$it" } // default display transform

    private var valueTextView: TextView? = null
    private var seekbar: SeekBar? = null

    /**
     * Looked up once when this object is built; null means drag events no longer reach the
     * parent's own handling.
     */
    private val superSeekBarChangeListener: SeekBar.OnSeekBarChangeListener? = findSuperSeekBarChangeListener()

    private val seekbarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            superSeekBarChangeListener?.onProgressChanged(seekBar, progress, fromUser)
            // Progress counts from min, so with min 10 and progress 5 the label shows 15.
            updateValueDisplay(min + progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            superSeekBarChangeListener?.onStartTrackingTouch(seekBar)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            superSeekBarChangeListener?.onStopTrackingTouch(seekBar)
        }
    }

    private fun findSuperSeekBarChangeListener(): SeekBar.OnSeekBarChangeListener? {
        return try {
            // access super class private field via reflection, so we can update the display text value on changes
            val field = this.javaClass.superclass!!.getDeclaredField("mSeekBarChangeListener")
            field.isAccessible = true
            field.get(this) as SeekBar.OnSeekBarChangeListener
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Failed to find super seekbarChangeListener", e)
            null
        }
    }

    init {
        // The layout must be set before the view holder is created.
        layoutResource = R.layout.preference_seekbar
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        valueTextView = holder.itemView.findViewById(R.id.seekbar_value)
        updateValueDisplay(value)
        seekbar = holder.itemView.findViewById(R.id.seekbar)
        // Set after super.onBindViewHolder so this listener replaces the one the parent attaches
        // during binding.
        seekbar?.setOnSeekBarChangeListener(seekbarChangeListener)
    }

    private fun updateValueDisplay(value: Int) {
        valueTextView?.text = displayTransform(value)
    }

    override fun persistInt(value: Int): Boolean {
        updateValueDisplay(value)
        return super.persistInt(value)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // When restoring, the stored int is read, falling back to the current value; otherwise the
        // default is cast straight to Int.
        value = if (restoreValue) getPersistedInt(value) else defaultValue as Int
    }
}
