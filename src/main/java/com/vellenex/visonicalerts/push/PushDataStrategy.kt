/*
 * Turns a push message into labelled detail items. A subclass names the field types each event
 * profile may show. fillData runs with a PushMessageGenerator.Field as receiver, checks each type
 * against that list and appends the passing fields to the Field's result. Per-field show
 * predicates drop blank values.
 */
package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.push.PushMessageItemType.*

internal abstract class PushDataStrategy {

    // Returns the whole profile-to-types table, of which fillData reads only the entry for the
    // message's eventProfile; the message is passed in so a subclass may vary the table by its
    // content.
    protected abstract fun fieldsToShow(pushMessage: PushMessage): Map<EventProfile, List<PushMessageItemType>>

    // Items are appended in this block's fixed order, not the order of the subclass list. For
    // EP_ALARM, listed as Description, Location, EventType, User, Partition, the result runs
    // EventType, Location, Partition, User, Description. An unmapped profile gives a null list,
    // which matches no type, so nothing is added. An empty or null location falls back to the
    // device value, and Device is skipped when it equals the location.
    val fillData: PushMessageGenerator.Field.(PushMessage) -> Unit = { pushMessage ->
        val toShow = fieldsToShow(pushMessage)[pushMessage.eventProfile]

        if (toShow?.contains(EventType) == true) field(pushMessage.eventProfile, EventType, R.string.event_type, pushMessage.eventType) { !it.isNullOrEmpty() }
        if (toShow?.contains(PgmState) == true) field(pushMessage.eventProfile, PgmState, R.string.state, pushMessage.pgmState)
        if (toShow?.contains(Zone) == true) field(pushMessage.eventProfile, Zone, R.string.zone, pushMessage.zone) { it != null }
        if (toShow?.contains(Location) == true) field(
            eventProfile = pushMessage.eventProfile,
            type = Location,
            nameId = R.string.location,
            value = if (pushMessage.location.isNullOrEmpty()) pushMessage.device else pushMessage.location,
            show = { !it.isNullOrEmpty() }
        )
        if (toShow?.contains(Partition) == true) field(pushMessage.eventProfile, Partition, R.string.partition, pushMessage.partition) { !it.isNullOrEmpty() }
        if (toShow?.contains(Device) == true) field(pushMessage.eventProfile, Device, R.string.device, pushMessage.device) { !it.isNullOrEmpty() && it != pushMessage.location }
        if (toShow?.contains(User) == true) field(pushMessage.eventProfile, User, R.string.user, pushMessage.user)
        if (toShow?.contains(UserEmail) == true) field(pushMessage.eventProfile, UserEmail, R.string.user_email, pushMessage.userEmail)
        if (toShow?.contains(Description) == true) field(pushMessage.eventProfile, Description, R.string.description, pushMessage.description) { !it.isNullOrEmpty() }
    }
}
