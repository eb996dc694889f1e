// Stand-in for Play services' LocationRequest: the priority and intervals of an update request.
package com.google.android.gms.location;

/** How often, and how precisely, to ask for location updates. */
public class LocationRequest {
    /** The priority that asks for the most precise fixes. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int DEFAULT_PRIORITY = 102;
    private static final long DEFAULT_INTERVAL = 60L * 60L * 1000L;

    private int priority;
    private long interval;
    private long fastestInterval;
    private long maxWaitTime;

    private LocationRequest(int priority, long interval, long fastestInterval, long maxWaitTime) {
        this.priority = priority;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.maxWaitTime = maxWaitTime;
    }

    /** Makes a request with the default priority and an hourly interval. */
    public static LocationRequest create() {
        return new LocationRequest(DEFAULT_PRIORITY, DEFAULT_INTERVAL, DEFAULT_INTERVAL / 6, 0L);
    }

    /** Sets the priority. */
    public LocationRequest setPriority(int priority) {
        // No setter checks its argument, while the library throws IllegalArgumentException on a
        // negative time or an unknown priority.
        this.priority = priority;
        return this;
    }

    /** Sets the wished-for interval between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        // The fastest interval stays as it was, while the library resets it to a sixth of the new
        // interval unless it was set explicitly.
        this.interval = millis;
        return this;
    }

    /** Sets the shortest interval between updates, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** Sets the longest delay before updates are delivered, in milliseconds. */
    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    /** Returns the interval between updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }

    /** Builds a LocationRequest. */
    public static class Builder {
        private int priority = DEFAULT_PRIORITY;
        private long interval;
        private long minUpdateInterval;
        private long maxUpdateDelay;

        /** Starts a builder with the given interval, also used as the minimum interval. */
        public Builder(long intervalMillis) {
            this.interval = intervalMillis;
            this.minUpdateInterval = intervalMillis;
        }

        /** Sets the priority. */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /** Sets the interval between updates, in milliseconds. */
        public Builder setIntervalMillis(long millis) {
            // The minimum interval keeps the constructor's value, while in the library an unset
            // minimum follows the final interval.
            this.interval = millis;
            return this;
        }

        /** Sets the shortest interval between updates, in milliseconds. */
        public Builder setMinUpdateIntervalMillis(long millis) {
            this.minUpdateInterval = millis;
            return this;
        }

        /** Sets the longest delivery delay, in milliseconds. */
        public Builder setMaxUpdateDelayMillis(long millis) {
            this.maxUpdateDelay = millis;
            return this;
        }

        /** Builds the request. */
        public LocationRequest build() {
            return new LocationRequest(priority, interval, minUpdateInterval, maxUpdateDelay);
        }
    }
}
