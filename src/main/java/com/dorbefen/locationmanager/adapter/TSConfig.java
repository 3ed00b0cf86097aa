/*
 * Holds the settings in one JSONObject that is loaded from SharedPreferences when the instance is
 * built. Each set rewrites the whole object back as a string, and getters read the in-memory copy
 * with a default for a missing key. Getters and set share the instance lock, so an update and a
 * read never interleave.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: one per app, kept as a JSON object in the app's SharedPreferences so that
 * they last. Each getter states its key's default.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSConfig";
    private static final String VALUES = "values";
    private static TSConfig instance;

    private final Context context;
    private final JSONObject values;

    /**
     * A missing or unparseable stored string both start from an empty object, so every getter
     * returns its default.
     */
    private TSConfig(Context context) {
        this.context = context;
        JSONObject stored;
        try {
            stored = new JSONObject(preferences().getString(VALUES, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        values = stored;
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, which then reloads the stored
        // values.
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Merges the given keys into the settings. */
    public synchronized void updateWithJSONObject(JSONObject changes) {
        // Each key goes through set, so every key is saved on its own and an earlier key stays
        // stored if a later one throws.
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            set(key, changes.opt(key));
        }
    }

    private synchronized void set(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            // org.json rejects values such as NaN or infinite doubles, and those surface here as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        // apply writes asynchronously; the in-memory object is already updated, so later getters
        // see the change at once.
        preferences().edit().putString(VALUES, values.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1: track locations; 0: geofences only. */
    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    /** Metres travelled. */
    public synchronized float getOdometer() {
        return (float) values.optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", odometer);
    }

    /** -1: no limit. */
    public synchronized int getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist", -1);
    }

    public synchronized int getMaxDaysToPersist() {
        return values.optInt("maxDaysToPersist", 1);
    }

    public synchronized boolean getPersist() {
        return values.optBoolean("persist", true);
    }

    public boolean shouldPersist(TSLocation location) {
        // Ignores the location and returns only the persist setting.
        return getPersist();
    }

    /** Handed to a PersistEvent subscriber with each location. */
    public synchronized JSONObject getParams() {
        JSONObject params = values.optJSONObject("params");
        // A missing or non-object params value gives a fresh empty object, so callers never get
        // null.
        return params != null ? params : new JSONObject();
    }

    public synchronized boolean getAutoSync() {
        return values.optBoolean("autoSync", false);
    }

    /** Where sync POSTs the stored locations; empty: nowhere. */
    public synchronized String getUrl() {
        return values.optString("url", "");
    }

    /** Plays the debug sounds. */
    public synchronized boolean getDebug() {
        return values.optBoolean("debug", false);
    }
}
