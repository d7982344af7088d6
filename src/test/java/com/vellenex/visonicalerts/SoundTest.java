/*
 * Checks the flutter_sound channel with SirenService and the ringtone activity. playAudio starts
 * the service, and host.runServices runs it into a looping, vibrating foreground siren on the
 * alarms channel. stop or a four-minute timeout ends it. The exact-alarm calls and the ringtone
 * activity's preview and done calls are covered too. Done copies the chosen bundled sound into
 * external media storage, or returns the default notification URI.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.vellenex.visonicalerts.push.SirenService;
import com.vellenex.visonicalerts.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The flutter_sound channel with SirenService, and RingtoneGeneratorActivity. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private final Host host = new Host();

    private Vibrator vibrator() {
        return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void playSiren() throws Exception {
        // playAudio answers null at once. The service only runs after runServices processes the
        // pending start.
        assertEquals(null, host.call("flutter_sound", "playAudio", null));
        host.runServices();
    }

    @Test
    public void sirenPlaysInTheForegroundUntilStopped() throws Exception {
        playSiren();
        SirenService siren = (SirenService) host.service(SirenService.class);
        assertEquals("alarms", shadowOf(siren).getLastForegroundNotification().getChannelId());
        MediaPlayer player = Host.playerOf(siren);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // The player's source is the raw siren resource, addressed by an android.resource URI with
        // the package name and the resource id.
        assertEquals(DataSource.toDataSource(host.app,
                Uri.parse("android.resource://com.vellenex.VellenexAlert/" + R.raw.siren)), shadowOf(player).getDataSource());
        assertTrue(shadowOf(vibrator()).isVibrating());

        host.call("flutter_sound", "stop", null);
        // A second runServices is needed for the stop request to reach the service.
        host.runServices();
        assertTrue(host.events.contains("service SirenService stopped"));
        assertTrue(shadowOf(siren).isForegroundStopped());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void sirenStopsItselfAfterFourMinutes() throws Exception {
        playSiren();
        // After 239 seconds the service must still run. One more second reaches 240 seconds, and
        // it stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(239));
        // settle and runServices must follow each clock advance so that the timed stop is
        // delivered and processed.
        host.settle();
        host.runServices();
        assertFalse(host.events.contains("service SirenService stopped"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        host.runServices();
        assertTrue(host.events.contains("service SirenService stopped"));
    }

    @Test
    public void exactAlarmPermissionAndItsSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The answer mirrors AlarmManager.canScheduleExactAlarms as set on the shadow.
        assertEquals(true, host.call("flutter_sound", "isExactAlarmAllowed", null));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, host.call("flutter_sound", "isExactAlarmAllowed", null));
        assertEquals(null, host.call("flutter_sound", "openAlarmSettings", null));
        assertTrue(host.events.contains(
                "activity started: android.settings.REQUEST_SCHEDULE_EXACT_ALARM data=package:com.vellenex.VellenexAlert"));
        // pause is not among the handled methods and answers Host.NOT_IMPLEMENTED.
        assertEquals(Host.NOT_IMPLEMENTED, host.call("flutter_sound", "pause", null));
    }

    @Test
    public void ringtoneDoneCopiesTheChosenSoundAndReturnsItsMediaUri() throws Exception {
        // Preview answers nothing and leaves the activity open.
        assertEquals("previews answer nothing", Host.NO_ANSWER, host.callRingtone("preview", "strong"));
        assertFalse(host.ringtone.get().isFinishing());

        // The done arguments are the sound name and a length in seconds. strong with 5 selects
        // strong_alarm_sound_5s.ogg.
        assertEquals(null, host.callRingtone("done", List.of("strong", 5)));
        Activity activity = host.ringtone.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals("content", picked.getScheme());
        // The copy goes into the first external media directory under the asset's own name and
        // must match the asset byte for byte.
        File copy = new File(activity.getExternalMediaDirs()[0], "strong_alarm_sound_5s.ogg");
        try (InputStream asset = activity.getAssets().open("strong_alarm_sound_5s.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void ringtoneDoneWithTheDefaultSoundReturnsTheDefaultNotificationUri() {
        host.callRingtone("done", List.of("default", 2));
        Intent result = shadowOf(host.ringtone.get()).getResultIntent();
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        // The default sound maps to the system default notification URI, and the media directory
        // stays empty.
        assertEquals("nothing is copied", 0, host.ringtone.get().getExternalMediaDirs()[0].list().length);
    }
}
