/*
 * Checks the boot channel, which Host reaches with JSON messages whose type is the shared prefix
 * plus a command name. Setting the locale gives no reply and a later load reads it back. A
 * wait-for-foreground request answers true. Unknown types and non-JSON messages get
 * Host.NO_ANSWER.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellenex.visonicalerts.start.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The boot channel, as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class BootChannelTest {
    private static final String PREFIX = "com.vellenex.user_app.";
    private final Host host = new Host();

    /**
     * Adds the channel's fixed prefix to the bare command name, so callers pass only the suffix.
     */
    private Object send(String type) throws Exception {
        return host.send("boot", new JSONObject().put("type", PREFIX + type));
    }

    /**
     * Setting must give no reply. The follow-up load is the only way to see the stored value, so
     * both steps go through the same host.
     */
    private JSONObject setAndLoadLocale(String locale) throws Exception {
        assertEquals(Host.NO_ANSWER, host.send("boot", new JSONObject().put("type", PREFIX + "SET_APP_LOCALE").put("locale", locale)));
        return (JSONObject) send("LOAD_APP_LOCALE");
    }

    @Test
    public void appLocaleRoundTripsAndFallsBackToTheSystemDefault() throws Exception {
        JSONObject german = setAndLoadLocale("de_DE");
        assertEquals("de_DE", german.getString("locale"));
        assertFalse(german.getBoolean("isSystemDefaultLocaleUsed"));

        // Locale strings that are not a plain language_COUNTRY pair come back exactly as given.
        assertEquals("en_test_US", setAndLoadLocale("en_test_US").getString("locale"));
        assertEquals("fr", setAndLoadLocale("fr").getString("locale"));

        // An empty locale makes the load report the device's current default locale and flag that
        // the default is in use.
        JSONObject system = setAndLoadLocale("");
        assertTrue(system.getBoolean("isSystemDefaultLocaleUsed"));
        assertEquals(Locale.getDefault().toString(), system.getString("locale"));
    }

    @Test
    public void waitForegroundAnswersTrueAndOtherMessagesNothing() throws Exception {
        assertEquals(true, send("WAIT_FOREGROUND"));
        assertEquals(Host.NO_ANSWER, send("UNKNOWN"));
        // The message is the plain prefixed string rather than a JSONObject, and it gets no reply
        // even though the command is known.
        assertEquals(Host.NO_ANSWER, host.send("boot", PREFIX + "WAIT_FOREGROUND"));
    }
}
