/*
 * A property delegate that calls init only on the first read or write of the property. It then
 * forwards every get and set to a PreferenceDelegate built from those SharedPreferences with this
 * key and default.
 */
package com.evririo.kutils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyPreferenceDelegate<T>(init: () -> SharedPreferences, private val key: String, private val default: T) :
    ReadWriteProperty<Any, T> {

    private val delegate by lazy {
        PreferenceDelegate(init(), key, default).also {
            initializer = null
        }
    }

    private var initializer: (() -> SharedPreferences)? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T = delegate.getValue(thisRef, property)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) { delegate.setValue(thisRef, property, value) }
}
