package com.vellenex.visonicalerts.data.databasemodel

import io.realm.RealmObject

/**
 * A panel user: `id` is the user's number on the panel `panelId`, `alias` the name given to it.
 */
open class UserSettings(
    var id: Int = 0,
    var alias: String? = null,
    var panelId: String = ""
) : RealmObject()
