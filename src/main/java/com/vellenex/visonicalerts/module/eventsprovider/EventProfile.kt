package com.vellenex.visonicalerts.module.eventsprovider

/**
 * The kind of an event; it picks the notification channel and the fields a push shows.
 */
enum class EventProfile {
    EP_ALARM,
    EP_ALERT,
    EP_DURESS,
    EP_RESTORE,
    EP_NOTICE,
    EP_OPEN_CLOSE,
    EP_ONLINE,
    EP_OFFLINE,
    EP_CAMERA_VIEWED,
    EP_CAMERA_TROUBLE,
    EP_HOME_DEVICES_ON_OFF,
    EP_HOME_DEVICES_TROUBLE
}
