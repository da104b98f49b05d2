/*
 * Listener notified when something is shown or hidden.
 */
package com.selbevan.callbacks;

public interface VisibilityListener {
    void onShown();
    void onHidden();
}
