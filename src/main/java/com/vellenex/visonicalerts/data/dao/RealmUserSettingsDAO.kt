package com.vellenex.visonicalerts.data.dao

import com.vellenex.visonicalerts.data.databasemodel.UserSettings
import io.realm.Realm

class RealmUserSettingsDAO : UserSettingsDao {

    override fun getUsersForPanelWithNames(panelId: String): List<UserSettings> =
        Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(UserSettings::class.java).equalTo("panelId", panelId).findAll())
                .filter { !it.alias.isNullOrEmpty() }
        }

    override fun insertOrUpdateUserAlias(panelId: String, userId: Int, name: String) = writeRealm { realm ->
        val user = realm.where(UserSettings::class.java).equalTo("panelId", panelId).equalTo("id", userId).findFirst()
        if (user != null) {
            user.alias = name
        } else {
            realm.insert(UserSettings(userId, name, panelId))
        }
    }
}
