/*
 * One answer choice of a survey question: parse reads it from JSON, and toJson writes it back out
 * under the same four keys it reads.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

public class QuestionOption extends ParsableResponse {
    int id;
    String optionText;
    boolean requiresAdditionalInfo;
    int textLimit;

    public int getId() {
        return id;
    }

    public String getOptionText() {
        return optionText;
    }

    public boolean isRequiresAdditionalInfo() {
        return requiresAdditionalInfo;
    }

    public int getTextLimit() {
        return textLimit;
    }

    @Override
    public void parse(String string) {
        JsonObject json = JsonUtils.parseObject(string);
        this.id = JsonUtils.getInt(json, "id");
        this.optionText = JsonUtils.getString(json, "option_text");
        this.requiresAdditionalInfo = JsonUtils.getBoolean(json, "requires_additional_info");
        this.textLimit = JsonUtils.getInt(json, "text_limit");
    }

    /**
     * Rebuilds the object from the current fields, so only these four keys are written and any
     * other keys in the parsed JSON are dropped.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("option_text", optionText);
        json.addProperty("requires_additional_info", requiresAdditionalInfo);
        json.addProperty("text_limit", textLimit);
        return json;
    }
}
