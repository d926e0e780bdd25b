/*
 * Checks what the start sets up: beacon parsing and notifiers, Play services and geofencing,
 * WebView debugging, and the launch screen.
 */
package com.teltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppTest {

    /** Records whether the app turned on WebView debugging, which Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Static, so the test resets it before booting.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void startBindsBeaconsAndConnectsToPlayServices() {
        DebuggingShadow.debugging = false;
        boot();
        idle();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        assertTrue(beaconManager.getBeaconParsers().stream().anyMatch(
                parser -> parser.getLayout().equals("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24")));
        // The app itself is the monitoring and ranging notifier.
        assertTrue(beaconManager.getMonitoringNotifiers().contains(app));
        assertTrue(beaconManager.getRangingNotifiers().contains(app));
        // 600000 ms is ten minutes without sightings before a beacon region counts as left.
        assertEquals(600000L, BeaconManager.getRegionExitPeriod());
        assertTrue(logged("TURNING ON GEOFENCING"));
        assertFalse("a release build leaves WebView debugging off", DebuggingShadow.debugging);
    }

    @Test
    public void startWithoutPlayServicesGoesOn() {
        // Without the Play services package, the stub client reports a failure: the app logs it,
        // skips geofencing and still sets up beacons.
        app = Phone.boot(false);
        idle();
        assertTrue(logged("Google Play services unavailable."));
        assertFalse(logged("TURNING ON GEOFENCING"));
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().contains(app));
    }

    @Test
    public void mainScreenShowsFlair() {
        boot();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The stub ReactActivity shows the main component's name in a TextView, which is read back
        // here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Flair", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
