package com.vellenex.visonicalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.vellenex.visonicalerts.push.BaseSoundNotificationService;
import com.vellenex.visonicalerts.start.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The application's start, through VellenexApplication as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();

    private SharedPreferences loginPrefs() {
        return host.app.getSharedPreferences("LOGIN_PREF", Context.MODE_PRIVATE);
    }

    private Object restoreInfo(String key) throws Exception {
        return ((JSONObject) host.send("boot", new JSONObject().put("type", "com.vellenex.user_app.LOAD_RESTORE_INFO"))).get(key);
    }

    @Test
    public void startSeedsTheDefaultHostAndStoresThePushToken() throws Exception {
        assertEquals("localhost", restoreInfo("host"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                host.call("application_preferences", "getPushNotificationToken", null));
    }

    @Test
    public void aNewDatabaseKeepsAStoredHost() throws Exception {
        new File(host.app.getFilesDir(), "default.realm").delete();
        loginPrefs().edit().putString("HOST_ADDRESS_PREF", "panels.example:8443").commit();
        host.app.onCreate();
        assertEquals("panels.example:8443", restoreInfo("host"));
    }

    @Test
    public void olderDatabaseIsMigratedKeepingItsPanels() throws Exception {
        File store = new File(host.app.getFilesDir(), "default.realm");
        Files.write(store.toPath(), ("{\"schemaVersion\":8,\"tables\":{\"PanelStatus\":"
                + "[{\"id\":1,\"panelId\":\"123456\",\"panelAlias\":\"Home\"}]}}").getBytes(StandardCharsets.UTF_8));
        host.app.onCreate();

        JSONObject list = (JSONObject) host.send("login", new JSONObject().put("type", "com.vellenex.user_app.LOAD_PANEL_LIST"));
        assertEquals("[{\"alias\":\"Home\",\"panel_serial\":\"123456\"}]", list.getJSONArray("panels").toString());
    }

    @Test
    public void notificationChannelsAreCreatedAndLegacyOnesDeleted() {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID", "Old", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(
                "com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID_NEW", "Old", NotificationManager.IMPORTANCE_LOW));
        host.app.onCreate();

        List<NotificationChannel> channels = manager.getNotificationChannels();
        Set<String> ids = new HashSet<>();
        for (NotificationChannel channel : channels) {
            ids.add(channel.getId());
        }
        assertEquals(Set.of("alarms", "geofence", "general", "alerts", "restore", "security_open_close",
                "camera_being_view", "camera_trouble", "home_device_on_off", "home_device_trouble", "online",
                "offline", "notice", "duress"), ids);
        NotificationChannel alarms = manager.getNotificationChannel("alarms");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarms.getImportance());
        assertEquals("android.resource://com.vellenex.VellenexAlert/" + R.raw.siren, String.valueOf(alarms.getSound()));
        assertTrue(alarms.shouldVibrate());
        assertArrayEquals(BaseSoundNotificationService.Companion.getSOS_VIBRATION_PATTERN(), alarms.getVibrationPattern());
        assertFalse(manager.getNotificationChannel("general").shouldVibrate());
        assertNull(manager.getNotificationChannel("com.vellenex.visonicalerts.ui.VellenexApplication.CHANNEL_ID"));
    }
}
