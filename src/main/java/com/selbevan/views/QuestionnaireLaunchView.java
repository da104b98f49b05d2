/*
 * Shows the questionnaire launch screen, whose start button calls startQuestionnaire on the
 * QuestionnaireLaunchController held in tag.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.View;

import com.selbevan.controllers.QuestionnaireLaunchController;
import com.selbevan.prod.R;

public class QuestionnaireLaunchView extends BaseLayoutView {

    public QuestionnaireLaunchView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onUnload() {
        // The listener is attached here, and onLoad does nothing. tag must be a
        // QuestionnaireLaunchController or the cast fails on click.
        view.findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionnaireLaunchController controller = (QuestionnaireLaunchController)tag;
                controller.startQuestionnaire();
            }
        });
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_questionnaire_launch;
    }
}
