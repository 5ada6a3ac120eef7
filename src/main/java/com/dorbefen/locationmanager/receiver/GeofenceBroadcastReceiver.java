package com.dorbefen.locationmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the device's geofence transitions and hands each to a GeofenceEventHandler under a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Started before the handler runs, so the device stays awake after onReceive returns. The
        // handler gets the id to stop the task; otherwise the wake lock lapses after three
        // minutes.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, event, taskId);
    }
}
