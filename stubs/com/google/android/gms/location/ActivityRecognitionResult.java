// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import android.content.Intent;

/** The activity result that ActivityRecognitionClient delivers in an Intent. */
public class ActivityRecognitionResult {
    static final String EXTRA_ACTIVITY = "mostProbableActivity";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY);
    }

    /**
     * Play services returns null when there is no result; this stub doesn't.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return new ActivityRecognitionResult(intent.getSerializableExtra(EXTRA_ACTIVITY, DetectedActivity.class));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
