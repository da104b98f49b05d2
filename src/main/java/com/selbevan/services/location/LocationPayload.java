package com.selbevan.services.location;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.data.LocationRecord;

import java.util.ArrayList;

/**
 * A check-in submission: the location with the device info, the recorded audio and pictures,
 * and the check-in's stored fields
 **/
public class LocationPayload {

    private int code;
    private LocationRecord location;
    private JsonObject deviceInfo;
    private boolean finished;
    private ArrayList<byte[]> pictures;
    private byte[] audio;
    private String startLocation;
    private String endLocation;
    private double referenceId;
    private String audioCode;
    private String createdAt;
    private String startAt;
    private String endAt;
    private int checkinType;
    private int responseTime;
    private int statusCode;

    public String toJson() {
        JsonObject json = toJsonObject();
        if (pictures != null) {
            json.add("pictures", getPicturesPayload());
        }
        return json.toString();
    }

    public String toJsonWithoutPictures() {
        return toJsonObject().toString();
    }

    private JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        if (location != null) {
            json.add("location", location.toJsonObject(null));
        }
        if (deviceInfo != null) {
            json.add("device_info", deviceInfo);
        }
        if (audio != null) {
            json.addProperty("audio", getAudioPayload());
        }
        return json;
    }

    /**
     * The audio as base64, or null
     */
    public String getAudioPayload() {
        return audio == null ? null : Base64.encodeToString(audio, Base64.NO_WRAP);
    }

    /**
     * The pictures as a json array of base64 strings, or null
     */
    public JsonElement getPicturesPayload() {
        if (pictures == null) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (byte[] picture : pictures) {
            array.add(Base64.encodeToString(picture, Base64.NO_WRAP));
        }
        return array;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLocation(LocationRecord location) {
        this.location = location;
    }

    public void setDeviceInfo(JsonObject deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPictures(ArrayList<byte[]> pictures) {
        this.pictures = pictures;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public double getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(double referenceId) {
        this.referenceId = referenceId;
    }

    public String getAudioCode() {
        return audioCode;
    }

    public void setAudioCode(String audioCode) {
        this.audioCode = audioCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt;
    }

    public int getCheckinType() {
        return checkinType;
    }

    public void setCheckinType(int checkinType) {
        this.checkinType = checkinType;
    }

    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
