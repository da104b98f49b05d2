/*
 * Listener told of a successful connection, or of a failure with its location error type.
 */
package com.selbevan.callbacks;

import com.selbevan.types.AppConstants;

public interface RetryListener {
    void onConnected();
    void onFailure(String error, AppConstants.LocationError type);
}
