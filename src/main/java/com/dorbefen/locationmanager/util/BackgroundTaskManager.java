package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Background tasks: each holds a partial wake lock until it is stopped, or until its timeout ends it.
 */
public class BackgroundTaskManager {
    /**
     * A task never stopped still releases its wake lock after 60 s.
     */
    private static final long TIMEOUT_MILLIS = 60000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    /**
     * Guarded by the synchronized methods; an entry stays until its task is stopped, even after
     * its timeout.
     */
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Starts a task; answers its id. */
    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running; the screen may still go off. All tasks share one tag.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TSLocationManager:task");
        wakeLock.acquire(TIMEOUT_MILLIS);
        // Ids start at 1 and rise by one per task.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    /** Stops the task; a task stopped already, or ended by its timeout, is left as it is. */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown id, or one already removed, finds null. Releasing a lock its timeout already
        // freed would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
