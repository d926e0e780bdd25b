/*
 * Sets up the device before the app exists, then creates it: with lazy loading,
 * RuntimeEnvironment.getApplication is the call that creates the app.
 */
package com.teltero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** The phone's part of a start: what the device has before the app is created from the manifest. */
final class Phone {

    static MainApplication boot(boolean playServices) {
        // Uses the system context's package manager, since asking the app for one would create the
        // app too early.
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        PackageManager pm = system.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            // The stub GooglePlayServicesUtil counts Play services as present when this package is
            // installed.
            gms.packageName = "com.google.android.gms";
            shadowOf(pm).installPackage(gms);
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }
}
