/*
 * Turns a push payload in JSON into a PushMessage, reading the message kind from the top-level
 * "type" and every other field from the nested "data" object. deserialize collects the raw fields
 * and hands them to the PushMessage builder. getDescription chooses between a lookup by
 * notification id and a lookup by event id, and getStringWithFallback turns the lookup result into
 * display text through the Android context.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventsProvider
import com.vellenex.visonicalerts.module.model.Event
import java.lang.reflect.Type

class Deserializer(private val androidContext: Context) : JsonDeserializer<PushMessage> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PushMessage {
        if (!json.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }

        val data = json.asJsonObject.getAsJsonObject("data")
        val message = json.asJsonObject
        val type = message.getStringValueOrNull("type")
        val eventType = data.getStringValueOrNull("event_type")
        // A missing zone becomes -1, so the builder always gets a number.
        val zone = data.getIntValueOrNull("zone") ?: -1
        val panel = data.getStringValueOrNull("panel")
        val location = data.getStringValueOrNull("Location")
        val description = data.getStringValueOrNull("description")
        // "type_id" is the lookup index for both notifications and events in getDescription.
        val statusId = data.getIntValueOrNull("type_id")

        return PushMessage.PushMessageBuilder()
                .setPanel(panel)
                .setEventType(eventType)
                .setEventProfile(EventTypeToProfileMapper.mapToEventProfile(eventType))
                .setZone(zone)
                .setLocation(location)
                .setDescription(getDescription(type, statusId, panel, description))
                .build()
    }

    /**
     * Only a "type" equal to "notification", ignoring case, uses the notification table; any other
     * value, null included, looks up an event by index and panel.
     */
    private fun getDescription(type: String?, eventIndex: Int?, panel: String?, description: String?): String {
        if ("notification".equals(type, true)) {
            val event = EventsProvider.getEventProfileByNotificationId(eventIndex)
            return getStringWithFallback(event, description)
        } else {
            val event = EventsProvider.getEventProfileByEventId(eventIndex, panel)
            return getStringWithFallback(event, description)
        }
    }

    /**
     * A found event always wins with its string resource. The payload's own description is used
     * only when no event was found, and R.string.unknown only when both are absent.
     */
    private fun getStringWithFallback(event: Event?, description: String?): String {
        if (event == null && description != null) {
            return description
        } else {
            return androidContext.getString(if (event != null) event.stringId else R.string.unknown)
        }
    }
}
