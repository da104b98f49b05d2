/*
 * Listener that receives a reset notification and ticks carrying a count of seconds.
 */
package com.selbevan.callbacks;

public interface ResetListener {
    void onReset();
    void onTick(int seconds);
}
