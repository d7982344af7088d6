/*
 * Turns the data payload of a push into a PushMessage and supplies text and profile fallbacks for
 * events. parse reads the "message" JSON and uses the "version" field to pick a Gson deserializer.
 * A missing or unrecognised version gets the base Deserializer, and versions 6 and 7 also get the
 * raw data map and the notification body. When Gson throws JsonParseException, the same text is
 * read again as backslash-separated key/value lines and assembled with PushMessageBuilder. The
 * four helpers at the end pick a string or profile from an optional Event and use defaults when it
 * is null.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.model.Event
import java.util.HashMap

object PushParser {
    const val KEY_ALL_LOW_PANEL = "panel"
    const val KEY_LOCATION = "Location"

    private const val TAG = "PushMessage"
    private const val KEY_PANEL = "Panel"
    private const val KEY_EVENT_TYPE = "Event type"
    private const val KEY_ZONE = "Zone"
    private const val KEY_DESCRIPTION = "Description"

    fun parse(context: Context, data: Map<String, String>?, notificationBody: String?): PushMessage? {
        // Returns null when the data map is null or has no "message", or when the message is
        // empty; every other path returns a PushMessage or throws.
        data?.get("message")?.takeUnless { it.isEmpty() }?.let { msg ->
            val version = data["version"]

            val res = try {
                // Only JsonParseException is caught below; any other exception from a deserializer
                // reaches the caller.
                if (version == null) {
                    parseWith(Deserializer(context), msg)
                } else
                    when (version) {
                        "4" -> parseWith(DeserializerV4(context), msg)
                        "5" -> parseWith(DeserializerV5(context), msg)
                        "6" -> parseWith(DeserializerV6(context, data, notificationBody), msg)
                        "7" -> parseWith(DeserializerV7(context, data, notificationBody), msg)
                        else -> parseWith(Deserializer(context), msg)
                    }
            } catch (ex: JsonParseException) {
                ex.printStackTrace()
                val oldMessage = tryToParseOldMessage(msg)
                val eventType = oldMessage[KEY_EVENT_TYPE]
                // A zone that is not a plain integer, such as "5a", becomes null, so setZone is
                // skipped and the builder keeps its own default.
                val zone = oldMessage[KEY_ZONE]?.toIntOrNull()

                PushMessage.PushMessageBuilder()
                    .setPanel(oldMessage[KEY_PANEL])
                    .setEventType(eventType)
                    .setLocation(oldMessage[KEY_LOCATION])
                    .setDescription(oldMessage[KEY_DESCRIPTION])
                    .also {
                        // The profile is mapped only from a non-empty event type; otherwise the
                        // builder decides the profile.
                        if (!eventType.isNullOrEmpty()) {
                            it.setEventProfile(EventTypeToProfileMapper.mapToEventProfile(eventType))
                        }
                    }
                    .also {
                        if (zone != null)
                            it.setZone(zone)
                    }
                    .build()
            }
            return res
        }
        return null
    }

    /**
     * Splits on the literal two-character sequence backslash-n, not a newline. Each pair is split
     * on a literal backslash-colon; a pair without one gets an empty value. Semicolons and periods
     * are removed from the whole pair, values included. When a key repeats, the later value wins.
     */
    private fun tryToParseOldMessage(message: String): Map<String, String> {
        val map = HashMap<String, String>()
        // Example: the text Panel\:123\nZone\:5; gives the pairs "Panel\:123" and "Zone\:5;", so
        // the result is {Panel=123, Zone=5}.
        message.split("\\n").forEach { pair ->
            val cleanPair = pair.replace("(\\;|\\.)".toRegex(), "")
            val key: String
            val value: String
            with(cleanPair.split("\\:")) {
                key = this[0].trim()
                value = this.getOrElse(1) { "" }.trim()
            }

            map[key] = value
        }
        return map
    }

    private fun parseWith(deserializer: JsonDeserializer<PushMessage>, json: String): PushMessage {
        // A new Gson is built on every call, with the given deserializer registered for
        // PushMessage, so fromJson goes entirely through that deserializer.
        val gson = GsonBuilder()
            .registerTypeAdapter(PushMessage::class.java, deserializer)
            .create()
        return gson.fromJson(json, PushMessage::class.java)
    }

    fun getEventDescription(context: Context, description: String?, event: Event?): String {
        // The event's string resource overrides the given description, and pmax_event_16 is used
        // only when both are null.
        var eventDescription = description ?: context.getString(R.string.pmax_event_16)
        event?.let {
            eventDescription = context.getString(event.stringId)
        }
        return eventDescription
    }

    fun getNotificationDescription(context: Context, event: Event?): String {
        // Unlike getEventDescription, a null event gives an empty string, with no fallback text.
        var eventDescription = ""
        event?.let {
            eventDescription = context.getString(event.stringId)
        }
        return eventDescription
    }

    fun getEventProfile(event: Event?): EventProfile {
        // A null event or null profile counts as an alarm here, but getNotificationProfile treats
        // the same case as a notice.
        return event?.profile ?: EventProfile.EP_ALARM
    }

    fun getNotificationProfile(event: Event?): EventProfile {
        return event?.profile ?: EventProfile.EP_NOTICE
    }
}
