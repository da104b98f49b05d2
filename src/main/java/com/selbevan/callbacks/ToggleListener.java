/*
 * Listener that receives the new enabled state when something is toggled.
 */
package com.selbevan.callbacks;

public interface ToggleListener {
    public void onToggle(boolean enabled);
}
