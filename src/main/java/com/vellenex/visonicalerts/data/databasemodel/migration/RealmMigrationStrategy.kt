package com.vellenex.visonicalerts.data.databasemodel.migration

import android.content.Context
import com.vellenex.visonicalerts.data.databasemodel.PanelStatus
import com.vellenex.visonicalerts.data.databasemodel.UserSettings
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

/**
 * Brings a store made under an older schema version to the current models: each model class that
 * the store lacks is created with its fields, and each field that an older class lacks is added.
 * A non-null Kotlin String is a required field, as Realm reads the models.
 */
class RealmMigrationStrategy(context: Context) : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        MODELS.forEach { (className, fields) ->
            val objectSchema = schema.get(className) ?: schema.create(className)
            fields.filterNot { objectSchema.hasField(it.name) }
                .forEach { objectSchema.addField(it.name, it.type, *it.attributes) }
        }
    }

    private class Field(val name: String, val type: Class<*>, vararg val attributes: FieldAttribute)

    companion object {
        private val MODELS = mapOf(
            PanelStatus::class.java.simpleName to listOf(
                Field("id", Int::class.javaPrimitiveType!!),
                Field("panelId", String::class.java, FieldAttribute.REQUIRED),
                Field("panelAlias", String::class.java, FieldAttribute.REQUIRED)
            ),
            UserSettings::class.java.simpleName to listOf(
                Field("id", Int::class.javaPrimitiveType!!),
                Field("alias", String::class.java),
                Field("panelId", String::class.java, FieldAttribute.REQUIRED)
            )
        )
    }
}
