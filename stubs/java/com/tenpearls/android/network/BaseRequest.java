// Stand-in for the com.tenpearls.android framework library (not available): a Volley request over the raw response.
package com.tenpearls.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class BaseRequest extends Request<NetworkResponse> {

    private final String body;
    private final Response.Listener<NetworkResponse> listener;

    public BaseRequest(int method, String url, String body, Response.Listener<NetworkResponse> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body == null ? null : body.getBytes();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    // key of the result object in the response json, named by subclasses
    protected String getResultKey() {
        return null;
    }
}
