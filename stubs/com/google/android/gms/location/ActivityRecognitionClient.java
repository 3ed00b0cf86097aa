// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the PendingIntent an app asked for activity updates with. deliver is the device's part:
 * it sends that PendingIntent with the activity it detected.
 */
public class ActivityRecognitionClient {
    private static ActivityRecognitionClient instance;

    private final Context context;
    private PendingIntent target;

    private ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    public static synchronized ActivityRecognitionClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ActivityRecognitionClient(app);
        }
        return instance;
    }

    /**
     * Play services also takes an interval and returns a Task; here a later call replaces the
     * intent.
     */
    public synchronized void requestActivityUpdates(PendingIntent target) {
        this.target = target;
    }

    public synchronized void deliver(DetectedActivity activity) throws PendingIntent.CanceledException {
        if (target != null) {
            target.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY, activity));
        }
    }
}
