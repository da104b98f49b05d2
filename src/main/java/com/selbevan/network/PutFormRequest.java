/*
 * PUT counterpart of PostFormRequest: it sends a form-urlencoded body from name/value pairs, or
 * the raw body string when neither pair collection is set. Names are written unencoded, and values
 * are URL-encoded as UTF-8.
 */
package com.selbevan.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.selbevan.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.NameValuePair;

public class PutFormRequest extends ApiRequest {

    /**
     * When non-null, wins over paramsList and body when the request body is built.
     */
    Vector<NameValuePair> params;
    ArrayList<Object> paramsList;
    String body;

    public PutFormRequest(String url,
                           String token,
                           String body,
                           Response.Listener<NetworkResponse> successListener,
                           Response.ErrorListener errorListener) {
        super(Request.Method.PUT,
                url,
                token,
                "",
                successListener,
                errorListener);
        // A null body falls back to "{}", the text of an empty JsonObject.
        this.body = body;
        if (this.body == null) {
            this.body = new JsonObject().toString();
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] getBody() {
        // Order of choice is params, then paramsList, then body; a non-null but empty params
        // produces an empty body.
        String paramsString = "";

        if (params != null) {
            try {
                StringBuilder encodedParams = new StringBuilder();

                for (int i = 0; i < params.size(); i++) {
                    if (i > 0) {
                        encodedParams.append("&");
                    }
                    NameValuePair pair = params.elementAt(i);
                    encodedParams.append(pair.getName());
                    encodedParams.append("=");
                    // For example, (id, "a&b") is written as "id=a%26b", with the ampersand
                    // escaped in the value.
                    encodedParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    // Refreshed on every pair, so an exception keeps what was encoded up to the
                    // failing pair.
                    paramsString = encodedParams.toString();
                }
            } catch (Exception e) {
                Utils.logException(getClass().getSimpleName(), e);
            }
        } else if (paramsList != null) {
            try {
                StringBuilder encodedParams = new StringBuilder();

                for (int i = 0; i < paramsList.size(); i++) {
                    if (i > 0) {
                        encodedParams.append("&");
                    }
                    // Elements are cast, so a wrong type throws ClassCastException, which the
                    // catch below logs.
                    NameValuePair pair = (NameValuePair) paramsList.get(i);
                    encodedParams.append(pair.getName());
                    encodedParams.append("=");
                    encodedParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    paramsString = encodedParams.toString();
                }
            } catch (Exception e) {
                Utils.logException(getClass().getSimpleName(), e);
            }
        } else {
            paramsString = body;
        }
        // Converted to bytes with the platform default charset.
        return paramsString.getBytes();
    }
}
