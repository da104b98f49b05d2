package com.selbevan.callbacks;

import com.tenpearls.android.network.ApiError;

public interface ListenerRegistry {
    void onSuccess(ApiError listener);
    void onFailure(ApiError listener);
}
