/*
 * Decodes a push format in which the top-level "type" and "subtype" pick the message kind and the
 * lookup id, and the fields sit in a required "args" object. An "event" message resolves its
 * profile by subtype and panel, and a "notification" message by subtype alone. Both pass the
 * result to PushParser for display text and a profile before building a PushMessage. Any other
 * type is rejected with an exception.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventsProvider
import java.lang.reflect.Type

class DeserializerV4(private val androidContext: Context) : JsonDeserializer<PushMessage> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PushMessage {
        if (!json.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }

        val message = json.asJsonObject
        // A payload without "args" fails here with a NullPointerException before any type check.
        val args = message.getAsJsonObject("args")!!
        val type = message.getStringValueOrNull("type")
        val subType = message.getAsJsonPrimitive("subtype")?.asInt
        val description = args.getStringValueOrNull("description")

        if ("event".equals(type, true)) {
            // A missing event type falls back to the localized not-available abbreviation rather
            // than null.
            val eventType = args.getStringValueOrNull("event_type") ?: androidContext.getString(R.string.not_available_abbr)
            // Zone is -1 when the key is absent or holds an object, array or JSON null; a
            // non-numeric string primitive still throws from asInt.
            val zone = args["zone"]?.takeIf(JsonElement::isJsonPrimitive)?.asInt ?: -1
            val panel = args.getStringValueOrNull("panel")
            val location = args.getStringValueOrNull("location")
            val partition = args.getStringValueOrNull("partition")

            val event = EventsProvider.getEventProfileByEventId(subType, panel)
            val eventDescription = PushParser.getEventDescription(androidContext, description, event)
            val eventProfile = PushParser.getEventProfile(event)

            return PushMessage.PushMessageBuilder()
                    .setPanel(panel)
                    .setEventType(eventType)
                    .setEventProfile(eventProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(eventDescription)
                    .setPartition(partition)
                    .build()

        } else if ("notification".equals(type, true)) {

            val notificationType = EventsProvider.getEventProfileByNotificationId(subType)
            // Home device on/off notifications carry the device id in place of a zone
            val zone = if (EventProfile.EP_HOME_DEVICES_ON_OFF == notificationType?.profile)
                // For example, when subtype maps to the home-devices profile, args {"id": 7,
                // "zone": 3} yields zone 7.
                args.getAsJsonPrimitive("id").asInt
            else args.getAsJsonPrimitive("zone").asInt

            // Notification fields are mandatory here: a missing "location", "zone" or "id" key
            // ends in an exception instead of a default.
            val location = args.getAsJsonPrimitive("location").asString
            // Unlike the event branch, the notification panel is read from the top-level message,
            // not from "args".
            val panelName = if (message.has("panel"))
                message.getAsJsonPrimitive("panel").asString else "NO PANEL DATA"

            val notificationDescription = PushParser.getNotificationDescription(androidContext, notificationType)
            val notificationProfile = PushParser.getNotificationProfile(notificationType)

            // Here the raw payload description goes into the event type, and the text resolved
            // from the notification profile goes into the description.
            return PushMessage.PushMessageBuilder().setPanel(panelName)
                    .setEventType(description)
                    .setEventProfile(notificationProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(notificationDescription)
                    .build()
        } else {
            throw UnsupportedOperationException("this type of push messages is not yet supported")
        }
    }
}
