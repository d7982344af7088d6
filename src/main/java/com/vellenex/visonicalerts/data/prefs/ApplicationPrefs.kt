package com.vellenex.visonicalerts.data.prefs

import android.content.Context
import com.vellenex.visonicalerts.data.databasemodel.migration.Utils

/**
 * The login state and settings kept in the LOGIN_PREF preferences, where VellenexApplication seeds
 * the host address. Each instance reads and writes those preferences directly, so instances never
 * disagree.
 */
class ApplicationPrefs private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE)

    var panelId: String?
        get() = preferences.getString(PANEL_ID_PREF, null)
        set(value) = preferences.edit().putString(PANEL_ID_PREF, value).apply()

    val email: String?
        get() = preferences.getString(EMAIL_PREF, null)

    val userToken: String?
        get() = preferences.getString(USER_TOKEN_PREF, null)

    val serverVersion: String?
        get() = preferences.getString(SERVER_VERSION_PREF, null)

    var hostAddress: String?
        get() = preferences.getString(HOST_ADDRESS_PREF, null)
        set(value) = preferences.edit().putString(HOST_ADDRESS_PREF, value).apply()

    var gcmToken: String?
        get() = preferences.getString(GCM_TOKEN_PREF, null)
        set(value) = preferences.edit().putString(GCM_TOKEN_PREF, value).apply()

    /** The first of the kHostAddresses hosts, or null when there is none. */
    val defaultHost: String?
        get() = Utils.getArray(context, "kHostAddresses").firstOrNull()

    companion object {
        private const val LOGIN_PREF = "LOGIN_PREF"
        private const val HOST_ADDRESS_PREF = "HOST_ADDRESS_PREF"
        private const val PANEL_ID_PREF = "PANEL_ID_PREF"
        private const val EMAIL_PREF = "EMAIL_PREF"
        private const val USER_TOKEN_PREF = "USER_TOKEN_PREF"
        private const val SERVER_VERSION_PREF = "SERVER_VERSION_PREF"
        private const val GCM_TOKEN_PREF = "GCM_TOKEN_PREF"

        fun getInstance(context: Context) = ApplicationPrefs(context.applicationContext)
    }
}
