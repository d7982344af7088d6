/*
 * Registers the app's notification channels with the system, using the NotificationChannel types
 * that need API 26. initChannels first deletes channels left under two legacy IDs. It then creates
 * a high-importance alarms channel with a siren sound and vibration, plus geofence and general
 * channels. Finally it adds one default-importance channel for each supportedChannels entry.
 */
package com.vellenex.visonicalerts.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.vellenex.visonicalerts.R

class NotificationChannelManager {
    companion object {
        const val GEOFENCE_CHANNEL_ID = "geofence"
        const val GENERAL_CHANNEL_ID = "general"
        /**
         * Legacy IDs that initChannels deletes whenever they exist. No channel is ever created
         * under either.
         */
        private const val CHANNEL_ID_OLD = "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID"
        private const val CHANNEL_ID = "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID_NEW"
        private const val ALARMS_CHANNEL_ID = "alarms"
        /**
         * Keys are channel IDs and values are the names shown in system settings. Each entry
         * becomes a default-importance channel.
         */
        private val supportedChannels = mapOf(
                "alerts" to "Alerts",
                "restore" to "Restore events",
                "security_open_close" to "Arm/disarm events",
                "camera_being_view" to "Camera being viewed events",
                "camera_trouble" to "Camera trouble events",
                "home_device_on_off" to "Home device on off events",
                "home_device_trouble" to "Home device trouble events",
                "online" to "Online events",
                "offline" to "Offline events",
                "notice" to "Notice events",
                "duress" to "Duress events"
        )

        @JvmStatic
        fun initChannels(context: Context, notificationManager: NotificationManager) {
            // Only IDs present in the current channel list are deleted, so later calls find
            // nothing to remove.
            val badChannels = notificationManager.notificationChannels.filter { it.id == CHANNEL_ID_OLD || it.id == CHANNEL_ID }
            badChannels.forEach {
                notificationManager.deleteNotificationChannel(it.id)
            }
            val alarmsChannel = NotificationChannel(ALARMS_CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH)
            // Sound and vibration must be set before createNotificationChannel. Once a channel
            // exists, the system keeps its original sound and vibration and ignores later values.
            alarmsChannel.vibrationPattern = BaseSoundNotificationService.SOS_VIBRATION_PATTERN
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            // Builds an android.resource URI from the package name and the integer resource id of
            // the siren file.
            val sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.siren)
            alarmsChannel.setSound(sound, audioAttributes)
            alarmsChannel.enableVibration(true)
            notificationManager.createNotificationChannel(alarmsChannel)
            val geofenceChannel = NotificationChannel(GEOFENCE_CHANNEL_ID, "Geofence notifications", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(geofenceChannel)
            val generalChannel = NotificationChannel(GENERAL_CHANNEL_ID, "General notifications", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(generalChannel)
            // All entries are created in one batch call, each at IMPORTANCE_DEFAULT.
            val channels = supportedChannels.map {
                NotificationChannel(it.key, it.value, NotificationManager.IMPORTANCE_DEFAULT)
            }
            notificationManager.createNotificationChannels(channels)
        }
    }
}
