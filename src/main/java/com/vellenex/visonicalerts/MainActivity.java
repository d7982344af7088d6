/*
 * Hosts the Flutter UI and connects it to Android features through named platform channels on the
 * engine's binary messenger, covering login, boot-time data, SMS, media scanning, sharing, user
 * management, preferences, siren sound, assets, password hashing and geofencing. onCreate loads
 * the shared preferences singleton used by the login and boot handlers. configureFlutterEngine
 * registers a UI-displayed listener, the generated plugins and then every channel. A geofence
 * notification intent, whether it started the activity or arrived through onNewIntent, is
 * forwarded to Dart once Flutter reports its UI as displayed. Activity results go to the geofence
 * controller, and media shares go through a framework loader that downloads files before a chooser
 * opens.
 */
package com.vellenex.visonicalerts;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.vellenex.visonicalerts.data.flutterbridge.ApplicationPreferencesMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.AssetsMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.FlutterSirenMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.GeofenceMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.LoginMessageHandler;
import com.vellenex.visonicalerts.data.flutterbridge.MediaType;
import com.vellenex.visonicalerts.data.flutterbridge.ShareDataMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.UsersManagementMethodCallHandler;
import com.vellenex.visonicalerts.data.flutterbridge.geofence.GeofenceController;
import com.vellenex.visonicalerts.data.loader.MediaFileLoader;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.utils.ApplicationLanguageSettings;
import org.mindrot.jbcrypt.BCrypt;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FlutterFragmentActivity {

    /**
     * Log tag for this activity's own messages; the UI listener logs under a separate literal tag.
     */
    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * Intent action that the UI-displayed listener checks before asking Dart to prepare a geofence
     * panel from the "panel_id" extra.
     */
    public static final String ACTION_OPEN_GEOFENCE_NOTIFICATION =
            "com.vellenex.VellenexAlert.intent.action.OPEN_GEOFENCE_NOTIFICATION";

    /**
     * Channel names; a channel only connects if the Dart side opens one with the same name and a
     * matching codec (JSON for the two message channels, the standard method codec for the rest).
     */
    private static final String LOGIN_CHANNEL = "login";
    private static final String BOOT_CHANNEL = "boot";
    private static final String FLUTTER_SMS_CHANNEL = "flutter_sms";
    private static final String MEDIA_CHANNEL = "media_scanner";
    private static final String SHARE_CHANNEL = "share_media_data";
    private static final String USERS_MANAGEMENT_CHANNEL = "users_management";
    private static final String APPLICATION_PREFERENCES_CHANNEL = "application_preferences";
    private static final String GEOFENCE_CHANNEL = "geofence";
    private static final String ASSETS_CHANNEL = "assets";
    private static final String CRYPT_CHANNEL = "crypt";

    private static final String FLUTTER_SIREN_CHANNEL = "flutter_sound";
    /**
     * Assigned in onCreate and read by the login and boot handlers when Dart sends a message.
     */
    private ApplicationPrefs mApplicationPrefs;
    /**
     * Kept as a field so the UI-displayed listener can call Dart on it.
     */
    private MethodChannel geofenceChannel;
    /**
     * Stays null until initPlatformChannels runs, which is why onActivityResult checks it.
     */
    private GeofenceController geofenceController;
    private MethodChannel cryptChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, while devices whose is_tablet resource is true keep the
        // default orientation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplicationPrefs = ApplicationPrefs.Companion.getInstance(this);
    }

    /**
     * Does not call super, so the back key never finishes the activity here; it only asks the
     * Flutter navigator to pop its current route, and does nothing while no engine is attached.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (getFlutterEngine() != null) {
            getFlutterEngine().getNavigationChannel().popRoute();
        }
    }

    /**
     * Results go to the geofence controller so it can react to the prompt that asks the user to
     * turn on location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (geofenceController != null) {
            geofenceController.onTurnOnGPSResult(requestCode, resultCode, data);
        }
    }

    /**
     * The display listener is registered first, then the generated plugins, then this app's
     * channels, which also assign geofenceChannel for the listener to use.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getRenderer().addIsDisplayingFlutterUiListener(
                new FlutterUiDisplayListener() {
                    @Override
                    public void onFlutterUiDisplayed() {
                        Log.d("FlutterUiListener", "onFlutterUiDisplayed called");
                        // getIntent returns the newest intent because onNewIntent calls setIntent,
                        // so a notification tapped while the activity is running is also seen
                        // here.
                        Intent intent = getIntent();
                        if (intent == null) return;
                        String action = intent.getAction();
                        Bundle extras = intent.getExtras();

                        if (ACTION_OPEN_GEOFENCE_NOTIFICATION.equals(action) && extras != null) {
                            String panelId = extras.getString("panel_id");
                            if (panelId != null) {
                                // Sends the panel id string as the call argument; no result
                                // callback is passed, so any reply from Dart is ignored.
                                geofenceChannel.invokeMethod("prepareGeofencePanel", panelId);
                            }
                        }
                    }
                    @Override
                    public void onFlutterUiNoLongerDisplayed() {
                        Log.d("FlutterUiListener", "onFlutterUiNoLongerDisplayed called");
                    }
                }
        );

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        initPlatformChannels(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    /**
     * Only the crypt and geofence channels are stored in fields; the others stay reachable through
     * the handlers registered on the messenger.
     */
    private void initPlatformChannels(BinaryMessenger messenger) {
        initLoginMessageHandler(new BasicMessageChannel<>(messenger, LOGIN_CHANNEL, JSONMessageCodec.INSTANCE));
        initBootMessageHandler(new BasicMessageChannel<>(messenger, BOOT_CHANNEL, JSONMessageCodec.INSTANCE));
        new MethodChannel(messenger, FLUTTER_SMS_CHANNEL).setMethodCallHandler(this::onSendSmsMethodCallHandler);
        new MethodChannel(messenger, MEDIA_CHANNEL).setMethodCallHandler(this::onScanFileMethodCallHandler);

        MethodChannel shareChannel = new MethodChannel(messenger, SHARE_CHANNEL);
        ShareDataMethodCallHandler shareDataMethodCallHandler = new ShareDataMethodCallHandler();
        // The share handler calls back into this activity so that the download and share run with
        // an Activity context and its loader manager.
        shareDataMethodCallHandler.setOnMediaShareListener(this::downloadTempMediaAndShare);
        shareChannel.setMethodCallHandler(shareDataMethodCallHandler);

        new MethodChannel(messenger, USERS_MANAGEMENT_CHANNEL).setMethodCallHandler(new UsersManagementMethodCallHandler());
        new MethodChannel(messenger, APPLICATION_PREFERENCES_CHANNEL).setMethodCallHandler(new ApplicationPreferencesMethodCallHandler(this));
        new MethodChannel(messenger, FLUTTER_SIREN_CHANNEL).setMethodCallHandler(new FlutterSirenMethodCallHandler(this));
        new MethodChannel(messenger, ASSETS_CHANNEL).setMethodCallHandler(new AssetsMethodCallHandler(this));

        cryptChannel = new MethodChannel(messenger, CRYPT_CHANNEL);
        cryptChannel.setMethodCallHandler(this::cryptMethodCallHandler);

        geofenceChannel = new MethodChannel(messenger, GEOFENCE_CHANNEL);
        geofenceController = new GeofenceController(this);
        GeofenceMethodCallHandler geofenceMethodCallHandler = new GeofenceMethodCallHandler(geofenceController);
        geofenceChannel.setMethodCallHandler(geofenceMethodCallHandler);
    }

    /**
     * Method names match without regard to case. "hashpw" returns a BCrypt hash built with a new
     * random salt from gensalt, so the same password gives a different hash on each call.
     * "checkpw" returns a boolean. Any exception from either call is reported to Dart with the
     * same "get_hash_error" code.
     */
    private void cryptMethodCallHandler(MethodCall call, MethodChannel.Result result) {
        if ("hashpw".equalsIgnoreCase(call.method)) {
            String password = call.argument("password");
            try {
                result.success(BCrypt.hashpw(password, BCrypt.gensalt()));
            } catch (Exception e) {
                e.printStackTrace();
                result.error("get_hash_error", "Error during get hash.", null);
            }
        } else if ("checkpw".equalsIgnoreCase(call.method)) {
            String password = call.argument("password");
            String storedPasswordHash = call.argument("storedPasswordHash");
            try {
                result.success(BCrypt.checkpw(password, storedPasswordHash));
            } catch (Exception e) {
                e.printStackTrace();
                result.error("get_hash_error", "Error during get hash.", null);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * On login the panel id from Dart is stored in preferences; the reply object passed to the
     * listener is not used here.
     */
    private void initLoginMessageHandler(BasicMessageChannel<Object> messageChannel) {
        LoginMessageHandler loginMessageHandler = new LoginMessageHandler(this);
        loginMessageHandler.setOnLoginListener(new LoginMessageHandler.OnLoginListener() {
            @Override
            public void login(String panelId, BasicMessageChannel.Reply<Object> reply) {
                mApplicationPrefs.setPanelId(panelId);
            }

            @Override
            public void logout() {

            }
        });
        messageChannel.setMessageHandler(loginMessageHandler);
    }

    /**
     * The "type" field chooses the action, compared without regard to case; optString gives an
     * empty string when the field is missing, so such a message matches no branch.
     */
    private void initBootMessageHandler(BasicMessageChannel<Object> messageChannel) {
        messageChannel.setMessageHandler((message, reply) -> {
            if (message instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) message;
                String type = jsonObject.optString("type");
                // Replies with the stored email, user token, host address and server version so
                // that Dart can restore a session.
                if ("com.vellenex.user_app.LOAD_RESTORE_INFO".equalsIgnoreCase(type)) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("email", mApplicationPrefs.getEmail());
                    data.put("user_token", mApplicationPrefs.getUserToken());
                    data.put("host", mApplicationPrefs.getHostAddress());
                    data.put("version", mApplicationPrefs.getServerVersion());
                    reply.reply(new JSONObject(data));
                } else if ("com.vellenex.user_app.LOAD_APP_LOCALE".equalsIgnoreCase(type)) {
                    // Replies with the active locale in the form built by stringifyLocale, plus
                    // whether the system default locale is in use.
                    boolean isSystemDefaultLocaleUsed = ApplicationLanguageSettings.Localization.isSystemDefaultLocaleUsed(this);
                    Locale locale = ApplicationLanguageSettings.Localization.getActiveLocale(this);
                    Map<String, Object> data = new HashMap<>();
                    data.put("locale", stringifyLocale(locale));
                    data.put("isSystemDefaultLocaleUsed", isSystemDefaultLocaleUsed);
                    reply.reply(new JSONObject(data));
                } else if ("com.vellenex.user_app.SET_APP_LOCALE".equalsIgnoreCase(type)) {
                    // Stores the requested locale; no reply is sent for this type.
                    String locale = jsonObject.optString("locale");
                    ApplicationLanguageSettings.Localization.setActiveLocale(this, locale);
                } else if ("com.vellenex.user_app.WAIT_FOREGROUND".equalsIgnoreCase(type)) {
                    // Replies true as soon as the message arrives.
                    reply.reply(true);
                }
            }
        });
    }

    /**
     * Only the "test" variant gets a different order. For language en, country US and variant test
     * this returns "en_test_US", while Locale.toString would give "en_US_test"; other locales use
     * toString unchanged.
     */
    private String stringifyLocale(Locale locale) {
        if ("test".equals(locale.getVariant())) {
            return locale.getLanguage() + "_" + locale.getVariant() + "_" + locale.getCountry();
        }
        return locale.toString();
    }

    private void onScanFileMethodCallHandler(MethodCall call, MethodChannel.Result result) {
        if ("scanFile".equalsIgnoreCase(call.method)) {
            String path = call.argument("path");
            // A missing or empty "path" argument is rejected before the scanner is started.
            if (path == null || path.isEmpty()) {
                result.error("invalid_argument", "File path is required", null);
            } else {
                // The Dart call completes only when the scanner callback fires. The uri it returns
                // is ignored. The callback runs on a background thread, and Flutter takes replies
                // only on the main thread.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, (scannedPath, uri) -> {
                    runOnUiThread(() -> result.success("scanned"));
                });
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Opens the device's SMS composer instead of sending directly, so "sent" means only that the
     * composer was launched. The recipients string goes into the smsto: URI unchanged, and when it
     * is empty the composer opens with no recipient. If no activity can handle the intent, Dart
     * gets "device_not_capable".
     */
    private void onSendSmsMethodCallHandler(MethodCall call, MethodChannel.Result result) {
        if ("sendSMS".equalsIgnoreCase(call.method)) {
            String recipients = call.argument("recipients");
            String message = call.argument("message");
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.putExtra("sms_body", message);
            if (TextUtils.isEmpty(recipients)) {
                intent.setData(Uri.parse("smsto:"));
            } else {
                intent.setData(Uri.parse("smsto:" + recipients));
            }
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                result.success("sent");
            } else {
                result.error("device_not_capable", "The current device is not capable of sending text messages.", null);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Loader id 0 is always used, so restartLoader drops any earlier share still loading with that
     * id and starts a new one. The URL list is copied into an ArrayList because Bundle stores only
     * that list type.
     */
    private void downloadTempMediaAndShare(List<String> urls, String name, MediaType mediaType) {
        final Bundle args = new Bundle();
        args.putStringArrayList(MediaFileLoader.MEDIA_URL, new ArrayList<>(urls));
        args.putString(MediaFileLoader.MEDIA_NAME, name);
        getLoaderManager().restartLoader(0, args, new LoaderManager.LoaderCallbacks<List<String>>() {
            @Override
            public Loader<List<String>> onCreateLoader(int id, Bundle loaderArgs) {
                // Uses the captured args bundle, which is the same one passed to restartLoader.
                return new MediaFileLoader(MainActivity.this, args);
            }

            @Override
            public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
                // A null result from the loader is only logged, and nothing is shared.
                if (data == null) {
                    Log.d(TAG, "data is null");
                    return;
                }

                // Only VIDEO and IMAGE open a chooser; any other media type ends the share without
                // a result.
                switch (mediaType) {
                    case VIDEO:
                        runShareMediaIntent("video/*", data);
                        break;
                    case IMAGE:
                        runShareMediaIntent("image/*", data);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoaderReset(Loader<List<String>> loader) {
            }
        });
    }

    /**
     * The loader can finish after the user has left, so a finishing or destroyed activity skips
     * the chooser instead of starting it.
     */
    private void runShareMediaIntent(String type, List<String> filePaths) {
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "can't run Intent");
            return;
        }
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (String filePath : filePaths) {
            // Each downloaded path becomes a content URI so that other apps can read it without
            // direct file access.
            imageUris.add(getUriForFile(this, new File(filePath)));
        }

        Intent shareIntent = new Intent();
        // SEND_MULTIPLE with an EXTRA_STREAM list is used even for a single file, so one code path
        // handles every count.
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType(type);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // A null title shows the chooser with the system's default heading.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * The authority string must match the FileProvider declared in the app manifest, and
     * FileProvider throws IllegalArgumentException for a file outside its configured paths.
     */
    private Uri getUriForFile(Context applicationContext, File filePath) {
        return FileProvider.getUriForFile(applicationContext, "com.vellenex.VellenexAlert.fileprovider", filePath);
    }

    /**
     * Replacing the stored intent lets the UI-displayed listener read the latest notification
     * action and extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

}
