/*
 * Tests geofences from adding them to what a transition does. Adding stores a geofence in
 * GeofenceDAO and registers it with GeofencingClient, and removing clears both. An enter
 * transition posts a TSLocation and a GeofenceEvent, stores the location and holds a wake-lock
 * task that is released soon after. The persist, maxRecordsToPersist and autoSync config keys
 * change what is stored and sent. The device side is played by firing transitions through
 * GeofencingClient and then running the main looper.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.await;
import static com.dorbefen.locationmanager.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
    /**
     * Collects the onSuccess/onFailure answers of each call that takes this callback, in order.
     */
    private final TestSupport.Answers answers = new TestSupport.Answers();
    @Rule
    public final TestSupport.Posted posted = new TestSupport.Posted();

    /**
     * All geofences share one centre, so the point used by enter() lies inside each of them.
     */
    private static TSGeofence geofence(String identifier, float radius) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(13.4)
                .setRadius(radius).setNotifyOnEntry(true).build();
    }

    /** The device's part: an enter transition at the geofences' centre, delivered to the receiver. */
    private void enter() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        GeofencingClient.getInstance(app).fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, location);
        // Runs the receiver's main-thread work so events are posted and storage has happened
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean taskHeld() {
        // The newest wake lock created, which is the one taken for the latest transition.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void geofencesAreStoredAndRegisteredThenRemovedFromBoth() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(app);
        GeofencingClient device = GeofencingClient.getInstance(app);
        bgGeo.addGeofences(Arrays.asList(geofence("home", 100), geofence("work", 100)), answers);
        // The same identifier with radius 250 replaces the stored geofence. The device still lists
        // home only once.
        bgGeo.addGeofence(geofence("home", 250));

        assertEquals(250, dao.find("home").getRadius(), 0);
        assertEquals(Arrays.asList("home", "work"), device.getRequestIds());

        bgGeo.removeGeofence("home", answers);
        // The second removal finds nothing and answers failure.
        bgGeo.removeGeofence("home", answers);
        assertNull(dao.find("home"));
        assertEquals(Collections.singletonList("work"), device.getRequestIds());

        // An empty list removes every geofence, so work goes too.
        bgGeo.removeGeofences(Collections.emptyList(), answers);
        assertNull(dao.find("work"));
        assertTrue(device.getRequestIds().isEmpty());
        assertEquals(Arrays.asList("success", "success", "failure", "success"), answers.list);
    }

    @Test
    public void buildRefusesAGeofenceThatCannotBeMonitored() {
        // The three cases are a missing identifier, latitude 91 (beyond 90) and a radius of 0.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder()
                .setLatitude(52.5).setLongitude(13.4).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("home")
                .setLatitude(91).setLongitude(13.4).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> geofence("home", 0));
    }

    @Test
    public void enterTransitionPostsEventsStoresTheLocationAndStopsTheTask() throws Exception {
        bgGeo.addGeofence(geofence("home", 100));
        enter();

        assertEquals(1, posted.of(TSLocation.class).size());
        assertEquals(1, posted.of(GeofenceEvent.class).size());
        assertEquals("home", posted.of(GeofenceEvent.class).get(0).getGeofence().getIdentifier());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, posted.of(GeofenceEvent.class).get(0).getTransition());
        assertEquals(1, LocationStore.getInstance(app).all().size());
        // The wake lock's own timeout is 60 seconds. So its release within the next simulated
        // second comes from the task being stopped, not from the timeout.
        assertTrue(taskHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(taskHeld());
    }

    @Test
    public void unknownIdentifierIsLoggedAndSkipped() throws Exception {
        bgGeo.addGeofence(geofence("home", 100));
        // Only the stored copy is deleted. The device still fires for home, which the store no
        // longer knows.
        GeofenceDAO.getInstance(app).delete("home");
        enter();

        assertTrue(posted.of(GeofenceEvent.class).isEmpty());
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        // A level-1 record names the unknown identifier, and nothing is posted or stored.
        assertTrue(logged(app, 1, "home"));
    }

    @Test
    public void nothingIsStoredWhenPersistenceIsOffNoRecordsAreKeptOrASubscriberWouldTakeIt() throws Exception {
        bgGeo.addGeofence(geofence("home", 100));
        // With persist off the event is still posted, but nothing is stored.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("persist", false));
        enter();
        assertEquals(1, posted.of(GeofenceEvent.class).size());
        assertTrue(LocationStore.getInstance(app).all().isEmpty());

        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("persist", true));
        List<PersistEvent> persistEvents = new ArrayList<>();
        // With persist on again and this PersistEvent subscriber registered, the checks below
        // expect no PersistEvent, a level-2 log record and nothing stored.
        Object subscriber = new Object() {
            @Subscribe
            public void onPersist(PersistEvent event) {
                persistEvents.add(event);
            }
        };
        EventBus.getDefault().register(subscriber);
        try {
            enter();
        } finally {
            // Unregistered in finally so a failing transition does not leave the subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(subscriber);
        }
        assertTrue(persistEvents.isEmpty());
        // "" matches any message, so this only checks that some level-2 record exists.
        assertTrue(logged(app, 2, ""));
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(taskHeld());

        // No records to keep: the event still reaches subscribers and the task still ends.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter();
        // The Posted rule keeps events for the whole test, so this counts all three enter() calls.
        assertEquals(3, posted.of(GeofenceEvent.class).size());
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(taskHeld());
    }

    @Test
    public void autoSyncPostsTheStoredLocationsAndDeletesThemOnlyOnA2xxAnswer() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            bgGeo.addGeofence(geofence("home", 100));
            TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put("autoSync", true).put("url", server.url()));
            LocationStore store = LocationStore.getInstance(app);

            enter();
            // A 2xx answer should leave one body on the server and an empty store.
            await(() -> server.bodies.size() == 1 && store.all().isEmpty());
            // The body is a JSON array of locations. Its first entry's coords.latitude is the 52.5
            // fired by enter().
            assertEquals(52.5, new org.json.JSONArray(server.bodies.get(0)).getJSONObject(0)
                    .getJSONObject("coords").getDouble("latitude"), 1e-9);

            // With a 500 answer the location is sent but must not be deleted.
            server.status = 500;
            enter();
            await(() -> server.bodies.size() == 2);
            // There is no event to wait for when nothing is deleted, so a short sleep gives the
            // sync time before checking the store still holds one location.
            Thread.sleep(100);
            assertEquals(1, store.all().size());
        }
    }
}
