/*
 * Holds the call id, session id, token and case manager for one video call. The object can be
 * filled either by parsing a JSON response or by reading it back from a Parcel. writeToParcel and
 * the Parcel constructor handle the same four fields in the same order, which lets the object pass
 * between Android components.
 */
package com.selbevan.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

public class VideoSession extends ParsableResponse implements Parcelable {

    private int videoCallId;
    private String sessionId;
    private String token;
    private String caseManager;

    public VideoSession() {
    }

    @Override
    public void parse(String jsonString) {
        // An empty input returns early and leaves every field as it was.
        if (StringUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            JsonObject dataJson = JsonUtils.parseObject(jsonString);
            // The call id falls back to 0 when absent.
            videoCallId = JsonUtils.getInt(dataJson, "video_call_id", 0);
            sessionId = JsonUtils.getString(dataJson, "session_id");
            token = JsonUtils.getString(dataJson, "token");
            caseManager = JsonUtils.getString(dataJson, "case_manager");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVideoCallId() {
        return videoCallId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getCaseManager() {
        return caseManager;
    }

    @Override
    public String toString(){
        // The case manager is left out of this text.
        return "SessionId:"+sessionId+", TokenId:"+token+", VideoId:"+videoCallId;
    }

    /**
     * Reads in the order writeToParcel writes: the int id, then session id, token and case
     * manager. Changing one order without the other shifts every field.
     */
    protected VideoSession(Parcel in) {
        videoCallId = in.readInt();
        sessionId = in.readString();
        token = in.readString();
        caseManager = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoCallId);
        dest.writeString(sessionId);
        dest.writeString(token);
        dest.writeString(caseManager);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<VideoSession> CREATOR = new Parcelable.Creator<VideoSession>() {
        @Override
        public VideoSession createFromParcel(Parcel in) {
            return new VideoSession(in);
        }

        @Override
        public VideoSession[] newArray(int size) {
            return new VideoSession[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }
}
