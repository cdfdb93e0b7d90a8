package com.dradania.casiolib.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that hands its work to a service while keeping the CPU awake: it starts the service
 * with {@link #startWakefulService(Context, Intent)}, and the service calls
 * {@link #completeWakefulIntent(Intent)} with the same intent when the work is done.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    /** Extra of the started intent that names its wake lock. */
    private static final String EXTRA_WAKE_LOCK_ID = "com.dradania.casiolib.wakelockid";

    /** Longest time a wake lock is held when the service never completes the intent. */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static int sNextId = 1;

    /**
     * Starts a service and holds a wake lock until it completes the intent.
     *
     * @param context a context
     * @param intent intent that starts the service
     * @return the started service, or {@code null} when none was found
     */
    public static ComponentName startWakefulService(final Context context, final Intent intent) {
        synchronized (sActiveWakeLocks) {
            final int id = sNextId;
            sNextId = sNextId == Integer.MAX_VALUE ? 1 : sNextId + 1;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            final ComponentName component = context.startService(intent);
            if (component == null) {
                return null;
            }
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "casiolib:wake:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            sActiveWakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /**
     * Lets go of the wake lock that {@link #startWakefulService(Context, Intent)} took for an intent.
     *
     * @param intent the intent the service was started with
     * @return {@code false} when the intent holds no wake lock, or its lock has already gone
     */
    public static boolean completeWakefulIntent(final Intent intent) {
        final int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            final PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            sActiveWakeLocks.remove(id);
            return true;
        }
    }
}
