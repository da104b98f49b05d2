/*
 * Fetches survey questions and posts answered questionnaires, both passing the session token
 * explicitly, whereas most other service calls pass null.
 */
package com.selbevan.services;

import android.content.Context;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.SurveyQuestion;
import com.selbevan.services.parsers.DataListResponseParser;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;

import java.util.List;

public class QuestionnaireService extends BaseService {

    public QuestionnaireService(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public void getQuestions(ApiListener listener) {
        sendGet("questions", SessionManager.getInstance().getToken(), listener, new DataListResponseParser());
    }

    @SuppressWarnings("unchecked")
    public <T> void submitQuestionnaires(List<SurveyQuestion> questionnaires, ApiListener listener) {
        String url = "questionnaires";
        // The body is built from the question list, and the reply is read by a FieldResponseParser
        // keyed on "result".
        String body = SurveyQuestion.buildResponsesJson(questionnaires);
        sendPost(url, SessionManager.getInstance().getToken(), body, listener, new FieldResponseParser<>("result"));
    }
}
