package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Where the platform delivers activity results; keeps the most probable activity of the last one. */
public class ActivityRecognitionService extends Service {
    /**
     * Volatile so a read from another thread sees the latest result.
     */
    private static volatile DetectedActivity mostProbableActivity;

    /** The last activity delivered, or null before any. */
    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a result leaves the previous activity in place.
        if (ActivityRecognitionResult.hasResult(intent)) {
            mostProbableActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
        // stopSelf(startId) stops only if no newer start arrived. A result comes only with an
        // intent, so there is nothing to redo after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
