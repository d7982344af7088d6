package com.vellenex.visonicalerts.data.dao

import com.vellenex.visonicalerts.data.databasemodel.UserSettings

interface UserSettingsDao {
    /** The panel's users that have a name. */
    fun getUsersForPanelWithNames(panelId: String): List<UserSettings>?

    /** Names the panel's user, making its record when it is new. */
    fun insertOrUpdateUserAlias(panelId: String, userId: Int, name: String)
}
