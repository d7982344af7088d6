/*
 * Turns a push payload's JSON, plus the push's string data map, into a PushMessage, and Gson calls
 * it as a registered deserializer. deserialize reads the top-level type and subtype, then takes
 * one of two branches. An "event" payload looks up an event profile by subtype, panel and model. A
 * "notification" payload looks up a notification profile by subtype. In both branches, panel
 * serial, alias, manufacturer and model come from the constructor's data map, not from the JSON.
 * Any other type is logged and rejected with an exception.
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

/**
 * data supplies the panel_* fields. notificationBody, when non-null, replaces the args description
 * in notification messages only.
 */
class DeserializerV6(private val androidContext: Context, private val data: Map<String, String>,
                     private val notificationBody: String?) : JsonDeserializer<PushMessage> {

    companion object {
        private val TAG = DeserializerV6::class.java.simpleName
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): PushMessage {
        if (json == null || !json.isJsonObject) {
            throw JsonParseException("JSON Object expected")
        }
        val jsonObject = json.asJsonObject
        // Only type and subtype are read from the top level; every other payload field comes from
        // the nested args object.
        val args = jsonObject.getAsJsonObject("args")
        val type = getStringValueOrNull(jsonObject, "type")
        val subtype = getIntValueOrNull(jsonObject, "subtype")
        val textDescription = getStringValueOrNull(args, "description")
        val panelManufacturer = data["panel_manufacturer"]
        val panelModel = data["panel_model"]
        val panelSerial = data["panel_serial"]
        val panelAlias = data["panel_alias"]
        if ("event".equals(type, ignoreCase = true)) {
            // panel starts as the localized not-available text. The eventType fallback is taken
            // before panel is replaced by the serial, so a missing event_type yields that text,
            // never the serial.
            var panel = androidContext.getString(R.string.not_available_abbr)
            val eventType = getStringValueOrNull(args, "event_type") ?: panel
            // A missing zone is stored as -1; for example, args without "zone" gives zone -1.
            val zone = getIntValueOrNull(args, "zone") ?: -1
            if (panelSerial != null && panelSerial.isNotEmpty()) {
                panel = panelSerial
            }
            val partition = getStringValueOrNull(args, "partition")
            val device = getStringValueOrNull(args, "device")
            val user = getStringValueOrNull(args, "user")
            val location = getStringValueOrNull(args, "location")
            // The profile lookup receives panel, so with no serial it gets the not-available text
            // instead of a serial.
            val event = EventsProvider.getEventProfileByEventId(subtype, panel, panelModel)
            // A non-empty description from args wins. Only a null or empty one is replaced by text
            // derived from the event profile.
            val description = if (textDescription.isNullOrEmpty()) PushParser.getEventDescription(androidContext, textDescription, event) else textDescription
            val profile = PushParser.getEventProfile(event)
            return PushMessage.PushMessageBuilder()
                    .setPanel(panel)
                    .setPanelAlias(panelAlias)
                    .setEventType(eventType)
                    .setEventProfile(profile)
                    .setZone(zone)
                    .setLocation(location)
                    .setDescription(description)
                    .setPartition(partition)
                    .setDevice(device)
                    .setUser(user)
                    .setPanelManufacturer(panelManufacturer)
                    .setPanelModel(panelModel)
                    .build()
        }
        if ("notification".equals(type, ignoreCase = true)) {
            val notification = EventsProvider.getEventProfileByNotificationId(subtype)
            var zone: Int? = null
            // For home-device on/off notifications, the device's id is stored as the zone. Every
            // other profile, including a null lookup result, reads the zone field. Either way an
            // absent value becomes -1 at build time.
            if (EventProfile.EP_HOME_DEVICES_ON_OFF == notification?.profile) {
                val id = args.getAsJsonPrimitive("id")
                if (id != null) {
                    zone = id.asInt
                }
            } else {
                val zoneJson = args.getAsJsonPrimitive("zone")
                if (zoneJson != null) {
                    zone = zoneJson.asInt
                }
            }
            val locationElement = args.getAsJsonPrimitive("location")
            val location = if (locationElement != null) locationElement.asString else null
            // Unlike the event branch, a missing or empty serial here becomes the fixed text NO
            // PANEL DATA rather than a localized string.
            val panel = if (panelSerial == null || panelSerial.isEmpty()) "NO PANEL DATA" else panelSerial
            val pgmState = tryToParsePgmState(args)
            // Here the profile-derived description goes into eventType. The description field
            // carries notificationBody, or the args description when there is no body.
            val description = PushParser.getNotificationDescription(androidContext, notification)
            val profile = PushParser.getNotificationProfile(notification)
            return PushMessage.PushMessageBuilder()
                    .setPanel(panel)
                    .setPanelAlias(panelAlias)
                    .setEventType(description)
                    .setEventProfile(profile)
                    .setZone(zone ?: -1)
                    .setLocation(location)
                    .setDescription(notificationBody ?: textDescription)
                    .setPgmState(pgmState)
                    .setPanelManufacturer(panelManufacturer)
                    .setPanelModel(panelModel)
                    .build()
        }
        // Types other than event and notification (compared case-insensitively) end here. The
        // exception is UnsupportedOperationException, not JsonParseException, so a caller catching
        // only JsonParseException will not catch it.
        Log.e(TAG, "Unsupported push message: $json")
        throw UnsupportedOperationException("this type of push messages is not yet supported")
    }

    /**
     * Returns localized on/off text only when args.type is pgm and the first values entry has type
     * bool. Later entries are never read. For example, values [{"type":"bool","data":false}] gives
     * the off string; any other shape gives null.
     */
    private fun tryToParsePgmState(args: JsonObject): String? {
        if ("pgm".equals(getStringValueOrNull(args, "type"), ignoreCase = true)) {
            val valuesArray = args.getAsJsonArray("values")
            if (valuesArray != null && valuesArray.size() > 0) {
                val valueObject = valuesArray[0]
                val valueType = valueObject.asJsonObject["type"]?.asString
                if (valueType != null && "bool".equals(valueType, ignoreCase = true)) {
                    val valueBoolean = valueObject.asJsonObject["data"]?.asBoolean
                    if (valueBoolean != null) {
                        return if (valueBoolean) {
                            androidContext.getString(R.string.on)
                        } else {
                            androidContext.getString(R.string.off)
                        }
                    }
                }
            }
        }
        return null
    }
}
