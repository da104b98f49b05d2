// Stand-in for the com.tenpearls.android framework library (not available): base of the API services, sets up the request queue.
package com.tenpearls.android.api;

import android.content.Context;

import com.tenpearls.android.network.RequestManager;

public abstract class ApiClient {

    public ApiClient() {
        RequestManager.init(getContext());
    }

    protected abstract Context getContext();
}
