/*
 * Answers Flutter method-channel calls about notification channels, the push token and per-panel
 * PGM settings, dispatching on the method name in onMethodCall and replying through the given
 * Result. Channel data comes from the NotificationManager looked up at construction and is sent
 * back as Gson-built JSON strings: either one string per channel or a single wrapped object. PGM
 * calls first check that host and serial are non-empty, then hand them to the shared
 * getJsonPgmSettings and clearPgmSettings helpers. Unknown method names get notImplemented.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.getSystemService
import com.google.gson.Gson
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs
import com.vellenex.visonicalerts.utils.clearPgmSettings
import com.vellenex.visonicalerts.utils.getJsonPgmSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ApplicationPreferencesMethodCallHandler(private val context: Context) :
    MethodCallHandler {
    /**
     * Looked up once per handler and may be null; in that case getNotificationChannels replies
     * null and isNotificationChannelEnabled replies false instead of failing.
     */
    private val notificationManager = getSystemService(context, NotificationManager::class.java)
    override fun onMethodCall(call: MethodCall, result: Result) {
        // The Dart side sends the panel serial under the key "serial", and it arrives as panelId
        // in both PGM handlers.
        when (call.method) {
            "getNotificationChannels" -> getNotificationChannels(result)
            "getPushNotificationsSettings" -> getPushNotificationsSettings(result)
            "isNotificationChannelsAvailable" -> isNotificationChannelsAvailable(result)
            "clearPGMSettingsForPanel" -> clearPGMSettingsForPanel(
                call.argument("host"),
                call.argument("serial"),
                result
            )

            "isNotificationChannelEnabled" -> isNotificationChannelEnabled(call.argument("id"), result)
            "openChannelSettings" -> {
                // Per-channel settings screens need API 26. Older devices get false, so the Dart
                // side can tell that nothing was opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openChannelSettings(call.argument("id"), result)
                } else {
                    result.success(false)
                }
            }

            "getPushNotificationToken" -> getPushNotificationToken(result)
            "getPGMSettingsForPanel" -> getPGMSettingsForPanel(
                call.argument("host"),
                call.argument("serial"),
                result
            )

            else -> result.notImplemented()
        }
    }

    /**
     * Replies with a list of JSON strings, one per channel, each a serialized
     * PushNotificationChannel. Unlike getAllPushNotificationItemSettings, it does not substitute
     * the default notification sound. Any exception is reported as ERROR, with the message and the
     * stack trace as details.
     */
    private fun getNotificationChannels(result: Result) {
        try {
            val gson = Gson()
            val list = notificationManager?.notificationChannels?.map {
                val sound = it.sound
                val ringtone = RingtoneManager.getRingtone(
                    context, sound
                )
                // The title of the ringtone resolved from the channel's sound URI becomes the
                // sound field.
                val ringtoneName = ringtone.getTitle(context)
                // A channel counts as enabled unless its importance is NONE. The silent flag
                // is true only for LOW.
                val enabled = it.importance != NotificationManager.IMPORTANCE_NONE
                val silent = it.importance == NotificationManager.IMPORTANCE_LOW
                return@map PushNotificationChannel(
                    id = it.id,
                    name = it.name.toString(),
                    sound = ringtoneName,
                    vibration = it.shouldVibrate(),
                    enabled = enabled,
                    silent = silent
                )
            }?.map {
                // Each channel is serialized on its own, so Flutter receives a list of strings
                // rather than one JSON array.
                return@map gson.toJson(it)
            }
            result.success(list)
        } catch (e: Exception) {
            result.error("ERROR", e.message, e.stackTraceToString())
        }
    }

    /**
     * True from API 26, the level where notification channels exist.
     */
    private fun isNotificationChannelsAvailable(result: Result) {
        result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    }

    /**
     * Replies false when the manager is missing, when the id matches no channel, or when the
     * channel's importance is NONE; otherwise it replies true.
     */
    private fun isNotificationChannelEnabled(
        channelId: String?,
        result: Result
    ) {
        var isChannelEnabled = false
        if (notificationManager != null) {
            val channel =
                notificationManager.getNotificationChannel(channelId)
            if (channel != null) {
                isChannelEnabled =
                    channel.importance != NotificationManager.IMPORTANCE_NONE
            }
        }
        result.success(isChannelEnabled)
    }

    /**
     * Opens the system settings screen for one channel of this app, naming the action and extras
     * as literal strings. The reply is true as soon as the activity is started, not when the user
     * leaves the screen.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun openChannelSettings(channelId: String?, result: Result) {
        val intent =
            Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
        ContextCompat.startActivity(context, intent, null)
        result.success(true)
    }

    private fun getPushNotificationToken(result: Result) {
        // Replies with the stored gcmToken value from ApplicationPrefs as it is.
        result.success(ApplicationPrefs.getInstance(context).gcmToken)
    }


    private fun getPushNotificationsSettings(result: Result) {
        result.success(getJsonPushNotificationSettingItems(context))
    }

    /**
     * Wraps the per-channel settings in PushNotificationSettingItems, so the reply is one JSON
     * object string, not a list.
     */
    private fun getJsonPushNotificationSettingItems(context: Context): String {
        val gson = Gson()
        return gson.toJson(
            PushNotificationSettingItems(
                getAllPushNotificationItemSettings(
                    context
                )
            )
        )
    }

    /**
     * Builds one PushNotificationSetting per channel from its id, ringtone title, vibration flag
     * and whether its importance is LOW. The runtime check inside leaves the list empty on older
     * devices.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun getAllPushNotificationItemSettings(context: Context): List<PushNotificationSetting> {
        val list = mutableListOf<PushNotificationSetting>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager? = getSystemService(context, NotificationManager::class.java)
            if (notificationManager != null) {
                val channelList = notificationManager.notificationChannels
                for (item in channelList) {
                    var sound = item.sound
                    // A channel without its own sound is reported with the title of the default
                    // notification ringtone.
                    if (sound == null) {
                        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    }
                    val ringtone = RingtoneManager.getRingtone(
                        context,
                        sound
                    )
                    val ringtoneName = ringtone.getTitle(context)
                    val silent = item.importance == NotificationManager.IMPORTANCE_LOW
                    val channelItem = PushNotificationSetting(
                        item.id,
                        ringtoneName,
                        item.shouldVibrate(),
                        silent
                    )
                    list.add(channelItem)
                }
            }
        }
        return list
    }

    private fun getPGMSettingsForPanel(
        host: String?,
        panelId: String?,
        result: Result
    ) {
        // Empty strings are rejected as well as null, both with WRONG_ARGUMENT.
        if (host.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "host parameter can't be null", null)
            return
        }
        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }
        // The reply is whatever getJsonPgmSettings returns for this host and panel.
        result.success(getJsonPgmSettings(context, host, panelId))
    }

    private fun clearPGMSettingsForPanel(
        host: String?,
        panelId: String?,
        result: Result
    ) {
        if (host.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "host parameter can't be null", null)
            return
        }
        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }
        clearPgmSettings(context, host, panelId)
        // The success carries no value; it only tells the Dart side that the clear has finished.
        result.success(null)
    }
}
