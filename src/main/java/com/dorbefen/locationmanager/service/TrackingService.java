/*
 * Runs location tracking while the config has tracking enabled. start() turns tracking on, starts
 * this service and asks for activity results to be sent to ActivityRecognitionService. It then
 * answers the callback with a last-known position, not a fresh fix. Each onStartCommand drops any
 * GPS registration and registers again only when tracking is enabled and the mode is 1. Each fix
 * adds to the odometer, is posted on EventBus and is stored if the config allows it. The activity
 * on each TSLocation is whatever ActivityRecognitionService last kept, so it is null until the
 * first result arrives.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device while tracking is enabled: in tracking mode 1 it takes location updates, posts
 * each on EventBus, stores it and counts it on the odometer; in mode 0 (geofences only) it takes none.
 */
public class TrackingService extends Service implements LocationListener {
    /** onError codes. */
    public static final int ERROR_NO_POSITION = 0;
    /**
     * Sent when neither fine nor coarse location permission is granted.
     */
    public static final int ERROR_DENIED = 1;
    /**
     * Passed as the minimum time between GPS updates. The minimum distance passed with it is 0, so
     * fixes arrive even when the device does not move.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate, then used by onStartCommand and onDestroy to register and unregister this
     * listener.
     */
    private LocationManager locationManager;
    /**
     * Previous fix seen by this instance. It is null until the first one, so the first fix adds
     * nothing to the odometer.
     */
    private Location lastLocation;

    /** Enables tracking, starts the service and answers the current position. */
    public static void start(Context context, TSLocationCallback callback) {
        // Set before the service starts because onStartCommand reads this flag to decide whether
        // to request updates.
        TSConfig.getInstance(context).setEnabled(true);
        context.startService(new Intent(context, TrackingService.class));
        // Results come back as intents to ActivityRecognitionService. FLAG_UPDATE_CURRENT reuses
        // the one PendingIntent with request code 0. FLAG_MUTABLE lets the platform fill in the
        // result extras that the service reads.
        ActivityRecognitionClient.getInstance(context).requestActivityUpdates(PendingIntent.getService(context, 0,
                new Intent(context, ActivityRecognitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // This can answer before the service has received any update, because it reads the
        // providers' last-known positions.
        getCurrentPosition(context, callback);
    }

    /** Restarts the service in the new tracking mode and answers the current position. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // The new mode is stored first, because the restarted service reads it in onStartCommand.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        // Stopping runs onDestroy, which drops the current GPS registration. start() then sets
        // enabled to true again, so changing the mode also turns tracking on.
        context.stopService(new Intent(context, TrackingService.class));
        start(context, callback);
    }

    /** The newest last-known position of the enabled providers. */
    private static void getCurrentPosition(Context context, TSLocationCallback callback) {
        // Either permission is enough; the request is refused only when both are missing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(ERROR_DENIED);
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location position = null;
        // Only enabled providers are asked. For example, a gps fix at time 1000 and a network fix
        // at 2000 give the network one. Because the test is a strict >, a tie keeps the fix found
        // first.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (position == null || location.getTime() > position.getTime())) {
                position = location;
            }
        }
        // No enabled provider had a last-known fix.
        if (position == null) {
            callback.onError(ERROR_NO_POSITION);
        } else {
            // Unlike onLocationChanged, this passes the current location provider from
            // TSLocationManager as well.
            callback.onLocation(new TSLocation(context, position, ActivityRecognitionService.getMostProbableActivity(),
                    TSLocationManager.getInstance(context).getCurrentLocationProvider()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps repeated start commands from stacking registrations. It also makes
        // a command in mode 0, or with tracking disabled, drop an earlier one.
        locationManager.removeUpdates(this);
        TSConfig config = TSConfig.getInstance(this);
        // Mode 0 takes no location updates at all.
        if (config.getEnabled() && config.getTrackingMode() == 1) {
            try {
                // Callbacks come on the main looper, so onLocationChanged, lastLocation and the
                // odometer update all run on one thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MILLIS, 0, this,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                // A refused permission is only logged. The service stays started without updates.
                TSLog.logger.error(TSLog.error("Location updates not permitted"), e);
            }
        }
        // START_STICKY has the system restart the service after it is killed. The intent is not
        // read, so a redelivered null intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        TSConfig config = TSConfig.getInstance(this);
        if (lastLocation != null) {
            // distanceTo gives metres. For example, an odometer of 100 and a step of 12.5 store
            // 112.5.
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;
        TSLocation tsLocation = new TSLocation(this, location, ActivityRecognitionService.getMostProbableActivity());
        // The fix is posted before the persist check, so subscribers get every fix, including
        // those the config does not store.
        EventBus.getDefault().post(tsLocation);
        if (config.shouldPersist(tsLocation)) {
            LocationStore.getInstance(this).persist(tsLocation);
        }
    }
}
