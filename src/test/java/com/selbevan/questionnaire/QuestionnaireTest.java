package com.selbevan.questionnaire;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.selbevan.TestSupport;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.QuestionnaireController;
import com.selbevan.controllers.QuestionnaireLaunchController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.CheckInData;
import com.selbevan.prod.R;
import com.selbevan.services.CheckinService;
import com.tenpearls.android.components.LoadingIndicator;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static com.selbevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    private static final BackendServer BACKEND = TestSupport.BACKEND;   // before the app reads api_base_url

    private LoginController login;

    @Before
    public void signIn() {
        login = Robolectric.buildActivity(LoginController.class).setup().get();
        login.login("2468", "555-555-0123");
        started(login, TabController.class);
    }

    @After
    public void signOut() {
        // Hides any loading indicator a test leaves showing before logging out.
        LoadingIndicator.hide();
        login.logout();
    }

    // Waits until the screen opens the given controller and returns the intent it used.
    private static Intent started(Activity from, Class<?> controller) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent and keeps the last match, skipping screens opened on the
            // way.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(controller.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // Start on the launch screen: the questions are fetched and stored, then the first page opens.
    private Activity start() {
        Activity launch = Robolectric.buildActivity(QuestionnaireLaunchController.class).setup().get();
        launch.findViewById(R.id.startBtn).performClick();
        // The page is built from the intent the launch screen started, so its extras carry over.
        return Robolectric.buildActivity(QuestionnaireController.class, started(launch, QuestionnaireController.class)).setup().get();
    }

    private static void type(Activity page, String text) {
        ((EditText) page.findViewById(R.id.responseEditText)).setText(text);
    }

    @Test
    public void answersEveryKindAndTheBackendHoldsThem() {
        // A pending questionnaire makes the check-in report it as enabled.
        BACKEND.state().questionnairePending = true;
        CheckInData[] checkIn = new CheckInData[1];
        new CheckinService(RuntimeEnvironment.getApplication()).getCheckin(new ApiListener() {
            public void onSuccess(ApiError result) { checkIn[0] = (CheckInData) result.getData(); }
            public void onFailure(ApiError error) { }
        });
        waitFor(() -> checkIn[0] != null);
        assertTrue(checkIn[0].isQuestionnaireEnabled());
        int before = BACKEND.state().answers.size();

        Activity page = start();
        TextView next = page.findViewById(R.id.btnNext);
        assertFalse(next.isEnabled());                       // 1: mandatory choice, nothing chosen
        // Option views use their option_id as view id, as the sent responses show: view 12 is sent
        // as option_id 12.
        page.findViewById(12).performClick();                 // "Difficult" asks for more text
        assertFalse(next.isEnabled());
        type(page, "Lost my job");
        assertTrue(next.isEnabled());
        next.performClick();
        type(page, "All fine");                               // 2: optional free text
        next.performClick();
        page.findViewById(31).performClick();                 // 3: optional choice
        next.performClick();
        assertFalse(next.isEnabled());                        // 4: mandatory free text, limit 100
        assertEquals("Submit", next.getText().toString());
        // 150 characters are typed. The limit of 100 keeps the first 100, as the check on the sent
        // response shows.
        type(page, "x".repeat(150));
        next.performClick();

        waitFor(() -> BACKEND.state().answers.size() > before);
        JsonArray responses = BACKEND.state().answers.get(before).getAsJsonArray("responses");
        assertEquals("{\"question_id\":1,\"option_id\":12,\"response\":\"Lost my job\"}", responses.get(0).toString());
        // Optional answers leave out the fields they lack: free text has no option_id, and a
        // choice has no response.
        assertEquals("{\"question_id\":2,\"response\":\"All fine\"}", responses.get(1).toString());
        assertEquals("{\"question_id\":3,\"option_id\":31}", responses.get(2).toString());
        assertEquals(100, responses.get(3).getAsJsonObject().get("response").getAsString().length());
        Intent tabs = started(page, TabController.class);
        assertTrue(tabs.getBooleanExtra("is_questionnaire_completed", false));
        // Completing the questionnaire clears its stored start.
        assertEquals("", PreferenceStore.getString(page, "started_at", ""));
    }

    @Test
    public void unfinishedQuestionnaireReopensWhereItStopped() {
        Activity page = start();
        page.findViewById(11).performClick();
        page.findViewById(R.id.btnNext).performClick();
        // The questionnaire is left after question 1 without being submitted.
        page.finish();

        // Opening the tabs again leads back to the launch screen while the questionnaire is
        // unfinished.
        started(Robolectric.buildActivity(TabController.class).setup().get(), QuestionnaireLaunchController.class);
        page = start();
        // The questionnaire stopped after question 1, so it resumes at question 2 of 4.
        assertEquals("Question 2 of 4", ((TextView) page.findViewById(R.id.questionIndex)).getText().toString());
        page.findViewById(R.id.btnPrevious).performClick();
        // Going back shows the earlier choice restored.
        assertTrue(((RadioButton) page.findViewById(11)).isChecked());
    }
}
