/*
 * Holds one flag, enrollee_pay_enabled, which parse reads from a JSON object string and toJson
 * writes back under the same key, so the output of toJson has the shape parse reads.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

public class ActivationSettings extends ParsableResponse {
    boolean enrolleePayEnabled;

    public ActivationSettings() {
    }

    @Override
    public void parse(String jsonInput) {
        JsonObject jdata = JsonUtils.parseObject(jsonInput);
        enrolleePayEnabled = JsonUtils.getBoolean(jdata, "enrollee_pay_enabled");
    }

    public boolean isEnrolleePayEnabled() {
        return enrolleePayEnabled;
    }

    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("enrollee_pay_enabled", enrolleePayEnabled);
        return data;
    }
}
