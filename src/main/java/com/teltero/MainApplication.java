/*
 * Application entry point that ties together React Native hosting, beacon scanning, geofencing and
 * control through preferences. onCreate registers the application for preference changes and
 * connects a Google Play services client whose onConnected starts geofencing through a lazily
 * created GeofenceManager. It also binds an AltBeacon manager that monitors one region matching
 * any beacon. Entering that region starts ranging, provided scanning is enabled and location
 * permission is granted. Each ranging pass keeps only beacons whose first identifier is a stored
 * puck id and posts them through FlairClient as "beacon-sightings", while later preference changes
 * stop ranging or re-register geofences.
 */
package com.teltero;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;

import com.devstepbcn.wifi.AndroidWifiPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.alinz.reactnativewebviewbridge.WebViewBridgePackage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.psykar.cookiemanager.CookieManagerPackage;

import in.sriraman.sharedpreferences.RNSharedPreferencesReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application implements ReactApplication, BootstrapNotifier, BeaconConsumer, RangeNotifier, SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String LOG_TAG = "MyFlair";
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Created on first use by getGeofenceManager and reused afterwards.
     */
    private GeofenceManager geofenceMgr;
    private RegionBootstrap regionBootstrap;
    private BackgroundPowerSaver backgroundPowerSaver;
    private GoogleApiClient apiClient;
    BeaconManager beaconManager;
    /**
     * All three identifiers are null, which AltBeacon treats as wildcards, so any beacon the
     * parser recognises falls in this region.
     */
    private Region region;
    private FlairPreferences preferences = null;

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        Log.d(LOG_TAG, "CHANGED: " + key);
        // Only a switch to "disabled" acts here; switching back to "enabled" starts nothing, and
        // ranging resumes only when didDetermineStateForRegion next reports INSIDE.
        if (key.equals("enable-scanning")) {
            if (preferences.getScanningEnabled().equals("disabled")) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (key.equals("geofences")) {
            // A new geofence list is parsed again and re-registered, while a change to either
            // enabling condition re-registers the list the manager already holds.
            getGeofenceManager().updateGeofences();
        } else if (key.equals("enable-geofences") || key.equals("location-permission")) {
            getGeofenceManager().toggleEnabled();
        } else if (key.equals("device-id")) {
            Log.d(LOG_TAG, "New DEVICE ID!");
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        preferences = FlairPreferences.getPreferences(this);
        // The preferences field is set first because this listener and the beacon callbacks read
        // it; any write to this preferences file then reaches onSharedPreferenceChanged.
        preferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
        // Without Play services apiClient stays null and onConnected never runs, so geofences are
        // not registered from here.
        if (!isGooglePlayServicesAvailable()) {
            Log.e(LOG_TAG, "Google Play services unavailable.");
        } else {
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            apiClient.connect();
        }

        // Initialize Beacon Manager
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Only advertisements matching this layout produce Beacon objects for the monitoring and
        // ranging callbacks below.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        region = new Region("backgroundRegion", null, null, null);
        // RegionBootstrap reports entry, exit and state changes for this region to this class's
        // BootstrapNotifier methods.
        regionBootstrap = new RegionBootstrap(this, region);
        backgroundPowerSaver = new BackgroundPowerSaver(this);
        // 600000 ms is ten minutes: a region exit, and so the stop of ranging in didExitRegion, is
        // reported only after no beacon has been seen for that long.
        BeaconManager.setRegionExitPeriod(600000L);
        // Binding leads to onBeaconServiceConnect, which installs this class as the range
        // notifier; ranged results arrive only after that.
        beaconManager.bind(this);
        Log.d(LOG_TAG, "BeaconManagerEnabled");

        // Enable WebView debugging in debuggable builds only.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(LOG_TAG, "did enter region.");
    }

    @Override
    public void didExitRegion(Region region) {
        try {
            // Stops ranging for the region that was left, the same region ranging was started in.
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d(LOG_TAG, "I have just switched from seeing/not seeing beacons: "+state);
        Log.d(LOG_TAG, "did enter region.");

        Log.d(LOG_TAG, "Ranging Enabled? " + preferences.getScanningEnabled());
        // Ranging also needs scanning enabled and fine-location permission.
        if (state == MonitorNotifier.INSIDE && preferences.getScanningEnabled().equals("enabled")) {
            try {
                // Permission is checked on each INSIDE report, so ranging starts once the
                // permission is granted and the state is reported again.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Empty ranging passes are ignored, and a pass containing no stored pucks posts nothing.
        if (beacons.size() > 0) {
            List<JSONObject> beaconAttrs = createRangingResponse(beacons, region);
            if (beaconAttrs.size() > 0) {
                FlairClient.getClient(this).apiRequest("/api/beacon-sightings", beaconAttrs, null, "beacon-sightings");
            }
        }
    }

    /**
     * Example: pucks "A,B" and ranged beacons A and C give one attribute object for A; C is logged
     * and dropped.
     */
    private List<JSONObject> createRangingResponse(Collection<Beacon> beacons, Region region) {
        // One reporting UUID per ranging pass, shared by every sighting sent in the same request.
        UUID reportingUUID = UUID.randomUUID();


        Set<String> puckIds = preferences.getPuckIds();
        ArrayList<JSONObject> beaconsArray = new ArrayList<>();

        try {
            for (Beacon beacon: beacons) {
                String beaconUUID = beacon.getId1().toString();
                Log.d(LOG_TAG, "Found Beacon: " + beaconUUID);

                if (puckIds.contains(beaconUUID)) {
                    JSONObject attrObj = new JSONObject();
                    attrObj.put("beacon-uuid", beaconUUID);
                    attrObj.put("reporting-uuid", reportingUUID.toString());
                    attrObj.put("major", beacon.getId2().toInt());
                    attrObj.put("minor", beacon.getId3().toInt());
                    attrObj.put("rssi", beacon.getRssi());
                    attrObj.put("distance", beacon.getDistance());
                    attrObj.put("distance-string", getProximity(beacon.getDistance()));
                    beaconsArray.add(attrObj);
                } else {
                    Log.d(LOG_TAG, "Puck not in: " + beacon.getId1().toString());
                }
            }
        } catch (JSONException e) {
            // A JSON failure ends the loop, but the sightings already added are still returned and
            // sent.
            e.printStackTrace();
        }
        return beaconsArray;
    }

    /**
     * Example: -1.0 gives "unknown", 0.5 "immediate", 2.0 "near" and 3.1 "far"; any other negative
     * value counts as "immediate".
     */
    private String getProximity(double distance) {
        return distance == -1.0 ? "unknown" :
                distance < 1.1 ? "immediate" : 
                        distance < 3.1 ? "near" : "far";
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(this);
    }
    
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so React Native loads the packaged JavaScript bundle
            // rather than a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package exposes native modules to the JavaScript side; a new list is built on
            // every call.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new CookieManagerPackage(),
                    new RNSharedPreferencesReactPackage(),
                    new WebViewBridgePackage(),
                    new AndroidWifiPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public GeofenceManager getGeofenceManager() {
        if (this.geofenceMgr != null) {
            return this.geofenceMgr;
        } else {
            // Captures apiClient as it is at this first call, which is null when Play services was
            // unavailable.
            this.geofenceMgr = new GeofenceManager(this, preferences, apiClient);
            return this.geofenceMgr;
        }
    }

    private MainActivity rangingActivity = null;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure is only logged and not resolved, so onConnected does not run and
        // geofences are not registered.
        if (connectionResult.hasResolution()) {
            Log.d(MainApplication.LOG_TAG, "Not resovling google services failure.");
        } else {
            // No resolution is available; log the error code.
            int errorCode = connectionResult.getErrorCode();
            Log.e(MainApplication.LOG_TAG, "Connection to Google Play services failed with error code " + errorCode);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(LOG_TAG, "TURNING ON GEOFENCING");
        // Geofences are registered only here, once the client is connected, since addGeofences
        // works on a connected client.
        getGeofenceManager().updateGeofences();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Removes the geofences and marks them not running; onConnected registers them again when
        // the client reconnects.
        getGeofenceManager().stopRunning();
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean isGooglePlayServicesAvailable() {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            if (Log.isLoggable(MainApplication.LOG_TAG, Log.DEBUG)) {
                Log.d(MainApplication.LOG_TAG, "Google Play services is available.");
            }
            return true;
        } else {
            // Google Play services was not available for some reason
            Log.e(LOG_TAG, "Google Play services is unavailable.");
            // onCreate then skips building the Google API client altogether.
            return false;
        }
    }
}
