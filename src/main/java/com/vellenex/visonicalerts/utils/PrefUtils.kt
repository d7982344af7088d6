/*
 * Locates SharedPreferences files for a host and panel pair, and keeps a global list of known
 * hosts. getPreferences builds the file name from hash codes and tries several casings of the
 * panel id. getCrossHostPushPreferences builds on it and falls back to other saved hosts when the
 * current host's file is empty. The host list is written by saveKnownHosts and read back by
 * getKnownHosts.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object PrefUtils {
    private const val knownHostsPreferencesPrefix = "knownHosts"
    private const val globalPreferencesPrefix = "_global"

    private fun getDefaultSharedPreferencesName(context: Context): String = context.packageName + "_preferences"

    fun getPreferences(context: Context, hostAddress: String, panelId: String, preferenceKey: String? = ""): SharedPreferences {

        val key = preferenceKey ?: ""
        val hostnameHash = hostAddress.hashCode()

        // The name is "<package>_preferences" followed by the decimal host hash, which may be
        // negative, then the panel-id hash and the key, all with no separators.
        val preferencesName = getDefaultSharedPreferencesName(context) + hostnameHash + panelId.hashCode() +  key
        val lowerCasePreferencesName = getDefaultSharedPreferencesName(context) + hostnameHash + panelId.toLowerCase(Locale.ENGLISH).hashCode() + key
        // Only the first character is title-cased, so "abc" becomes "Abc" before hashing.
        val titleCasePreferencesName = getDefaultSharedPreferencesName(context) + hostnameHash + panelId.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }.hashCode() + key

        val candidateNames = arrayListOf(
                preferencesName,
                lowerCasePreferencesName,
                titleCasePreferencesName
        )

        // The first candidate that already holds entries wins, in the order exact, lower-case,
        // title-case.
        val activePreferencesName = candidateNames.firstOrNull { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all.isNullOrEmpty().not()
        }

        // If no candidate has data, the exact-case file is returned, and new writes go there.
        return context.getSharedPreferences(activePreferencesName ?: preferencesName, Context.MODE_PRIVATE)
    }

    fun getCrossHostPushPreferences(context: Context, hostAddress: String, panelId: String, preferenceKey: String? = ""): SharedPreferences {

        val knownHosts = getKnownHosts(context = context)

        val preferences = getPreferences(context = context, hostAddress = hostAddress, panelId = panelId, preferenceKey = preferenceKey)
        if (preferences.all.isNullOrEmpty().not()) {
            return preferences
        }

        // The fallback runs only when another host besides the current one is saved. The current
        // host is removed so that its file is not checked twice.
        if (knownHosts.size > 1) {
            knownHosts.remove(hostAddress)
            // Hosts are tried last-saved first. The first non-empty file wins, otherwise the
            // current host's empty preferences are returned.
            for (knownHost in knownHosts.reversed()) {
                val hostPreferences = getPreferences(context = context, hostAddress = knownHost, panelId = panelId, preferenceKey = preferenceKey)

                if (hostPreferences.all.isNullOrEmpty().not()) {
                    return hostPreferences
                }
            }
        }

        return preferences
    }

    fun saveKnownHosts(context: Context, knownHosts: List<String>) {
        val preferences = getGlobalPreferences(context = context)

        // The hosts are stored as a single ";"-joined string.
        val knownHostsJoinedString = knownHosts.joinToString(";")
        preferences.edit().putString(knownHostsPreferencesPrefix, knownHostsJoinedString).apply()
    }

    private fun getKnownHosts(context: Context): MutableList<String> {
        val preferences = getGlobalPreferences(context)

        // Blank segments are dropped. A missing entry yields an empty mutable list.
        return preferences.getString(knownHostsPreferencesPrefix, null)?.split(";")?.filter { it.isNotEmpty() }?.toMutableList() ?: ArrayList()
    }

    private fun getGlobalPreferences(context: Context): SharedPreferences{
        // The name is lower-cased with the default locale.
        val preferencesName = (getDefaultSharedPreferencesName(context) + globalPreferencesPrefix).lowercase()
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }
}
