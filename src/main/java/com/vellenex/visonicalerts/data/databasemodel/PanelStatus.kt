package com.vellenex.visonicalerts.data.databasemodel

import io.realm.RealmObject

/**
 * A known panel: `id` is the record's own, `panelId` the panel's serial.
 */
open class PanelStatus(
    var id: Int = 0,
    var panelId: String = "",
    var panelAlias: String = ""
) : RealmObject()
