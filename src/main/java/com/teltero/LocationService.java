package com.teltero;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by GeofenceManager alongside the geofences; it keeps running once started and allows no
 * binding.
 */
public class LocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
