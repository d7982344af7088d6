package com.vellenex.visonicalerts.data.flutterbridge.geofence

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.vellenex.visonicalerts.GeofenceBroadcastReceiver

/**
 * Registers the panels' geofences with Play services; each transition reaches
 * GeofenceBroadcastReceiver. Answers come through the callbacks, errors as short codes.
 */
class GeofenceController(private val activity: Activity) {

    private val geofencingClient = LocationServices.getGeofencingClient(activity)
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val preferences = activity.getSharedPreferences(GEOFENCE_PREF, Context.MODE_PRIVATE)

    /** The add that waits for the user to turn GPS on, and where its error goes. */
    private var pendingAdd: (() -> Unit)? = null
    private var pendingError: ((String) -> Unit)? = null

    fun isGPSOn(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /** Whether the location permissions that geofencing needs are granted. */
    fun isGeofencingEnabled(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Registers the geofence around the device's current position and answers that position. With
     * GPS off the user is first asked to turn it on; without a last known position it waits for a
     * fresh fix.
     */
    fun addGeofence(id: String, radius: Int, onLocation: (Double, Double) -> Unit, onError: (String) -> Unit) {
        if (!isGeofencingEnabled()) return onError(NO_PERMISSION)
        if (!isGPSOn()) {
            pendingAdd = { addGeofence(id, radius, onLocation, onError) }
            pendingError = onError
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_TURN_ON_GPS)
            return
        }
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location != null) return register(id, radius, location.latitude, location.longitude, onLocation, onError)
        LocationManagerCompat.getCurrentLocation(
            locationManager, LocationManager.GPS_PROVIDER, null as CancellationSignal?, ContextCompat.getMainExecutor(activity)
        ) { fix -> if (fix == null) onError(NO_LOCATION) else register(id, radius, fix.latitude, fix.longitude, onLocation, onError) }
    }

    /**
     * The user is back from the location settings, which set no result: the waiting add goes on
     * when GPS is now on, or ends in an error.
     */
    fun onTurnOnGPSResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_TURN_ON_GPS) return
        val add = pendingAdd
        val error = pendingError
        pendingAdd = null
        pendingError = null
        if (isGPSOn()) add?.invoke() else error?.invoke(GPS_REFUSED)
    }

    fun updateGeofenceForPanel(
        id: String,
        radius: Int,
        latitude: Double,
        longitude: Double,
        onLocation: (Double, Double) -> Unit,
        onError: (String) -> Unit
    ) {
        if (!isGeofencingEnabled()) return onError(NO_PERMISSION)
        register(id, radius, latitude, longitude, onLocation, onError)
    }

    /** Answers whether a geofence with that id was registered and is now removed. */
    fun removeGeofence(id: String, onDone: (Boolean) -> Unit) {
        val ids = registeredIds()
        geofencingClient.removeGeofences(listOf(id)).addOnCompleteListener { task ->
            val removed = task.isSuccessful && id in ids
            if (removed) preferences.edit().putStringSet(REGISTERED_IDS, ids - id).apply()
            onDone(removed)
        }
    }

    private fun register(
        id: String,
        radius: Int,
        latitude: Double,
        longitude: Double,
        onLocation: (Double, Double) -> Unit,
        onError: (String) -> Unit
    ) {
        val geofence = Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(latitude, longitude, radius.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        val request = GeofencingRequest.Builder().addGeofence(geofence).build()
        geofencingClient.addGeofences(request, geofencePendingIntent()).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                preferences.edit().putStringSet(REGISTERED_IDS, registeredIds() + id).apply()
                onLocation(latitude, longitude)
            } else {
                onError(GEOFENCE_ERROR)
            }
        }
    }

    private fun registeredIds(): Set<String> = preferences.getStringSet(REGISTERED_IDS, null).orEmpty()

    /** Play services fills the intent in with the transition, so it must stay mutable. */
    private fun geofencePendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        activity, 0, Intent(activity, GeofenceBroadcastReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    )

    companion object {
        const val REQUEST_TURN_ON_GPS = 7001
        const val NO_PERMISSION = "NO_PERMISSION"
        const val NO_LOCATION = "NO_LOCATION"
        const val GPS_REFUSED = "GPS_REFUSED"
        const val GEOFENCE_ERROR = "GEOFENCE_ERROR"

        private const val GEOFENCE_PREF = "GEOFENCE_PREF"
        private const val REGISTERED_IDS = "REGISTERED_IDS"

        /** Geofences trigger in the background, which from Android 10 needs its own permission. */
        private val PERMISSIONS = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null
        )
    }
}
