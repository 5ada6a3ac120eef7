/*
 * Drives the library end to end under Robolectric and prints each result instead of asserting. It
 * stores a 'depot' geofence, then sends entry transitions in four setups: autoSync off, autoSync
 * on against a local LocationServer, that server answering 500, and a PersistEvent subscriber on
 * the bus. It then sends an exit naming a geofence that was never stored. After most steps it
 * prints the stored location rows and whether the latest wake lock is still held. It ends by
 * running a command queue and printing the license, toast and plugin results.
 */
package com.calmefen.delivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.command.CommandRunner;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.google.android.gms.internal.mlkit_vision_label_common.zzd;
import com.google.android.gms.location.Geofence;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import server.LocationServer;

import static com.dorbefen.locationmanager.receiver.GeofenceJobTest.sendTransition;

/**
 * The start, run as `mvn -q test -Dtest=Example`: boots the app from its manifest under Robolectric and does the
 * device's part, sending the geofence receiver its broadcasts. Not a test: it asserts nothing, it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Registered for one step only, so PersistEvent posts are printed just while it is on the bus.
     */
    public static class PersistSubscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            System.out.println(">> PersistEvent: " + event.getJson() + " params " + event.getParams());
        }
    }

    /**
     * Prints each GeofenceEvent posted while this test object is registered with EventBus.
     */
    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println(">> GeofenceEvent " + event.getAction() + " " + event.getGeofence().getIdentifier()
                + " at " + event.getLocation());
    }

    private static void step(String title) {
        System.out.println("\n==== " + title);
    }

    /**
     * Reads all rows from LocationDAO twice. The held state comes from the most recently created
     * wake lock.
     */
    private static void printRows(Application context) {
        System.out.println(">> stored location rows: " + LocationDAO.getInstance(context).all().size());
        for (LocationModel row : LocationDAO.getInstance(context).all()) {
            System.out.println("   #" + row.getId() + " " + row.getJson());
        }
        System.out.println(">> background task still held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, so the library's own logs appear between
        // the printed steps.
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);
        step("App " + context.getPackageName() + " " + BuildConfig.VERSION_NAME + ": geofence 'depot' stored");
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("depot").setLatitude(45.5).setLongitude(-73.6).setRadius(200).setNotifyOnEntry(true).build());
        EventBus.getDefault().register(this);

        step("ENTER depot, autoSync off");
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
        printRows(context);

        try (LocationServer server = new LocationServer()) {
            step("ENTER depot, autoSync on, url " + server.url());
            // Merges these keys into the current config. GeofenceJobTest shows the params object
            // sent along with each sync body.
            config.updateWithJSONObject(new JSONObject().put("autoSync", true).put("url", server.url())
                    .put("params", new JSONObject().put("driver", "d-17")));
            sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
            // sendTransition returns only once the task's wake lock is released or its wait runs
            // out, so this shows what the sync sent for the transition.
            System.out.println(">> server received: " + server.received);
            printRows(context);

            step("ENTER depot, autoSync on, the server answers 500");
            server.setStatus(500);
            sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
            printRows(context);
        }
        // Switched off so the later steps store rows without posting to the server that was just
        // closed.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));

        step("ENTER depot with a PersistEvent subscriber");
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        EventBus.getDefault().register(persistSubscriber);
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "depot");
        printRows(context);
        EventBus.getDefault().unregister(persistSubscriber);

        step("EXIT depot and warehouse-9 (not stored)");
        sendTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "depot", "warehouse-9");

        step("Calls for the app's own code");
        // Enqueues two commands. The second, 'nope' with argument 1, is unknown, and
        // CommandQueueTest expects it to be logged as an error.
        CommandRunner.enqueue(context, new JSONArray("[[\"\"], [\"nope\", 1]]"));
        Thread.sleep(500);
        System.out.println(">> tracking enabled after the queue: " + config.getEnabled());
        System.out.println(">> licensed: " + LicenseChecker.isLicensed(context));
        // Runs pending main-looper work, such as a toast posted by the license check, before
        // looking for a toast.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(">> toast shown: " + (ShadowToast.getLatestToast() != null));
        System.out.println(">> plugin check: " + a.a().a(context));
        System.out.println(">> zzd.zza(null) = '" + zzd.zza(null) + "', zzd.zza(\"abc\") = '" + zzd.zza("abc") + "'");
        EventBus.getDefault().unregister(this);
    }
}
