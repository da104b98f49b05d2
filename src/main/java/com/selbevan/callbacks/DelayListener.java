/*
 * Listener for a delay: it reports elapsed seconds on each tick and when the maximum time is
 * reached.
 */
package com.selbevan.callbacks;

public interface DelayListener {
    void onMaximumTimeReached();
    void onTick(long elapsedSeconds);
}
