package com.evririo.projects.page.settings

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evririo.kutils.extention.setPadding
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import com.evririo.projects.vanoord.R

class SettingsPage : BasePage() {
    override val pageId: Int = R.id.menu_settings
    override var hideBottomBar = true
    private lateinit var fragment: SettingsFragment
    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clearing the saved state stops super.onCreate from restoring the old child
        // SettingsFragment. One is added fresh in onViewCreated, so a restored one would be a
        // duplicate.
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
        // The fragment gets this page's arguments and lives in a FrameLayout with a generated id,
        // so no layout resource is needed.
        childFragmentManager.beginTransaction().add(containerId, fragment).commit()
    }

    override fun onDestroyView() {
        // commitAllowingStateLoss is used because this can run after state is saved, when a plain
        // commit would throw.
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean = fragment.popBackStack()

    override fun onStop() {
        // Preferences are pushed to the server each time the page stops, not on every change.
        super.onStop()
        Notifications.sendPreferencesToServer()
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets)
    }
}
