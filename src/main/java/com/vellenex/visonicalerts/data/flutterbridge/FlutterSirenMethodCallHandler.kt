/*
 * Lets Flutter start and stop the siren and check or request the exact-alarm permission. The siren
 * calls play no sound here: they pass an intent built by SirenService to startService, so playback
 * belongs to the service, and the reply is null once the intent is sent. Every call needs a
 * non-null context; otherwise it fails with ERROR before dispatch.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import com.vellenex.visonicalerts.push.SirenService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterSirenMethodCallHandler(private val context: Context?) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (context == null) {
            result.error("ERROR", "Context is null", null)
            return
        }
        // The method name "isExactAlarmAllowed" maps to ensureExactAlarmsAllowed, which only
        // checks the permission and never requests it.
        when (call.method) {
            "playAudio" -> startSiren(context, result)
            "stop" -> stopSiren(context, result)
            "openAlarmSettings" -> openAlarmSettings(context, result)
            "isExactAlarmAllowed" -> ensureExactAlarmsAllowed(context, result)
            else -> result.notImplemented()
        }
    }

    private fun startSiren(context: Context, result: MethodChannel.Result) {
        // Start and stop both go to the same service with different intents, so stopping is a
        // command to the service, not a direct call.
        context.startService(SirenService.createSirenEnabledIntent(context))
        result.success(null)
    }

    private fun stopSiren(context: Context, result: MethodChannel.Result) {
        context.startService(SirenService.createSirenDisabledIntent(context))
        result.success(null)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun ensureExactAlarmsAllowed(context: Context, result: MethodChannel.Result) {
        // Before API 31, exact alarms need no user grant, so the reply is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success(true)
            return
        }

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 31 the user can grant or revoke this permission, so AlarmManager is asked on
        // every call.
        val allowed = am.canScheduleExactAlarms()
        result.success(allowed)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun openAlarmSettings(context: Context, result: MethodChannel.Result) {
        // The exact-alarm permission screen exists only from API 31; below it nothing is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success(null)
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        intent.data = Uri.parse("package:" + context.packageName)
        // NEW_TASK is needed because the stored context is only known to be a Context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // The reply is null at once. To learn what the user chose, call isExactAlarmAllowed again
        // afterwards.
        result.success(null)
    }
}
