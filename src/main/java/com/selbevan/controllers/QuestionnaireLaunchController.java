package com.selbevan.controllers;

import android.text.TextUtils;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.database.SettingsSchema;
import com.selbevan.services.parsers.DataListResponseParser;
import com.selbevan.util.DateUtils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.QuestionnaireLaunchView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.PreferenceStore;

import java.util.Date;

public class QuestionnaireLaunchController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new QuestionnaireLaunchView(this);
    }

    public void startQuestionnaire() {
        // A non-empty start time marks a questionnaire in progress with saved questions, so it
        // resumes without fetching.
        if (!TextUtils.isEmpty(PreferenceStore.getString(this, "started_at", ""))) {
            openQuestions();
            return;
        }
        showMessage("");
        serviceHolder.questionnaire.getQuestions(new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                hideProgress();
                // Old questions are deleted before the new ones are saved, so two fetches never
                // mix.
                SettingsSchema.getInstance().deleteAllRecords();
                SettingsSchema.getInstance().saveQuestions(((DataListResponseParser) result.getData()).getItems());
                // The start time is written only after the questions are saved. It is the marker
                // checked at the top of this method.
                PreferenceStore.putString(QuestionnaireLaunchController.this, "started_at", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                // A new set always starts at its first question.
                PreferenceStore.putInt(QuestionnaireLaunchController.this, "visible_question_index", 0);
                openQuestions();
            }

            @Override
            public void onFailure(ApiError error) {
                onApiError(error);
            }
        });
    }

    private void openQuestions() {
        openActivity(QuestionnaireController.class);
        // Finishing drops this screen, so back from the questions does not return here.
        finish();
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "QuestionnaireLaunchController";
    }
}
