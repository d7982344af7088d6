/*
 * Wraps a list of PushNotificationSetting records as one value.
 */
package com.vellenex.visonicalerts.data.flutterbridge

@Suppress("unused")
internal data class PushNotificationSettingItems(val pushNotificationSetting: List<PushNotificationSetting>)
