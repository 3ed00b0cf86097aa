// Stand-in for the device's Google Play services here: not the real library, only what this project calls.
package com.google.android.gms.location;

import java.io.Serializable;

/** An activity the device detected, with its confidence in percent. */
public class DetectedActivity implements Serializable {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
