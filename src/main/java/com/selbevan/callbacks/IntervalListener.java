/*
 * Listener for interval preference changes, also asked whether a queue is empty;
 * LocationUpdateScheduler implements it.
 */
package com.selbevan.callbacks;

import com.selbevan.data.UserPreference;

public interface IntervalListener {
    boolean isQueueEmpty(UserPreference preference);
    void onIntervalChanged(UserPreference oldPreference, UserPreference newPref);
}
