/*
 * Feeds push data maps, with an optional notification part, through Host.push and reads back what
 * was posted. The payload's version, or its absence, chooses how the message is parsed. Parsing
 * decides the channel, title, text and big text. Both JSON and the older backslash-escaped text
 * format are covered, along with notification-only pushes, token storage and tapping posted
 * notifications.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.vellenex.visonicalerts.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages and the token, through RegisterFirebase as FCM hands them over. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();

    /**
     * Pushes data only, with no notification part.
     */
    private String push(String... pairs) {
        return push(null, pairs);
    }

    /** Pushes a message and returns "channel | title | text | big text" of what it posted. */
    private String push(RemoteMessage.Notification notification, String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // Host.lastNotification keeps the last posted notification. An unchanged reference after
        // the push means nothing new was posted.
        Notification before = host.lastNotification;
        host.push(data, notification);
        Notification posted = host.lastNotification;
        if (posted == before) {
            return "nothing";
        }
        // The big text lists labelled fields joined by ";\n" and ends with the description.
        return posted.getChannelId() + " | " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                + posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    private List<Notification> posted() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void eachPayloadVersionPostsOnTheChannelOfItsProfile() {
        // Without a version, the fields come from "data". type_id 1000 with zone 3 gives the text
        // "Event 1000, table 3".
        assertEquals("security_open_close | Panel 12345678 | Event 1000, table 3 | User: null;\nDescription: Event 1000, table 3.",
                push("message", "{\"type\":\"event\",\"data\":{\"event_type\":\"ARM\",\"zone\":3,\"panel\":\"12345678\","
                        + "\"Location\":\"Door\",\"type_id\":1000}}"));
        // Version 4 reads "args" and uses "subtype" as the event number. Here subtype 1 gives
        // "Event 1", and the args description is not used for the text.
        assertEquals("alarms | Panel 123456 | Event 1 | Event type: BURGLER;\nLocation: Hall;\nPartition: 1;\nUser: null;\nDescription: Event 1.",
                push("version", "4", "message", "{\"type\":\"event\",\"subtype\":1,\"args\":{\"event_type\":\"BURGLER\","
                        + "\"zone\":4,\"panel\":\"123456\",\"location\":\"Hall\",\"partition\":\"1\",\"description\":\"Intruder\"}}"));
        assertEquals("home_device_on_off | Panel 123456 | Notification 1 | Location: Lamp;\nDescription: Notification 1.",
                push("version", "4", "message", "{\"type\":\"notification\",\"subtype\":1,\"panel\":\"123456\","
                        + "\"args\":{\"id\":7,\"location\":\"Lamp\"}}"));
        assertEquals("notice | Panel 123456 | Gate opened | User email: null;\nDescription: Gate opened.",
                push("version", "5", "message", "{\"type\":\"notification\",\"subtype\":3,\"args\":{\"zone\":2,"
                        + "\"location\":\"Gate\",\"panel\":\"123456\",\"type\":\"pgm\",\"values\":[{\"type\":\"bool\",\"data\":true}],"
                        + "\"description\":\"Gate opened\"}}"));
        // Version 6 takes the panel from top-level fields, and the alias shows in the title in
        // place of the serial.
        assertEquals("offline | Panel Cottage | Event 1000, table 2 | .",
                push("version", "6", "panel_serial", "123456", "panel_model", "HS2064", "panel_alias", "Cottage",
                        "message", "{\"type\":\"event\",\"subtype\":1000,\"args\":{}}"));
        String notification = "{\"type\":\"notification\",\"subtype\":4,\"args\":{\"zone\":1,\"description\":\"Args text\"}}";
        assertEquals("notice | Panel 654321 | Args text | User email: null;\nDescription: Args text.",
                push("version", "7", "panel_serial", "654321", "message", notification));
        // With a notification part, its body replaces the args description. This push has no
        // panel_serial, so the title falls back to NO PANEL DATA.
        assertEquals("the notification's body wins", "notice | Panel NO PANEL DATA | Body | User email: null;\nDescription: Body.",
                push(new RemoteMessage.Notification("Title", "Body", null), "version", "7", "message", notification));
    }

    @Test
    public void version7EventsShowTheUserEmailAndUnknownVersionsUseTheBaseFormat() {
        assertEquals("notice | Panel 123456 | Event 40 | User email: owner@example.org;\nDescription: Event 40.",
                push("version", "7", "panel_serial", "123456", "message", "{\"type\":\"event\",\"subtype\":40,"
                        + "\"args\":{\"user_email\":\"owner@example.org\"}}"));
        // An unrecognized version reads the payload the same way as having no version.
        assertEquals("notice | Panel 123456 | Event 1000 | User email: null;\nDescription: Event 1000.",
                push("version", "99", "message", "{\"type\":\"event\",\"data\":{\"panel\":\"123456\",\"type_id\":1000}}"));
    }

    @Test
    public void eventTableIsChosenByModelBeforeSerialLength() {
        String message = "{\"type\":\"event\",\"subtype\":1000,\"args\":{}}";
        // With a six-digit serial and no model, the result is the offline channel with no table
        // label.
        assertEquals("offline | Panel 123456 | Event 1000 | .",
                push("version", "6", "panel_serial", "123456", "message", message));
        // Given a model, the model decides the table before the serial's length is checked. Here
        // it gives the same result as the eight-digit serial below.
        assertEquals("alarms | Panel 123456 | Event 1000, table 3 | Event type: N/A;\nUser: null;\nDescription: Event 1000, table 3.",
                push("version", "6", "panel_serial", "123456", "panel_model", "BGS210", "message", message));
        assertEquals("alarms | Panel 12345678 | Event 1000, table 3 | Event type: N/A;\nUser: null;\nDescription: Event 1000, table 3.",
                push("version", "6", "panel_serial", "12345678", "message", message));
        // A twelve-digit serial gives table 2 on the offline channel.
        assertEquals("offline | Panel 123456789012 | Event 1000, table 2 | .",
                push("version", "6", "panel_serial", "123456789012", "message", message));
    }

    @Test
    public void oldTextFormatIsReadWhenTheMessageIsNotJson() {
        assertEquals("security_open_close | Panel 123456 | Armed away | User: null;\nDescription: Armed away.",
                push("message", "Panel\\: 123456\\nEvent type\\: ARM\\nZone\\: 2\\nLocation\\: Door\\nDescription\\: Armed away"));
        assertEquals("without an event type the profile is the builder's default",
                "notice | Panel 123456 | Hello | User email: null;\nDescription: Hello.",
                push("message", "Panel\\: 123456\\nDescription\\: Hello."));
        assertEquals("a pair without a separator is read too",
                "notice | Panel 123456 | Hello | User email: null;\nDescription: Hello.",
                push("message", "Panel\\: 123456\\nDescription\\: Hello\\n"));
    }

    @Test
    public void everyPushGetsItsOwnNotificationAndMessagesWithoutTextPostNothing() {
        String message = "{\"type\":\"event\",\"data\":{\"panel\":\"123456\",\"type_id\":1000}}";
        push("message", message);
        push("message", message);
        // Identical payloads still post two separate notifications.
        assertEquals(2, posted().size());
        // A message without text, whether missing or empty, posts nothing and leaves the count at
        // two.
        assertEquals("nothing", push("version", "4"));
        assertEquals("nothing", push("message", ""));
        assertEquals(2, posted().size());
    }

    @Test
    public void notificationOnlyMessagesPostOnTheirChannelOrGeneral() {
        // With an empty data map, the notification part alone is posted on the channel it names.
        host.push(new HashMap<>(), new RemoteMessage.Notification("Maintenance", "Back online", "notice"));
        assertEquals("notice", host.lastNotification.getChannelId());
        assertEquals("Maintenance", host.lastNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Back online", host.lastNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.push(new HashMap<>(), new RemoteMessage.Notification("News", "Text", null));
        // A notification with no channel id falls back to general.
        assertEquals("general", host.lastNotification.getChannelId());
    }

    @Test
    public void newTokenIsStoredForTheDartSide() {
        host.token("abc");
        // The stored token is read back through the application_preferences channel.
        assertEquals("abc", host.call("application_preferences", "getPushNotificationToken", null));
    }

    @Test
    public void tappingEachPushBringsTheAppUp() throws Exception {
        // Two rounds of a data push and a notification-only push give four notifications. Each is
        // tapped below.
        for (int i = 0; i < 2; i++) {
            push("message", "{\"type\":\"event\",\"data\":{\"panel\":\"123456\",\"type_id\":1000}}");
            host.push(new HashMap<>(), new RemoteMessage.Notification("News", "Text", null));
        }
        for (Notification notification : posted()) {
            // Setting lastNotification picks which notification host.tap opens.
            host.lastNotification = notification;
            host.tap();
            assertEquals(Intent.ACTION_MAIN, host.main.get().getIntent().getAction());
            assertTrue(host.main.get().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        }
    }
}
