/*
 * GET request with no body that relies on ApiRequest for URL resolution, headers, timeout and
 * error handling.
 */
package com.selbevan.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public class SimpleRequest extends ApiRequest {

    public SimpleRequest(String url,
                         String token,
                         Response.Listener<NetworkResponse> successListener,
                         Response.ErrorListener errorListener) {
        // Because the method is GET, ApiRequest adds no Content-Type header.
        super(Request.Method.GET,
                url,
                token,
                null,
                successListener,
                errorListener);
    }
}
