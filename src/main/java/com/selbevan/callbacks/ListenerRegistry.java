package com.selbevan.callbacks;

import com.tenpearls.android.network.ApiError;

public interface ListenerRegistry {
    void addListener(ApiError listener);
    void removeListener(ApiError listener);
}
