/*
 * A survey question parsed from JSON with its answer choices, plus the user's answer held in
 * optionId and response. buildResponsesJson turns a list of answered questions into the submission
 * body, timed from a stored start until now, and findOption looks a choice up by its id.
 */
package com.selbevan.data;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.SelbevanApplication;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyQuestion extends ParsableResponse {

    int id;
    String text;
    List<QuestionOption> options = new ArrayList<>();
    /**
     * Zero counts as no choice made: buildResponsesJson leaves option_id out for it.
     */
    int optionId;
    String type;
    boolean mandatory;
    String response;
    int textLimit;



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<QuestionOption> getOptions() {
        return options;
    }

    public void setOptions(List<QuestionOption> options) {
        this.options = options;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getTextLimit() {
        return textLimit;
    }

    public void setTextLimit(int textLimit) {
        this.textLimit = textLimit;
    }

    /**
     * Options are appended to the existing list, so parsing twice into one instance duplicates
     * them; if "options" exists but getJsonArray yields null, the list is left as it was.
     */
    @Override
    public void parse(String string) {
        JsonObject json = JsonUtils.parseObject(string);
        id = JsonUtils.getInt(json, "id");
        text = JsonUtils.getString(json, "question_text");
        type = JsonUtils.getString(json, "question_type");
        mandatory = JsonUtils.getBoolean(json, "is_mandatory");
        textLimit = JsonUtils.getInt(json, "text_limit");
        if (json.has("options")) {
            JsonArray optionsArray = JsonUtils.getJsonArray(json, "options");
            if (optionsArray == null) {
                return;
            }
            for (JsonElement element : optionsArray) {
                QuestionOption option = new QuestionOption();
                option.parse(element.toString());
                options.add(option);
            }

        }
    }

    /**
     * Serializes the current options in list order through QuestionOption.toJson; an empty list
     * gives an empty array.
     */
    public JsonArray buildOptionsJson() {
        JsonArray array = new JsonArray();
        for (QuestionOption option : options) {
            array.add(option.toJson());
        }
        return array;
    }

    /**
     * Parses a JSON array string, such as the output of buildOptionsJson, back into options, each
     * element going through QuestionOption.parse.
     */
    public static List<QuestionOption> parseOptions(String json) {
        List<QuestionOption> options = new ArrayList<>();
        JsonArray optionsJson = JsonUtils.parseJsonArray(json);

        for (JsonElement element : optionsJson) {
            QuestionOption option = new QuestionOption();
            option.parse(element.toString());
            options.add(option);

        }
        return options;
    }

    public static String buildResponsesJson(List<SurveyQuestion> questions) {
        JsonObject root = new JsonObject();


        // The end time is taken first so it can also serve as the fallback start: with no
        // "started_at" stored, both timestamps are equal.
        final String ended_at = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        final String started_at = PreferenceStore.getString(SelbevanApplication.getInstance().getApplicationContext(), "started_at", ended_at);

        root.addProperty("started_at", started_at);
        root.addProperty("ended_at", ended_at);
        JsonArray responses = new JsonArray();
        for (SurveyQuestion question : questions) {
            // One entry per question in list order, always with question_id; option_id and
            // response are added only when set.
            JsonObject option = new JsonObject();
            option.addProperty("question_id", question.getId());

            if (question.optionId != 0) {
                option.addProperty("option_id", question.getOptionId());
            }


            // TextUtils treats both null and "" as empty, so an unanswered text question sends
            // only its id.
            if (!TextUtils.isEmpty(question.getResponse())) {
                option.addProperty("response", question.getResponse());
            }

            responses.add(option);
        }

        root.add("responses", responses);
        // The body, including any free-text responses, is logged as an application event before it
        // is returned.
        EventLogger.getInstance().log(AppConstants.EventCategory.Application, "Questionnaire POST body", root.toString());
        return root.toString();
    }


    /**
     * Returns the first option with that id, or null when none matches, including when the list is
     * empty.
     */
    public QuestionOption findOption(int id) {
        for (QuestionOption option : options) {
            if (option.getId() == id) {
                return option;
            }
        }
        return null;
    }
}
