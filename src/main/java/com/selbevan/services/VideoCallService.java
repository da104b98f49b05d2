/*
 * Starts, updates and polls a video call, with the call state chosen by a RequestStatus placed in
 * the path. Starting parses the reply into a VideoSession, while update and status read its
 * "result" field.
 */
package com.selbevan.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.VideoSession;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.types.AppConstants.RequestStatus;

public class VideoCallService extends BaseService {

    public VideoCallService(Context context) {
        super(context);
    }

    public <T> void startVideoCall(JsonObject body, RequestStatus requestStatus, ApiListener listener) {
        String url;
        // Status None yields "video_call/" with an empty last segment; any other status appends
        // its toString() text after "video_call/".
        if (requestStatus.getCode() == RequestStatus.None.getCode()) {
            url = String.format("video_call/%s", "");
        } else {
            url = String.format("video_call/%s", requestStatus.toString());
        }
        sendPost(url, null, body.toString(), listener, new VideoSession());
    }

    @SuppressWarnings("unchecked")
    public <T> void updateVideoCall(JsonObject body, RequestStatus requestStatus, ApiListener listener) {
        // None is not special-cased here, so its toString() text goes into the path like any other
        // status.
        String url = String.format("video_call/%s", requestStatus.toString());
        sendPost(url, null, body.toString(), listener, new FieldResponseParser<T>("result"));
    }

    @SuppressWarnings("unchecked")
    public <T> void getVideoCallStatus(ApiListener listener) {
        String url = String.format("video_call/%s", "status");
        sendGet(url, null, listener, new FieldResponseParser<T>("result"));
    }
}
