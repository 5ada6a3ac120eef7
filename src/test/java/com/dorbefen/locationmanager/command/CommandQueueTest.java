/*
 * Robolectric tests for the command queue and nearby library calls: tracking stopped by queued
 * commands, malformed command arrays, TrackingService's permission check, geofence builder
 * validation, bulk geofence removal, and log upload and deletion against a local LocationServer.
 * Asynchronous results are awaited either by polling a condition or through CompletableFutures
 * completed from TSCallback.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import server.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds, then asserts. A slow queue
     * therefore fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches every log line captured so far, so a match can come from earlier work in the same
     * test.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Maps success to "ok" and failure to its error text, so a test compares one value for both
     * outcomes.
     */
    private static TSCallback result(CompletableFuture<String> future) {
        return new TSCallback() {
            @Override public void onSuccess() { future.complete("ok"); }
            @Override public void onFailure(String error) { future.complete(error); }
        };
    }

    @Test
    public void queueStopsTrackingLogsUnknownCommandsAndRunsToItsEnd() throws Exception {
        // The test needs both the permission and an enabled GPS provider, because TrackingService
        // reports an error if either is missing.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<TSLocation> fixes = new ArrayList<>();
        TrackingService.startTracking(context, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { fixes.add(location); }
            @Override public void onError(Integer error) { fail("error " + error); }
        });
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        // The listener was registered on the main looper, so idle delivers this fix before the
        // size check.
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertTrue(TSConfig.getInstance(context).getEnabled());

        // Three commands with the unknown 'nope' in the middle. The test expects it logged as an
        // error, tracking turned off, and no location listener left registered.
        CommandRunner.enqueue(context, new JSONArray("[[\"\"], [\"nope\", 1], [\"\"]]"));
        await(() -> logged("[ERROR] nope") && !TSConfig.getInstance(context).getEnabled());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        TSConfig.getInstance(context).setEnabled(true);
        // A flat array holding one command rather than an array of commands. It is still expected
        // to turn tracking off.
        CommandRunner.enqueue(context, new JSONArray("[\"\"]"));
        await(() -> !TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void malformedCommandsAreLoggedAndTheRestRuns() throws Exception {
        // An empty array is expected to log an error before enqueue returns, since the log is
        // checked without waiting.
        CommandRunner.enqueue(context, new JSONArray("[]"));
        assertTrue(logged("[ERROR]"));

        TSConfig.getInstance(context).setEnabled(true);
        // The log count is taken before the next queue, so the later check shows the empty inner
        // command added at least one line.
        int errors = ShadowLog.getLogs().size();
        CommandRunner.enqueue(context, new JSONArray("[[], [\"\"]]"));
        await(() -> !TSConfig.getInstance(context).getEnabled());
        assertTrue(ShadowLog.getLogs().size() > errors);
    }

    @Test
    public void trackingFailsWithoutLocationPermission() {
        // TrackingService calls onError synchronously, so getNow reads the code without waiting
        // and would give 0 if no error came.
        CompletableFuture<Integer> error = new CompletableFuture<>();
        TrackingService.startTracking(context, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { fail(); }
            @Override public void onError(Integer code) { error.complete(code); }
        });
        assertEquals(TrackingService.ERROR_PERMISSION_DENIED, (int) error.getNow(0));
        // The enabled flag is set only after both checks pass, so a refused start leaves it false.
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void geofenceBuilderRefusesMissingIdentifierAndZeroRadius() {
        // Each builder must throw TSGeofence.Exception with a message. One has no identifier, and
        // the other has a radius of 0.
        for (TSGeofence.Builder builder : Arrays.asList(
                new TSGeofence.Builder().setRadius(100),
                new TSGeofence.Builder().setIdentifier("depot").setRadius(0))) {
            try {
                builder.build();
                fail();
            } catch (TSGeofence.Exception expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    @Test
    public void emptyIdListRemovesAllGeofencesAndAnUnknownIdFails() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        CompletableFuture<String> added = new CompletableFuture<>();
        bgGeo.addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("a").setRadius(50).build(),
                new TSGeofence.Builder().setIdentifier("b").setRadius(50).build()), result(added));
        assertEquals("ok", added.get());
        assertNotNull(GeofenceDAO.getInstance(context).find("b"));

        CompletableFuture<String> removed = new CompletableFuture<>();
        // An empty id list is expected to remove every stored geofence, not none.
        bgGeo.removeGeofences(new ArrayList<>(), result(removed));
        assertEquals("ok", removed.get());
        assertNull(GeofenceDAO.getInstance(context).find("a"));
        assertNull(GeofenceDAO.getInstance(context).find("b"));

        CompletableFuture<String> unknown = new CompletableFuture<>();
        // 'a' was removed above, so removing it again fails with an error that names the id.
        bgGeo.removeGeofence("a", result(unknown));
        assertTrue(unknown.get().contains("a"));
    }

    @Test
    public void uploadLogPostsTheKeptLinesAndDestroyLogEmptiesThem() throws Exception {
        try (LocationServer server = new LocationServer()) {
            TSLog.logger.info("line to upload");
            CompletableFuture<String> uploaded = new CompletableFuture<>();
            // uploadLog posts the kept log lines to the url. The server records each request body,
            // in order, in received.
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), result(uploaded));
            assertEquals("ok", uploaded.get(5, TimeUnit.SECONDS));
            assertTrue(server.received.get(0).contains("line to upload"));

            // The second upload below expects this deletion to leave an empty body that still
            // uploads with success.
            BackgroundGeolocation.getInstance(context).destroyLog(result(new CompletableFuture<>()));
            CompletableFuture<String> empty = new CompletableFuture<>();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), result(empty));
            assertEquals("ok", empty.get(5, TimeUnit.SECONDS));
            assertEquals("", server.received.get(1));
        }
    }
}
