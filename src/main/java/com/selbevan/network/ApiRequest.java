package com.selbevan.network;

import android.os.Bundle;

import com.a.a.i;
import com.a.a.l;
import com.a.a.n;
import com.a.a.s;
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
        baseUrl = RemoteConfig.getInstance().getValue("api_base_url");
    }

    String url;
    String accessToken;

    public ApiRequest(int method,
                      String url,
                      String token,
                      String body,
                      n.b_2<i> successListener,
                      n.a_2 errorListener) {
        super(method, resolveUrl(url), body, successListener, errorListener);
        a(new com.a.a.d(120000, 0,
                1.0F));

        a(false);
        this.url = resolveUrl(url);
        this.accessToken = token;
    }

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
    public Map<String, String> h() {
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", "gzip");
        params.put("Cache-Control", "no-cache, no-store, must-revalidate");

        if (!(this instanceof MultipartRequest)
                && a() != 0) {
            params.put("Content-Type", "application/json");
        }

        if (StringUtils.isEmpty(accessToken)) {
            accessToken = SessionManager.getInstance().getToken();
        }

        if (accessToken == null) {
            params.put("X-API-KEY", RemoteConfig.getInstance().getValue("api_secret_key"));
        } else {
            params.put("X-ACCESS-TOKEN", accessToken);
        }

        params.put("Version", RemoteConfig.getInstance().getValue("api_version_number"));
        params.put("DEVICE_TIME", String.valueOf(System.currentTimeMillis()));

        return params;
    }

    @Override
    public l.a_2 r() {
        return l.a_2.IMMEDIATE;
    }

    @Override
    protected n<i> a(i response) {
        TAG = "telmet-api-request";
        return super.a(response);
    }

    @Override
    protected s a(s error) {
        boolean isNotGoogleMapsApi = !StringUtils.orEmpty(url).contains("maps.googleapis.com");

        if (isPreconditionFailed(error)) {
            Bundle data = new Bundle();
            data.putInt("broadcast_type", 3);
            Utils.broadcastBundle(SelbevanApplication.getInstance(), data);
        }

        if (isForbidden(error) && isNotGoogleMapsApi) {
            SelbevanApplication.getInstance().logoutAndFinish();
        } else if (isNotAcceptable(error) && isNotGoogleMapsApi) {
            SelbevanApplication.getInstance().lockSession();
        }

        return super.a(error);
    }

    private boolean isNotAcceptable(s error) {
        return error.a() == 406;
    }

    private boolean isForbidden(s error) {
        return error.a() == 403;
    }

    private boolean isPreconditionFailed(s error) {
        return error.a() == 412;
    }

    @Override
    protected String w() {
        return "result";
    }
}
