/*
 * Sets up app-wide state at process start. It configures Realm with a schema version, a migration
 * and first-run seeding, and makes it the default. It then fetches the push token in the
 * background and saves it in the app preferences. Finally it creates the notification channels. On
 * first creation the seeding callback adds panel records from a named string array and, if none is
 * stored, writes a default host into LOGIN_PREF.
 */
package com.vellenex.visonicalerts.ui;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.vellenex.visonicalerts.data.dao.PanelStatusDAO;
import com.vellenex.visonicalerts.data.dao.RealmPanelStatusDAO;
import com.vellenex.visonicalerts.data.databasemodel.migration.RealmMigrationStrategy;
import com.vellenex.visonicalerts.data.databasemodel.migration.Utils;
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.push.NotificationChannelManager;

import io.flutter.app.FlutterApplication;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Vector;

/**
 * this is THE application state holder class.
 */

public class VellenexApplication extends FlutterApplication {
    /**
     * Realm schema version; Realm runs RealmMigrationStrategy when an existing database has an
     * older version.
     */
    public static final int CURRENT_DB_VERSION = 9;

    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);

        final RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(CURRENT_DB_VERSION)
                .allowWritesOnUiThread(true)
                .migration(new RealmMigrationStrategy(this))
                .initialData(this::fillDbInitialData)
                .build()
        ;
        Realm.setDefaultConfiguration(configuration);
        // Opening and closing the default instance at once forces the database to be opened now.
        // Any migration or initial data therefore runs during startup, not on first use.
        Realm.getDefaultInstance().close();

        // Get the push token and store it
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Runs asynchronously after onCreate returns; on failure no token is written.
            if (!task.isSuccessful()) {
                Log.w("VellenexApplication", "getInstanceId failed", task.getException());
                return;
            }
            final String token = task.getResult();
            Log.d("VellenexApplication", "Push token received");
            ApplicationPrefs.Companion.getInstance(this).setGcmToken(token);
        });

        createNotificationChannel();
    }

    /**
     * Realm calls this only when the database file is first created, inside its write transaction.
     */
    private void fillDbInitialData(final Realm realm) {
        // fill the base panels
        final PanelStatusDAO panelStatusDAO = new RealmPanelStatusDAO();
        for (final String panel : Utils.getArray(this, "kPanelNames")) {
            // Blank entries are skipped; each name serves as both arguments to initPanel.
            if (!panel.isEmpty())
                panelStatusDAO.initPanel(realm, panel, panel);
        }

        // setting a default host/url
        final SharedPreferences sharedPreferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        String hostAddressPref = sharedPreferences.getString("HOST_ADDRESS_PREF", null);
        // A host that is already stored and not empty is kept as it is.
        if (hostAddressPref == null || hostAddressPref.isEmpty()) {
            final Vector<String> hosts = Utils.getArray(this, "kHostAddresses");
            // With an empty host array nothing is written, so the preference stays missing or
            // empty.
            if (!hosts.isEmpty()) {
                if (hosts.size() > 0)
                    sharedPreferences.edit().putString("HOST_ADDRESS_PREF", hosts.get(0)).commit(); // there's no hostAddress stored, setting the first one available in the literal arrays
                else
                    sharedPreferences.edit().putString("HOST_ADDRESS_PREF", "").commit(); // there's no hostAddress available
            }
        }
    }

    /**
     * Create the NotificationChannels, but only on API 26+
     */
    private void createNotificationChannel() {
        // Notification channels exist from API 26 on; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannelManager.initChannels(this, notificationManager);
            }
        }
    }
}
