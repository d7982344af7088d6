package com.vellenex.visonicalerts.data.dao

import com.vellenex.visonicalerts.data.databasemodel.PanelStatus
import io.realm.Realm

class RealmPanelStatusDAO : PanelStatusDAO {

    /**
     * A serial already known gets the new alias; a new one gets a record with the next free id.
     */
    override fun initPanel(realm: Realm, serial: String, alias: String) {
        val panels = realm.where(PanelStatus::class.java).findAll()
        val known = panels.firstOrNull { it.panelId == serial }
        if (known != null) {
            known.panelAlias = alias
        } else {
            realm.insert(PanelStatus((panels.maxOfOrNull { it.id } ?: 0) + 1, serial, alias))
        }
    }

    fun initPanel(serial: String, alias: String) = writeRealm { initPanel(it, serial, alias) }

    fun findAllKnownPanels(): List<PanelStatus> =
        Realm.getDefaultInstance().use { it.copyFromRealm(it.where(PanelStatus::class.java).findAll()) }

    fun updatePanelStatus(id: Int, serial: String, alias: String) = writeRealm { realm ->
        realm.where(PanelStatus::class.java).equalTo("id", id).findFirst()?.let {
            it.panelId = serial
            it.panelAlias = alias
        }
    }

    fun removePanel(id: Int) = writeRealm { it.where(PanelStatus::class.java).equalTo("id", id).findAll().deleteAllFromRealm() }
}
