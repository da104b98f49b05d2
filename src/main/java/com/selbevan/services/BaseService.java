/*
 * Sends API calls through a shared Volley request queue and turns each reply into an ApiError
 * result handed to an ApiListener. The send methods build a request with a success listener and an
 * error listener, both labelled "path (METHOD)". On a response, parseResponse checks the body for
 * a JSON error object before any parser reads it. Only status 200 reaches onSuccess, and anything
 * else goes to onFailure. Transport and HTTP errors pass through toErrorResult, which picks the
 * user-facing message and status. Outcomes are logged through EventLogger, and a 403 also triggers
 * ForbiddenHandler.
 */
package com.selbevan.services;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.tenpearls.android.api.ApiClient;
import com.tenpearls.android.components.ForbiddenHandler;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.network.RequestManager;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ManagedApiListener;
import com.selbevan.data.ParsableResponse;
import com.selbevan.helpers.EventLogger;
import com.selbevan.network.MultipartRequest;
import com.selbevan.network.PostFormRequest;
import com.selbevan.network.PutFormRequest;
import com.selbevan.network.RequestCache;
import com.selbevan.network.SimpleRequest;
import com.selbevan.prod.R;
import com.selbevan.services.parsers.ResponseParser;
import com.selbevan.types.AppConstants;

import java.io.File;
import java.util.Map;

/**
 * Base class for making API calls using the API client component
 **/
public abstract class BaseService extends ApiClient {
    /**
     * Kept for subclasses that need a Context, such as LocationService when it builds location
     * JSON; error strings are read through getContext() instead.
     */
    public Context context;

    public BaseService(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the body holds no error object. If parsing throws, it returns a plain
     * VolleyError with no status. Otherwise it returns a StatusError with the server message and
     * the response status, looking under "result" if present, else at the root. For example
     * {"result":{"error":{"message":"Bad pin"}}} with status 401 gives StatusError("Bad pin",
     * 401). An error object without "message" gets the generic unknown-error string.
     */
    private VolleyError parseErrorResponse(NetworkResponse response) {
        String errorText = null;
        String bodyContent = new String(response.data);
        JsonObject rootObj = null;
        try {
            rootObj = JsonUtils.parseObject(bodyContent);
        } catch (Exception e) {
            errorText = getContext().getString(R.string.unknow_error);
            return new VolleyError(errorText);
        }

        JsonObject resultObj = JsonUtils.getObject(rootObj, "result");
        if (resultObj == null) {
            resultObj = rootObj;
        }
        JsonObject errorObj = JsonUtils.getObject(resultObj, "error");

        if (errorObj == null) {
            return null;
        } else {
            errorText = JsonUtils.getString(errorObj, "message");
            if (errorText == null) {
                errorText = getContext().getString(R.string.unknow_error);
            }
        }

        return new StatusError(errorText, response.statusCode);
    }

    /**
     * Carries an HTTP status with the message, because a VolleyError built from a message alone
     * has no network response to read a status from.
     */
    private static final class StatusError extends VolleyError {
        final int statusCode;

        StatusError(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Uses a StatusError's own code, else the network response's code, else -1; toErrorResult
     * treats -1 as no connection.
     */
    private static int statusOf(VolleyError error) {
        return error instanceof StatusError ? ((StatusError) error).statusCode
                : error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    /**
     * Some common preprocess on response
     */
    @SuppressWarnings("unchecked")
    protected final <T> ApiError parseResponse(NetworkResponse networkResponse, ResponseParser<T> callback, String url) {
        String bodyContent = new String(networkResponse.data);
        // The error check runs before the parser, so a body with an error object is never parsed.
        // For example, a 200 reply carrying {"error":{"message":"Expired"}} is rebuilt with status
        // 400. toErrorResult then finds no network response on it, keeps "Expired" as the raw
        // message, and returns status 400.
        VolleyError error = parseErrorResponse(networkResponse);
        if (error != null) {
            // an error object in a 200 fails as the server's refusal (400), so the listener calls onFailure
            return toErrorResult(error instanceof StatusError ? new StatusError(error.getMessage(), 400) : error, url);
        }
        // The parser fills itself from the body; the ApiError wraps it with the label and the
        // response status, which the success listeners compare with 200.
        callback.parse(bodyContent);
        return new ApiError(callback, url, networkResponse.statusCode);
    }

    /**
     * Same steps as the ResponseParser overload, for response types that parse themselves.
     */
    @SuppressWarnings("unchecked")
    protected final <T> ApiError parseResponse(NetworkResponse networkResponse, ParsableResponse callback, String url) {
        String bodyContent = new String(networkResponse.data);
        VolleyError error = parseErrorResponse(networkResponse);
        if (error != null) {
            // an error object in a 200 fails as the server's refusal (400), so the listener calls onFailure
            return toErrorResult(error instanceof StatusError ? new StatusError(error.getMessage(), 400) : error, url);
        }
        callback.parse(bodyContent);
        return new ApiError(callback, url, networkResponse.statusCode);
    }

    /**
     * With a network response, the message comes from the body's error object, or the generic
     * string if there is none. With no response, status -1 selects the no-internet string, any
     * other status selects the generic one, and the Volley message is kept as the raw message. For
     * example, a timeout with no response yields status -1 and the internet-not-found text.
     */
    protected final ApiError toErrorResult(VolleyError error, String url) {
        ApiError errorReturn = null;
        String responseBody = "";
        String rawMessage = "";
        String errorMsg = "";
        if (error.networkResponse != null) {
            responseBody = new String(error.networkResponse.data);
            VolleyError parsed = parseErrorResponse(error.networkResponse);
            errorMsg = (parsed == null || parsed.getMessage() == null) ? getContext().getString(R.string.unknow_error) : parsed.getMessage();
            // without an error object (or JSON) the status stays the response's
            error = parsed instanceof StatusError ? parsed : error;
        } else {
            rawMessage = error.getMessage();
            if (statusOf(error) == -1) {
                errorMsg = getContext().getString(R.string.internet_not_found);
            } else {
                errorMsg = getContext().getString(R.string.unknow_error);
            }
        }

        if (error != null) {
            // The body's "result" object is attached when there is one; a body that fails to parse
            // gives null.
            JsonObject jsonResult = extractResult(responseBody);
            errorReturn = new ApiError(errorMsg, url, jsonResult, statusOf(error));
        }

        if (errorReturn != null) {
            // The message is replaced by the raw Volley message, which stays empty when a network
            // response was present; onFailure logs the body first and falls back to this message.
            errorReturn.setMessage(rawMessage);
        }
        return errorReturn;
    }

    @Override
    protected Context getContext() {
        // Resources come from the application instance, not from the context given to the
        // constructor.
        return SelbevanApplication.getInstance();
    }

    /**
     * Adds the request to the shared request queue.
     */
    protected void addToQueue(Request<?> request, ApiListener callbacks) {
        RequestManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Checks for a managed listener; no further handling is done.
     */
    private <T> void checkCallback(String url, ApiListener callbacks, ParsableResponse callback) {
        if (!(callbacks instanceof ManagedApiListener)) {
            return;
        }
    }

    protected <T> void sendGet(String url, String token, ApiListener callbacks, ParsableResponse callback) {
        checkCallback(url, callbacks, callback);
        addToQueue(new SimpleRequest(url, token, createListener(callbacks, callback, formatLabel(url, "GET"), url), createErrorListener(callbacks, formatLabel(url, "GET"))), callbacks);
    }

    protected <T> void sendGet(String url, String token, ApiListener callbacks, ResponseParser<T> callback) {
        handleTypedResponse(url, callbacks, callback);
        addToQueue(new SimpleRequest(url, token, createListener(callbacks, callback, formatLabel(url, "GET"), url), createErrorListener(callbacks, formatLabel(url, "GET"))), callbacks);
    }

    protected <T> void sendPost(String url, String token, String body, ApiListener callbacks, ResponseParser<T> callback) {
        addToQueue(new PostFormRequest(url, token, body, createListener(callbacks, callback, formatLabel(url, "POST"), url), createErrorListener(callbacks, formatLabel(url, "POST"))),
                callbacks);
    }

    protected <T> void sendPost(String url, String token, RequestCache requestCache, ApiListener callbacks, ResponseParser<T> callback) {
        // The body is read from the cache, and the body listener deletes the cached data only
        // after a 200 reply.
        PostFormRequest request = new PostFormRequest(url, token, requestCache.getData(),
                createBodyListener(callbacks, callback, requestCache, formatLabel(url, "POST"), url),
                createErrorListener(callbacks, formatLabel(url, "POST")));
        addToQueue(request, callbacks);
    }

    protected <T> void sendPost(String url, String token, String body, ApiListener callbacks, ParsableResponse callback) {
        addToQueue(new PostFormRequest(url, token, body, createListener(callbacks, callback, formatLabel(url, "POST"), url), createErrorListener(callbacks, formatLabel(url, "POST"))),
                callbacks);
    }

    protected <T> void sendPut(String url, String token, String body, ApiListener callbacks, ResponseParser<T> callback) {
        addToQueue(new PutFormRequest(url, token, body, createListener(callbacks, callback, formatLabel(url, "PUT"), url), createErrorListener(callbacks, formatLabel(url, "PUT"))),
                callbacks);
    }

    protected <T> void sendMultipartPut(String url, String token, Map<String, String> body, Map<String, File> files, ApiListener callbacks, ResponseParser<T> callback) {
        addToQueue(new MultipartRequest(url, token, files, body, createListener(callbacks, callback, formatLabel(url, "PUT"), url), createErrorListener(callbacks, formatLabel(url, "PUT"))),
                callbacks);
    }

    /**
     * For example, "checkin" and "GET" give "checkin (GET)". parseResponse and toErrorResult
     * receive this label as their url, so results and log entries carry it rather than the bare
     * path.
     */
    private String formatLabel(String url, String method) {
        return String.format("%s (%s)", url, method);
    }

    private <T> Response.Listener<NetworkResponse> createListener(final ApiListener callbacks, final ParsableResponse callback, final String label,
                                                                  final String url) {
        return new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                ApiError result = parseResponse(response, callback, label);
                // Only status exactly 200 counts as success; the 400 built for an error object, or
                // any other status the result carries, goes to onFailure.
                if (result.getStatusCode() == 200) {
                    if (callbacks instanceof ManagedApiListener) {
                        handleRawResponse(url, response);
                    }
                    onSuccess(callbacks, result);
                } else {
                    onFailure(callbacks, result);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    protected <T> Response.Listener<NetworkResponse> createListener(final ApiListener callbacks, final ResponseParser<T> callback, final String label,
                                                                    final String url) {
        return new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                ApiError result = parseResponse(response, callback, label);
                if (result.getStatusCode() == 200) {
                    if (callbacks instanceof ManagedApiListener) {
                        handleRawResponse(url, response);
                    }
                    onSuccess(callbacks, result);
                } else {
                    onFailure(callbacks, result);
                }
            }
        };
    }

    /**
     * Unlike createListener, this listener skips the managed-listener hook and deletes the
     * RequestCache once onSuccess has returned. On failure the cached data is left in place.
     */
    @SuppressWarnings("unchecked")
    private <T> Response.Listener<NetworkResponse> createBodyListener(final ApiListener callbacks, final ResponseParser<T> callback,
                                                                      final RequestCache requestCache, final String label, final String url) {

        return new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                ApiError result = parseResponse(response, callback, label);
                if (result.getStatusCode() == 200) {
                    onSuccess(callbacks, result);
                    requestCache.delete();
                } else {
                    onFailure(callbacks, result);
                }
            }
        };
    }

    /**
     * Every Volley error is converted by toErrorResult and sent to onFailure, so listeners receive
     * HTTP and connection failures through the same path.
     */
    protected Response.ErrorListener createErrorListener(final ApiListener callbacks, final String label) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiError result = toErrorResult(error, label);
                onFailure(callbacks, result);
            }
        };
    }

    /**
     * With a null listener nothing is logged and the result is dropped.
     */
    private void onSuccess(ApiListener listener, ApiError result) {
        if (listener == null) {
            return;
        }
        logRequest(result.getUrl(), "Success", true);

        listener.onSuccess(result);
    }

    /**
     * With a null listener nothing happens, not even the 403 handling. Otherwise a 403 runs
     * ForbiddenHandler before logging and before the listener hears of the failure. The log line
     * holds the status and the result body, or the message when the body is empty.
     */
    private void onFailure(ApiListener listener, ApiError result) {
        if (listener == null) {
            return;
        }

        String errorMsg = result.getBody();

        if (result.getStatusCode() == 403) {
            ForbiddenHandler.handle();
        }
        errorMsg = !StringUtils.isEmpty(errorMsg) ? errorMsg : result.getMessage();
        logRequest(result.getUrl(), "Failure [" + result.getStatusCode() + "]: " + errorMsg, false);

        listener.onFailure(result);
    }

    /**
     * The log entry goes under the Service category. Its text is the base URL's last three
     * characters with slashes turned into " - ", followed by the label. For example, a base URL
     * ending in "v1/" logs "checkin (GET)" as "v1 - checkin (GET)".
     */
    private void logRequest(String uri, String message, boolean success) {
        // Absolute URLs are not logged
        if (uri.contains("http://") || uri.contains("https://")) {
            // This covers the full URL used by createManualCheckin.
            return;
        }

        // A success entry is skipped when its label occurs inside this literal, as "checkin (GET)"
        // and "user/location (POST)" do; failures on relative paths are still logged.
        if (success && "user/location (POST), checkin (GET)".contains(uri)) {
            return;
        }

        String baseUrl = RemoteConfig.getInstance().getString("api_base_url");
        String prefix = baseUrl.substring(baseUrl.length() - 3);
        EventLogger.getInstance().log(AppConstants.EventCategory.Service, prefix.replace("/", " - ") + uri, message);
    }

    /**
     * Hook for typed GET requests; currently does nothing.
     */
    private <T> void handleTypedResponse(String url, ApiListener listener, ResponseParser<T> callback) {
    }

    /**
     * Hook for successful raw responses of managed listeners; currently does nothing.
     */
    private void handleRawResponse(String url, NetworkResponse response) {
    }

    /**
     * Returns the body's "result" object. It returns null when the body is null, cannot be parsed,
     * or has no object under "result", and it swallows any exception.
     */
    private JsonObject extractResult(String body) {
        if (body != null) {
            try {
                return JsonUtils.parseObject(body).getAsJsonObject("result");
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
