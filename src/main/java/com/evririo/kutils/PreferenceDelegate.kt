package com.evririo.kutils

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegate class that backs a property with preferences. If the preferences don't (yet)
 * contain the key, the given default value will be used. On assignment the value is written
 * to the preferences immediately.
 */
class PreferenceDelegate<T>(
    private val prefs: SharedPreferences,
    private val key: String?,
    private val defaultValue: T
) : ReadWriteProperty<Any, T> {

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val key = key ?: property.name // get override or variable name
        // The stored value is cast unchecked. A value of another type under this key fails only
        // where it is used.
        return (prefs.all[key] ?: defaultValue) as T
    }

    @Synchronized
    @SuppressLint("CommitPrefEdits")
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        val key = key ?: property.name // get override or variable name
        val prefsEditor = prefs.edit()
        when (value) {
            is Int -> prefsEditor.putInt(key, value)
            is String -> prefsEditor.putString(key, value)
            is Boolean -> prefsEditor.putBoolean(key, value)
            is Long -> prefsEditor.putLong(key, value)
            is Float -> prefsEditor.putFloat(key, value)
            // Assigning null removes the key, so the next read yields the default again.
            null -> prefsEditor.remove(key)
            else -> {
                // Any Set is accepted; its elements are not checked to be Strings.
                if (isStringSet(value))
                    prefsEditor.putStringSet(key, value as Set<String>)
                else
                    Log.e("PreferenceDelegate", "Incompatible preferences type: ${className(value)}")
            }
        }
        // apply() updates memory at once and writes to disk asynchronously. Even after the
        // unsupported-type log, the edit is still applied, though it holds no changes.
        prefsEditor.apply()
    }

    private fun className(value: Any?): String {
        return value?.javaClass?.name ?: "null"
    }

    private fun isStringSet(value: Any?): Boolean {
        return try {
            value as Set<*>
            true
        } catch (e: ClassCastException) {
            false
        }
    }
}
