// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps an app's geofences with the PendingIntent each was registered with. fireTransition is the
 * device's part: it sends that PendingIntent with the event for the geofences a location triggers.
 */
public class GeofencingClient {
    private static GeofencingClient instance;

    private final Context context;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> targets = new HashMap<>();

    private GeofencingClient(Context context) {
        this.context = context;
    }

    public static synchronized GeofencingClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofencingClient(app);
        }
        return instance;
    }

    /**
     * Play services takes a GeofencingRequest and returns a Task.
     */
    public synchronized void addGeofences(List<Geofence> list, PendingIntent target) {
        for (Geofence geofence : list) {
            geofences.put(geofence.requestId, geofence);
            targets.put(geofence.requestId, target);
        }
    }

    public synchronized void removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
            targets.remove(requestId);
        }
    }

    public synchronized void removeGeofences(PendingIntent target) {
        List<String> requestIds = new ArrayList<>();
        for (Map.Entry<String, PendingIntent> entry : targets.entrySet()) {
            if (entry.getValue().equals(target)) {
                requestIds.add(entry.getKey());
            }
        }
        removeGeofences(requestIds);
    }

    public synchronized List<String> getRequestIds() {
        return new ArrayList<>(geofences.keySet());
    }

    /**
     * Sends the event to every geofence that watches this transition and that the location is
     * inside of (for an exit: outside of).
     */
    public void fireTransition(int transition, Location location) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<Geofence>> triggered = new LinkedHashMap<>();
        synchronized (this) {
            for (Geofence geofence : geofences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(geofence.latitude, geofence.longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= geofence.radius;
                if ((geofence.transitionTypes & transition) != 0
                        && inside != (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
                    triggered.computeIfAbsent(targets.get(geofence.requestId), t -> new ArrayList<>()).add(geofence);
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<Geofence>> entry : triggered.entrySet()) {
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_GEOFENCES, entry.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            entry.getKey().send(context, 0, event);
        }
    }
}
