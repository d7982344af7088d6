package com.vellenex.visonicalerts.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object ApplicationLanguageSettings {

    /** A context whose resources use that locale. */
    fun setLocale(context: Context, locale: Locale): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * The locale the user chose for the app, kept as the text MainActivity sends: language, then
     * country and variant, except a "test" variant, which stands before the country. An empty text
     * means the system default.
     */
    object Localization {
        private const val LOCALE_PREF = "LOCALE_PREF"
        private const val APP_LOCALE = "APP_LOCALE"
        private const val TEST_VARIANT = "test"

        @JvmStatic
        fun isSystemDefaultLocaleUsed(context: Context): Boolean = storedLocale(context).isEmpty()

        @JvmStatic
        fun getActiveLocale(context: Context): Locale {
            val parts = storedLocale(context).split("_")
            return when {
                parts[0].isEmpty() -> Locale.getDefault()
                parts.getOrNull(1) == TEST_VARIANT -> Locale(parts[0], parts.getOrElse(2) { "" }, TEST_VARIANT)
                else -> Locale(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
            }
        }

        @JvmStatic
        fun setActiveLocale(context: Context, locale: String) {
            context.getSharedPreferences(LOCALE_PREF, Context.MODE_PRIVATE).edit().putString(APP_LOCALE, locale).apply()
        }

        private fun storedLocale(context: Context): String =
            context.getSharedPreferences(LOCALE_PREF, Context.MODE_PRIVATE).getString(APP_LOCALE, null).orEmpty()
    }
}
