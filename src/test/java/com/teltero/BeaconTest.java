/*
 * Tests the app's beacon handling without scanning: it calls the BeaconManager's monitoring and
 * ranging notifiers directly with one catch-all region and built beacons. It then reads which
 * regions are ranged or which sightings reach the API. bootAndBind must run first, since every
 * helper reads the manager it stores. Beacons are made by encoding an advertisement and parsing it
 * with the manager's own parsers, so their identifiers come out as the app reads them.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BeaconTest extends AppTest {
    static final String PUCK = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    static final String STRANGER = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * No identifiers, so it matches any beacon; the contains checks rely on it equalling the
     * region the app ranges.
     */
    static final Region REGION = new Region("backgroundRegion", null, null, null);

    BeaconManager beaconManager;

    void bootAndBind() {
        boot();
        // Runs the work the start left on the main looper before the manager and its notifiers are
        // read.
        idle();
        beaconManager = BeaconManager.getInstanceForApplication(app);
    }

    boolean rangingAfterState(int state) {
        for (MonitorNotifier notifier : beaconManager.getMonitoringNotifiers()) {
            // State 1 is AltBeacon's INSIDE and 0 its OUTSIDE.
            notifier.didDetermineStateForRegion(state, REGION);
        }
        return beaconManager.getRangedRegions().contains(REGION);
    }

    @Test
    public void rangingRunsOnlyInsideWhileEnabledAndPermitted() {
        bootAndBind();
        assertFalse(rangingAfterState(0));
        assertTrue(rangingAfterState(1));
        for (MonitorNotifier notifier : beaconManager.getMonitoringNotifiers()) {
            notifier.didExitRegion(REGION);
        }
        assertFalse(beaconManager.getRangedRegions().contains(REGION));

        assertTrue(rangingAfterState(1));
        // Disabling scanning stops ranging at once, and a later inside state no longer starts it.
        write("enable-scanning", "disabled");
        assertFalse(beaconManager.getRangedRegions().contains(REGION));
        assertFalse(rangingAfterState(1));

        write("enable-scanning", "enabled");
        // Scanning is enabled again, but without the location permission ranging still stays off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(rangingAfterState(1));
    }

    @Test
    public void sightingsOfPucksArePostedWithTheirDistanceBand() throws Exception {
        bootAndBind();
        write("pucks", PUCK + ",another-puck", "device-id", "dev-1");
        // Distance is -rssi/10, or -1 for a positive rssi: the pucks below sit at 0.8, 1.1 and 3.1
        // m and at -1, expected as immediate, near, far and unknown.
        Beacon.setDistanceCalculator((txPower, rssi) -> rssi > 0 ? -1.0 : -rssi / 10.0);
        // The stranger's uuid is not in pucks, so five beacons give four sightings.
        rangeBeacons(beacon(PUCK, -8), beacon(STRANGER, -8), beacon(PUCK, -11), beacon(PUCK, -31), beacon(PUCK, 10));

        JSONArray data = nextRequest("/api/beacon-sightings").body().getJSONArray("data");
        String[] bands = {"immediate", "near", "far", "unknown"};
        assertEquals(bands.length, data.length());
        // The test doesn't fix its value; it only checks that the whole batch shares it.
        String reportingUuid = data.getJSONObject(0).getJSONObject("attributes").getString("reporting-uuid");
        for (int i = 0; i < bands.length; i++) {
            JSONObject sighting = data.getJSONObject(i);
            JSONObject attributes = sighting.getJSONObject("attributes");
            assertEquals("beacon-sightings", sighting.getString("type"));
            assertEquals("dev-1", sighting.getJSONObject("relationships").getJSONObject("device")
                    .getJSONObject("data").getString("id"));
            assertEquals(PUCK, attributes.getString("beacon-uuid"));
            assertEquals(reportingUuid, attributes.getString("reporting-uuid"));
            // Major 1 and minor 2 come from the advertisement built in beacon.
            assertEquals(1, attributes.getInt("major"));
            assertEquals(2, attributes.getInt("minor"));
            assertEquals(bands[i], attributes.getString("distance-string"));
        }
        assertEquals(-11, data.getJSONObject(1).getJSONObject("attributes").getInt("rssi"));
        assertEquals(1.1, data.getJSONObject(1).getJSONObject("attributes").getDouble("distance"), 0);

        // A batch with no puck in it posts nothing.
        rangeBeacons(beacon(STRANGER, -8));
        assertNoRequest();
    }

    void rangeBeacons(Beacon... beacons) {
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(List.of(beacons), REGION);
        }
    }

    /** A beacon read by the app's own iBeacon parser from advertisement bytes. */
    Beacon beacon(String uuid, int rssi) {
        UUID id = UUID.fromString(uuid);
        // Thirty bytes: a 9-byte prefix, the 16-byte uuid, major and minor as two bytes each, and
        // one last byte.
        ByteBuffer advertisement = ByteBuffer.allocate(30)
                .put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 2).put((byte) -59);
        for (BeaconParser parser : beaconManager.getBeaconParsers()) {
            // A parser that doesn't match gives null; the first parser that reads the bytes wins.
            Beacon beacon = parser.fromScanData(advertisement.array(), rssi, null);
            if (beacon != null) {
                return beacon;
            }
        }
        throw new AssertionError("no parser reads iBeacons");
    }
}
