@file:JvmName("SettingsPageKt")

package com.evririo.projects.page.settings

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import androidx.annotation.XmlRes
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup

/**
 * The group's own icon is tinted first, then each child. Nested groups recurse so icons at every
 * depth get the same tint.
 */
fun PreferenceGroup.applyTintRecursive(tintColor: ColorStateList) {
    tintIcon(tintColor)
    for (i in 0 until preferenceCount) {
        when (val preference = getPreference(i)) {
            is PreferenceGroup -> preference.applyTintRecursive(tintColor)
            else -> preference.tintIcon(tintColor)
        }
    }
}

fun Preference.tintIcon(tintColor: ColorStateList) {
    icon?.let {
        // mutate() keeps the tint off other users of the same drawable resource.
        val drawable = DrawableCompat.wrap(it.mutate())
        DrawableCompat.setTintList(drawable, tintColor)
        // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
        icon = drawable
    }
}

fun PreferenceFragmentCompat.addPreferencesFromResource(
    @XmlRes resId: Int, newParent: PreferenceGroup
) {
    val screen = preferenceScreen
    val offset = screen.preferenceCount

    // This resolves to the member function, not this extension, so it does not recurse. It appends
    // the new items to the end of preferenceScreen.
    addPreferencesFromResource(resId)
    // Example: 3 existing plus 2 inflated gives 5. Index 3 is moved twice, in order, and each
    // removal shrinks the count until it is 3.
    while (screen.preferenceCount > offset) {
        screen.getPreference(offset).also {
            screen.removePreference(it)
            newParent.addPreference(it)
        }
    }
}

operator fun PreferenceGroup.iterator(): Iterator<Preference> {
    return object : Iterator<Preference> {

        private var i = 0

        override fun hasNext(): Boolean {
            // The count is read on every call, so changing the group while iterating shifts
            // indices.
            return i < preferenceCount
        }

        override fun next(): Preference {
            return getPreference(i++)
        }
    }
}
