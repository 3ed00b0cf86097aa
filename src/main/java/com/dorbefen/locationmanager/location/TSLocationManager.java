/*
 * Reads the platform's location providers through LocationManager. Each getInstance looks up the
 * system service again and keeps no other state.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.Map;

import org.json.JSONObject;

/** The state of Android's location providers. */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    /** Which providers are enabled: location as a whole, gps, network. */
    public JSONObject getCurrentLocationProvider() {
        // Every call queries the platform afresh, so the three flags always show the state at the
        // time of the call.
        return new JSONObject(Map.of(
                "enabled", locationManager.isLocationEnabled(),
                "gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                "network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }
}
