/*
 * Drives GeofenceEventHandler under Robolectric with a made-up enter transition, then checks what
 * it posts on the default EventBus, what it stores and what it sends to the local server. Before
 * each test, the test object registers itself on the bus, one geofence named summit is stored, and
 * the url setting points at the server's /locations path. Each test may change one shared
 * preference, then calls enter and inspects the captured event lists, the log, the location store
 * or the server's answer. awaitTaskStop advances the main looper's clock until the wake lock of
 * the task started in enter is released, so later checks see the finished work.
 */
package com.dorbefen.locationmanager.geofencehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pridadex.sugarloafmountainresort.Harness;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the subscriber methods as the bus delivers events. JUnit makes a new test instance
     * for each test, so every test starts with empty lists.
     */
    private final List<TSLocation> locations = new ArrayList<>();
    private final List<GeofenceEvent> geofenceEvents = new ArrayList<>();
    private final List<PersistEvent> persistEvents = new ArrayList<>();
    /**
     * Wake lock of the background task started by the latest enter call; awaitTaskStop polls
     * whether it is still held.
     */
    private PowerManager.WakeLock task;

    @Subscribe
    public void onLocation(TSLocation location) {
        locations.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        geofenceEvents.add(event);
    }

    /**
     * Kept apart from the test object so that PersistEvent delivery can be switched on for one
     * test only; the unregister method removes it again after that test.
     */
    private final Persister persister = new Persister();

    /**
     * A non-static inner class, so it can write into the enclosing test's persistEvents list.
     */
    public class Persister {
        @Subscribe
        public void onPersist(PersistEvent event) {
            persistEvents.add(event);
        }
    }

    @Before
    public void storeAGeofence() throws Exception {
        // Must come before enter, because the tests count events right after the handler is
        // constructed, without running the looper.
        EventBus.getDefault().register(this);
        // Only summit is stored, so any other identifier passed to enter names no known geofence.
        GeofenceDAO.getInstance(context).create(new TSGeofence("summit", 45.03, -70.31, 200));
        // This is the sync target; aFailedSyncKeepsTheLocations overrides it with a different path
        // on which the sync is expected to fail.
        settings().putString("url", Harness.serverUrl() + "/locations").commit();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        // Only one test registers persister, so this check avoids unregistering an object the bus
        // never had.
        if (EventBus.getDefault().isRegistered(persister)) {
            EventBus.getDefault().unregister(persister);
        }
    }

    private SharedPreferences.Editor settings() {
        // Edits take effect only once the caller commits, and every caller commits before calling
        // enter.
        return context.getSharedPreferences("com.dorbefen.locationmanager", Context.MODE_PRIVATE).edit();
    }

    /**
     * Starts a background task and keeps its wake lock. It then constructs a GeofenceEventHandler
     * for an enter transition, with one Geofence per identifier, at a point just off the stored
     * fence's coordinates. The constructor does the work; the handler object is not kept.
     */
    private void enter(String... identifiers) {
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // Takes the lock most recently created, which is the one startBackgroundTask acquired, so
        // nothing may create another lock in between.
        task = ShadowPowerManager.getLatestWakeLock();
        List<Geofence> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Each Geofence is a lambda that returns only the identifier.
            geofences.add(() -> identifier);
        }
        Location location = new Location("gps");
        location.setLatitude(45.031);
        location.setLongitude(-70.312);
        // Passing taskId lets the handler end this same task; the tests see that happen when the
        // wake lock is released.
        new GeofenceEventHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, geofences, location), taskId);
    }

    /** Runs the main looper, with its clock, until the background task has been stopped. */
    private long awaitTaskStop() {
        // Measures looper-clock time, not wall time: each round's idleFor advances SystemClock by
        // 100 ms, so ten rounds give a result of 1000.
        long start = SystemClock.uptimeMillis();
        Harness.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !task.isHeld();
        });
        return SystemClock.uptimeMillis() - start;
    }

    private List<LocationModel> stored() {
        // Locations still held in the store; after a successful upload the tests expect it to be
        // empty.
        return BackgroundGeolocation.getLocationDAO(context).all();
    }

    private static String received() throws Exception {
        // The same /locations path the app syncs to; the tests only search this text for a
        // location's uuid.
        try (InputStream in = new URL(Harness.serverUrl() + "/locations").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anEnterEventIsPostedPersistedAndSyncedAndTheTaskEnds() throws Exception {
        // summit is stored and unknown-fence is not, so one GeofenceEvent and one error log ending
        // in the unknown identifier are expected.
        enter("summit", "unknown-fence");

        assertEquals(1, locations.size());
        assertEquals(1, geofenceEvents.size());
        TSLocation location = geofenceEvents.get(0).getLocation();
        assertEquals("summit", location.getGeofence().getString("identifier"));
        assertEquals("ENTER", location.getGeofence().getString("action"));
        assertTrue(ShadowLog.getLogsForTag("TSLog").stream()
            .anyMatch(log -> log.type == Log.ERROR && log.msg.endsWith("unknown-fence")));

        // At least 1000 ms of looper time passes before the task ends. After that, the location is
        // gone from the store and its uuid appears in the server's answer.
        assertTrue(awaitTaskStop() >= 1000);
        assertTrue(stored().isEmpty());
        assertTrue(received().contains(location.getUUID()));
    }

    @Test
    public void debugModeAsksForTheTransitionSound() {
        enter("summit");
        // Debug is off by default, so no transition sound is looked up.
        assertEquals(0, soundWarnings());

        // Only the second enter runs with debug on, so the count rises by exactly one.
        settings().putBoolean("debug", true).commit();
        enter("summit");
        assertEquals(1, soundWarnings());
    }

    /** The transition sounds are named by hidden (blank) strings, so none is found and each is logged. */
    private static long soundWarnings() {
        return ShadowLog.getLogsForTag("TSLog").stream().filter(log -> log.msg.contains("No debug sound")).count();
    }

    @Test
    public void aPersistEventSubscriberGetsTheLocationInsteadOfTheStore() {
        // With a PersistEvent subscriber registered, the location goes to that subscriber, and the
        // store stays empty even after the task ends.
        EventBus.getDefault().register(persister);
        enter("summit");

        assertEquals(1, persistEvents.size());
        assertEquals(geofenceEvents.get(0).getLocation(), persistEvents.get(0).getLocation());
        awaitTaskStop();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void noRecordsToPersistSkipsTheGeofencesAndTheTaskEnds() {
        // With a limit of zero records, the TSLocation is still posted, but no GeofenceEvent
        // follows and nothing is stored; the task still ends.
        settings().putInt("maxRecordsToPersist", 0).commit();
        enter("summit");

        assertEquals(1, locations.size());
        assertTrue(geofenceEvents.isEmpty());
        assertTrue(stored().isEmpty());
        assertTrue(awaitTaskStop() >= 1000);
    }

    @Test
    public void onlyUnknownGeofencesStillEndTheTask() {
        // None of the identifiers is known, yet the handler must still release the task.
        enter("unknown-fence");

        assertTrue(geofenceEvents.isEmpty());
        assertTrue(awaitTaskStop() >= 1000);
    }

    @Test
    public void persistOffStoresNothing() {
        // With persist off, the GeofenceEvent is still posted, but nothing reaches the store.
        settings().putBoolean("persist", false).commit();
        enter("summit");

        assertEquals(1, geofenceEvents.size());
        awaitTaskStop();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void withoutAutoSyncTheLocationIsKeptAndTheTaskStillEnds() {
        // Without autoSync, the location stays in the store, waiting for a later sync.
        settings().putBoolean("autoSync", false).commit();
        enter("summit");

        assertTrue(awaitTaskStop() >= 1000);
        assertEquals(1, stored().size());
    }

    @Test
    public void aFailedSyncKeepsTheLocations() throws Exception {
        // The sync goes to another path, so the location stays stored with its geofence data, and
        // its uuid is absent from what /locations reports.
        settings().putString("url", Harness.serverUrl() + "/nothing-here").commit();
        enter("summit");

        awaitTaskStop();
        List<LocationModel> kept = stored();
        assertEquals(1, kept.size());
        assertEquals("summit", kept.get(0).getJson().getJSONObject("geofence").getString("identifier"));
        assertFalse(received().contains(kept.get(0).getJson().getString("uuid")));
    }
}
