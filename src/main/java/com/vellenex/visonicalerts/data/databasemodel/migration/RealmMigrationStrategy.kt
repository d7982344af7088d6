package com.vellenex.visonicalerts.data.databasemodel.migration

import android.content.Context
import com.vellenex.visonicalerts.data.databasemodel.PanelStatus
import com.vellenex.visonicalerts.data.databasemodel.UserSettings
import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Brings a store made under an older schema version to the current models: each model's table
 * that the store lacks is created. A record's field that an older store lacks reads as the model's
 * default.
 */
class RealmMigrationStrategy(context: Context) : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        MODELS.map { it.simpleName }.filterNot { schema.contains(it) }.forEach { schema.create(it) }
    }

    companion object {
        private val MODELS = listOf(PanelStatus::class.java, UserSettings::class.java)
    }
}
