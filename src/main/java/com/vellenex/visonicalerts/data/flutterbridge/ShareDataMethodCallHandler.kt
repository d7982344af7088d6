/*
 * Handles the Flutter share method call. It checks that the arguments are a map with a non-empty
 * values list and a known type, maps networkVideo or networkImage to a MediaType, and hands
 * everything to onMediaShareListener.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ShareDataMethodCallHandler : MethodChannel.MethodCallHandler {

    var onMediaShareListener: OnMediaShareListener? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "share") {
            // Null or non-map arguments are rejected before any named lookup.
            if (call.arguments !is Map<*, *>) {
                result.error("WRONG_ARGUMENT", "share method expected", null)
                return
            }

            shareData(
                call.argument<String?>("type"),
                call.argument<List<String>?>("values"),
                call.argument<String?>("name"),
                result)
        } else {
            result.notImplemented()
        }
    }

    private fun shareData(type: String?, values: List<String>?, name: String?, result: MethodChannel.Result) {
        // A null values list and an empty one both fail here.
        if (values?.isNotEmpty() != true) {
            result.error("WRONG_ARGUMENT", "value parameter can't be null", null)
            return
        }

        if (type == "networkVideo") {
            downloadTempMediaAndShare(values, name, MediaType.VIDEO)
        } else if (type == "networkImage") {
            downloadTempMediaAndShare(values, name, MediaType.IMAGE)
        } else {
            result.error("UNKNOWN_TYPE", "networkVideo or networkImage types were expected, " +
                    "but $type was received", null)
            return
        }
        // Success is sent once the listener has been called, or at once when none is set, so it
        // does not mean the share finished.
        result.success(null)
    }

    private fun downloadTempMediaAndShare(
        values: List<String>,
        name: String?,
        mediaType: MediaType) {
        onMediaShareListener?.onMediaShare(values, name, mediaType)
    }
}
