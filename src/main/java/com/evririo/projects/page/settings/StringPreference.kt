/*
 * Keeps a persisted string preference and shows it as the summary; every write goes through the
 * change listener first.
 */
package com.evririo.projects.page.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference

class StringPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Preference(context, attrs) {

    var value: String
        get() = getPersistedString("")
        set(value) {
            // Only an accepted value is persisted and shown; a rejected one leaves both unchanged.
            if (callChangeListener(value)) {
                setValueInternal(value)
            }
        }

    /**
     * Hands over the raw text of the default-value attribute, which onSetInitialValue turns into a
     * string.
     */
    override fun onGetDefaultValue(typedArray: TypedArray, index: Int): CharSequence? {
        return typedArray.getText(index)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        value = when {
            restoreValue -> getPersistedString("test")
            defaultValue != null -> defaultValue.toString()
            else -> ""
        }
    }

    private fun setValueInternal(value: String) {
        summary = value
        persistString(value)
    }
}
