package com.vellenex.visonicalerts.data.flutterbridge

@Suppress("unused")
private data class PushNotificationSettingItems(val pushNotificationSetting: List<PushNotificationSetting>)
