package com.evririo.kutils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the language that the user chose, makes it the default locale and wraps contexts so that
 * their resources use it. Without a chosen language the system's language is used.
 */
object LocaleHelper {
    private const val PREFERENCES = "com.evririo.kutils.locale"
    private const val KEY_LANGUAGE = "language"

    /**
     * Wraps [context], as given to attachBaseContext, in the chosen language.
     */
    @JvmStatic
    fun onAttach(context: Context): Context {
        preferences(context).getString(KEY_LANGUAGE, null)?.let { Locale.setDefault(Locale(it)) }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(getLanguage(context)))
        return context.createConfigurationContext(configuration)
    }

    @JvmStatic
    fun getLanguage(context: Context): String =
        preferences(context).getString(KEY_LANGUAGE, null) ?: Locale.getDefault().language

    /**
     * Keeps [language] as the chosen one and applies it to the default locale and to [context]'s
     * resources at once. A null context or a blank language changes nothing.
     */
    @JvmStatic
    fun setLocale(context: Context?, language: String?) {
        if (context == null || language.isNullOrBlank()) return
        preferences(context).edit().putString(KEY_LANGUAGE, language).apply()
        Locale.setDefault(Locale(language))

        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale(language))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
