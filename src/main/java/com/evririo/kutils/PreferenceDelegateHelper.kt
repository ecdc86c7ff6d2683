/*
 * Supplies zero-like defaults for preference value types and picks which SharedPreferences to use:
 * the named private file when a name is given, otherwise the app's default preferences.
 */
package com.evririo.kutils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceDelegateHelper {
    fun <T : Any?> getImplicitDefault(type: Class<T>): T {
        return when (type) {
            // Matching is by exact Class, so boxed types are compared; Integer gives 0, while the
            // primitive int class falls through to the exception.
            Int::class.javaObjectType -> 0 as T
            Long::class.javaObjectType -> 0L as T
            Float::class.javaObjectType -> 0f as T
            Boolean::class.javaObjectType -> false as T
            String::class.java -> "" as T
            Set::class.java -> HashSet<Any>() as T
            else -> throw IllegalArgumentException("Invalid Preferences type: $type")
        }
    }

    fun getPreferences(context: Context, name: String?): SharedPreferences {
        return if (name != null)
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
        else
            PreferenceManager.getDefaultSharedPreferences(context)
    }
}
