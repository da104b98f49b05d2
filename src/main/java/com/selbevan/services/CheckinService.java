/*
 * Wraps the check-in endpoints: fetching the current check-in; starting, ending or marking one
 * missed by its code; initiating one; submitting a batch; and creating a manual check-in. Each
 * call is a GET, PUT or POST through BaseService. The manual call alone goes to a full web URL
 * with a case-manager token read from remote config.
 */
package com.selbevan.services;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;
import com.tenpearls.android.config.RemoteConfig;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.CheckInData;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.services.parsers.FieldResponseParser;

/**
 * Abstraction for communicating with the checkin capabilities of API servers
 **/
public class CheckinService extends BaseService {

    public CheckinService(Context context) {
        super(context);
    }

    public void getCheckin(ApiListener listener) {
        sendGet("checkin", null, listener, new CheckInData());
    }

    @SuppressWarnings("unchecked")
    public <T> void startCheckin(LocationPayload data, ApiListener listener) {
        // The code becomes a path segment, so code 42 gives "checkin/42/start"; the reply goes to
        // a FieldResponseParser keyed on "audio_code".
        String url = String.format("checkin/%s/start", String.valueOf(data.getCode()));
        String body = data.toJson();
        sendPut(url, null, body, listener, new FieldResponseParser<>("audio_code"));
    }

    @SuppressWarnings("unchecked")
    public <T> void endCheckin(int checkingCode, String body, ApiListener listener) {
        String url = String.format("checkin/%s/end", String.valueOf(checkingCode));
        sendPut(url, null, body, listener, new FieldResponseParser<>("result"));
    }

    @SuppressLint("DefaultLocale")
    @SuppressWarnings("unchecked")
    public <T> void markCheckinMissed(LocationPayload data, ApiListener listener) {
        String url = String.format("checkin/%s/missed", String.valueOf(data.getCode()));
        String body = data.toJson();
        sendPut(url, null, body, listener, new FieldResponseParser<>("result"));
    }

    @SuppressWarnings("unchecked")
    public <T> void createManualCheckin(int userId, ApiListener listener) {
        // Appends "checkin" to the configured base URL, then replaces every "mobile" in the result
        // with "web", so a base ending in "mobile/" yields one ending in "web/checkin". Because
        // the URL is absolute, request logging leaves it out.
        String url = (RemoteConfig.getInstance().getString("api_base_url") + "checkin")
                .replace("mobile", "web");

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("enrollee_user_id", String.valueOf(userId));
        jsonObject.addProperty("type", "manual");

        // Unlike the other calls here, this one passes a token.
        sendPost(url, RemoteConfig.getInstance().getString("case_manager_access_token"), jsonObject.toString(), listener,
                new FieldResponseParser<>(null));
    }

    @SuppressWarnings("unchecked")
    public <T> void initiateCheckin(LocationPayload data, ApiListener listener) {
        String url = "checkin/" + "initiate";
        String body = data.toJson();
        sendPut(url, null, body, listener, new FieldResponseParser<>(null));
    }

    @SuppressWarnings("unchecked")
    public <T> void submitCheckins(String body, ApiListener listener) {
        sendPost("checkins", null, body, listener, new FieldResponseParser<>("result"));
    }

}
