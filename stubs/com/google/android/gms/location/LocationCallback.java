// Stand-in for Play services' LocationCallback: receives location results.
package com.google.android.gms.location;

/** Receives location updates; override onLocationResult. */
public abstract class LocationCallback {

    /** Called with each new result; does nothing unless overridden. */
    public void onLocationResult(LocationResult result) {
        // Subclasses handle the result.
    }
}
