/*
 * Posts a system notification for each incoming push. handleMessage hands the Bundle, keyed by the
 * ARG_ constants, to a step that reads the event data, maps the event profile to a notification
 * channel and builds a notification whose tap opens the app's launch activity.
 * notifyAndUpdateCounter then posts it under a fresh id kept in default shared preferences, so
 * notifications pile up instead of replacing one another. The object's init fills the
 * profile-to-channel table before any lookup.
 */
package com.vellenex.visonicalerts.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile.*
import java.util.EnumMap

object PushNotificationHandlerService {

    /**
     * Each of these strings is used as a notification channel id, picked through
     * eventProfileToPreferenceKeyMap.
     */
    private const val SECURITY_OPEN_CLOSE = "security_open_close"
    private const val CAMERA_BEING_VIEW = "camera_being_view"
    private const val CAMERA_TROUBLE = "camera_trouble"
    private const val HOME_DEVICE_ON_OFF = "home_device_on_off"
    private const val HOME_DEVICE_TROUBLE = "home_device_trouble"
    private const val NOTICE = "notice"
    private const val ONLINE = "online"
    private const val OFFLINE = "offline"
    private const val DURESS = "duress"
    private const val RESTORE = "restore"
    private const val ALARMS = "alarms"
    private const val ALERTS = "alerts"

    private const val CATEGORY_KEY = "pref_key_storage_settings"
    private const val ALARMS_SOUND = "alarm_notification_sound_enabled"

    /**
     * Preference key under which the last used notification id is stored.
     */
    private const val NOTIFICATION_ID = "notification_id"

    /**
     * Bundle keys for the push data. The infix tells the stored type: STR a String, INT an Int,
     * and SER an EventProfile read with get and a cast.
     */
    const val ARG_STR_EVENT_TYPE = "event_type"
    const val ARG_SER_EVENT_PROFILE = "event_profile"
    const val ARG_INT_ZONE = "zone"
    const val ARG_STR_LOCATION = "location"
    const val ARG_STR_DESCRIPTION = "description"
    const val ARG_STR_PANEL_ALIAS = "alias"
    const val ARG_STR_PANEL = "panel"
    const val ARG_STR_PARTITION = "partition"
    const val ARG_STR_DEVICE = "device"
    const val ARG_STR_USER = "user"
    const val ARG_STR_USER_EMAIL = "user_email"
    const val ARG_STR_PGM_STATE = "pgm_state"
    const val ARG_STR_DETAILED_MESSAGE = "detailed_message"
    const val ARG_STR_DETAILED_MESSAGE_ITEMS = "detailed_message_items"

    /**
     * EnumMap keyed by EventProfile; a lookup for a profile not put in init returns null.
     */
    private val eventProfileToPreferenceKeyMap = EnumMap<EventProfile, String>(EventProfile::class.java)

    /**
     * Runs once when the object is first accessed, so the map is complete before any message is
     * handled.
     */
    init {
        eventProfileToPreferenceKeyMap[EP_ALARM] = ALARMS
        eventProfileToPreferenceKeyMap[EP_ALERT] = ALERTS
        eventProfileToPreferenceKeyMap[EP_RESTORE] = RESTORE
        eventProfileToPreferenceKeyMap[EP_OPEN_CLOSE] = SECURITY_OPEN_CLOSE
        eventProfileToPreferenceKeyMap[EP_CAMERA_VIEWED] = CAMERA_BEING_VIEW
        eventProfileToPreferenceKeyMap[EP_CAMERA_TROUBLE] = CAMERA_TROUBLE
        eventProfileToPreferenceKeyMap[EP_HOME_DEVICES_ON_OFF] = HOME_DEVICE_ON_OFF
        eventProfileToPreferenceKeyMap[EP_HOME_DEVICES_TROUBLE] = HOME_DEVICE_TROUBLE
        eventProfileToPreferenceKeyMap[EP_NOTICE] = NOTICE
        eventProfileToPreferenceKeyMap[EP_ONLINE] = ONLINE
        eventProfileToPreferenceKeyMap[EP_OFFLINE] = OFFLINE
        eventProfileToPreferenceKeyMap[EP_DURESS] = DURESS
    }

    /**
     * Everything runs on the calling thread, through checkAndFireVisualNotification.
     */
    fun handleMessage(context: Context, args: Bundle) {
        checkAndFireVisualNotification(context, args)
    }

    private fun checkAndFireVisualNotification(context: Context, args:Bundle) {
        val evType = args.getString(ARG_STR_EVENT_TYPE)
        // The bundle must hold an EventProfile under this key. If it is absent or of another type,
        // the cast throws and no notification is posted.
        val evProfile = args.get(ARG_SER_EVENT_PROFILE) as EventProfile
        // getInt returns 0 when the key is missing.
        val zone = args.getInt(ARG_INT_ZONE)
        val location = args.getString(ARG_STR_LOCATION)
        val description = args.getString(ARG_STR_DESCRIPTION)
        val panel = args.getString(ARG_STR_PANEL)
        val alias = args.getString(ARG_STR_PANEL_ALIAS)
        val partition = args.getString(ARG_STR_PARTITION)
        val device = args.getString(ARG_STR_DEVICE)
        val user = args.getString(ARG_STR_USER)
        val userEmail = args.getString(ARG_STR_USER_EMAIL)
        val pgmStateEvent = args.getString(ARG_STR_PGM_STATE)
        val detailedMessage = args.getString(ARG_STR_DETAILED_MESSAGE)

        // profiles without a mapped channel fall back to the general channel
        val notificationChannelId = eventProfileToPreferenceKeyMap[evProfile] ?: NotificationChannelManager.GENERAL_CHANNEL_ID
        // Looks up the launcher intent of the named package, which the notification opens when
        // tapped.
        val startAppIntent = context.packageManager.getLaunchIntentForPackage("com.vellenex.VellenexAlert")
        // FLAG_IMMUTABLE only exists from API 23, so older versions pass no flags. Every
        // notification uses request code 0 with the same intent, so all share one PendingIntent,
        // which therefore is not one-shot.
        val resultIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 0, startAppIntent, 0)
        }
        // The title shows the panel alias, or the panel name when the alias is null or empty. The
        // collapsed text is the description and the expanded view shows detailedMessage.
        // Auto-cancel removes the notification on tap, and DEFAULT_ALL asks for the default sound,
        // vibration and lights.
        val mBuilder = NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                .setContentTitle(context.getString(R.string.format_panel, if (alias.isNullOrEmpty()) panel else alias))
                .setContentText(description)
                .setStyle(NotificationCompat.BigTextStyle().bigText(detailedMessage))
                .setContentIntent(resultIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
        mBuilder.setColor(-0xb0b041)
        notifyAndUpdateCounter(context, mBuilder)
    }

    /**
     * Synchronized on the object so that two concurrent calls cannot read the same stored id and
     * post twice under it; the read, the notify and the save all happen inside the lock.
     */
    @Synchronized
    fun notifyAndUpdateCounter(context: Context, mBuilder: NotificationCompat.Builder) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The first call finds no stored id and uses 1. With 41 stored, the notification gets 42
        // and 42 is saved. Past Int.MAX_VALUE the addition wraps to a negative id.
        val id = prefs.getInt(NOTIFICATION_ID, 0) + 1
        mNotificationManager.notify(id, mBuilder.build())
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next call already sees this id.
        prefs.edit().putInt(NOTIFICATION_ID, id).apply()
    }


}
