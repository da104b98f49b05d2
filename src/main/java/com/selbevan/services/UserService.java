/*
 * Wraps user endpoints: summary and billing status, which take a ManagedApiListener; registration
 * as a JSON PUT or as a multipart PUT with a video; log upload; and GETs for the server date-time
 * and purse-balance sync.
 */
package com.selbevan.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ManagedApiListener;
import com.selbevan.services.parsers.BillingResponseParser;
import com.selbevan.services.parsers.CheckinResponseParser;
import com.selbevan.services.parsers.FieldResponseParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserService extends BaseService {

    public UserService(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public <T> void getUserSummary(ManagedApiListener listener) {
        String url = "user/summary";
        sendGet(url, null, listener, new CheckinResponseParser());
    }

    @SuppressWarnings("unchecked")
    public <T> void getBillingStatus(ManagedApiListener listener) {
        String url = "billing_status";
        sendGet(url, null, listener, new BillingResponseParser());
    }

    @SuppressWarnings("unchecked")
    public <T> void registerUser(String body, ApiListener listener) {
        sendPut("user/register", null, body, listener, new FieldResponseParser<>("result"));
    }

    @SuppressWarnings("unchecked")
    public <T> void registerUserWithVideo(String pictures, File videoFile, ApiListener listener) {
        // The multipart request carries one text part, "pictures", and one file part, "video", and
        // the path adds fr_flow=true as a query parameter.
        Map<String, String> body = new HashMap<>();
        body.put("pictures", pictures);

        Map<String, File> file = new HashMap<>();
        file.put("video", videoFile);
        sendMultipartPut("user/register?fr_flow=true", null, body, file, listener, new FieldResponseParser<T>("result"));
    }

    @SuppressWarnings("unchecked")
    public <T> void sendLog(String base64Bytes, String fileName, ApiListener listener) {
        // The format string has no placeholder, so the URL is always "user/send_log"; the file
        // name travels in the body beside the Base64 log and the device type.
        String url = String.format("user/send_log", fileName);
        JsonObject rootObj = new JsonObject();
        rootObj.addProperty("device_log", base64Bytes);
        rootObj.addProperty("file_name", fileName);
        rootObj.addProperty("device_type", "android");
        sendPost(url, null, rootObj.toString(), listener, new FieldResponseParser<>("result"));
    }

    @SuppressWarnings("unchecked")
    public void getCurrentDateTime(ApiListener listener) {
        sendGet("currentdatetime", null, listener, new FieldResponseParser("result"));
    }

    public void syncPurseBalance(ApiListener listener) {
        sendGet("sync_purse_balance", null, listener, new FieldResponseParser("result"));
    }
}
