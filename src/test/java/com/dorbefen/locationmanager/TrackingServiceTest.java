/*
 * Robolectric tests that drive TrackingService through its static entry points and feed it GPS
 * fixes from the shadow LocationManager. Answers come back through a shared callback into one
 * list, while the posted rule gathers events the service posts. Each test issues service starts
 * and takes them back from the shadow application, so order matters: start first, then hand over
 * the recorded Intent, then move.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    @Rule
    public final TestSupport.Posted posted = new TestSupport.Posted();
    /**
     * Holds TSLocation objects and Integer error codes in arrival order, so the assertions read
     * answers by index.
     */
    private final List<Object> answers = new ArrayList<>();
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override
        public void onLocation(TSLocation location) {
            answers.add(location);
        }

        @Override
        public void onError(Integer errorCode) {
            answers.add(errorCode);
        }
    };

    /**
     * Only latitude and time vary between fixes, and elapsed realtime is the same time in
     * nanoseconds, e.g. 1000 ms gives 1,000,000,000 ns.
     */
    private static Location location(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    /**
     * Idling the main looper runs the listener callbacks queued by simulateLocation before any
     * assertion reads their effects.
     */
    private void move(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAnswersTheCurrentPositionOrAnError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, callback);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(true, TSConfig.getInstance(app).getEnabled());
        // The stub sends only if a PendingIntent was registered, so this relies on the first start
        // having requested activity updates; type 7 is checked in the answered position.
        ActivityRecognitionClient.getInstance(app).deliver(new DetectedActivity(7, 90));
        // Runs the Intent that the delivered PendingIntent started, so the service sees the
        // detected activity before the fix arrives.
        Robolectric.buildService(ActivityRecognitionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        move(location(52.5, 1000));
        TrackingService.start(app, callback);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, callback);

        assertEquals(TrackingService.ERROR_NO_POSITION, answers.get(0));
        JSONObject position = ((TSLocation) answers.get(1)).toJson();
        assertEquals(52.5, position.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(7, position.getJSONObject("activity").getInt("type"));
        assertEquals(TrackingService.ERROR_DENIED, answers.get(2));
    }

    @Test
    public void updatesArePostedStoredAndCountedOnlyInModeOneWhileRunning() {
        TSConfig config = TSConfig.getInstance(app);
        TrackingService.start(app, callback);
        ServiceController<TrackingService> service =
                Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location first = location(52.5, 10000);
        Location second = location(52.51, 20000);
        move(first);
        move(second);

        assertEquals(2, posted.of(TSLocation.class).size());
        assertEquals(2, LocationStore.getInstance(app).all().size());
        // The two fixes are 0.01 degrees of latitude apart, about 1.1 km, and the odometer must
        // match that distance within 0.01.
        assertEquals(first.distanceTo(second), config.getOdometer(), 0.01);

        TrackingService.changeTrackingMode(app, 0, callback);
        // The mode change is only seen once its start Intent reaches the running service, here
        // with start id 2.
        service.startCommand(0, 2);
        move(location(52.52, 30000));
        assertEquals(2, posted.of(TSLocation.class).size());

        TrackingService.changeTrackingMode(app, 1, callback);
        service.startCommand(0, 3);
        move(location(52.53, 40000));
        assertEquals(3, posted.of(TSLocation.class).size());

        TestSupport.Answers stopped = new TestSupport.Answers();
        BackgroundGeolocation.getInstance(app).stop(stopped);
        assertEquals(List.of("success"), stopped.list);
        assertFalse(config.getEnabled());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After stop and destroy, a further fix must leave the posted count at 3.
        service.destroy();
        move(location(52.54, 50000));
        assertEquals(3, posted.of(TSLocation.class).size());
    }
}
