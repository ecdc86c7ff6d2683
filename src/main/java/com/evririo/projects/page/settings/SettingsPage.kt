/*
 * Hosts a settings fragment inside a page and adds helpers for preference trees. The page builds a
 * bare FrameLayout with a generated id. Once the view exists, it adds a SettingsFragment into that
 * layout as a child and passes its own arguments along. Back presses go to the fragment, which is
 * removed when the view is destroyed, and each stop pushes preferences through Notifications. The
 * top-level extensions tint icons across a preference tree, move newly inflated preferences under
 * another group, and let for-loops walk a group's direct children.
 */
package com.evririo.projects.page.settings

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.XmlRes
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.evririo.kutils.extention.setPadding
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import com.evririo.projects.vanoord.R

class SettingsPage : BasePage() {
    override val pageId: Int = R.id.menu_settings
    override var hideBottomBar = true
    private lateinit var fragment: SettingsFragment
    /**
     * Generated once per page instance; the container view takes this id so the child transaction
     * in onViewCreated can target it.
     */
    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Emptying the bundle before super means no saved child fragments are restored, so the add
        // in onViewCreated does not stack a second fragment in the container.
        savedInstanceState?.clear()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(requireContext()).apply {
            id = containerId
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment = SettingsFragment()
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().add(containerId, fragment).commit()
    }

    override fun onDestroyView() {
        // commitAllowingStateLoss lets the removal go ahead even after state has been saved, where
        // commit would throw.
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean = fragment.popBackStack()

    override fun onStop() {
        super.onStop()
        Notifications.sendPreferencesToServer()
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets)
    }
}

/**
 * Tints the group's own icon first, then each child; nested groups recurse, so a screen holding a
 * category with two preferences gets all four icons tinted.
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
        // mutate keeps the tint from reaching other users of the same drawable; SRC_IN keeps the
        // icon's shape and replaces its colors.
        val drawable = DrawableCompat.wrap(it.mutate())
        DrawableCompat.setTintList(drawable, tintColor)
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
        icon = drawable
    }
}

/**
 * Needs a preference screen already set, since its count is read first. The one-argument call
 * resolves to the library member, which inflates into that screen. Every preference at or past the
 * old count is then moved, in order, to newParent. With 3 existing and 2 inflated, index 3 is
 * moved twice, because each removal shifts the next one down.
 */
fun PreferenceFragmentCompat.addPreferencesFromResource(
    @XmlRes resId: Int, newParent: PreferenceGroup
) {
    val screen = preferenceScreen
    val offset = screen.preferenceCount

    addPreferencesFromResource(resId)
    while (screen.preferenceCount > offset) {
        screen.getPreference(offset).also {
            screen.removePreference(it)
            newParent.addPreference(it)
        }
    }
}

/**
 * Lets for-in loops walk a group's direct children by index, reading the live count each step, so
 * adding or removing during a loop shifts what gets visited.
 */
operator fun PreferenceGroup.iterator(): Iterator<Preference> {
    return object : Iterator<Preference> {

        private var i = 0

        override fun hasNext(): Boolean {
            return i < preferenceCount
        }

        override fun next(): Preference {
            return getPreference(i++)
        }
    }
}
