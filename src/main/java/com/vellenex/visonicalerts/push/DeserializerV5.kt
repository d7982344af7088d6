/*
 * Decodes the "args"-based push format like the V4 decoder, but also accepts null arguments from
 * Gson, reads device, user and partition for events, and derives an on/off state for PGM
 * notifications. The top-level "type" selects the branch without regard to case, and "subtype" is
 * the id passed to EventsProvider. PushParser then turns the looked-up profile into display text
 * and an EventProfile for the builder. Unsupported types are logged with the full payload and then
 * rejected.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventsProvider
import java.lang.reflect.Type

class DeserializerV5(private val androidContext: Context) : JsonDeserializer<PushMessage> {

    companion object {
        private const val TAG = "DeserializerV5"
    }

    /**
     * Gson may pass null for json, so the null check comes before isJsonObject and raises the same
     * JsonParseException.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): PushMessage {
        if (json == null || !json.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }

        val message = json.asJsonObject
        val args = message.getAsJsonObject("args")!!
        val type = message.getAsJsonPrimitive("type")?.asString
        val subtype = message.getAsJsonPrimitive("subtype")?.asInt
        val description = args.getAsJsonPrimitive("description")?.asString

        if ("event".equals(type, true)) {
            val notAvailable = androidContext.getString(R.string.not_available_abbr)
            // A missing key and an explicit JSON null both fall back to the localized
            // not-available text, so event type and panel are never null in this branch.
            val eventType = args["event_type"]?.takeIf { !it.isJsonNull }?.asString ?: notAvailable
            val zone = args["zone"]?.takeIf(JsonElement::isJsonPrimitive)?.asInt ?: -1
            val panel = args["panel"]?.takeIf { !it.isJsonNull }?.asString ?: notAvailable
            val partition = args.getStringValueOrNull("partition")
            val device = args.getStringValueOrNull("device")
            val user = args.getStringValueOrNull("user")
            val location = args.getStringValueOrNull("location")

            // The panel passed here may be that not-available text when the payload had none.
            val event = EventsProvider.getEventProfileByEventId(subtype, panel)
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
                    .setDevice(device)
                    .setUser(user)
                    .build()

        } else if ("notification".equals(type, true)) {

            val notificationType = EventsProvider.getEventProfileByNotificationId(subtype)
            // Home device on/off notifications carry the device id in place of a zone
            val zone = if (EventProfile.EP_HOME_DEVICES_ON_OFF == notificationType?.profile)
                args.getAsJsonPrimitive("id").asInt
            else args.getAsJsonPrimitive("zone").asInt

            val location = args.getAsJsonPrimitive("location").asString
            // In this format the panel is read from "args", with the literal "NO PANEL DATA" when
            // the key is absent.
            val panelName = if (args.has("panel"))
                args.getAsJsonPrimitive("panel").asString else "NO PANEL DATA"

            // Null unless the notification describes a boolean PGM change.
            val pgmState = tryToParsePgmState(args)

            val notificationDescription = PushParser.getNotificationDescription(androidContext, notificationType)
            val notificationProfile = PushParser.getNotificationProfile(notificationType)

            // Compared with the V4 decoder the fields are swapped: the resolved notification text
            // becomes the event type and the raw payload description becomes the description.
            return PushMessage.PushMessageBuilder().setPanel(panelName)
                    .setEventType(notificationDescription)
                    .setEventProfile(notificationProfile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPgmState(pgmState)
                    .build()

        } else {
            Log.e(TAG, "Unsupported push message: $json")
            throw UnsupportedOperationException("this type of push messages is not yet supported")
        }
    }

    /**
     * Reads only the first entry of "values". For args {"type": "PGM", "values": [{"type": "bool",
     * "data": true}]} the result is the localized "on" string, and data false gives "off". Any
     * other args type, an empty or missing array, or a first entry whose type is not "bool" gives
     * null.
     */
    private fun tryToParsePgmState(args: JsonObject): String? {
        if ("pgm".equals(args.getStringValueOrNull("type"), true)) {
            val array = args.getAsJsonArray("values")
            if (array != null && array.size() > 0) {
                val firstModified = array[0]
                // A first entry that is not a JSON object makes asJsonObject throw rather than
                // return null.
                val modifiedType = firstModified.asJsonObject.get("type")?.asString
                if (modifiedType != null && "bool".equals(modifiedType, true)) {
                    val modifiedBool = firstModified.asJsonObject.get("data")?.asBoolean
                    if (modifiedBool != null) {
                        return if (modifiedBool) androidContext.getString(R.string.on) else androidContext.getString(R.string.off)
                    }
                }
            }
        }
        return null
    }
}
