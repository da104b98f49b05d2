/*
 * Listener notified, with no arguments, once loading finishes.
 */
package com.selbevan.callbacks;

public interface LoadListener {
    void onLoaded();
}
