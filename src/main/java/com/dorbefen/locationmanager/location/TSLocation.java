/*
 * Wraps a platform Location, the detected activity and the provider state at that moment. toJson
 * turns them into the object that LocationStore saves and that sync later uploads.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** A Location with the activity and provider state at its time: what is posted, stored and synced. */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    /**
     * The context is accepted but not stored.
     */
    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", location.getTime());
        json.put("coords", new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing()));
        // With no activity, the activity key is left out of the JSON entirely.
        if (activity != null) {
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
        }
        // org.json removes a key when it is given null, so a location built without provider state
        // has no provider key.
        json.put("provider", provider);
        Bundle extras = location.getExtras();
        if (extras != null) {
            JSONObject values = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap converts each bundle value into a type that JSON accepts. A value it cannot
                // convert becomes null and is then left out of the object.
                values.put(key, JSONObject.wrap(extras.get(key)));
            }
            json.put("extras", values);
        }
        return json;
    }
}
