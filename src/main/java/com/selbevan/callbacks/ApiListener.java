package com.selbevan.callbacks;

import com.tenpearls.android.network.ApiError;

/**
 * Both outcomes arrive as an ApiError. On success, getData() holds the result.
 */
public interface ApiListener {
    void onSuccess(ApiError result);
    void onFailure(ApiError result);
}
