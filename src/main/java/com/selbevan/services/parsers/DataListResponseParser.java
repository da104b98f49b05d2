package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.selbevan.data.SurveyQuestion;

import java.util.ArrayList;

/**
 * Reads the questionnaire's questions listed in "result"
 **/
public class DataListResponseParser extends ResponseParser<ArrayList<SurveyQuestion>> {

    private final ArrayList<SurveyQuestion> items = new ArrayList<>();

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonArray()) {
            SurveyQuestion question = new SurveyQuestion();
            question.parse2(element.toString());
            items.add(question);
        }
    }

    public ArrayList<SurveyQuestion> getItems() {
        return items;
    }
}
