package com.selbevan.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.SurveyQuestion;
import com.selbevan.database.SettingsSchema;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.QuestionView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.PreferenceStore;

import java.util.List;

/**
 * Shows the saved questions one at a time, resuming at the stored index, so a restart returns to
 * the same question.
 */
public class QuestionnaireController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new QuestionView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuestionView view = (QuestionView) screen;
        view.setQuestionList(SettingsSchema.getInstance().getQuestions());
        // Starts at the first question when no index is stored.
        view.currentIndex = PreferenceStore.getInt(this, "visible_question_index", 0);
        view.showQuestion();
    }

    public void submitAnswers(List<SurveyQuestion> questions) {
        showMessage("");
        serviceHolder.questionnaire.submitQuestionnaires(questions, new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                hideProgress();
                // Once the server accepts the answers, the saved questions, start time and index
                // are cleared, so the next launch fetches a new set.
                SettingsSchema.getInstance().deleteAllRecords();
                PreferenceStore.putString(QuestionnaireController.this, "started_at", "");
                PreferenceStore.putInt(QuestionnaireController.this, "visible_question_index", 0);
                Intent intent = new Intent(QuestionnaireController.this, TabController.class);
                // CLEAR_TOP returns to an existing tab shell, and the extra tells it the
                // questionnaire was completed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_questionnaire_completed", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure the questions and progress stay, so the answers can be submitted
                // again.
                onApiError(error);
            }
        });
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "QuestionnaireController";
    }
}
