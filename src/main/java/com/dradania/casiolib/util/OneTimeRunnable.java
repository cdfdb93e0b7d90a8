package com.dradania.casiolib.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task that runs at most once: a second {@link #run()}, or a run after {@link #cancel()}, does
 * nothing. Handy where more than one path may start the same work.
 */
public abstract class OneTimeRunnable implements Runnable {

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    @Override
    public final void run() {
        if (!mDone.getAndSet(true)) {
            runTask();
        }
    }

    /**
     * Keeps the task from running, if it has not run yet.
     */
    public void cancel() {
        mDone.set(true);
    }

    /**
     * The work, done by the first {@link #run()}.
     */
    public abstract void runTask();
}
