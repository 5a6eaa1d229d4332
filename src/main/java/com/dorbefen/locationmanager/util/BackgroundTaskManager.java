/*
 * Hands out increasing ids, and each id holds its own partial wake lock until stopBackgroundTask
 * is called with it. Both methods are synchronized on the one shared instance, so ids stay unique
 * and the map stays consistent across threads.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake for a background task, from startBackgroundTask until its id is stopped.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Pre-increment, so the first id is 1 and 0 is never issued.
        int taskId = ++lastTaskId;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "BackgroundTaskManager:" + taskId);
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        TSLog.logger.debug("Background task started: " + taskId);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or already stopped id is ignored, so stopping the same id twice releases its
        // lock once.
        if (wakeLock == null) {
            return;
        }
        wakeLock.release();
        TSLog.logger.debug("Background task stopped: " + taskId);
    }
}
