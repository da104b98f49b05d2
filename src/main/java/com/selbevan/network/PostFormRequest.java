package com.selbevan.network;

import com.a.a.i;
import com.a.a.n;
import com.google.gson.JsonObject;
import com.selbevan.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.m;

public class PostFormRequest extends ApiRequest {

    Vector<m> params;
    ArrayList<Object> paramsList;
    String body;

    public PostFormRequest(String url,
                           String token,
                           String body,
                           n.b_2<i> successListener,
                           n.a_2 errorListener) {
        super(1,
                url,
                token,
                "",
                successListener,
                errorListener);
        this.body = body;
        if (this.body == null) {
            this.body = new JsonObject().toString();
        }
    }

    @Override
    public String o() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] p() {
        String paramsString = "";

        if (params != null) {
            try {
                StringBuilder encodedParams = new StringBuilder();

                for (int i = 0; i < params.size(); i++) {
                    if (i > 0) {
                        encodedParams.append("&");
                    }
                    m pair = params.elementAt(i);
                    encodedParams.append(pair.a());
                    encodedParams.append("=");
                    encodedParams.append(URLEncoder.encode(pair.b(), "UTF-8"));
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
                    m pair = (m) paramsList.get(i);
                    encodedParams.append(pair.a());
                    encodedParams.append("=");
                    encodedParams.append(URLEncoder.encode(pair.b(), "UTF-8"));
                    paramsString = encodedParams.toString();
                }
            } catch (Exception e) {
                Utils.logException(getClass().getSimpleName(), e);
            }
        } else {
            paramsString = body;
        }
        return paramsString.getBytes();
    }
}
