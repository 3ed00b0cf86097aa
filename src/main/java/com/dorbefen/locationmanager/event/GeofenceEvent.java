/*
 * Packs a platform geofencing event with the matching stored geofence and the location for
 * subscribers. The transition is copied out when the event is built, so the GeofencingEvent is not
 * kept.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/** Posted on EventBus for each stored geofence that a transition triggers. */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.transition = event.getGeofenceTransition();
        this.geofence = geofence;
        this.location = location;
    }

    /** One of Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT, _DWELL. */
    public int getTransition() {
        return transition;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
