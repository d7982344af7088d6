/*
 * Serves bundled raw text resources to Flutter. The only method handled, loadString, maps a key to
 * a raw resource id through a fixed table and replies with the text read from that resource. Keys
 * outside the table get NOT_FOUND with the key as the message, and read failures get LOAD_ERROR
 * with the exception message.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.content.Context
import com.vellenex.visonicalerts.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class AssetsMethodCallHandler(private val context: Context) :
    MethodCallHandler {
    /**
     * Only these two keys resolve. A missing or null key also misses the map and ends in
     * NOT_FOUND.
     */
    private var ids: Map<String, Int> = mapOf(
        "eula" to R.raw.eula,
        "privacy_policy" to R.raw.privacy_policy
    )

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "loadString") {
            val key = call.argument<String>("key")
            val id = ids[key]
            if (id == null) {
                result.error("NOT_FOUND", key, null)
                return
            }
            try {
                result.success(readRawTextFile(id))
            } catch (e: Exception) {
                result.error("LOAD_ERROR", e.message, null)
            }
        }
    }

    /**
     * Opens the raw resource by id and reads it line by line into one string with a
     * BufferedReader.
     */
    private fun readRawTextFile(id: Int): String {
        val inputStream: InputStream = context.resources.openRawResource(id)
        val inputReader = InputStreamReader(inputStream)
        val sb = StringBuilder()
        BufferedReader(inputReader).forEachLine { sb.append(it) }
        return sb.toString()
    }
}
