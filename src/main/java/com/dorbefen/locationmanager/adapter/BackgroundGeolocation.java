/*
 * Keeps one instance per application context that ties tracking, geofences, the stored locations
 * and the log to the shared singletons: TSConfig, GeofenceDAO, LocationStore, DatabaseHelper and
 * the platform geofencing client. Geofence calls first write to the geofences table and then
 * register or unregister with the platform through a single PendingIntent aimed at
 * GeofenceBroadcastReceiver. sync reads every stored location on the shared thread pool and joins
 * them into one JSON array. It sends that array through the static post helper, which
 * TSLog.uploadLog also uses, and it deletes those rows only after a 2xx answer.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for an app: tracking, geofences and the stored locations.
 */
public class BackgroundGeolocation {
    /**
     * Shared with TSLog.uploadLog through getThreadPool. Since it is a cached pool, each sync or
     * upload may run on its own thread.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * One PendingIntent serves every geofence this class registers, which lets removeGeofences
     * drop them all at once by passing it. It is mutable so that the platform can add the
     * transition data to it before it is delivered.
     */
    private final PendingIntent geofenceIntent;

    private BackgroundGeolocation(Context context) {
        this.context = context;
        geofenceIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * The instance is keyed by the application context. A call with a different application
     * context replaces the cached instance, and the settings stay put because TSConfig keeps its
     * own state.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    /**
     * Turns off the enabled flag before stopping TrackingService, then calls back at once on the
     * caller's thread without waiting for the service to end.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        context.stopService(new Intent(context, TrackingService.class));
        callback.onSuccess();
    }

    /**
     * Only stores the flag in TSConfig; nothing here starts or stops location updates.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Takes no callback, so a caller learns nothing about the result.
     */
    public void addGeofence(TSGeofence geofence) {
        register(Collections.singletonList(geofence));
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        register(geofences);
        callback.onSuccess();
    }

    /** Stores each geofence (one with the same identifier is replaced) and has the device watch it. */
    private void register(List<TSGeofence> geofences) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<Geofence> regions = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            dao.create(geofence);
            // Each notify flag adds its transition bit. For example, entry and exit give ENTER |
            // EXIT = 1 | 2 = 3, and no flags give 0.
            int transitions = (geofence.getNotifyOnEntry() ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                    | (geofence.getNotifyOnExit() ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                    | (geofence.getNotifyOnDwell() ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
            regions.add(new Geofence(geofence.getIdentifier(), geofence.getLatitude(), geofence.getLongitude(),
                    geofence.getRadius(), transitions));
        }
        // Every geofence is written to the database before the whole list is registered in one
        // call.
        GeofencingClient.getInstance(context).addGeofences(regions, geofenceIntent);
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Deletes and unregisters the given geofences; an empty list means all of them. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        GeofencingClient client = GeofencingClient.getInstance(context);
        int removed = 0;
        // An empty list clears the table and unregisters through the shared intent, which covers
        // every geofence added here.
        if (identifiers.isEmpty()) {
            removed = dao.deleteAll();
            client.removeGeofences(geofenceIntent);
        } else {
            for (String identifier : identifiers) {
                if (dao.delete(identifier)) {
                    removed++;
                }
            }
            // Unregisters every given identifier, including those that were not in the table.
            client.removeGeofences(identifiers);
        }
        // Succeeds when at least one row went. For example, ["a","b"] with only "a" stored removes
        // 1 and succeeds, while an empty table fails with "No geofence removed: []".
        if (removed > 0) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence removed: " + identifiers);
        }
    }

    /** Empties the log that TSLog keeps. */
    public void destroyLog(TSCallback callback) {
        // Deletes every row of the log table by passing a null where clause, then calls back on
        // the caller's thread.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, null, null);
        callback.onSuccess();
    }

    /** POSTs the stored locations to the config's url, and deletes them when the server takes them. */
    public void sync(final TSSyncCallback callback) {
        // All of the work, including both callbacks, runs on a pool thread.
        threadPool.execute(() -> {
            String url = TSConfig.getInstance(context).getUrl();
            // An unset url fails at once without reading the store.
            if (url.isEmpty()) {
                callback.onFailure("No url to sync to");
                return;
            }
            LocationStore store = LocationStore.getInstance(context);
            List<LocationModel> locations = store.all();
            // The stored JSON strings are joined as they are. Two rows {a} and {b} give
            // "[{a},{b}]", and an empty store still posts "[]".
            StringJoiner body = new StringJoiner(",", "[", "]");
            for (LocationModel location : locations) {
                body.add(location.json);
            }
            post(url, body.toString(), new TSCallback() {
                @Override
                public void onSuccess() {
                    // Only the rows read before the POST are deleted, so locations stored while it
                    // ran stay for the next sync.
                    store.delete(locations);
                    callback.onSuccess(locations);
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        });
    }

    /** POSTs a JSON body: onSuccess on a 2xx answer, else onFailure. */
    public static void post(String url, String json, TSCallback callback) {
        // Blocks the calling thread for the whole request, so sync and TSLog.uploadLog call it
        // from the pool.
        int status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
            } finally {
                // Runs in finally, so the connection is released when writing or reading the
                // status throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailure(e.toString());
            return;
        }
        // Integer division keeps the hundreds digit. 204 / 100 = 2 succeeds, while 302 / 100 = 3
        // fails with "HTTP 302".
        if (status / 100 == 2) {
            callback.onSuccess();
        } else {
            callback.onFailure("HTTP " + status);
        }
    }
}
