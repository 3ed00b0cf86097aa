/*
 * One Robolectric run that prints each result instead of asserting it. The bridge refuses an
 * unknown action and then stops tracking. Geofences home and park are added and park is removed.
 * An enter transition fires at home's centre, then the stored location, the licence result and the
 * Toast count are printed. Android log output goes to stdout alongside these lines.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.bridge.BridgeCommand;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.licensing.LicenseVerifier;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's part and the device's part, run under Robolectric: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The rule subscribes to EventBus before the test and unsubscribes after, keeping each
     * TSLocation and GeofenceEvent posted in between.
     */
    @Rule
    public final TestSupport.Posted posted = new TestSupport.Posted();

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout so the logged refusal shows next to the printed
        // lines.
        ShadowLog.stream = System.out;
        // The database is created before anything is logged or stored.
        DatabaseHelper.getInstance(app);
        TSConfig config = TSConfig.getInstance(app);
        config.setEnabled(true);
        BridgeCommand.enqueue(app, new JSONArray().put(new JSONArray().put("unknown")).put(new JSONArray().put("")));
        // Waits up to 5 seconds for the stop command to take effect.
        Intent stopped = TestSupport.awaitStoppedService(app);
        System.out.println("Bridge: unknown action refused (see the log), stop ran: enabled=" + config.getEnabled()
                + ", stopped " + stopped.getComponent().getShortClassName());

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        TestSupport.Answers answers = new TestSupport.Answers();
        // Both circles have radius 50 at latitude 52.5. Park's centre is 0.001 degrees of
        // longitude east, about 111320 × cos 52.5° × 0.001 ≈ 68 m. So the point at 13.4 lies in
        // home's circle and outside park's.
        bgGeo.addGeofences(Arrays.asList(geofence("home", 13.400), geofence("park", 13.401)), answers);
        bgGeo.removeGeofence("park", answers);
        System.out.println("Add geofences home and park, remove park: " + answers.list);
        System.out.println("Registered with the device: " + GeofencingClient.getInstance(app).getRequestIds());

        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        GeofencingClient.getInstance(app).fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, here);
        // Runs the queued main-thread work so the transition is handled and its events posted
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (GeofenceEvent event : posted.of(GeofenceEvent.class)) {
            System.out.println("GeofenceEvent: " + event.getGeofence().getIdentifier() + ", transition " + event.getTransition());
        }
        // get(0) throws if the transition stored nothing.
        System.out.println("Stored locations: " + LocationStore.getInstance(app).all().size()
                + ", first: " + LocationStore.getInstance(app).all().get(0).json);

        System.out.println("Licensed: " + LicenseVerifier.isLicensed(app));
        // Lets the Toast that the refused licence check posts to the main thread be shown before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Toasts shown: " + ShadowToast.shownToastCount());
    }

    /**
     * Every geofence here shares latitude 52.5 and radius 50; only the longitude differs.
     */
    private static TSGeofence geofence(String identifier, double longitude) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(longitude)
                .setRadius(50).setNotifyOnEntry(true).build();
    }
}
