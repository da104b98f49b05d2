/*
 * Holds the recording bitrate and clip duration. The getters convert them to bits per second and
 * milliseconds, while toJson sends the raw kbps and seconds.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

public class VideoSettings extends ParsableResponse {

    /**
     * Stored in kilobits per second and in seconds; both stay 0 until parse has run.
     */
    private int bitrateKbps;

    private int durationSeconds;

    public int getBitrate() {
        // Converts kbps to bits per second: 2000 gives 2,000,000.
        return bitrateKbps * 1000;
    }

    public int getDuration() {
        // Converts seconds to milliseconds: 15 gives 15,000.
        return durationSeconds * 1000;
    }

    @Override
    public void parse(String jsonString) {
        // The response is only parsed; the settings themselves are fixed values
        try {
            // If this throws, the fixed values below are never assigned and the getters keep
            // returning 0.
            JsonUtils.parseObject(jsonString);
            bitrateKbps = 2000;
            durationSeconds = 15;
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Sends the stored units, e.g. bitrate_in_kbps 2000 and video_duration_in_seconds 15, not the
     * scaled getter values.
     */
    public JsonObject toJson(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("bitrate_in_kbps",bitrateKbps);
        jsonObject.addProperty("video_duration_in_seconds", durationSeconds);
        return jsonObject;
    }
}
