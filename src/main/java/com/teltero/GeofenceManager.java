/*
 * Registers the geofences stored in preferences with the Google Play geofencing API, and removes
 * them again. Stored JSON is parsed into ParsedGeofence values, which become circular,
 * never-expiring enter/exit geofences. These are added with one shared PendingIntent aimed at
 * GeofenceIntentService, and adding them also starts LocationService. Whether geofencing should
 * run depends on two preferences, and whether it currently runs is itself kept in preferences as
 * "running" or "not-running". updateGeofences and toggleEnabled follow the same order: stop if
 * running, then start if enabled, so the old registration is removed before a new one is added.
 */
package com.teltero;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager implements ResultCallback {
    private Context ctx;
    private FlairPreferences preferences;
    private ArrayList<ParsedGeofence> geofences;
    private PendingIntent geofencePendingIntent;
    private GoogleApiClient apiClient;
    private Intent locationService;
    private Boolean running;


    /**
     * Receives the results of both add and remove calls and only logs them, whatever the outcome.
     */
    @Override
    public void onResult(Result result) {
        Log.d(MainApplication.LOG_TAG, "Something worked I guess.");
    }

    /**
     * apiClient may be null, as when GeofenceIntentService builds one; the constructor only reads
     * preferences, and the list stays empty until updateGeofences parses it.
     */
    public GeofenceManager (Context ctx, FlairPreferences preferences, GoogleApiClient apiClient) {
        this.ctx = ctx;
        this.preferences = preferences;
        geofences = new ArrayList<>();
        this.apiClient = apiClient;
        Log.d(MainApplication.LOG_TAG, getEnabled().toString());
    }

    /**
     * A missing key reads as "", so a fresh install counts as not running.
     */
    private Boolean getRunning() {
        return preferences.getGeofenceRunning().equals("running");
    }

    private void setRunning(Boolean setTo) {
        preferences.setGeofenceRunning(setTo ?
                "running" : "not-running");
    }

    /**
     * Both must hold: "enable-geofences" equal to "enabled" (its default) and
     * "location-permission" equal to "authorized" (its default is "unauthorized").
     */
    private Boolean getEnabled() {
        return preferences.getGeofenceEnabled().equals("enabled") && preferences.getLocationPermission().equals("authorized");
    }

    /**
     * Uses the list parsed so far; if updateGeofences has not run on this instance, the list is
     * empty and nothing is started.
     */
    public void toggleEnabled () {
        if (getRunning()) {
            stopRunning();
        }
        if (getEnabled()) {
            startRunning();
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // Explicit, so only this app's receiver gets the transitions.
        Intent intent = new Intent("com.teltero.ACTION_RECEIVE_GEOFENCE").setClass(ctx, GeofenceIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        geofencePendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    public void stopRunning () {
        Log.d(MainApplication.LOG_TAG, "STOP GEOFENCES");
        LocationServices.GeofencingApi.removeGeofences(
                apiClient,
                // This is the same pending intent that was used in addGeofences().
                getGeofencePendingIntent()
        ).setResultCallback(this); // Result processed in onResult().
        // The flag is written as soon as the removal is requested, not when its result arrives.
        setRunning(false);
    }

    private void startRunning() {
        // This runtime check is separate from the "location-permission" preference; without the
        // granted permission nothing is added and running is not set.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // An empty list also leaves geofencing stopped, so a stored list with no usable
            // entries ends with nothing registered.
            if (geofences != null && geofences.size()>0) {
                ArrayList<Geofence> geofenceList = new ArrayList<>();
                for (ParsedGeofence geofence : geofences) {
                    Log.d(MainApplication.LOG_TAG, "GEOFENCE Radius: "+geofence.radius);
                    geofenceList.add(new Geofence.Builder()
                            .setRequestId(geofence.identifier)
                            .setCircularRegion(
                                    geofence.latitude,
                                    geofence.longitude,
                                    geofence.radius
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                    Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
                Log.d(MainApplication.LOG_TAG, "ADDING GEOFENCES");

                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // Asks for a transition at registration time when the device is already inside or
                // outside a geofence.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
                builder.addGeofences(geofenceList);
                GeofencingRequest request = builder.build();
                LocationServices.GeofencingApi.addGeofences(apiClient, request, getGeofencePendingIntent()).setResultCallback(this);
                // LocationService is started each time geofences are added; stopRunning does not
                // stop it.
                locationService = new Intent(ctx, LocationService.class);
                ctx.startService(locationService);
                setRunning(true);
            }
        }
    }

    /**
     * Expects each element shaped like {"id": "g1", "attributes": {"radius": 100, "latitude":
     * 52.1, "longitude": 4.3}}; an element missing any of these is logged and skipped, and the
     * rest are kept.
     */
    private ArrayList<ParsedGeofence> parse(JSONArray geofences) {
        ArrayList<ParsedGeofence> outList = new ArrayList<>();
        for (int i=0; i < geofences.length(); i++) {
            try {
                JSONObject geofence = geofences.getJSONObject(i);
                JSONObject attrs = geofence.getJSONObject("attributes");
                outList.add(new ParsedGeofence(
                        geofence.getString("id"),
                        attrs.getInt("radius"),
                        attrs.getDouble("latitude"),
                        attrs.getDouble("longitude")
                ));

            } catch (JSONException e) {
                Log.e(MainApplication.LOG_TAG, "Error Reading Geofence");
            }
        }
        return outList;
    }

    public void updateGeofences() {
        if (getRunning()) {
            stopRunning();
        }
        geofences = parse(preferences.getGeofences());
        if (getEnabled()) {
            startRunning();
        }
    }

    /**
     * Fixed values read from one stored geofence; radius is used in metres by setCircularRegion.
     */
    private class ParsedGeofence {
        public final int radius;
        public final double latitude;
        public final double longitude;
        public final String identifier;

        public ParsedGeofence (String identifier, int radius, double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.identifier = identifier;
        }
    }

}
