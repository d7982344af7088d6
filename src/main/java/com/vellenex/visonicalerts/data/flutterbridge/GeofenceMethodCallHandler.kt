/*
 * Bridges Flutter geofence calls to GeofenceController. Status queries reply at once, while add,
 * change and remove pass callbacks, so the reply comes later from the controller. Arguments are
 * checked for null first, and missing ones fail with WRONG_ARGUMENT. On success, add and change
 * reply with a map of latitude, longitude and radius: the coordinates come from the controller and
 * the radius is echoed from the request. Controller errors arrive as a string that is used as the
 * error code.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import com.vellenex.visonicalerts.data.flutterbridge.geofence.GeofenceController
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GeofenceMethodCallHandler(private val geofenceController: GeofenceController) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // changeGeofence takes explicit coordinates, while addGeofence sends only a radius and
        // gets its coordinates back from the controller.
        when (call.method) {
            "isGeofencingEnabled" -> isGeofencingEnabled(result)
            "removeGeofence" -> removeGeofence(call.argument("geoZoneId"), result)
            "addGeofence" -> addGeofence(
                call.argument("geoZoneId"),
                call.argument("radius"),
                result
            )
            "changeGeofence" -> {
                changeGeofence(
                    call.argument("geoZoneId"),
                    call.argument("latitude"),
                    call.argument("longitude"),
                    call.argument("radius"),
                    result
                )
            }

            "isGPSOn" -> isGPSOn(result)
        }
    }

    private fun isGPSOn(result: MethodChannel.Result) {
        result.success(geofenceController.isGPSOn())
    }

    private fun isGeofencingEnabled(result: MethodChannel.Result) {
        result.success(geofenceController.isGeofencingEnabled())
    }

    private fun addGeofence(
        geoZoneId: String?,
        radius: Int?,
        result: MethodChannel.Result
    ) {
        if (radius == null || geoZoneId == null) {
            result.error("WRONG_ARGUMENT", "geoZoneId or radius parameter can't be null", null)
            return
        }
        // The first lambda handles success with the position supplied by the controller, and the
        // trailing one handles failure; both answer the same Result.
        geofenceController.addGeofence(
            geoZoneId,
            radius,
            { latitude, longitude -> sendLocationData(latitude, longitude, radius, result) }
        ) { error -> result.error(error, null, null) }
    }

    @Suppress("SameParameterValue")

    private fun changeGeofence(
        geoZoneId: String?,
        latitude: Double?,
        longitude: Double?,
        radius: Int?,
        result: MethodChannel.Result
    ) {
        // All four values are required here, because unlike add the coordinates come from the
        // caller.
        if (radius == null || geoZoneId == null || latitude == null || longitude == null) {
            result.error("WRONG_ARGUMENT", "Parameters contains null", null)
            return
        }
        // The radius in the reply is the requested one, not a value returned by the controller.
        geofenceController.updateGeofenceForPanel(
            geoZoneId,
            radius,
            latitude,
            longitude,
            { latitudeUpdated, longitudeUpdated -> sendLocationData(latitudeUpdated, longitudeUpdated, radius, result) },
        ) { error -> result.error(error, null, null) }
    }

    /**
     * Example: coordinates (32.1, 34.8) with radius 100 reply {latitude: 32.1, longitude: 34.8,
     * radius: 100}. A null coordinate from the controller becomes LAT_LANG_NULL instead.
     */
    private fun sendLocationData(
        latitude: Double?,
        longitude: Double?,
        radius: Int?,
        result: MethodChannel.Result
    ) {
        if (latitude != null && longitude != null) result.success(
            mapOf(
                "latitude" to latitude,
                "longitude" to longitude,
                "radius" to radius
            )
        ) else result.error(
            "LAT_LANG_NULL",
            "latitude or longitude can't be null",
            null
        )
    }

    private fun removeGeofence(
        geoZoneId: String?,
        result: MethodChannel.Result
    ) {
        if (geoZoneId == null) {
            result.error("WRONG_ARGUMENT", "geoZoneId parameter can't be null", null)
            return
        }
        // Replies with the controller's deleted flag as given, so false means it reported no
        // removal, not an error.
        geofenceController.removeGeofence(geoZoneId) { deleted -> result.success(deleted) }
    }
}
