// Stand-in for Google Play services (stubs/): geofences to add, with the events wanted at once.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty request builds here, whereas the real builder throws IllegalArgumentException when no
 * geofence was added.
 */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(Builder builder) {
        geofences = new ArrayList<>(builder.geofences);
        initialTrigger = builder.initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger;

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(this);
        }
    }
}
