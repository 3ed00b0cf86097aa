// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import java.io.Serializable;

/** A circular region that the device watches for transitions of the given types. */
public class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    /**
     * Play services makes geofences with Geofence.Builder, not a constructor.
     */
    public Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }
}
