package com.dradania.casiolib.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A service that runs tasks later, one at a time on the main thread. Each task is kept under a
 * type, a name that callers choose; scheduling a type again replaces its task, and
 * {@link #cancel(String)} drops it. All tasks end with the service.
 */
public abstract class ScheduledTaskService extends Service {

    /** Longest time that {@link #wakeupDozeMode(Runnable)} keeps the CPU awake for its task. */
    private static final long WAKEUP_DOZE_MODE_TIMEOUT_MS = 60 * 1000;

    private final Handler mTaskHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mTasks = new HashMap<>();
    /** Period of the task last scheduled under each type, read while that task waits. */
    private final Map<String, Long> mTaskPeriods = new HashMap<>();

    /**
     * @param seed name of the task
     * @param device the watch the task works for
     * @return a type that is the same for the same name and watch, and differs between watches
     */
    public static String getType(final String seed, final BluetoothDevice device) {
        return seed + "@" + (device == null ? "" : device.getAddress());
    }

    /**
     * Runs a task once, after a delay.
     *
     * @param type type of the task; an earlier task of this type is dropped
     * @param task the task
     * @param delayMillis delay in milliseconds
     */
    public void schedule(final String type, final Runnable task, final long delayMillis) {
        schedule(type, task, delayMillis, 0);
    }

    /**
     * Runs a task after a delay, then again each period until it is cancelled.
     *
     * @param type type of the task; an earlier task of this type is dropped
     * @param task the task
     * @param delayMillis delay before the first run, in milliseconds
     * @param periodMillis time between runs in milliseconds, or 0 to run once
     */
    public void schedule(final String type, final Runnable task, final long delayMillis, final long periodMillis) {
        final Runnable entry = new Runnable() {
            @Override
            public void run() {
                synchronized (mTasks) {
                    if (mTasks.get(type) != this) {
                        return;
                    }
                    if (periodMillis > 0) {
                        mTaskHandler.postDelayed(this, periodMillis);
                    } else {
                        mTasks.remove(type);
                    }
                }
                task.run();
            }
        };
        synchronized (mTasks) {
            cancel(type);
            mTasks.put(type, entry);
            mTaskPeriods.put(type, periodMillis);
            mTaskHandler.postDelayed(entry, Math.max(0, delayMillis));
        }
    }

    /**
     * Drops the task of a type, if one waits.
     *
     * @param type type of the task
     */
    public void cancel(final String type) {
        synchronized (mTasks) {
            final Runnable entry = mTasks.remove(type);
            if (entry != null) {
                mTaskHandler.removeCallbacks(entry);
            }
        }
    }

    /**
     * @param type type of the task
     * @return {@code true} while a task of that type waits to run
     */
    public boolean hasTask(final String type) {
        synchronized (mTasks) {
            return mTasks.containsKey(type);
        }
    }

    /**
     * @param type type of the task
     * @return time between runs of the waiting task of that type in milliseconds, or 0 when it
     *         runs once or none waits
     */
    public long getScheduledTaskPeriod(final String type) {
        synchronized (mTasks) {
            return mTasks.containsKey(type) ? mTaskPeriods.get(type) : 0;
        }
    }

    /**
     * Runs a task at once while holding the CPU awake, so that it runs even when the phone idles
     * in Doze.
     *
     * @param task the task
     */
    public void wakeupDozeMode(final Runnable task) {
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager == null ? null
                : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (wakeLock != null) {
            wakeLock.acquire(WAKEUP_DOZE_MODE_TIMEOUT_MS);
        }
        mTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        synchronized (mTasks) {
            for (Runnable entry : mTasks.values()) {
                mTaskHandler.removeCallbacks(entry);
            }
            mTasks.clear();
        }
        super.onDestroy();
    }
}
