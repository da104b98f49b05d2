/*
 * Base Volley request for the app's API. Relative URLs are resolved against a base URL from
 * RemoteConfig, and every request gets a 120-second timeout, no response caching and immediate
 * priority. Headers carry either an access token or an API key. Error responses are inspected
 * before they are passed on: 412 triggers an app broadcast, while 403 and 406 log the user out or
 * lock the session unless the request went to the Google Maps API host. MultipartRequest,
 * PostFormRequest, PutFormRequest and SimpleRequest build on it by choosing the method and body.
 */
package com.selbevan.network;

import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selbevan.SelbevanApplication;
import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.network.BaseRequest;
import com.tenpearls.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends BaseRequest {
    static String TAG = "telmet-api-request";

    static String baseUrl;

    static {
        // Read once when the class loads, so every request built afterwards shares this value.
        baseUrl = RemoteConfig.getInstance().getString("api_base_url");
    }

    String url;
    String accessToken;

    public ApiRequest(int method,
                      String url,
                      String token,
                      String body,
                      Response.Listener<NetworkResponse> successListener,
                      Response.ErrorListener errorListener) {
        super(method, resolveUrl(url), body, successListener, errorListener);
        // The timeout is 120000 ms, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        setShouldCache(false);
        // Keeps the resolved URL so parseNetworkError can check which host the request went to.
        this.url = resolveUrl(url);
        this.accessToken = token;
    }

    /**
     * Looks for the scheme anywhere in the string, not only at the start; for example, "users/1"
     * becomes baseUrl + "users/1".
     */
    private static String resolveUrl(String url) {
        String requestUrl;

        // keep absolute urls, prepend the base url to relative ones
        if (url.contains("http://") || url.contains("https://")) {
            requestUrl = url;
        } else {
            requestUrl = baseUrl + url;
        }
        return requestUrl;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", "gzip");
        params.put("Cache-Control", "no-cache, no-store, must-revalidate");

        // Multipart requests are excluded because their boundary-bearing content type comes from
        // getBodyContentType, and GET requests carry no body.
        if (!(this instanceof MultipartRequest)
                && getMethod() != Request.Method.GET) {
            params.put("Content-Type", "application/json");
        }

        // An empty constructor token falls back to the session token, and the field keeps it for
        // later calls.
        if (StringUtils.isEmpty(accessToken)) {
            accessToken = SessionManager.getInstance().getToken();
        }

        // Only a null token switches to the X-API-KEY header; any non-null token, even an empty
        // one, is sent as X-ACCESS-TOKEN.
        if (accessToken == null) {
            params.put("X-API-KEY", RemoteConfig.getInstance().getString("api_secret_key"));
        } else {
            params.put("X-ACCESS-TOKEN", accessToken);
        }

        params.put("Version", RemoteConfig.getInstance().getString("api_version_number"));
        // Device clock in epoch milliseconds at the moment the headers are built.
        params.put("DEVICE_TIME", String.valueOf(System.currentTimeMillis()));

        return params;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // TAG is static and shared by every instance, so it is reset here before the superclass
        // parses the response.
        TAG = "telmet-api-request";
        return super.parseNetworkResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Requests whose URL contains the Google Maps API host are excluded from the logout and
        // lock handling below.
        boolean isNotGoogleMapsApi = !StringUtils.orEmpty(url).contains("maps.googleapis.com");

        // HTTP 412 is broadcast for every host, independently of the 403 and 406 checks.
        if (isPreconditionFailed(error)) {
            Bundle data = new Bundle();
            data.putInt("broadcast_type", 3);
            Utils.broadcastBundle(SelbevanApplication.getInstance(), data);
        }

        // 403 takes precedence: a forbidden response logs out and finishes, and only otherwise
        // does a 406 lock the session.
        if (isForbidden(error) && isNotGoogleMapsApi) {
            SelbevanApplication.getInstance().logoutAndFinish();
        } else if (isNotAcceptable(error) && isNotGoogleMapsApi) {
            SelbevanApplication.getInstance().lockSession();
        }

        return super.parseNetworkError(error);
    }

    /**
     * Errors without a response, such as timeouts or lost connections, have a null networkResponse
     * and match none of these status checks.
     */
    private boolean isNotAcceptable(VolleyError error) {
        return error.networkResponse != null && error.networkResponse.statusCode == 406;
    }

    private boolean isForbidden(VolleyError error) {
        return error.networkResponse != null && error.networkResponse.statusCode == 403;
    }

    private boolean isPreconditionFailed(VolleyError error) {
        return error.networkResponse != null && error.networkResponse.statusCode == 412;
    }

    @Override
    protected String getResultKey() {
        return "result";
    }
}
