package com.selbevan.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A Handler that runs a task repeatedly: every period until cancelled, or a fixed number of times.
 */
public class CheckInTimer extends Handler {

    private Runnable repeater;

    public CheckInTimer() {
        super();
    }

    public CheckInTimer(Looper looper) {
        super(looper);
    }

    // runs task every periodMillis until cancelTask()
    public void scheduleTask(final Runnable task, final long periodMillis) {
        cancelTask();
        repeater = new Runnable() {
            @Override
            public void run() {
                postDelayed(this, periodMillis);
                task.run();
            }
        };
        postDelayed(repeater, periodMillis);
    }

    public void cancelTask() {
        if (repeater != null) removeCallbacks(repeater);
        repeater = null;
    }

    // runs task the given number of times at a fixed rate, the first one periodMillis from now
    public void postRepeatedFixed(Runnable task, long periodMillis, int times) {
        long start = SystemClock.uptimeMillis();
        for (int i = 1; i <= times; i++) {
            postAtTime(task, start + i * periodMillis);
        }
    }
}
