/*
 * Fills the preferred_language list from Divisions.availableLanguages, mapping each code to its
 * name, and hides it when there are none. It picks a starting value when none is saved, keeps the
 * summary on the selected name, and passes each change to Divisions.updateLanguage.
 */
package com.evririo.projects.page.settings

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import java.util.Locale

class LanguagePreferenceHelper(val f: PreferenceFragmentCompat) {
    fun setup(root: PreferenceScreen) {
        (root.findPreference<Preference>("preferred_language") as? ListPreference)?.apply {
            val languages = Divisions.availableLanguages.associate { it.key to (it.value as? KJsonObject)?.optString("name") }
            if (languages.isEmpty()) isVisible = false

            // Both arrays come from the same ordered map, so entries[i] is the name for
            // entryValues[i].
            entries = languages.values.toTypedArray()
            entryValues = languages.keys.toTypedArray()

            if (value == null) {
                val defaultLang = Locale.getDefault()
                // For example, with a German device locale and languages {en, nl}, "de" is
                // missing, so "en" is chosen. With {fr, nl} the first key, "fr", is chosen.
                value = (
                        if (languages.isNotEmpty()) {
                            if (languages.containsKey(defaultLang.language)) defaultLang.language
                            else if (languages.containsKey("en")) "en"
                            else languages.keys.first()
                        } else null
                        )
            }

            summary = value?.let {value -> languages[value] }

            setOnPreferenceChangeListener { _, newValue ->
                val index = this.entryValues.indexOf(newValue)
                val code = newValue as String

                // A value not in the list gives index -1. The summary and language are then left
                // alone, but returning true still stores the value.
                if (index >= 0) {
                    summary = this.entries[index]
                    Divisions.updateLanguage(f.requireActivity(), code)
                }

                true
            }
        }
    }
}
