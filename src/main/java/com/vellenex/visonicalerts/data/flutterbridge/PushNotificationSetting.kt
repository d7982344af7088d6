/*
 * Immutable per-id push notification setting with sound, vibration and silent flags.
 */
package com.vellenex.visonicalerts.data.flutterbridge

@Suppress("unused")
internal data class PushNotificationSetting(val id: String, val sound: String, val vibration: Boolean, val silent: Boolean)
