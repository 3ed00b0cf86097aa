/*
 * Holds an immutable circular region that only Builder.build can create. build rejects a missing
 * or empty identifier, coordinates outside their ranges and a radius that is not positive.
 * GeofenceDAO and BackgroundGeolocation read the getters to store a geofence and to register it
 * with the platform.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular region to monitor, made with its Builder.
 */
public class TSGeofence {
    /** Thrown by Builder.build() for a geofence that cannot be monitored. */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Held as given by the caller, so later changes to that object show through.
     */
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    /** Milliseconds inside before a dwell. */
    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public static class Builder {
        private String identifier;
        /**
         * NaN is the marker for a coordinate that was never set. Any comparison with NaN is false,
         * so build rejects it.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * Defaults to 0, which build rejects, so a radius must always be set.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        /**
         * Defaults to 0; build does not check this value.
         */
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        /** Metres. */
        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // The test is written as a negation so that NaN also fails. For example, 91 fails, -90
            // passes and an unset NaN fails.
            if (!(latitude >= -90 && latitude <= 90)) {
                throw new Exception("Latitude out of range: " + latitude);
            }
            if (!(longitude >= -180 && longitude <= 180)) {
                throw new Exception("Longitude out of range: " + longitude);
            }
            // The negation also rejects a NaN radius, along with 0 and any negative value.
            if (!(radius > 0)) {
                throw new Exception("Radius must be above 0: " + radius);
            }
            return new TSGeofence(this);
        }
    }
}
