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
    private boolean flag;
    private ArrayList<byte[]> pictures;
    private byte[] audio;
    private String locationName;
    private String addressJson;
    private double extraMetric;
    private String tag;
    private String label;
    private String note;
    private String source;
    private int directionCode;
    private int retryCount;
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

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setPictures(ArrayList<byte[]> pictures) {
        this.pictures = pictures;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddressJson() {
        return addressJson;
    }

    public void setAddressJson(String addressJson) {
        this.addressJson = addressJson;
    }

    public double getExtraMetric() {
        return extraMetric;
    }

    public void setExtraMetric(double extraMetric) {
        this.extraMetric = extraMetric;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getDirectionCode() {
        return directionCode;
    }

    public void setDirectionCode(int directionCode) {
        this.directionCode = directionCode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
