// Stand-in for Play services' FusedLocationProviderClient: hands on to the framework
// LocationManager's GPS provider.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Location fixes from LocationManager.GPS_PROVIDER. */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Activity activity) {
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Returns the GPS provider's last known fix, or null when there is none or no permission. */
    public Task<Location> getLastLocation() {
        Location location;
        try {
            // Only the GPS provider's cached fix is read, while the fused client combines GPS,
            // network and other sources.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            location = null;
        }
        return new Task<>(location);
    }

    /** Reports location as available when the GPS provider is enabled. */
    public Task<LocationAvailability> getLocationAvailability() {
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return new Task<>(new LocationAvailability(enabled));
    }

    /** Sends each GPS fix to the callback on the looper (this thread's, else the main one). */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        // Only the interval is passed on; priority, fastest interval and max wait time are
        // ignored, unlike the fused provider.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                listener, looper);
        listeners.put(callback, listener);
        return new Task<>(null);
    }

    /** Stops the updates going to the callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null);
    }
}
