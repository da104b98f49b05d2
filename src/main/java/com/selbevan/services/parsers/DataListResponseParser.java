package com.selbevan.services.parsers;

import com.selbevan.data.SurveyQuestion;

/**
 * Reads the questionnaire's questions listed in "result"
 **/
public class DataListResponseParser extends ListResponseParser<SurveyQuestion> {

    public DataListResponseParser() {
        super(SurveyQuestion::new);
    }
}
