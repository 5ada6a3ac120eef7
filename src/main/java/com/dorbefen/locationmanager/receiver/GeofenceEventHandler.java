/*
 * Turns a geofence transition into location records and then releases the background task it was
 * started under. The constructor runs the whole flow at once: handleGeofenceEvent logs the
 * transition and its geofences, then calls enrichLocation to add the config odometer, battery and
 * charging data to the triggering location. It posts that location on the EventBus, then posts a
 * GeofenceEvent and calls persistLocation for each triggering geofence found in GeofenceDAO. Each
 * outcome ends by scheduling stopTaskDelayed, either directly or from the sync callback, so the
 * task id given to the constructor is stopped once the work is done.
 */
package com.dorbefen.locationmanager.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.persist.PersistPolicy;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    public static String logTag = Application.decodeString("");

    /**
     * Id passed back to BackgroundTaskManager.stopBackgroundTask when this handler's work ends.
     */
    private int backgroundTaskId;
    private Context context;

    /**
     * Geofence proximity events come in here.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int backgroundTaskId) {
        // Both fields are assigned before handleGeofenceEvent runs, because the stop callbacks it
        // schedules read context and backgroundTaskId.
        this.backgroundTaskId = backgroundTaskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    private void stopTaskDelayed(long delay) {
        // Posting to the main looper makes the stop run on the main thread after the delay,
        // whatever thread the handler was built on; a delay of 1000 stops the task about one
        // second later.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, backgroundTaskId);
             }
        }, delay);
    }

    /**
     * Adds values to the location's existing extras, or to a new Bundle if it has none, and then
     * writes the bundle back with setExtras.
     */
    private void enrichLocation(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // A null receiver registers nothing and only returns the latest sticky intent for the
        // filter, which may be null, so the battery values are skipped in that case.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(Application.decodeString(""), -1);
            int scale = batteryStatus.getIntExtra(Application.decodeString(""), -1);
            // Stores a fraction rather than a percentage: level 45 with scale 100 gives 0.45.
            extras.putFloat(Application.decodeString(""), level/(float)scale);
            int status = batteryStatus.getIntExtra(Application.decodeString(""), -1);
            // A full battery counts as charging as well.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decodeString(""), isCharging);
        }
        location.setExtras(extras);
    }

    /**
     * Handle an incoming GeofencingEvent
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String message = "";
        // If the transition is none of the three cases below, these defaults stay in use for the
        // log header and the debug sound.
        String action = Application.decodeString("");



        // Determine the action to display pretty for ENTER / EXIT / DWELL
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.decodeString("");
                message = Application.decodeString("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, message);

        // Build a pretty log containing the geofences that triggered this event.
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        message = sb.append(Application.decodeString("")).toString();

        // Write out this message to log.
        TSLog.logger.info(message);

        // Enrich the triggering location, then post a GeofenceEvent for each known geofence and persist its location.
        Location location = event.getTriggeringLocation();
        // enrichLocation always leaves a non-null extras bundle on the location, which the
        // putBoolean and putFloat calls below rely on.
        enrichLocation(location);
        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();

        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decodeString(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);
        // This first TSLocation carries the current provider and is posted once for the whole
        // event, before any per-geofence handling.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        boolean persisted = false;
        for (Geofence gf : event.getTriggeringGeofences()) {
            // Look up the TSGeofence for this request id.
            TSGeofence tsgeofence = dao.find(gf.getRequestId());
            // A request id with no stored geofence is logged and skipped, so it adds no
            // GeofenceEvent and does not set persisted.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decodeString("") + gf.getRequestId());
                continue;
            }

            // Each known geofence gets a new TSLocation built from the same enriched location,
            // this time without the provider argument.
            tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
            // The location is persisted before the GeofenceEvent is posted, and each call to
            // persistLocation schedules its own task stop.
            persistLocation(geofenceEvent.getLocation());
            persisted = true;
            EventBus.getDefault().post(geofenceEvent);
        }
        // No known geofence reached persistLocation, which stops the task: stop it here.
        if (!persisted) {
            stopTaskDelayed(1000);
        }
    }

    /**
     * Chooses between skipping storage, writing locally through LocationDAO, or handing the
     * location to a PersistEvent subscriber.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // A record limit of 0, or a location that config.shouldPersist rejects, means nothing is
        // stored.
        if (config.getMaxRecordsToPersist() == 0 || !config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // With no PersistEvent subscriber the location is written locally, but only if
        // maxDaysToPersist is non-zero and persist is on.
        if (!EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }

            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // After a successful write with autoSync on, the stop is scheduled from
                    // whichever sync callback runs, success or failure.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override public void onSuccess(List<LocationModel> list) { stopTaskDelayed(1000); }
                        @Override public void onFailure(String s) { stopTaskDelayed(1000); }
                    });
                    // Returning here skips the stop at the end of the method, which would
                    // otherwise end the task before the sync completes.
                    return;
                }
            } else {
                // A failed write is only logged and the method falls through to the normal stop.
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
            }

        } else {
            // Hand the location to the PersistEvent subscriber only when permitted.
            if (PersistPolicy.getInstance().isPersistAllowed(context)) {
                // When PersistPolicy refuses, only a warning is logged and nothing is posted.
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        }
        // The non-autoSync paths end here: a local write, a failed write, and the subscriber
        // branch whether or not it posted.
        stopTaskDelayed(1000);
    }


}
