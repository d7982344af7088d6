/*
 * Checks the login channel. Messages are JSON objects with a prefixed type and string fields, and
 * replies are JSON objects or Host.NO_ANSWER. Native info and host settings are read back, the
 * host set here is read through the boot channel's restore info, and login stores the panel id in
 * ApplicationPrefs. Each panel list change replies with the whole list after the change.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;

import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs;
import com.vellenex.visonicalerts.start.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login channel, as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class LoginChannelTest {
    private static final String PREFIX = "com.vellenex.user_app.";
    private final Host host = new Host();

    /**
     * pairs alternates key and value. An odd count would read past the end of the array and throw.
     */
    private Object send(String type, String... pairs) throws Exception {
        JSONObject message = new JSONObject().put("type", PREFIX + type);
        for (int i = 0; i < pairs.length; i += 2) {
            message.put(pairs[i], pairs[i + 1]);
        }
        return host.send("login", message);
    }

    /**
     * Fails unless the reply is a panel-list message, then returns the panels array as JSON text
     * for exact string comparison.
     */
    private String panels(Object reply) throws Exception {
        JSONObject list = (JSONObject) reply;
        assertEquals(PREFIX + "PANEL_LIST_LOADED", list.getString("type"));
        return list.getJSONArray("panels").toString();
    }

    @Test
    public void nativeInfoHostAndLogin() throws Exception {
        JSONObject info = (JSONObject) send("LOAD_NATIVE_INFO");
        assertEquals(PREFIX + "NATIVE_INFO_LOADED", info.getString("type"));
        assertEquals("localhost", info.getString("default_host"));
        assertEquals("localhost", info.getJSONObject("contract").getString("host"));
        // app_id stays the same across two loads.
        assertEquals(info.getString("app_id"), ((JSONObject) send("LOAD_NATIVE_INFO")).getString("app_id"));

        assertEquals(Host.NO_ANSWER, send("NATIVE_SET_HOST_INFO", "host_address", "panels.example:8443"));
        // The host stored by the login channel is read back through the boot channel, so both
        // channels share the same stored value.
        JSONObject restore = (JSONObject) host.send("boot", new JSONObject().put("type", PREFIX + "LOAD_RESTORE_INFO"));
        assertEquals("panels.example:8443", restore.getString("host"));

        assertEquals(Host.NO_ANSWER, send("NATIVE_LOGIN", "panel_id", "123456"));
        assertEquals("123456", ApplicationPrefs.Companion.getInstance(host.app).getPanelId());
        assertEquals(Host.NO_ANSWER, send("NATIVE_LOGOUT"));
        // Logout answers nothing and keeps the stored panel id.
        assertEquals("logout leaves the prefs", "123456", ApplicationPrefs.Companion.getInstance(host.app).getPanelId());
    }

    @Test
    public void panelsAreAddedRenamedAndRemovedAnsweringTheListAfterEachChange() throws Exception {
        assertEquals("[]", panels(send("LOAD_PANEL_LIST")));
        assertEquals("[{\"alias\":\"Home\",\"panel_serial\":\"123456\"}]",
                panels(send("ADD_PANEL", "panel_serial", "123456", "alias", "Home")));
        // A new panel goes at the end of the list, and a serial with letters is kept as given.
        assertEquals("[{\"alias\":\"Home\",\"panel_serial\":\"123456\"},{\"alias\":\"Shop\",\"panel_serial\":\"0A1B2C3D\"}]",
                panels(send("ADD_PANEL", "panel_serial", "0A1B2C3D", "alias", "Shop")));
        // Rename replaces both serial and alias in the entry's place, so Cottage stays first and
        // Shop keeps second place.
        assertEquals("[{\"alias\":\"Cottage\",\"panel_serial\":\"654321\"},{\"alias\":\"Shop\",\"panel_serial\":\"0A1B2C3D\"}]",
                panels(send("RENAME_PANEL", "old_panel_serial", "123456", "panel_serial", "654321", "new_panel_name", "Cottage")));
        assertEquals("[{\"alias\":\"Cottage\",\"panel_serial\":\"654321\"}]",
                panels(send("REMOVE_PANEL", "panel_serial", "0A1B2C3D")));
        assertEquals("[{\"alias\":\"Cottage\",\"panel_serial\":\"654321\"}]", panels(send("LOAD_PANEL_LIST")));
    }

    @Test
    public void unknownSerialsChangeNothingButStillReply() throws Exception {
        send("ADD_PANEL", "panel_serial", "123456", "alias", "Home");
        String list = "[{\"alias\":\"Home\",\"panel_serial\":\"123456\"}]";
        // A rename whose old serial is not in the list leaves it unchanged, and still replies with
        // the full list.
        assertEquals(list, panels(send("RENAME_PANEL", "old_panel_serial", "999999", "panel_serial", "1", "new_panel_name", "X")));
        assertEquals(list, panels(send("REMOVE_PANEL", "panel_serial", "999999")));
    }

    @Test
    public void messagesWithoutAKnownTypeGetNoReply() throws Exception {
        assertEquals(Host.NO_ANSWER, send("SOMETHING_ELSE"));
        // A bare string message, not a JSON object, gets no reply even though its text names a
        // known command.
        assertEquals(Host.NO_ANSWER, host.send("login", "LOAD_PANEL_LIST"));
    }
}
