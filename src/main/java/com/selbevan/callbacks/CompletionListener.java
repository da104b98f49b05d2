/*
 * Listener notified, with no arguments, once something is done.
 */
package com.selbevan.callbacks;

public interface CompletionListener {
    void onDone();
}
