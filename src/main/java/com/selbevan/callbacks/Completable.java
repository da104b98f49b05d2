/*
 * Callback invoked with no arguments when some work completes.
 */
package com.selbevan.callbacks;

public interface Completable {
    void onComplete();
}
