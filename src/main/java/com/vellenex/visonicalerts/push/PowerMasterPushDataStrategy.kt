/*
 * Chooses, for each event profile, which detail fields a push message shows. The base class's
 * fillData reads this table only for the message's own profile, so a profile absent here, such as
 * EP_CAMERA_TROUBLE, gets no fields.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.*
import com.vellenex.visonicalerts.push.PushMessageItemType.*

internal open class PowerMasterPushDataStrategy : PushDataStrategy() {

    // The order inside each list has no effect, because fillData appends fields in its own fixed
    // order.
    override fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile, List<PushMessageItemType>> {
        return mapOf(
            EP_ALARM to listOf(Description, Location, EventType, User, Partition),
            EP_DURESS to listOf(Description, Location, EventType),
            EP_RESTORE to listOf(Description, Location),
            EP_OPEN_CLOSE to listOf(Description, Partition, User),
            EP_NOTICE to listOf(Description, UserEmail),
            EP_HOME_DEVICES_ON_OFF to listOf(Description, Location, EventType),
            EP_ALERT to listOf(Description, PgmState, Location),
            EP_CAMERA_VIEWED to listOf(Description, Location)
        )
    }

}
