// Stand-in for Play services' LocationResult: one or more location fixes, newest last.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A batch of location fixes, oldest first. */
public class LocationResult {
    private final List<Location> locations;

    /** Makes a result holding one fix. */
    public LocationResult(Location location) {
        this(Collections.singletonList(location));
    }

    /** Makes a result holding the fixes, oldest first. */
    public LocationResult(List<Location> locations) {
        this.locations = new ArrayList<>(locations);
    }

    /** Returns the newest fix, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
