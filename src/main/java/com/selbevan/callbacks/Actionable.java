/*
 * Callback for a single action that takes no arguments and returns nothing.
 */
package com.selbevan.callbacks;

public interface Actionable {
    void perform();
}
