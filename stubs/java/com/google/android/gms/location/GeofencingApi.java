// Stand-in for Google Play services (stubs/): registers geofences as the phone's service would,
// answering each call with success. On adding, it applies the request's initial trigger to the
// device's last known GPS location: it sends the PendingIntent once with ENTER for the fences
// that hold that location and once with EXIT for the others. It tracks no later movement.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

/**
 * removeGeofences ignores both arguments and removes nothing yet reports success, unlike Play
 * services, which stops the fences tied to that PendingIntent; addGeofences likewise never answers
 * with a failure status, though the real service can, for example when location is turned off.
 */
public final class GeofencingApi {

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here != null) {
            ArrayList<String> inside = new ArrayList<>();
            ArrayList<String> outside = new ArrayList<>();
            float[] distance = new float[1];
            for (Geofence geofence : request.getGeofences()) {
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        geofence.latitude, geofence.longitude, distance);
                if (distance[0] <= geofence.radius) {
                    if ((geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        inside.add(geofence.getRequestId());
                    }
                } else if ((geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    outside.add(geofence.getRequestId());
                }
            }
            if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                send(context, pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, inside);
            }
            if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                send(context, pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, outside);
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        return new PendingResult<>(Status.SUCCESS);
    }

    private static void send(Context context, PendingIntent pendingIntent, int transition, ArrayList<String> requestIds) {
        if (requestIds.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w("GeofencingApi", "Geofence intent was cancelled", e);
        }
    }
}
