/*
 * Reads and clears per-panel PGM settings kept as suffixed preference keys. getJsonPgmSettings
 * turns "<id>_comment" and "<id>_icon" entries into a JSON object. clearPgmSettings deletes
 * exactly those suffixed keys and leaves all other keys in the same preferences untouched.
 */
package com.vellenex.visonicalerts.utils

import android.content.Context
import com.google.gson.Gson

private const val COMMENT_SUFFIX = "_comment"
private const val ICON_SUFFIX = "_icon"
/**
 * The lookup keys are Ints, so only a stored icon value equal to one of these numbers is
 * translated. Any other value is skipped.
 */
private val ICONS_TYPES = mapOf(
        11111 to "pgm",
        22222 to "water",
        33333 to "gate",
        44444 to "light",
        55555 to "switch"
)

fun getJsonPgmSettings(context: Context, host: String, panelId: String): String {
    val shPreferences = PrefUtils.getPreferences(context, host, panelId)
    val types: MutableMap<String, String?> = mutableMapOf()
    val descriptions: MutableMap<String, Any?> = mutableMapOf()
    val others: MutableMap<String, Any?> = mutableMapOf()

    for (it in shPreferences.all) {
        if (it.key.endsWith(COMMENT_SUFFIX)) {
            // The suffix is stripped so that "5_comment" stores its value under descriptions["5"].
            descriptions[it.key.removeSuffix(COMMENT_SUFFIX)] = it.value
        }
        if (it.key.endsWith(ICON_SUFFIX)) {
            if (ICONS_TYPES.containsKey(it.value)) {
                // For example, "3_icon" stored as 33333 yields types["3"] = "gate".
                types[it.key.removeSuffix(ICON_SUFFIX)] = ICONS_TYPES[it.value]
            }
        }
    }
    // Empty groups are left out, so a panel with no PGM data serialises to "{}".
    if (types.isNotEmpty()) {
        others["types"] = types
    }
    if (descriptions.isNotEmpty()) {
        others["descriptions"] = descriptions
    }

    // The output has the shape {"types":{"3":"gate"},"descriptions":{"3":"..."}}.
    return Gson().toJson(others)
}

fun clearPgmSettings(context: Context, host: String, panelId: String) {
    val shPreferences = PrefUtils.getPreferences(context, host, panelId)
    val editor = shPreferences.edit()

    for (it in shPreferences.all) {
        if (it.key.endsWith(COMMENT_SUFFIX) || it.key.endsWith(ICON_SUFFIX)) {
            editor.remove(it.key)
        }
    }
    // Removals are batched in one editor and written asynchronously by apply.
    editor.apply()
}
