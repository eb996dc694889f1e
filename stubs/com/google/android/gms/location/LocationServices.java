// Stand-in for Play services' LocationServices: makes the fused location client.
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point to the location client. */
public class LocationServices {

    private LocationServices() {
    }

    /** Returns a location client for the activity. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
