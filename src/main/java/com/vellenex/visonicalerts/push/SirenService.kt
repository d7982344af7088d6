/*
 * A foreground sound service, built on BaseSoundNotificationService, that plays the bundled siren
 * sound with vibration always on. It stops after four minutes, and it shows an ongoing "siren
 * enabled" notification while it plays. Callers start and stop it with the companion's intents,
 * which reuse the base class's default start and stop intents.
 */
package com.vellenex.visonicalerts.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.vellenex.visonicalerts.R

class SirenService: BaseSoundNotificationService() {

    companion object {
        /**
         * 4 * 60 = 240 seconds.
         */
        private const val FOUR_MINUTES_TIMEOUT_IN_SECONDS = 4 * 60

        fun createSirenEnabledIntent(context: Context) =
                defaultStartPlayingIntent(context, SirenService::class.java)

        fun createSirenDisabledIntent(context: Context) =
                defaultStopPlayingIntent(context, SirenService::class.java)
    }

    override fun notificationSoundUri(intent: Intent): Uri =
            Uri.parse("android.resource://com.vellenex.VellenexAlert/${R.raw.siren}")

    override fun foregroundNotification(intent: Intent): Notification {
        val title = getString(R.string.siren_is_enabled)

        val message = getString(R.string.siren_enabled_message)

        // The notification is posted on the "alarms" channel and marked ongoing for as long as the
        // siren plays.
        return NotificationCompat.Builder(this, "alarms")
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.ic_notifications_white_50dp)
                .setOngoing(true)
                .build()
    }

    override fun stopIntent() = createSirenDisabledIntent(this)
    /**
     * The pattern is cloned, so changes made to the returned array do not alter the shared
     * SOS_VIBRATION_PATTERN.
     */
    override fun vibrationPattern(intent: Intent) = SOS_VIBRATION_PATTERN.clone()
    override fun isVibrationEnabled(intent: Intent): Boolean = true

    override fun timeoutInSeconds(intent: Intent): Int = FOUR_MINUTES_TIMEOUT_IN_SECONDS
}
