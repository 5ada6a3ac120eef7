/*
 * Holds one partial wake lock per background task, keyed by the id that startBackgroundTask
 * returns and stopBackgroundTask takes back. Each lock is acquired with a three-minute timeout, so
 * the system releases it even if the task is never stopped. Stopping an unknown or already
 * released id does nothing.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake from the start to the stop of a numbered task, at most TIMEOUT_MILLIS.
 */
public class BackgroundTaskManager {
    private static final long TIMEOUT_MILLIS = 3 * 60 * 1000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Ids start at 1 and are never reused: the third task started gets 3.
        int taskId = ++lastTaskId;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "delivery:task" + taskId);
        wakeLock.acquire(TIMEOUT_MILLIS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
