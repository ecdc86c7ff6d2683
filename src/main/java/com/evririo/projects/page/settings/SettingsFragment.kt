package com.evririo.projects.page.settings

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import com.evririo.kutils.extention.hideIme
import com.evririo.projects.data.Notifications
import com.evririo.projects.vanoord.R
import java.util.LinkedList

class SettingsFragment : PreferenceFragmentCompat(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    override fun getCallbackFragment(): Fragment? {
        return callbackFragment()
    }

    private val screenHistory = LinkedList<PreferenceScreen>()
    private var rootKey: String? = null
    private val locationHelper = LocationPreferenceHelper(this)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        this.rootKey = rootKey
        addPreferencesFromResource(R.xml.settings)

        val clearCacheHelper = ClearCachePreferenceHelper(this)
        clearCacheHelper.setup(preferenceScreen)

        val languageHelper = LanguagePreferenceHelper(this)
        languageHelper.setup(preferenceScreen)

        locationHelper.setup(preferenceScreen)
        preferenceScreen.applyTintRecursive(ContextCompat.getColorStateList(this.requireContext(), R.color.color_ic_drawer)!!)

        // capture current preference screen for back navigation
        screenHistory.add(preferenceScreen)

        // Select the preference depending on the previous user interaction
        rootKey?.let { key ->
            val pref = findPreference<Preference?>(key)
            // Opens the screen for the requested key, so the user lands where they left off.
            pref?.performClick()
        }
    }

    override fun onPreferenceStartScreen(preferenceFragment: PreferenceFragmentCompat, preferenceScreen: PreferenceScreen): Boolean {
        // navigating to named preference screens
        preferenceFragment.setPreferenceScreen(preferenceScreen)
        // save navigation start screens for back navigation
        screenHistory.remove(preferenceScreen)
        // Removing first keeps each screen in the history once, moved to the end as current.
        screenHistory.add(preferenceScreen)

        // Returning true tells the framework the navigation was handled here.
        return true
    }

    fun popBackStack() : Boolean {
        // 1st - hide IME if visible
        val activity = activity
        if(activity != null)
            hideIme(activity)

        // 2nd - handle in-app navigation
        if (screenHistory.size > 1) {
            // don't let the back button pass the appropriate start screen
            if (!isBeforeRootPreference()) {
                // last screen is current
                screenHistory.removeLast()
                // prior screen is where we want to go
                setPreferenceScreen(screenHistory.peekLast()!!)
                // make sure location enabled switches are updated
                this.preferenceScreen.findPreference<Preference>("notifications")
                    ?.also { prefCategory ->
                        Notifications.updateSettingsForLocation()
                        // The cast throws if "notifications" is not a PreferenceGroup.
                        locationHelper.updateSwitchStates(prefCategory as PreferenceGroup)
                    }
                return true
                // if not, we'll treat it as a standard back
            }
        }

        // False lets the caller run the standard back behaviour.
        return false
    }

    /**
     * True when the rootKey preference is on the current screen, meaning the start screen is
     * showing. Back then leaves the fragment instead of going to an earlier screen.
     */
    private fun isBeforeRootPreference(): Boolean {
        val key = rootKey
        return key?.let {
            preferenceScreen.findPreference<Preference>(it)
        } != null
    }

    fun callbackFragment(): SettingsFragment {
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
