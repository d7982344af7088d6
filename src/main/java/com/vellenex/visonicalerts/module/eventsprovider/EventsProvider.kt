package com.vellenex.visonicalerts.module.eventsprovider

import com.vellenex.visonicalerts.module.model.Event
import com.vellenex.visonicalerts.utils.PanelModelHelper
import com.vellenex.visonicalerts.utils.PanelType

/**
 * Looks ids up in the Events table that matches where the id came from. A null or unknown id gives
 * null.
 */
object EventsProvider {

    /**
     * The table is chosen by the panel's type, from its model or else its serial; an UNKNOWN panel
     * uses the PowerMax table, as PushMessageGenerator does.
     */
    fun getEventProfileByEventId(eventId: Int?, panel: String?, panelModel: String? = null): Event? {
        val table = when (PanelModelHelper.getPanelType(panel, panelModel)) {
            PanelType.NEO -> Events.neoEventIdToProfileMap
            PanelType.DUALPATH -> Events.dualpathEventIdToProfileMap
            PanelType.PMAX, PanelType.UNKNOWN -> Events.pmaxEventIdToProfileMap
        }
        return eventId?.let { table[it] }
    }

    fun getEventProfileByNotificationId(notificationId: Int?): Event? =
        notificationId?.let { Events.notificationIdToProfileMap[it] }
}
