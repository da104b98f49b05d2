/*
 * Listener notified, with no arguments, when something finishes.
 */
package com.selbevan.callbacks;

public interface FinishListener {
    void onFinished();
}
