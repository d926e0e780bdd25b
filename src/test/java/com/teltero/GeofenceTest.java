/*
 * Tests geofencing end to end against the local server. Geofences stored as JSON in preferences
 * are registered once the app has location permission and Play services connect. Crossings
 * reported for the phone's last known location are then posted as geofence events. The
 * geofence-running preference shows the state. The location is fixed beside HOME, so HOME is
 * entered and FAR exited.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class GeofenceTest extends AppTest {
    static final String HOME = fence("home", 52.0, 4.0);
    static final String FAR = fence("far", 52.1, 4.0);
    /**
     * No attributes, so the app logs Error Reading Geofence and skips it: three geofences give two
     * events.
     */
    static final String MALFORMED = "{\"id\":\"no-attributes\"}";

    static String fence(String id, double latitude, double longitude) {
        return "{\"id\":\"" + id + "\",\"attributes\":{\"radius\":200,\"latitude\":" + latitude
                + ",\"longitude\":" + longitude + "}}";
    }

    void bootAtHome() {
        boot();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 0.0005 degrees of latitude is about 55 m, inside HOME's 200 m radius; FAR, 0.1 degrees
        // north, is about 11 km off.
        here.setLatitude(52.0005);
        here.setLongitude(4.0);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    String running() {
        // Empty until the app writes the key.
        return prefs().getString("geofence-running", "");
    }

    /** Geofence events posted, by geofence id; Volley may send them in any order. */
    static Map<String, String> events(int count) throws Exception {
        Map<String, String> directions = new HashMap<>();
        for (int i = 0; i < count; i++) {
            JSONObject event = nextData("/api/geofence-events");
            JSONObject relationships = event.getJSONObject("relationships");
            assertEquals("devices", relationships.getJSONObject("device").getJSONObject("data").getString("type"));
            // Keyed by geofence id, so arrival order doesn't matter; a repeated id keeps only its
            // last direction.
            directions.put(relationships.getJSONObject("geofence").getJSONObject("data").getString("id"),
                    event.getJSONObject("attributes").getString("event_direction"));
        }
        return directions;
    }

    @Test
    public void storedGeofencesAreRegisteredOnConnectAndTheirCrossingsPosted() throws Exception {
        bootAtHome();
        // Stored unseen, so the app finds them only when idle lets the Play services connection go
        // through.
        stored("location-permission", "authorized", "geofences", "[" + HOME + "," + MALFORMED + "," + FAR + "]");
        idle();
        assertEquals("running", running());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(logged("Error Reading Geofence"));
        assertEquals(Map.of("home", "enter", "far", "exit"), events(2));
        // Addressed to the app's own receiver, so no other app gets the crossings.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(new ComponentName(app, GeofenceIntentService.class), sent.getComponent());
        }

        // A suspended connection marks geofencing as not running.
        app.onConnectionSuspended(1);
        assertEquals("not-running", running());
    }

    @Test
    public void settingChangesToggleAndReRegisterGeofences() throws Exception {
        bootAtHome();
        stored("geofences", "[" + HOME + "]");
        idle();
        // Without the location permission nothing is registered, and the key stays unset.
        assertEquals("", running());

        write("location-permission", "authorized");
        idle();
        assertEquals("running", running());
        assertEquals(Map.of("home", "enter"), events(1));

        // Replacing the list registers it afresh: only FAR's exit is posted.
        write("geofences", "[" + FAR + "]");
        idle();
        assertEquals(Map.of("far", "exit"), events(1));

        write("enable-geofences", "disabled");
        assertEquals("not-running", running());

        // A new device id is only logged; nothing is posted.
        write("device-id", "dev-2");
        assertTrue(logged("New DEVICE ID!"));
        assertNoRequest();
    }

    @Test
    public void geofencingErrorEventIsOnlyLogged() throws Exception {
        boot();
        // An intent with only the action and no geofence data is treated as a geofencing error.
        app.sendBroadcast(new Intent("com.teltero.ACTION_RECEIVE_GEOFENCE"));
        idle();
        assertTrue(logged("Geofencing Error"));
        assertNoRequest();
    }
}
