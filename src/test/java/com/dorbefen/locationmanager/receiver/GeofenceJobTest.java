/*
 * Robolectric tests for the geofence broadcast path. Each test sends the receiver a transition as
 * the device would, then checks four things: the GeofenceEvent posted to EventBus, the location
 * rows stored by LocationDAO, the auto-sync upload, and the release of the task's wake lock. setUp
 * registers the test with EventBus and stores a 200 m 'depot' geofence with entry notification, so
 * every test starts with one known geofence.
 */
package com.dorbefen.locationmanager.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import server.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceJobTest {
    /**
     * onGeofence fills this list from the bus, in posting order.
     */
    private final List<GeofenceEvent> events = new ArrayList<>();
    private Context context;

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("depot").setLatitude(45.5).setLongitude(-73.6).setRadius(200).setNotifyOnEntry(true).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a GPS fix at the depot's centre with the given time, which the row-limit test uses to
     * order and age rows.
     */
    static Location location(long time) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(time);
        return location;
    }

    /** Sends the receiver a transition in the device's place and waits until its background task is stopped. */
    public static void sendTransition(Context context, int transition, String... ids) throws InterruptedException {
        // Carries the extras that GeofencingEvent.fromIntent reads: the transition type, the
        // geofence ids, and a triggering location stamped with the current time.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location(System.currentTimeMillis()));
        context.sendBroadcast(intent);
        // onReceive runs on the main looper, so idling it delivers the broadcast and starts the
        // handler's task.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 100 rounds of 50 ms while the newest wake lock is held, advancing the main
        // looper one second each round so delayed work can finish. After that it returns either
        // way.
        for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void enterIsPostedStoredAndItsTaskStopped() throws Exception {
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");

        assertEquals(1, events.size());
        assertEquals("depot", events.get(0).getGeofence().getIdentifier());
        assertEquals("ENTER", events.get(0).getAction());
        // The stored location's JSON keeps the fix's latitude under coords.
        assertEquals(45.5, events.get(0).getLocation().toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceIsLoggedAndSkipped() throws Exception {
        // 'nowhere' was never stored, so the event for 'depot' is still posted and the unknown id
        // is logged.
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "depot", "nowhere");

        assertEquals(1, events.size());
        assertEquals("EXIT", events.get(0).getAction());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("nowhere")));

        // With only the unknown id, no event is posted, yet the wake lock is still released.
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "nowhere");
        assertEquals(1, events.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void noRecordsToPersistStillPostsTheEventAndStopsItsTask() throws Exception {
        // A limit of 0 rows is expected to store nothing, while the event is still posted and the
        // task still released.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");

        assertEquals(1, events.size());
        assertEquals(0, LocationDAO.getInstance(context).all().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void locationRowsAreKeptWithinTheLimits() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": 2, \"maxDaysToPersist\": 1}"));
        LocationDAO dao = LocationDAO.getInstance(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Three fixes at now, now+1 and now+2 ms. Each persist returns true even though the
            // oldest row is then dropped.
            assertTrue(dao.persist(new TSLocation(context, location(now + i), "still")));
        }
        assertEquals(2, dao.all().size());
        // With a limit of 2 the row for now is gone, so the oldest row kept is now+1.
        assertTrue(dao.all().get(0).getJson().contains("\"timestamp\":" + (now + 1)));

        // A fix two days old is outside the 1-day limit. The count stays at 2, and the row at
        // index 1 is still now+2.
        dao.persist(new TSLocation(context, location(now - 2 * 24 * 60 * 60 * 1000L), "still"));
        assertEquals(2, dao.all().size());
        assertTrue(dao.all().get(1).getJson().contains("\"timestamp\":" + (now + 2)));
    }

    @Test
    public void autoSyncKeepsRowsOnFailureAndDeletesThemOnSuccess() throws Exception {
        try (LocationServer server = new LocationServer()) {
            // The server first answers 500. The one request arrives, the row stays stored, and the
            // failure is logged.
            server.setStatus(500);
            TSConfig.getInstance(context).updateWithJSONObject(
                    new JSONObject().put("autoSync", true).put("url", server.url()).put("params", new JSONObject().put("driver", 7)));

            sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
            assertEquals(1, server.received.size());
            assertEquals(1, LocationDAO.getInstance(context).all().size());
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Sync failed: HTTP 500")));

            // After a 200, the next sync sends both rows together in the location array, with
            // params merged in at the top level, and then deletes them.
            server.setStatus(200);
            sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
            JSONObject body = new JSONObject(server.received.get(1));
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals(7, body.getInt("driver"));
            assertEquals(0, LocationDAO.getInstance(context).all().size());
        }
    }
}
