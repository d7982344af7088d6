package com.vellenex.visonicalerts.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.firebase.messaging.RemoteMessage;
import com.vellenex.ringtone_generator_android.RingtoneGeneratorActivity;
import com.vellenex.visonicalerts.MainActivity;
import com.vellenex.visonicalerts.push.BaseSoundNotificationService;
import com.vellenex.visonicalerts.push.RegisterFirebase;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the hosts' part around the app under Robolectric: Android starts the application and
 * MainActivity; this class plays the Dart side of the channels, FCM, Play services' geofence
 * reports, the user (taps, Back, the turn-on-GPS answer) and Android running started services. The
 * device grants the location and notification permissions, has GPS off and no position until GPS
 * is turned on, has an SMS app and an external media volume, plays any sound and scans media
 * (HostMediaScanner); a web server on loopback serves media (webServer). Everything the app does
 * that a person or Dart would see is added to {@link #events} as a line of text.
 */
public final class Host {
    /** The answer to a message or call that the app has not answered. */
    public static final Object NO_ANSWER = "(no answer)";
    /** The answer to a method call that the app does not implement. */
    public static final Object NOT_IMPLEMENTED = "(not implemented)";
    public static final ComponentName SMS_APP = new ComponentName("org.example.sms", "org.example.sms.Compose");
    public static final double LATITUDE = 48.8584;
    public static final double LONGITUDE = 2.2945;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> events = new ArrayList<>();
    public final List<MethodCall> callsToDart = new ArrayList<>();
    public final ActivityController<MainActivity> main;
    public ActivityController<RingtoneGeneratorActivity> ringtone;
    public Notification lastNotification;
    public Intent lastStartedActivity;

    private final Set<Notification> seenNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Intent> startedServices = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ServiceController<RegisterFirebase> fcm;
    private Intent gpsRequest;
    private boolean ringtoneFinished;
    private int startId;

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SMS_APP);
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SMS_APP, sms);
        ShadowEnvironment.addExternalDir("media-volume");
        // Each sound lasts ten minutes: Robolectric's player keeps re-posting the end of a looping
        // sound at the same instant, so no looping sound may end while the clock is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Loaders download on the calling thread, so a share completes within the line that asked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class);
        main.create();
        listenAsDart(main.get().getFlutterEngine().getDartExecutor());
        main.start().postCreate(null).resume().visible();
        settle();
    }

    /** A web server on loopback (port 0: any free one); each path answers with a few bytes naming it. */
    public static HttpServer webServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("media at " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A JSON message from Dart; the decoded reply, or NO_ANSWER. */
    public Object send(String channel, Object message) {
        Object[] answer = {NO_ANSWER};
        dart().sendFromDart(channel, JSONMessageCodec.INSTANCE.encodeMessage(message), reply -> {
            answer[0] = JSONMessageCodec.INSTANCE.decodeMessage(reply);
            events.add("reply " + channel + ": " + answer[0]);
        });
        settle();
        return answer[0];
    }

    /** A method call from Dart; the result, a FlutterError, NOT_IMPLEMENTED or NO_ANSWER. */
    public Object call(String channel, String method, Object arguments) {
        return call(dart(), channel, method, arguments);
    }

    /** A method call on RingtoneGeneratorActivity's channel; the activity starts on first use. */
    public Object callRingtone(String method, Object arguments) {
        if (ringtone == null) {
            ringtone = Robolectric.buildActivity(RingtoneGeneratorActivity.class,
                    new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup();
            events.add("activity RingtoneGeneratorActivity started");
        }
        return call(ringtone.get().getFlutterEngine().getDartExecutor(),
                "com.vellenex.ringtone_generator_result", method, arguments);
    }

    private Object call(DartExecutor executor, String channel, String method, Object arguments) {
        Object[] answer = {NO_ANSWER};
        StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
        executor.sendFromDart(channel, codec.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            answer[0] = reply == null ? NOT_IMPLEMENTED : codec.decodeEnvelope(reply);
            events.add("reply " + channel + " " + method + ": " + text(answer[0]));
        });
        settle();
        return answer[0];
    }

    /** FCM hands RegisterFirebase a message. */
    public void push(Map<String, String> data, RemoteMessage.Notification notification) {
        firebase().onMessageReceived(new RemoteMessage(data, notification));
        settle();
    }

    /** FCM hands RegisterFirebase a new token. */
    public void token(String token) {
        firebase().onNewToken(token);
        settle();
    }

    /** Play services reports a transition of the geofence added under that request id. */
    public void geofence(boolean enter, String requestId) throws Exception {
        int transition = enter ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if (!GeofencingClient.reportTransition(app, requestId, transition)) {
            events.add("no geofence " + requestId);
        }
        settle();
    }

    /** The user leaves the app, then taps the last notification posted. */
    public void tap() throws Exception {
        main.pause().stop();
        lastNotification.contentIntent.send();
        settle();
    }

    public void back() {
        main.get().onBackPressed();
        settle();
    }

    /**
     * The user comes back from the location settings, which answer RESULT_CANCELED either way; with
     * ok, GPS is now on and the device then gets a fix.
     */
    public void gps(boolean ok) {
        if (ok) {
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        if (gpsRequest == null) {
            events.add("no turn-on-GPS request");
        } else {
            shadowOf(main.get()).receiveResult(gpsRequest, Activity.RESULT_CANCELED, null);
            gpsRequest = null;
        }
        settle();
        if (ok) {
            fix();
        }
    }

    /** GPS finds the device at LATITUDE, LONGITUDE. */
    public void fix() {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(LATITUDE);
        position.setLongitude(LONGITUDE);
        shadowOf(locationManager()).simulateLocation(position);
        settle();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Android runs the services that were started, in order. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        while (!startedServices.isEmpty()) {
            Intent intent = startedServices.remove(0);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            Service service = controller.get();
            String simpleName = service.getClass().getSimpleName();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
                events.add("service " + simpleName + " stopped");
            } else {
                Notification foreground = shadowOf(service).getLastForegroundNotification();
                MediaPlayer player = playerOf(service);
                Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                events.add("service " + simpleName + " running"
                        + (foreground == null ? "" : ", in the foreground on " + foreground.getChannelId())
                        + (player != null && player.isPlaying() ? ", playing its sound" + (player.isLooping() ? " in a loop" : "") : "")
                        + (shadowOf(vibrator).isVibrating() ? ", vibrating" : ""));
            }
            settle();
        }
    }

    /** What the device's speaker plays for a sound service, or null. */
    public static MediaPlayer playerOf(Service service) throws ReflectiveOperationException {
        if (!(service instanceof BaseSoundNotificationService)) {
            return null;
        }
        Field field = BaseSoundNotificationService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : controller.get();
    }

    /**
     * Runs what the main thread has queued and waits for the media scanner's callbacks, then
     * records what became visible.
     */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = HostMediaScanner.awaitCallbacks() | collect();
        }
    }

    private boolean collect() {
        boolean changed = false;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (seenNotifications.add(notification)) {
                lastNotification = notification;
                CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                events.add("notification on " + notification.getChannelId() + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (bigText == null ? "" : " / " + bigText));
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            lastStartedActivity = started;
            events.add("activity started: " + describe(started));
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction())) {
                gpsRequest = started;
            } else if (started.getComponent() != null
                    && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Android hands the stopped single-top activity the new intent, then restarts
                // (restart, start) and resumes it.
                main.newIntent(started).restart().resume();
                changed = true;
            }
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            events.add("service started: " + describe(started));
            startedServices.add(started);
        }
        if (ringtone != null && ringtone.get().isFinishing() && !ringtoneFinished) {
            ringtoneFinished = true;
            events.add("activity RingtoneGeneratorActivity finished with result " + (shadowOf(ringtone.get()).getResultCode() == Activity.RESULT_OK
                    ? "RESULT_OK" : "RESULT_CANCELED") + ": " + describe(shadowOf(ringtone.get()).getResultIntent()));
        }
        return changed;
    }

    private void listenAsDart(DartExecutor executor) {
        executor.setDartSide((channel, message, reply) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            callsToDart.add(call);
            events.add("to Dart on " + channel + ": " + call.method + " " + text(call.arguments));
            if (reply != null) {
                reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
            }
        });
    }

    private DartExecutor dart() {
        return main.get().getFlutterEngine().getDartExecutor();
    }

    private RegisterFirebase firebase() {
        if (fcm == null) {
            fcm = Robolectric.buildService(RegisterFirebase.class).create();
        }
        return fcm.get();
    }

    static String text(Object value) {
        if (value instanceof StandardMethodCodec.FlutterError || value == NOT_IMPLEMENTED || value == NO_ANSWER) {
            return String.valueOf(value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(value == null ? null : wrapped);
    }

    /** The intent's action, data, type, target and extras, nested intents included. */
    public static String describe(Intent intent) {
        if (intent == null) {
            return "no intent";
        }
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) text.append(intent.getAction());
        if (intent.getAction() == null && intent.getComponent() == null) text.append("intent");
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) text.append(" to ").append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }
}
