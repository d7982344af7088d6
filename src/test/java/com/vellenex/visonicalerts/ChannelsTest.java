/*
 * Drives the remaining method channels through Host.call and checks the answers and the side
 * effects Host records. Each test covers one channel: password hashing, the SMS composer, the
 * media scanner, sharing downloaded media, per-panel user names, notification channels and
 * settings, stored panel output settings, bundled text assets, and back navigation. Failures come
 * back as FlutterError objects, read through their code. Started activities are read through
 * Host.lastStartedActivity, which is cleared after each read so that a later check can tell when
 * nothing was started.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.vellenex.visonicalerts.start.Host;

import io.flutter.plugin.common.StandardMethodCodec.FlutterError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The other channels, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private final Host host = new Host();

    /**
     * Casts the answer, so it throws ClassCastException when the call succeeded instead of
     * failing.
     */
    private static String code(Object answer) {
        return ((FlutterError) answer).code;
    }

    /**
     * Clearing the field after reading it means a later null really shows that the next call
     * started no activity. The share test relies on this after the server stops.
     */
    private Intent lastStarted() {
        Intent started = host.lastStartedActivity;
        host.lastStartedActivity = null;
        return started;
    }

    @Test
    public void cryptHashesAndChecks() {
        Object hash = host.call("crypt", "hashpw", Map.of("password", "secret"));
        // The hash returned by hashpw is passed back in unchanged as storedPasswordHash. Checking
        // the same password against it must answer true.
        assertEquals(true, host.call("crypt", "checkpw", Map.of("password", "secret", "storedPasswordHash", hash)));
        // If storedPasswordHash is left out, checkpw answers get_hash_error rather than false.
        assertEquals("get_hash_error", code(host.call("crypt", "checkpw", Map.of("password", "secret"))));
    }

    @Test
    public void sendSmsOpensTheComposerOrSaysTheDeviceCannot() {
        assertEquals("sent", host.call("flutter_sms", "sendSMS", Map.of("recipients", "5551234", "message", "Arm")));
        // Host.describe flattens the intent into action, data and extras. The recipient goes into
        // the smsto data and the message text into sms_body.
        assertEquals("android.intent.action.SENDTO data=smsto:5551234 sms_body=Arm", Host.describe(lastStarted()));
        // Removing the SMS app from the shadow package manager leaves no activity to handle the
        // intent. The call then answers device_not_capable instead of starting anything.
        shadowOf(host.app.getPackageManager()).removeActivity(Host.SMS_APP);
        assertEquals("device_not_capable", code(host.call("flutter_sms", "sendSMS", Map.of("message", "Arm"))));
    }

    @Test
    public void scanFileAnswersWhenScanned() {
        assertEquals("scanned", host.call("media_scanner", "scanFile", Map.of("path", "/sdcard/a.jpg")));
        // An empty path is rejected before any scan.
        assertEquals("invalid_argument", code(host.call("media_scanner", "scanFile", Map.of("path", ""))));
    }

    @Test
    public void shareDownloadsTheMediaThenOpensTheChooser() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the URLs.
        HttpServer server = Host.webServer(0);
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            Map<String, Object> images = Map.of("type", "networkImage", "values", List.of(base + "a.jpg", base + "b.jpg"));
            // The share call answers null. The chooser intent is the started activity, and it
            // wraps the actual share intent in EXTRA_INTENT.
            assertEquals(null, host.call("share_media_data", "share", images));
            Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals("image/*", share.getType());
            ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Each download is saved under its URL's file name in shared_media and exposed through
            // the app's file provider authority. Order follows the values list, so index 1 is
            // b.jpg.
            assertEquals(Uri.parse("content://com.vellenex.VellenexAlert.fileprovider/shared_media/b.jpg"), uris.get(1));
            // The test web server answers "media at " plus the request path, so this confirms the
            // bytes in the cache file came from the download.
            assertEquals("media at /a.jpg", new String(Files.readAllBytes(
                    new File(host.app.getCacheDir(), "shared_media/a.jpg").toPath()), StandardCharsets.UTF_8));

            // For a video, the name argument replaces the file name and keeps the URL's extension,
            // so clip plus v.mp4 gives clip.mp4.
            host.call("share_media_data", "share", Map.of("type", "networkVideo", "values", List.of(base + "v.mp4"), "name", "clip"));
            share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("video/*", share.getType());
            assertEquals("[content://com.vellenex.VellenexAlert.fileprovider/shared_media/clip.mp4]",
                    String.valueOf(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so this download fails. No chooser may be started, which
        // the cleared lastStartedActivity shows as null.
        host.call("share_media_data", "share", Map.of("type", "networkImage", "values", List.of(base + "gone.jpg")));
        assertEquals("a failed download shares nothing", null, lastStarted());
    }

    @Test
    public void shareRejectsUnknownTypesAndEmptyValues() {
        assertEquals("UNKNOWN_TYPE", code(host.call("share_media_data", "share", Map.of("type", "file", "values", List.of("x")))));
        assertEquals("WRONG_ARGUMENT", code(host.call("share_media_data", "share", Map.of("type", "networkImage", "values", List.of()))));
        // Arguments that are a list instead of a map are rejected with the same code as empty
        // values.
        assertEquals("WRONG_ARGUMENT", code(host.call("share_media_data", "share", List.of("x"))));
    }

    @Test
    public void usersAreNamedPerPanel() throws Exception {
        assertEquals(null, host.call("users_management", "setUserName", Map.of("panelId", "123456", "userId", 3, "name", "Guest")));
        host.call("users_management", "setUserName", Map.of("panelId", "123456", "userId", 1, "name", "Owner"));
        // Setting a name for an id that already exists on the panel replaces Guest with Nanny and
        // does not add a second entry.
        host.call("users_management", "setUserName", Map.of("panelId", "123456", "userId", 3, "name", "Nanny"));
        host.call("users_management", "setUserName", Map.of("panelId", "654321", "userId", 2, "name", "Other"));
        // An empty name leaves no entry for user 4 in the list below.
        host.call("users_management", "setUserName", Map.of("panelId", "123456", "userId", 4, "name", ""));
        JSONArray users = new JSONArray((String) host.call("users_management", "getUsersForPanel", Map.of("panelId", "123456")));
        // Only panel 123456's users appear. Panel 654321's user is kept apart, and user 4 is
        // missing because its name was empty.
        assertEquals("[{\"name\":\"Nanny\",\"id\":3},{\"name\":\"Owner\",\"id\":1}]", users.toString());
        assertEquals("WRONG_ARGUMENT", code(host.call("users_management", "getUsersForPanel", Map.of())));
        // setUserName without a userId is rejected.
        assertEquals("WRONG_ARGUMENT", code(host.call("users_management", "setUserName", Map.of("panelId", "1", "name", "X"))));
    }

    @Test
    public void notificationChannelsAndSettingsAreReported() throws Exception {
        List<?> channels = (List<?>) host.call("application_preferences", "getNotificationChannels", null);
        // Both the channel list and the push settings hold 14 entries, one per notification
        // channel. Each channel entry is a JSON string parsed here.
        assertEquals(14, channels.size());
        JSONObject alarms = null;
        for (Object channel : channels) {
            JSONObject json = new JSONObject((String) channel);
            if ("alarms".equals(json.getString("id"))) alarms = json;
        }
        assertEquals("Alarms", alarms.getString("name"));
        assertTrue(alarms.getBoolean("vibration"));
        // vibration, enabled and silent are read as booleans from each channel entry.
        assertEquals(true, alarms.getBoolean("enabled"));
        assertEquals(false, alarms.getBoolean("silent"));

        JSONObject settings = new JSONObject((String) host.call("application_preferences", "getPushNotificationsSettings", null));
        assertEquals(14, settings.getJSONArray("pushNotificationSetting").length());
        assertEquals(true, host.call("application_preferences", "isNotificationChannelsAvailable", null));
        assertEquals(true, host.call("application_preferences", "isNotificationChannelEnabled", Map.of("id", "alarms")));
        // An unknown channel id answers false rather than an error.
        assertEquals(false, host.call("application_preferences", "isNotificationChannelEnabled", Map.of("id", "nope")));
        assertEquals(true, host.call("application_preferences", "openChannelSettings", Map.of("id", "alarms")));
        Intent settingsScreen = lastStarted();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", settingsScreen.getAction());
        assertEquals("alarms", settingsScreen.getStringExtra("android.provider.extra.CHANNEL_ID"));
    }

    @Test
    public void pgmSettingsSavedUnderThePanelIdAsGivenAreReadAndCleared() {
        // The preference file name joins the package name, "_preferences", and the String.hashCode
        // of the host and of the serial. The serial's mixed case is kept as given, so a changed
        // case would give a different file.
        SharedPreferences prefs = host.app.getSharedPreferences(host.app.getPackageName() + "_preferences"
                + "panels.example".hashCode() + "a1B2c3".hashCode(), Context.MODE_PRIVATE);
        // Keys follow the pattern zone_icon and zone_comment. The unrelated "other" key must
        // survive clearing.
        prefs.edit().putInt("5_icon", 44444).putInt("6_icon", 1).putString("5_comment", "Porch").putString("other", "kept").commit();
        Map<String, Object> panel = Map.of("host", "panels.example", "serial", "a1B2c3");
        // Only zone 5 shows up. The 6_icon entry with value 1 adds no type, and the comment
        // becomes the description.
        assertEquals("{\"types\":{\"5\":\"light\"},\"descriptions\":{\"5\":\"Porch\"}}",
                host.call("application_preferences", "getPGMSettingsForPanel", panel));
        assertEquals(null, host.call("application_preferences", "clearPGMSettingsForPanel", panel));
        assertEquals("{}", host.call("application_preferences", "getPGMSettingsForPanel", panel));
        // Clearing removes only the zone keys and leaves "other" in the same file.
        assertEquals("kept", prefs.getString("other", null));
        // Without a host argument the read is rejected with WRONG_ARGUMENT.
        assertEquals("WRONG_ARGUMENT", code(host.call("application_preferences", "getPGMSettingsForPanel", Map.of("serial", "123456"))));
    }

    @Test
    public void assetsServeTheBundledTexts() {
        assertTrue(((String) host.call("assets", "loadString", Map.of("key", "eula"))).startsWith("End user licence agreement"));
        assertTrue(((String) host.call("assets", "loadString", Map.of("key", "privacy_policy"))).startsWith("Privacy policy"));
        // A key with no bundled text answers NOT_FOUND.
        assertEquals("NOT_FOUND", code(host.call("assets", "loadString", Map.of("key", "manual"))));
    }

    @Test
    public void backPopsTheFlutterRoute() {
        host.back();
        assertEquals("popRoute", host.callsToDart.get(0).method);
        assertEquals("to Dart on flutter/navigation: popRoute null", host.events.get(host.events.size() - 1));
        // Back is handed to Flutter as popRoute on the flutter/navigation channel, so the activity
        // does not finish itself.
        assertFalse(host.main.get().isFinishing());
    }
}
