/*
 * Starts GPS updates through the platform LocationManager after checking two things: the
 * fine-location permission, and that the GPS provider is on. Either failure goes to the callback
 * as an error code. A static field holds one listener at a time: each start first stops the
 * previous one, and stop removes and clears it. In mode 0 the listener removes its own updates on
 * the first fix, while other modes keep receiving fixes. Every fix received is posted to EventBus,
 * but only the first reaches the callback.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns location tracking on through Android's LocationManager: mode 1 follows the location,
 * mode 0 (geofences only) takes one fix. The first fix goes to the callback, each fix to EventBus.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_PROVIDER_DISABLED = 2;
    /**
     * This is the minimum time between fixes requested from the GPS provider. The minimum distance
     * passed with it is 0, so distance never filters a fix.
     */
    private static final long INTERVAL_MILLIS = 1000;

    private static LocationListener listener;

    public static void startTracking(Context context, TSLocationCallback callback) {
        start(context, TSConfig.getInstance(context).getTrackingMode(), callback);
    }

    public static void restartTracking(Context context, int mode, TSLocationCallback callback) {
        start(context, mode, callback);
    }

    /**
     * Replaces any running updates with new ones in the given mode.
     */
    private static synchronized void start(Context context, final int mode, final TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        if (app.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.onError(ERROR_PROVIDER_DISABLED);
            return;
        }
        // The old listener is removed only after both checks pass, so a restart never leaves two
        // listeners delivering fixes, while a refused start leaves the earlier updates running.
        stop(app);
        TSConfig.getInstance(app).setEnabled(true);
        listener = new LocationListener() {
            // The flag belongs to each new listener, so each start hands exactly one fix to its
            // own callback.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLocation tsLocation = new TSLocation(app, location, ActivityRecognitionService.getLastActivity());
                if (mode == 0) {
                    manager.removeUpdates(this);
                }
                EventBus.getDefault().post(tsLocation);
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MILLIS, 0, listener, Looper.getMainLooper());
    }

    /**
     * Ends location updates; BackgroundGeolocation.stop turns tracking off through it.
     */
    public static synchronized void stop(Context context) {
        if (listener != null) {
            LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(listener);
            listener = null;
        }
    }
}
