// Stand-in for the com.tenpearls.android framework library (not available): the result of a request
// (status code, -1 without a response; the parsed response; url; error json; message).
package com.tenpearls.android.network;

import com.google.gson.JsonObject;

public class ApiError {

    private final Object data;
    private final String url;
    private final int statusCode;
    private String body;
    private JsonObject errorJson;
    private String message;

    public ApiError(Object data, String url, int statusCode) {
        this.data = data;
        this.url = url;
        this.statusCode = statusCode;
    }

    public ApiError(String body, String url, JsonObject errorJson, int statusCode) {
        this(null, url, statusCode);
        this.body = body;
        this.errorJson = errorJson;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public JsonObject getErrorJson() {
        return errorJson;
    }

    // the error text; the raw message set afterwards when there is none
    public String getMessage() {
        return body == null || body.isEmpty() ? message : body;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
