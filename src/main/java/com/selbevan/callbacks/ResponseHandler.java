/*
 * Receives either a loaded LocationRecord, or an error message with its AppConstants.LocationError
 * type.
 */
package com.selbevan.callbacks;

import com.selbevan.data.LocationRecord;
import com.selbevan.types.AppConstants;

public interface ResponseHandler {
    void onLocationLoaded(LocationRecord location);
    void onError(String error, AppConstants.LocationError type);
}
