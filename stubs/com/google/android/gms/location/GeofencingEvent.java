// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A geofence transition, read from the Intent that GeofencingClient sends. */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "geofenceTransition";
    static final String EXTRA_GEOFENCES = "triggeringGeofences";
    static final String EXTRA_LOCATION = "triggeringLocation";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Play services returns null for a null intent; here the getters throw later.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    @SuppressWarnings("unchecked")
    public List<Geofence> getTriggeringGeofences() {
        return intent.getSerializableExtra(EXTRA_GEOFENCES, ArrayList.class);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION, Location.class);
    }
}
