/*
 * Handles geofence transition broadcasts delivered through the PendingIntent that GeofenceManager
 * registers. It decodes the intent into a GeofencingEvent. For an enter or exit, it posts one
 * "geofence-events" request per triggering geofence through the shared FlairClient. Each request
 * carries a single attribute object with the direction and a "geofence" relationship naming the
 * geofence by its request id, and FlairClient adds the device relationship to it. Events with
 * errors are only logged, and other transition kinds are only logged as events.
 */
package com.teltero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceIntentService extends BroadcastReceiver {
    private static final String LOG_TAG = "MyFlairGeofenceService";
    private FlairClient apiClient;
    private FlairPreferences preferences;
    private GeofenceManager geofenceManager;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Fields are reassigned on every broadcast from the context it brings, so nothing carries
        // over between broadcasts.
        apiClient = FlairClient.getClient(ctx);
        preferences = FlairPreferences.getPreferences(ctx);
        geofenceManager = new GeofenceManager(ctx, preferences, null);
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(LOG_TAG, "Geofencing Error");
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            Log.d(LOG_TAG, "Geofence EVENT!");

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                // Example: entering geofence "g1" sends {"data": {"attributes":
                // {"event_direction": "enter"}, "relationships": {"geofence": {"data": {"type":
                // "geofences", "id": "g1"}}, "device": ...}, "type": "geofence-events"}}.
                for (Geofence geofence : triggeringGeofences) {
                    try {
                        ArrayList<JSONObject> attrs = new ArrayList<>();
                        attrs.add(getGeofenceTransitionAttributes(geofenceTransition));
                        JSONObject rel = new JSONObject();
                        rel.put("geofence", getGeofenceTransitionRelationships(geofence));
                        apiClient.apiRequest("/api/geofence-events", attrs, rel, "geofence-events");
                    } catch (JSONException e) {
                        // A JSON failure skips only this geofence; the loop goes on with the next
                        // one.
                        Log.e(LOG_TAG, "Something happened with JSON encoding");
                    }
                }

            }
        }
    }

    private JSONObject getGeofenceTransitionAttributes(int geofenceTransition) throws JSONException{
        JSONObject geofenceAttr = new JSONObject();
        String geofenceTransitionString = getTransitionString(geofenceTransition);
        geofenceAttr.put("event_direction", geofenceTransitionString);
        return geofenceAttr;
    }

    private JSONObject getGeofenceTransitionRelationships (Geofence geofence) throws JSONException{
        JSONObject geofenceRel = new JSONObject();
        JSONObject geofenceId = new JSONObject();
        geofenceId.put("type", "geofences");
        // The request id is the stored geofence "id" that GeofenceManager set when it built the
        // geofence.
        geofenceId.put("id", geofence.getRequestId());
        geofenceRel.put("data", geofenceId);
        return geofenceRel;
    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param geofenceTransition  The ID of the geofence transition.
     * @return                    The transition details formatted as String.
     */
    private String getTransitionString(int geofenceTransition) {
        // Stays null for any other transition, but onReceive only calls this after filtering to
        // enter or exit.
        String geofenceTransitionString = null;
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                geofenceTransitionString = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                geofenceTransitionString = "exit";
                break;
        }
        return geofenceTransitionString;
    }

}
