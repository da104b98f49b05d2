package com.selbevan.callbacks;

import com.selbevan.types.AppConstants;

public interface RetryListener {
    void onRetry();
    void onFailure(String error, AppConstants.LocationError type);
}
