/*
 * Checks the geofence channel and the broadcast receiver path for zone transitions. Adding a zone
 * needs a location fix. With GPS off, the add opens the location settings and returns no immediate
 * answer. It replies later through Host once GPS is turned on or refused, or once the wait for a
 * fix runs out. Transitions post notifications on the geofence channel, and tapping one calls
 * prepareGeofencePanel in Dart with the panel part of the zone id.
 */
package com.vellenex.visonicalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.vellenex.visonicalerts.start.Host;

import io.flutter.plugin.common.StandardMethodCodec.FlutterError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** The geofence channel as MainActivity joins it, and GeofenceBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Host host = new Host();

    /**
     * Every call in this class goes to the geofence channel, so only the method and arguments
     * vary.
     */
    private Object call(String method, Object arguments) {
        return host.call("geofence", method, arguments);
    }

    /**
     * A radius of 150 is fixed here. The answers below echo it back next to the position.
     */
    private Object add(String id) {
        return call("addGeofence", Map.of("geoZoneId", id, "radius", 150));
    }

    /**
     * Robolectric starts with the GPS provider disabled, so tests that need a fix without the
     * settings detour turn it on first.
     */
    private void gpsOn() {
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static String code(Object answer) {
        return ((FlutterError) answer).code;
    }

    @Test
    public void gpsAndPermissionStateAnswerBothWays() {
        assertEquals(false, call("isGPSOn", null));
        gpsOn();
        assertEquals(true, call("isGPSOn", null));
        // Geofencing counts as enabled while the background location permission is granted.
        // Denying it turns the answer false.
        assertEquals(true, call("isGeofencingEnabled", null));
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(false, call("isGeofencingEnabled", null));
        // Without that permission, add fails with NO_PERMISSION instead of waiting for a fix.
        assertEquals("NO_PERMISSION", code(add("zone,42")));
    }

    @Test
    public void addAsksToTurnGpsOnWaitsForAFixThenAnswersThePositionAndRadius() {
        // GPS is off, so add returns nothing yet and starts the location source settings screen.
        // The result only arrives after host.gps.
        assertEquals(Host.NO_ANSWER, add("zone,42"));
        assertTrue(host.events.contains("activity started: android.settings.LOCATION_SOURCE_SETTINGS"));
        host.gps(true);
        // The delayed reply appears as the last recorded event, carrying Host's fixed coordinates
        // and the requested radius.
        assertEquals("reply geofence addGeofence: {\"latitude\":48.8584,\"radius\":150,\"longitude\":2.2945}",
                host.events.get(host.events.size() - 1));
        // With GPS now on, a second add answers at once with the same fix.
        assertEquals(Map.of("latitude", Host.LATITUDE, "longitude", Host.LONGITUDE, "radius", 150), add("zone,43"));
    }

    @Test
    public void refusingGpsEndsTheAddInAnError() {
        add("zone,42");
        host.gps(false);
        assertEquals("reply geofence addGeofence: error GPS_REFUSED", host.events.get(host.events.size() - 1));
    }

    @Test
    public void withoutAFixTheAddEndsInAnError() {
        gpsOn();
        assertEquals(Host.NO_ANSWER, add("zone,42"));
        // Advancing the main looper by 30 seconds with no fix ends the wait. settle then lets the
        // resulting reply be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle();
        assertEquals("reply geofence addGeofence: error NO_LOCATION", host.events.get(host.events.size() - 1));
    }

    @Test
    public void missingArgumentsAreRejected() {
        // addGeofence without a radius is rejected.
        assertEquals("WRONG_ARGUMENT", code(call("addGeofence", Map.of("geoZoneId", "zone,42"))));
        // changeGeofence needs latitude and longitude as well as a radius.
        assertEquals("WRONG_ARGUMENT", code(call("changeGeofence", Map.of("geoZoneId", "zone,42", "radius", 10))));
        assertEquals("WRONG_ARGUMENT", code(call("removeGeofence", Map.of())));
    }

    @Test
    public void changeAnswersTheGivenPositionAndRemoveTellsWhetherOneWasThere() {
        // change answers the position it was given instead of asking for a new fix.
        assertEquals(Map.of("latitude", 48.0, "longitude", 2.0, "radius", 200), call("changeGeofence",
                Map.of("geoZoneId", "zone,42", "latitude", 48.0, "longitude", 2.0, "radius", 200)));
        assertEquals(true, call("removeGeofence", Map.of("geoZoneId", "zone,42")));
        // A second remove of the same id answers false because nothing is left to remove.
        assertEquals(false, call("removeGeofence", Map.of("geoZoneId", "zone,42")));
    }

    @Test
    public void transitionsNotifyAndTappingPreparesThePanelInDart() throws Exception {
        add("zone,42");
        // The add must complete, with GPS on and a fix, before transitions for the zone are sent.
        host.gps(true);
        host.geofence(true, "zone,42");
        Notification entered = host.lastNotification;
        assertEquals("geofence", entered.getChannelId());
        // For the id zone,42, the title uses 42, the part after the comma. Entering asks to disarm
        // and exiting asks to arm.
        assertEquals("Panel 42: remember to disarm", entered.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        host.geofence(false, "zone,42");
        assertEquals("Panel 42: remember to arm", host.lastNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        host.tap();
        assertEquals("prepareGeofencePanel", host.callsToDart.get(0).method);
        // Tapping the last notification sends that same 42 to Dart as a plain string argument.
        assertEquals("42", host.callsToDart.get(0).arguments);
    }
}
