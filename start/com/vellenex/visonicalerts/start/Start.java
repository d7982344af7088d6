package com.vellenex.visonicalerts.start;

import com.google.firebase.messaging.RemoteMessage;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: boots the app under Robolectric (the application, then MainActivity) and plays the
 * hosts' part (see Host) from a session file, one line at a time, printing after each line what
 * the app did. Lines:
 * <pre>
 * &lt;channel&gt; &lt;json&gt;                        a JSON message from Dart (login, boot)
 * &lt;channel&gt; &lt;method&gt; [&lt;json args&gt;]        a method call from Dart
 * push &lt;json data&gt; [&lt;json notification&gt;]  FCM hands RegisterFirebase a message
 * token &lt;text&gt;                            FCM hands RegisterFirebase a new token
 * geofence enter|exit &lt;request id&gt;        Play services reports a transition
 * tap                                     the user leaves the app and taps the last notification
 * back                                    the user presses Back
 * gps ok|cancel                           the user comes back from the location settings, GPS on or off
 * ringtone &lt;method&gt; [&lt;json args&gt;]         on RingtoneGeneratorActivity's channel
 * service                                 Android runs the services that were started
 * </pre>
 * Lines starting with # are comments. The host's web server answers on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String SESSION = "vellenex.session";
    /** The port of the host's web server on loopback, for the URLs a session shares. */
    private static final int WEB_SERVER_PORT = 8765;

    public static void main(String[] args) {
        System.setProperty(SESSION, args.length > 0 ? args[0] : "session.txt");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(SESSION)), StandardCharsets.UTF_8);
        HttpServer webServer = Host.webServer(WEB_SERVER_PORT);
        Host host = new Host();
        print(host);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                play(host, line);
            } catch (Exception e) {
                host.events.add("failed: " + e);
            }
            if (host.events.isEmpty()) {
                host.events.add("(nothing)");
            }
            print(host);
        }
        webServer.stop(0);
    }

    private static void play(Host host, String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "push": {
                JSONTokener tokens = new JSONTokener(rest);
                JSONObject data = (JSONObject) tokens.nextValue();
                JSONObject notification = tokens.more() ? (JSONObject) tokens.nextValue() : null;
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, String.valueOf(data.get(key)));
                }
                host.push(map, notification == null ? null : new RemoteMessage.Notification(
                        notification.optString("title", null), notification.optString("body", null),
                        notification.optString("channel_id", null)));
                return;
            }
            case "token":
                host.token(rest);
                return;
            case "geofence":
                if ("enter".equals(words[1]) || "exit".equals(words[1])) {
                    host.geofence("enter".equals(words[1]), words[2]);
                    return;
                }
                break;
            case "tap":
                host.tap();
                return;
            case "back":
                host.back();
                return;
            case "gps":
                host.gps("ok".equals(words[1]));
                return;
            case "service":
                host.runServices();
                return;
            case "ringtone":
                host.callRingtone(words[1], arguments(words));
                return;
            default:
                break;
        }
        if (rest.startsWith("{")) {
            host.send(words[0], new JSONTokener(rest).nextValue());
        } else {
            host.call(words[0], words[1], arguments(words));
        }
    }

    /** The JSON arguments after the method name; the channel carries them as Flutter's codec does. */
    private static Object arguments(String[] words) throws Exception {
        return words.length < 3 ? null : new JSONTokener(words[2]).nextValue();
    }

    private static void print(Host host) {
        for (String event : host.events) {
            System.out.println("  " + event.replace("\n", "\n    "));
        }
        host.events.clear();
    }
}
