/*
 * Handles incoming Firebase messages by one of two exclusive paths and stores refreshed tokens. A
 * data message with a "message" key is parsed by PushParser using a context set to the app's
 * chosen locale. Its fields and generated detailed texts are gathered into a Bundle and passed to
 * PushNotificationHandlerService.handleMessage. A message with no data but a notification part is
 * shown directly as a notification that opens the app's launch activity, and the handler service
 * posts it and updates its counter. A data message without a "message" key takes neither path and
 * is only logged.
 */
package com.vellenex.visonicalerts.push

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vellenex.visonicalerts.R
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs
import com.vellenex.visonicalerts.utils.ApplicationLanguageSettings

/**
 * Receives Firebase tokens and processes Firebase messages
 */
class RegisterFirebase : FirebaseMessagingService() {
    companion object {
        private const val TAG = "RegisterGCMService"
    }

    /**
     * Text of the push message for logging: the data payload, or the notification when there is no data
     * @param remoteMessage Firebase message
     */
    private fun getPushMessageString(remoteMessage: RemoteMessage): String =
        if(remoteMessage.data.isEmpty())
            remoteMessage.notification.toString()
        else
            remoteMessage.data.toString()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, String.format("Received push message: %s", getPushMessageString(remoteMessage)))

        val data = remoteMessage.data

        val notification = remoteMessage.notification
        val bodyText = notification?.body


        data["message"]?.let {
            // All string lookups below, in the parser and in PushMessageGenerator, use the context
            // returned for the app's active locale, not the service's own context.
            val context = ApplicationLanguageSettings.setLocale(this, ApplicationLanguageSettings.Localization.getActiveLocale(applicationContext))
            Log.d("PushNotificationService", "received push:")
            Log.d("PushNotificationService", it)

            val decodedPushMessage = PushParser.parse(context, data, bodyText)
            // This log runs before the null check, so a message that cannot be parsed appears as
            // "Push message: null".
            Log.d(TAG, String.format("Push message: %s", decodedPushMessage.toString()))
            // This return leaves onMessageReceived entirely; the notification branch below could
            // not run anyway, because data is non-empty here.
            decodedPushMessage ?: return


            // The Intent is never started; it only gathers the extras into a Bundle, which is
            // handed to handleMessage directly.
            val intent = Intent(applicationContext, PushNotificationHandlerService::class.java)

            intent.putExtra(PushNotificationHandlerService.ARG_SER_EVENT_PROFILE, decodedPushMessage.eventProfile)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_EVENT_TYPE, decodedPushMessage.eventType)
            intent.putExtra(PushNotificationHandlerService.ARG_INT_ZONE, decodedPushMessage.zone)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_LOCATION, decodedPushMessage.location)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_DESCRIPTION, decodedPushMessage.description)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_PANEL, decodedPushMessage.panel)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_PANEL_ALIAS, decodedPushMessage.panelAlias)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_PARTITION, decodedPushMessage.partition)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_DEVICE, decodedPushMessage.device)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_USER, decodedPushMessage.user)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_USER_EMAIL, decodedPushMessage.userEmail)
            intent.putExtra(PushNotificationHandlerService.ARG_STR_PGM_STATE, decodedPushMessage.pgmState)
            // Both detailed texts are built here, with the localized context, so the handler
            // receives finished text and not raw fields.
            intent.putExtra(PushNotificationHandlerService.ARG_STR_DETAILED_MESSAGE, PushMessageGenerator.makeDetailedMessage(context, decodedPushMessage))
            intent.putExtra(PushNotificationHandlerService.ARG_STR_DETAILED_MESSAGE_ITEMS, PushMessageGenerator.makeDetailedMessageItems(context, decodedPushMessage))

            // After the putExtra calls above the Intent has extras, so this block runs for every
            // parsed message.
            intent.extras?.let {
                Log.d("PushNotificationService", "startPushNotificationHandlerService")
                PushNotificationHandlerService.handleMessage(context, it)
            }
        }

        // Only notification-only messages reach this branch; data messages are handled, or
        // ignored, above.
        if (data.isEmpty() && notification != null) {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.vellenex.VellenexAlert")
            // FLAG_IMMUTABLE exists from API 23 and is required from Android 12, so older versions
            // use no flags. Like the data messages' notifications, all share this PendingIntent,
            // so it is not one-shot.
            val pendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                else
                    PendingIntent.getActivity(this, 0, launchIntent, 0)

            // Falls back to the general channel when the sender names no channel or an empty one.
            val channelId = notification.channelId
                .takeIf { !it.isNullOrEmpty() } ?: NotificationChannelManager.GENERAL_CHANNEL_ID

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                .setContentTitle(notification.title)
                .setContentText(bodyText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))

            // Posting the notification and counting it are left to the handler service, the same
            // as for parsed data messages.
            PushNotificationHandlerService.notifyAndUpdateCounter(this, notificationBuilder)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // The new token is only stored in preferences as gcmToken; nothing in this method sends it
        // elsewhere.
        ApplicationPrefs.getInstance(this).gcmToken = token
    }
}
