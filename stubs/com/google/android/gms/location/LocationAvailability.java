// Stand-in for Play services' LocationAvailability: whether location fixes can be had.
package com.google.android.gms.location;

/** Says whether location is available. */
public class LocationAvailability {
    private final boolean available;

    /** Makes an availability report. */
    public LocationAvailability(boolean available) {
        this.available = available;
    }

    /** Whether location is available. */
    public boolean isLocationAvailable() {
        return available;
    }
}
