/*
 * Reads, and for one key writes, string settings in the private SharedPreferences file
 * "wit_player_shared_preferences", which is opened lazily on first access. Each getter supplies
 * its own default for a missing key. Flags are stored as strings and compared by callers against
 * exact values such as "enabled", "authorized" or "running".
 */
package com.teltero;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FlairPreferences {
    private static FlairPreferences singleton;
    private Context ctx;
    private SharedPreferences preferences;

    public FlairPreferences (Context ctx) {
        this.ctx = ctx;
    }
    
    /**
     * Keeps the context passed by the first caller; contexts passed later are ignored.
     */
    public static FlairPreferences getPreferences (Context ctx) {
        if (singleton==null) {
            singleton = new FlairPreferences(ctx);
        }
        return singleton;
    }

    public SharedPreferences getPreferences() {
        if (preferences==null) {
            preferences = ctx.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public String getDeviceId() {
        return getPreferences().getString("device-id", null);
    }

    public String getGeofenceRunning() {
        return getPreferences().getString("geofence-running", "");
    }

    /**
     * apply writes to disk asynchronously, while reads made right after through this
     * SharedPreferences object already see the new value.
     */
    void setGeofenceRunning(String value) {
        getPreferences().edit().putString("geofence-running", value).apply();
    }

    public String getScanningEnabled() {
        return getPreferences().getString("enable-scanning", "enabled");
    }

    public String getLocationPermission() {
        return getPreferences().getString("location-permission", "unauthorized");
    }

    public String getGeofenceEnabled() {
        return getPreferences().getString("enable-geofences", "enabled");
    }

    public Set<String> getPuckIds() {
        // Splits the comma-separated "pucks" string: "a,b,a" gives {"a","b"}, and a missing key
        // gives a set holding one empty string.
        return new HashSet<>(Arrays.asList(getPreferences().getString("pucks", "").split(",")));
    }

    public JSONArray getGeofences() {
        JSONArray array;
        try {
            // Malformed stored JSON yields an empty array instead of an exception.
            array = new JSONArray(getPreferences().getString("geofences", "[]"));
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }
}
