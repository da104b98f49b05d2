/*
 * Listener for start and stop notifications.
 */
package com.selbevan.callbacks;

public interface StateListener {
    void onStart();
    void onStop();
}
