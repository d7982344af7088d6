/*
 * Hosts a Flutter screen where the user picks an alarm sound and a duration, then returns the
 * choice to the calling activity as a ringtone Uri. onCreate prepares a SoundPool with the
 * previewable sounds. provideFlutterEngine starts the Dart entrypoint and installs a method
 * channel: "preview" plays a sound, and "done" runs through returnResult, copyAlarmSound and the
 * media scanner to setResultAndFinish. soundPool and soundsMap are filled in onCreate and read by
 * the channel handler; soundPool is released in onDestroy.
 */
package com.vellenex.ringtone_generator_android

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

class RingtoneGeneratorActivity : FlutterActivity() {

    companion object {
        private const val TAG = "RingtoneGenerator"

        private const val DEFAULT_SOUND = "default"
        private const val STRONG = "strong"
    }

    private lateinit var soundPool: SoundPool

    // key=sound name, value=soundId
    // value is null when using default ringtone
    private val soundsMap = mutableMapOf<String, Int?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Media usage with music content plays previews on the media volume stream, not the ringer
        // or alarm stream.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .build()

        // Only the 2-second asset is loaded for preview, whatever duration is chosen later. load
        // returns an id at once while decoding goes on in the background, so a play call made very
        // early may be silent.
        soundsMap[STRONG] = soundPool.load(assets.openFd("strong_alarm_sound_2s.ogg"), 1)
        soundsMap[DEFAULT_SOUND] = null
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }

    /**
     * Copies the asset that matches name and duration into the app's first external media
     * directory, then asks the media scanner to index it so the callback receives a content Uri.
     * With name "strong" and duration 5 the file is strong_alarm_sound_5s.ogg. Any other name
     * gives no file, no scan and no callback.
     */
    private fun copyAlarmSound(
        name: String,
        duration: Int,
        callback: MediaScannerConnection.OnScanCompletedListener?,
    ) {
        val assetsFilename: String? =
            when (name) {
                STRONG -> "strong_alarm_sound_${duration}s.ogg"
                else -> null
            }
        if (assetsFilename != null) {
            val destDir = this.externalMediaDirs.first()
            val dest = File(destDir, assetsFilename)
            // An existing copy is reused as is, so a file written earlier is never overwritten.
            if (!dest.exists()) {
                assets.open(assetsFilename).use { input -> FileOutputStream(dest).use { input.copyTo(it) } }
            }
            // The scan runs even when the file already existed, so the callback is reached on
            // every call that produced a file name.
            MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), null, callback)
        }
    }

    /**
     * Creates a new engine group and runs runGenerateRingtone from the named Dart library instead
     * of main. It then registers plugins and installs the result channel before handing the engine
     * to the activity.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val flutterEngineGroup = FlutterEngineGroup(applicationContext)
        val dartEntrypoint = DartExecutor.DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "package:ringtone_generator_android/ringtone_generator_ui.dart",
            "runGenerateRingtone",
        )
        val flutterEngine = flutterEngineGroup.createAndRunEngine(this, dartEntrypoint)
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor,
            "com.vellenex.ringtone_generator_result"
        ).setMethodCallHandler { call, result ->
            Log.d(TAG, call.method)

            when (call.method) {
                "preview" -> {
                    val name = call.arguments as String
                    // The default choice has no SoundPool id, so the system default notification
                    // sound is played directly.
                    if (name == DEFAULT_SOUND) {
                        RingtoneManager.getRingtone(
                            context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        ).play()
                    } else {
                        // A name with no loaded id plays nothing.
                        soundsMap[name]?.let { soundId ->
                            soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
                        }
                    }
                }
                "done" -> {
                    // Dart must send a two-element list of a String name and an Int duration; any
                    // other shape throws a cast error here.
                    val args = call.arguments as List<*>
                    val name = args[0]
                    val duration = args[1]
                    returnResult(name as String, duration as Int)
                    // Dart gets its reply at once, while the activity result is set later, after
                    // the copy and scan finish.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        return flutterEngine
    }

    /**
     * The default choice returns the system notification Uri immediately. Other names go through
     * copyAlarmSound and return the Uri the scanner reports.
     */
    private fun returnResult(name: String, selectedDuration: Int) {
        if (name == DEFAULT_SOUND) {
            val defaultUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            setResultAndFinish(defaultUrl!!)
        } else {
            copyAlarmSound(name, selectedDuration) { path, soundUri ->
                Log.d(TAG, "Set result for $path with $soundUri")
                setResultAndFinish(soundUri!!)
            }
        }
    }

    private fun setResultAndFinish(soundUri: Uri) {
        val intent = Intent()
        // EXTRA_RINGTONE_PICKED_URI is the key that ringtone-picker callers read the chosen Uri
        // from.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, soundUri)
        setResult(RESULT_OK, intent)
        finish()
    }
}
