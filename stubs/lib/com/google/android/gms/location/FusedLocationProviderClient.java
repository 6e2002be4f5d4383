// Stand-in for Google Play services' FusedLocationProviderClient: hands on to Android's LocationManager (GPS provider)
// of the application context, so each fix set on the device (under Robolectric: ShadowLocationManager.simulateLocation
// on the application context's LocationManager) reaches the LocationCallback as a LocationResult; the provider being
// on or off reaches it as LocationAvailability. Fixes closer in time (Location.getTime) than the request's interval
// are dropped, as the LocationManager does.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // One registration per callback, whichever client made it: the app removes through a new client.
    private static final Map<LocationCallback, Listener> LISTENERS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // A new request for the same callback replaces the previous one. The app sets no smallest displacement (0 m).
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Listener listener = new Listener(manager, callback);
        synchronized (LISTENERS) { LISTENERS.put(callback, listener); }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener, looper);
        // A disabled provider is reported by LocationManager itself (onProviderDisabled).
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) new Handler(looper).post(() -> listener.onProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public void removeLocationUpdates(LocationCallback callback) {
        Listener listener;
        synchronized (LISTENERS) { listener = LISTENERS.remove(callback); }
        if (listener != null) listener.manager.removeUpdates(listener);
    }

    private static class Listener implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;

        Listener(LocationManager manager, LocationCallback callback) { this.manager = manager; this.callback = callback; }

        private boolean active() {
            synchronized (LISTENERS) { return LISTENERS.get(callback) == this; }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active()) callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (active()) callback.onLocationAvailability(new LocationAvailability(true));
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (active()) callback.onLocationAvailability(new LocationAvailability(false));
        }
    }
}
