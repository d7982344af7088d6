/*
 * Turns geofence broadcasts from Play services location into notifications that remind the user to
 * disarm a panel when entering its boundary and to arm it when leaving. onReceive checks the event
 * for an error, then passes its triggering geofences to transitionEnter or transitionExit. Those
 * methods take the panel id from each request id and hand the texts to fireGeofenceNotification.
 * That method builds a notification that opens MainActivity for the panel. The top-level
 * notificationCounter supplies notification ids across all calls.
 */
package com.vellenex.visonicalerts

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.vellenex.visonicalerts.push.NotificationChannelManager

/**
 * Top-level, so it is shared by every receiver instance in the process. Each notification takes
 * the next value, so posted notifications don't replace one another; the count starts again at 0
 * when the process restarts.
 */
var notificationCounter: Int = 0

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    val TAG = "GeofenceBReceiver"

    override fun onReceive(context: Context?, intent: Intent) {

        Log.d(TAG, "received geofencing event: " + intent)
        val geofenceEvent = GeofencingEvent.fromIntent(intent)
        Log.d(TAG, "received geofencing event: " + geofenceEvent)

        // A null event skips this check and also matches no branch below, so it is dropped without
        // a log of the cause.
        if (geofenceEvent != null && geofenceEvent.hasError()) {
            val errorMessage = GeofenceStatusCodes
                .getStatusCodeString(geofenceEvent.errorCode)
            Log.e(TAG, errorMessage)
            return
        }

        val geofenceTransition = geofenceEvent?.geofenceTransition
        // Only enter and exit are handled; dwell and any other transition value fall through with
        // no action.
        when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                transitionEnter(context, geofenceEvent?.triggeringGeofences)
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                transitionExit(context, geofenceEvent?.triggeringGeofences)
            }
        }
    }

    /**
     * same as Geofence.GEOFENCE_TRANSITION_ENTER
     */
    private fun transitionEnter(
        context: Context?,
        triggeringGeofences: List<Geofence>?,
    ) {
        Log.d(TAG, "transitionEnter")
        if (context == null || triggeringGeofences == null)
            return

        // Each triggering geofence gets its own notification, so one event that crosses several
        // boundaries posts several.
        for (geofence in triggeringGeofences) {
            val panelId = parsePanelId(geofence.requestId)
            fireGeofenceNotification(
                context = context,
                notificationId = notificationCounter++,
                panelId = panelId,
                context.getString(R.string.reminder_to_disarm, panelId),
                context.getString(R.string.you_entered_boundary)
            )
        }
    }

    /**
     * same as Geofence.GEOFENCE_TRANSITION_EXIT
     */
    private fun transitionExit(
        context: Context?,
        triggeringGeofences: List<Geofence>?,
    ) {
        Log.d(TAG, "transitionExit")
        if (context == null || triggeringGeofences == null)
            return

        for (geofence in triggeringGeofences) {
            val panelId = parsePanelId(geofence.requestId)
            fireGeofenceNotification(
                context = context,
                notificationId = notificationCounter++,
                panelId = panelId,
                context.getString(R.string.reminder_to_arm, panelId),
                context.getString(R.string.you_left_boundary)
            )
        }
    }

    /**
     * The panel id is whatever follows the last comma: "zone,7,ABC123" gives "ABC123", and an id
     * with no comma is returned whole.
     */
    private fun parsePanelId(geoZoneId: String) = geoZoneId.split(",").last()

    private fun fireGeofenceNotification(
        context: Context,
        notificationId: Int,
        panelId: String,
        titleText: String,
        contentText: String,
    ) {

        Log.d(TAG, "fireGeofenceNotification")
        val intent = Intent(context, MainActivity::class.java)
        intent.action = MainActivity.ACTION_OPEN_GEOFENCE_NOTIFICATION
        intent.putExtra("panel_id", panelId)

        // The request code is the panel id's hash, so notifications for the same panel share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras. FLAG_IMMUTABLE exists only
        // from API 23, hence the version check.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    context, panelId.hashCode(),
                    intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    context, panelId.hashCode(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        // On Android 8 and later the channel id must name an existing channel, or the system drops
        // the notification.
        val builder = NotificationCompat.Builder(context, NotificationChannelManager.GEOFENCE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifications_white_50dp)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            try {
                // A SecurityException from notify, such as when notification permission is
                // missing, is logged so that onReceive still returns normally.
                notify(notificationId, builder.build())
            } catch (e: SecurityException) {
                Log.e(TAG, "Can't show notification", e)
            }
        }
    }
}
