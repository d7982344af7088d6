package com.vellenex.visonicalerts.push

import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

/**
 * Maps an event type that arrives as text, read as an EventLabel the way Gson reads it (so
 * "BURGLER" is BURGLARY), to its profile. Any other text gives PushMessage.DEFAULT_PROFILE.
 */
object EventTypeToProfileMapper {

    fun mapToEventProfile(eventType: String?): EventProfile {
        val label = eventType?.let { Gson().fromJson(JsonPrimitive(it), EventLabel::class.java) }
        return when (label) {
            EventLabel.ARM, EventLabel.DISARM -> EventProfile.EP_OPEN_CLOSE
            EventLabel.BURGLARY, EventLabel.PANEL_ALARM -> EventProfile.EP_ALARM
            EventLabel.ONLINE -> EventProfile.EP_ONLINE
            EventLabel.OFFLINE -> EventProfile.EP_OFFLINE
            EventLabel.BATTERY, EventLabel.AC_FAIL -> EventProfile.EP_ALERT
            EventLabel.NONE -> EventProfile.EP_NOTICE
            null -> PushMessage.DEFAULT_PROFILE
        }
    }
}
