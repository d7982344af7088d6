package com.vellenex.visonicalerts.data.dao

import io.realm.Realm

interface PanelStatusDAO {
    /** Makes the panel with that serial known under that alias, inside the caller's transaction. */
    fun initPanel(realm: Realm, serial: String, alias: String)
}
