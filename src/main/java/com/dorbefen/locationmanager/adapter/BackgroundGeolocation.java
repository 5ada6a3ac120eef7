/*
 * Turns app calls into writes on the shared config, geofence and location stores, and runs the
 * network sync on a shared background pool. Tracking calls such as stop and changePace record
 * state in TSConfig, and stop also stops TrackingService. Geofence calls go straight to
 * GeofenceDAO. sync reads LocationDAO, sends the rows through post and deletes what the server
 * accepted. Every callback except sync's runs on the calling thread before the method returns,
 * while sync's runs on a pool thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's entry point: tracking state, geofences, the log and syncing stored locations.
 */
public class BackgroundGeolocation {
    /**
     * One cached pool for the whole process, also lent to TSLog.uploadLog through getThreadPool,
     * so network work does not run on the caller's thread.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;
    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context rather than the caller's, so an Activity passed in is
        // not held; a different application context gets a fresh instance.
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static Executor getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // Only the stored flag changes; TSLocation reads isMoving from the config when a location
        // is built, so only locations created after this call carry the new value.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            // Each geofence is written on its own, and one whose identifier is already stored
            // replaces that row.
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy answers false when no row had this identifier, and that becomes the failure.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofence not found: " + identifier);
        }
    }

    /**
     * Removes the geofences with these identifiers; an empty list removes all of them.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears every geofence and the loop below then does nothing; identifiers
        // that match no row are ignored and the call still succeeds.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, to the config's url; on a 2xx answer they are
     * deleted and handed to onSuccess, else they stay and onFailure gets the reason.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs on the pool, so onSuccess and onFailure arrive on a pool thread, not the caller's.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO dao = LocationDAO.getInstance(context);
                String error;
                // With no url nothing is read or sent, and the stored locations stay.
                if (config.getUrl().isEmpty()) {
                    error = "no url is set";
                } else {
                    // A snapshot of the rows at this moment; rows persisted during the POST are
                    // not in it and survive the delete below, because destroy removes by id.
                    List<LocationModel> records = dao.all();
                    try {
                        JSONArray locations = new JSONArray();
                        for (LocationModel record : records) {
                            locations.put(new JSONObject(record.getJson()));
                        }
                        // getParams parses the stored text anew on each call, so adding "location"
                        // never alters the stored params. Example: params {"user":7} and two rows
                        // give {"user":7,"location":[{...},{...}]}.
                        JSONObject body = config.getParams();
                        body.put("location", locations);
                        int status = post(config.getUrl(), "application/json", body.toString());
                        // Integer division keeps the 2xx range: 200 and 299 give 2, 301 gives 3
                        // and 404 gives 4.
                        if (status / 100 == 2) {
                            dao.destroy(records);
                            callback.onSuccess(records);
                            // Returning here skips the failure logging below.
                            return;
                        }
                        error = "HTTP " + status;
                    } catch (IOException | JSONException e) {
                        // A stored row that is not valid JSON fails the whole sync before anything
                        // is sent, and all rows stay.
                        error = e.toString();
                    }
                }
                // Every failure path ends here: a missing url, a non-2xx status or an exception.
                TSLog.logger.error(TSLog.error("Sync failed: " + error));
                callback.onFailure(error);
            }
        });
    }

    /**
     * POSTs the body to the url and answers the HTTP status.
     */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Without doOutput the connection refuses getOutputStream, so no body could be sent.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Closing the stream finishes the body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the server's answer, and an HTTP error status comes back
            // as a number rather than an exception.
            return connection.getResponseCode();
        } finally {
            // Runs after success and after an exception alike, releasing the connection.
            connection.disconnect();
        }
    }
}
