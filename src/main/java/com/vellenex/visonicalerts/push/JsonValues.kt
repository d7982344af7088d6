package com.vellenex.visonicalerts.push

import com.google.gson.JsonObject

/** The key's value as text, or null when the object, the key or a primitive value is missing. */
fun JsonObject?.getStringValueOrNull(key: String): String? =
    this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** The key's value as a number, or null when the object, the key or a primitive value is missing. */
fun JsonObject?.getIntValueOrNull(key: String): Int? =
    this?.get(key)?.takeIf { it.isJsonPrimitive }?.asInt

@JvmName("stringValueOrNull")
fun getStringValueOrNull(json: JsonObject?, key: String): String? = json.getStringValueOrNull(key)

@JvmName("intValueOrNull")
fun getIntValueOrNull(json: JsonObject?, key: String): Int? = json.getIntValueOrNull(key)
