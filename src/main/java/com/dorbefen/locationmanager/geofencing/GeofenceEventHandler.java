/*
 * Reacts to one Play Services geofencing event by logging its transition and triggering geofence
 * ids, enriching the triggering location with odometer, motion and battery extras, and posting
 * events to EventBus. The constructor does all the work at once, so creating an instance is the
 * whole call. One TSLocation is posted for the position, then each triggering geofence that
 * matches a stored TSGeofence gets a GeofenceEvent whose location goes through persistLocation
 * first. Each persistence outcome schedules delayStop, which ends the background task identified
 * by taskId about one second later on the main thread.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.guard.ServiceGuard;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.settings.SettingsManager;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a GeofencingEvent: logs it, posts location and geofence events and persists their locations.
 */
public class GeofenceEventHandler {
    /**
     * Prefix joined to this class's log messages.
     */
    public static String logTag = Application. B("");
    private final Context context;
    /**
     * Id of the background task this handler releases through delayStop; it is never changed after
     * construction.
     */
    private final int taskId;

    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        // Must stay after both field assignments, because handling reads context and taskId
        // through addExtras and persistLocation.
        handleGeofencingEvent(event);
    }

    /**
     * Stop our BackgroundTask after a short delay.
     *
     * @param delay milliseconds
     */
    private void delayStop(long delay) {
        // Posting to the main looper lets the stop run later on the main thread whatever thread
        // scheduled it, so the task outlives the rest of the handling by the given delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application. B(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Adds odometer and battery data to the location's extras, creating a bundle when there is
     * none, so later code can read getExtras without a null check.
     */
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application. B(""), Application. B(""));
        extras.putFloat(Application. B(""), config.getOdometer());

        // Fetch Battery status
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application. B("")));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(Application. B(""), -1);
            int scale = batteryStatus.getIntExtra(Application. B(""), -1);
            // Level is divided by scale to give a fraction: level 45 with scale 100 gives 0.45.
            float batteryLevel = (float) level / scale;
            extras.putFloat(Application. B(""), batteryLevel);

            int status = batteryStatus.getIntExtra(Application. B(""), -1);
            // A full battery counts as charging as well, so only those two statuses give true.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application. B(""), isCharging);
        }
        location.setExtras(extras);
    }

    /**
     * Process the incoming GeofenceEvent
     * @param event GeofencingEvent
     */
    private void handleGeofencingEvent(GeofencingEvent event) {
        String action = Application. B("");
        // Sound played in debug mode; stays empty for unknown transitions.
        String sound = "";
        // For a transition matching none of the cases, action keeps its initial value and no case
        // sets a sound.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER :
                sound = Application. B("");
                action = Application. B("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL :
                sound = Application. B("");
                action = Application. B("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT :
                sound = Application. B("");
                action = Application. B("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application. B("") + action));
        // Each triggering geofence's request id becomes one row of the logged box, between the
        // header and the closing text.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application. B(""));

        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        // Must come before the extras are read below, since it guarantees the location carries a
        // bundle.
        addExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofencesDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Bundle extras = location.getExtras();
        // Records the current moving state and odometer on the same bundle that every TSLocation
        // built below is based on.
        extras.putBoolean(Application. B(""), config.getIsMoving());
        extras.putFloat(Application. B(""), config.getOdometer());


        // Post a TSLocation event with a current-position to EventBus.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));

        // Iterate the triggering geofences of event.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Fetch from our sqlite db the TSGeofence instance for currently iterated geofence.
            TSGeofence tsGeofence = geofencesDAO.find(geofence.getRequestId());
            if (tsGeofence == null) {
                // No stored geofence matches this request id.
                TSLog.logger.error(Application. B("") + geofence.getRequestId());
                continue;
            }
            // Each geofence gets its own TSLocation built from the shared triggering location,
            // without the provider argument passed to the first event.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);
            // Persistence runs before the geofence event is posted, and each call schedules its
            // own delayed stop of the same task.
            persistLocation(geofenceEvent.getLocation());

            EventBus.getDefault().post(geofenceEvent);
        }
    }



    private void persistLocation(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Checked first: a record limit of zero or a location the config rejects skips both the
        // PersistEvent path and the database path.
        if (config.getMaxRecordsToPersist() == 0 || !config.shouldPersist(tsLocation)) {
            delayStop(SettingsManager.oneSecondMillis);
            return;
        }
        // Test if an EventBus subscription exists to receive PersistEvent
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // We have an EventBus subscription:  broadcast the location in PersistEvent
            if (ServiceGuard.getInstance().isAllowed(context)) {
                // A subscriber takes over persistence here, and the task stop still falls through
                // to the end of the method.
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application. B("")));
            }
        } else {
            // No EventBus subscriber.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                // Location persistence is disabled by config.
                delayStop(SettingsManager.oneSecondMillis);
                return;
            }
            // Persist the Location in database.
            boolean persisted = LocationStore.getInstance(context).persist(tsLocation);
            // A failed write is logged and falls through to the ordinary delayed stop, so no sync
            // is tried.
            if (!persisted) {
                TSLog.logger.error(TSLog.error(Application. B("") + tsLocation));
            } else {
                if (config.getAutoSync()) {
                    // After a successful write with auto sync on, the stop is scheduled from
                    // whichever callback runs, keeping the task alive for the sync.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            delayStop(SettingsManager.oneSecondMillis);
                        }
                        @Override
                        public void onFailure(String error) {
                            delayStop(SettingsManager.oneSecondMillis);
                        }
                    });
                    // Returning here keeps the final line from scheduling a second stop while the
                    // sync is still running.
                    return;
                }
            }
        }
        // Reached after a posted or refused PersistEvent, a failed write, or a successful write
        // without auto sync.
        delayStop(SettingsManager.oneSecondMillis);
    }
}
