/*
 * Immutable record of one push notification channel: its sound, vibration, enabled and silent
 * flags.
 */
package com.vellenex.visonicalerts.data.flutterbridge

@Suppress("unused")
internal data class PushNotificationChannel(
    val id: String,
    val name: String,
    val sound: String,
    val vibration: Boolean,
    val enabled: Boolean,
    val silent: Boolean
)
