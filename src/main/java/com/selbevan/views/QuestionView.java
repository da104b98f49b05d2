/*
 * Steps through a list of survey questions one at a time, with currentIndex selecting the question
 * shown. showQuestion builds radio buttons for "MCQ" questions and shows a free-text field for any
 * other type. Next and Previous save the response into the current SurveyQuestion, move the index
 * and rebuild the screen through loadQuestion; Next on the last question hands the whole list to
 * the QuestionnaireController. Choosing an option saves it at once to the question and to
 * SettingsSchema. Next is switched on and off by the selection and response listeners and by
 * updateButtons, according to whether the question is mandatory.
 */
package com.selbevan.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selbevan.controllers.QuestionnaireController;
import com.selbevan.data.QuestionOption;
import com.selbevan.data.SurveyQuestion;
import com.selbevan.database.SettingsSchema;
import com.selbevan.prod.R;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class QuestionView extends BaseLayoutView {

    RadioGroup optionsGroup;
    RadioGroup.LayoutParams optionLayoutParams;
    TextView questionIndexText;
    TextView questionText;
    Button nextButton;
    Button previousButton;
    EditText responseEdit;

    /**
     * Zero-based position in questions. loadQuestion saves it to preferences under
     * "visible_question_index".
     */
    public int currentIndex;

    public List<SurveyQuestion> questions = new ArrayList<>();

    public QuestionView(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's list itself, so responses and option ids saved later are written into the
     * caller's SurveyQuestion objects.
     */
    public void setQuestionList(List<SurveyQuestion> questionList) {
        questions = questionList;
    }

    @Override
    public void onLoad() {
        bindViews();
    }

    private void bindViews() {
        questionIndexText = view.findViewById(R.id.questionIndex);
        questionText = view.findViewById(R.id.questionText);
        optionsGroup = view.findViewById(R.id.radioGroup);
        previousButton = view.findViewById(R.id.btnPrevious);
        nextButton = view.findViewById(R.id.btnNext);
        responseEdit = view.findViewById(R.id.responseEditText);

        // Next starts disabled; updateButtons re-enables it when the question is not mandatory.
        nextButton.setEnabled(false);

        // tag must be a QuestionnaireController. The soft keyboard starts hidden.
        QuestionnaireController controller = (QuestionnaireController)tag;
        controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        updateButtons();
    }

    /**
     * Needs a non-empty list and currentIndex in range, since getQuestion returns null for a null
     * or empty list. Buttons and the index text are refreshed after the fields are filled.
     */
    public void showQuestion() {
        SurveyQuestion question = getQuestion();

        questionText.setText(question.getText());

        // Any type other than "MCQ" shows the response field with the question's own text limit.
        if(question.getType().equals("MCQ")) {
            addOptions(question);
        } else {
            showResponseField(question.getResponse(), question.getTextLimit());
        }

        updateButtons();
        updateIndexText();
    }

    private void addOptions(SurveyQuestion question) {
        List<QuestionOption> options = question.getOptions();

        for(QuestionOption option : options) {
            RadioButton button = new RadioButton(context);
            button.setText(option.getOptionText());
            // Each button's view id is the option id, so getCheckedRadioButtonId yields the option
            // id that saveAnswer stores and findOption looks up.
            button.setId(option.getId());
            button.setTextSize(17);
            button.setPadding(30, 0, 0, 0);
            button.setButtonDrawable(R.drawable.radio_button_selector);

            optionLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // Puts 15 dp of space above each option.
            optionLayoutParams.setMargins(0, Utils.dpToPx(15), 0, 0);

            // Restores the saved selection. If that option needs extra info, its response field is
            // reopened with the saved text and the option's limit.
            button.setChecked(button.getId() == question.getOptionId());

            if (option.getId() == question.getOptionId() && option.isRequiresAdditionalInfo()){
                showResponseField(question.getResponse(), option.getTextLimit());
            }

            optionsGroup.addView(button, optionLayoutParams);
        }
    }

    private void showResponseField(String response, int limit) {
        responseEdit.setVisibility(View.VISIBLE);
        responseEdit.setText(response);

        InputFilter[] filterArray = new InputFilter[1];
        // A limit of 0 falls back to 200 characters, while a limit of 50 caps input at 50.
        // setFilters replaces any earlier filter, so each call sets a fresh cap.
        int textLimit = limit == 0 ? 200 : limit;
        filterArray[0] = new InputFilter.LengthFilter(textLimit);
        responseEdit.setFilters(filterArray);
        // Puts the cursor after any restored text.
        responseEdit.setSelection(responseEdit.getText().length());
    }

    private SurveyQuestion getQuestion() {
        return questions != null && questions.size() > 0
                ? questions.get(currentIndex)
                : null;
    }

    @Override
    public void onUnload() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The response is saved only while the field is visible; otherwise "" is stored,
                // which clears text left on an option that needs none.
                int visibility = responseEdit.getVisibility();
                String text = visibility == View.VISIBLE ? responseEdit.getText().toString() : "";

                saveResponse(text);

                if(hasNext()) {
                    // Next is disabled before the new question loads. updateButtons or the
                    // listeners enable it again.
                    currentIndex++;
                    nextButton.setEnabled(false);
                    loadQuestion();
                } else {
                    submit();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasPrevious()) {
                    int visibility = responseEdit.getVisibility();
                    String text = visibility == View.VISIBLE ? responseEdit.getText().toString() : "";

                    saveResponse(text);
                    currentIndex--;
                    loadQuestion();
                }
            }
        });

        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Utils.hideKeyboard(context);
                // The old option id is read before saveAnswer overwrites it, because comparing the
                // two decides whether the stored response is kept or cleared.
                int oldSelectedOptionId = getQuestion().getOptionId();
                saveAnswer(questions.get(currentIndex));
                QuestionOption selectedOption = getQuestion().findOption(group.getCheckedRadioButtonId());

                // An option needing no extra info enables Next at once and hides the field.
                if (!selectedOption.isRequiresAdditionalInfo()){
                    nextButton.setEnabled(true);
                    responseEdit.setVisibility(View.GONE);
                } else {
                    String text = getQuestion().getResponse();
                    // If the selected option changed, reset the response text as well
                    if ( oldSelectedOptionId != selectedOption.getId()) {
                        text="";
                    }
                    showResponseField(text, selectedOption.getTextLimit());

                    // A mandatory question whose option needs extra info requires some text before
                    // Next is enabled.
                    nextButton.setEnabled(!getQuestion().isMandatory() || responseEdit.getText().length() > 0);
                }
            }
        });

        responseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means text made only of spaces does not satisfy a mandatory question.
                boolean enabled = !getQuestion().isMandatory() || responseEdit.getText().toString().trim().length() > 0;
                nextButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void saveResponse(String response) {
        questions.get(currentIndex).setResponse(response);
    }
    
    /**
     * Writes the checked id to the in-memory question and also, keyed by question id, to
     * SettingsSchema.
     */
    private void saveAnswer(final SurveyQuestion question) {
        question.setOptionId(optionsGroup.getCheckedRadioButtonId());
        SettingsSchema.getInstance().updateSelectedOptionId(question.getId(), optionsGroup.getCheckedRadioButtonId());
    }

    /**
     * Old option buttons and response text are cleared first, because addOptions only appends to
     * the group.
     */
    private void loadQuestion() {
        resetOptions();
        responseEdit.setVisibility(View.GONE);
        showQuestion();
        PreferenceStore.putInt(context, "visible_question_index", currentIndex);
    }

    private void updateIndexText() {
        String text = context.getString(R.string.question_index);
        // The index is shown from 1; for example, index 2 of 5 questions passes 3 and 5 to the
        // format string.
        text = String.format(text, currentIndex +1, questions.size());
        questionIndexText.setText(text);
    }

    private void resetOptions() {
        optionsGroup.removeAllViews();
        responseEdit.setText("");
        Utils.hideKeyboard(context);
    }

    private void updateButtons() {
        SurveyQuestion question = getQuestion();

        // This only ever enables Next, and only for a non-mandatory question. A mandatory one
        // keeps whatever state the listeners set.
        if (question!=null) {
            if (!getQuestion().isMandatory()) {
                nextButton.setEnabled(true);
            }
        }

        String text = hasNext()
                ? context.getString(R.string.next)
                : context.getString(R.string.submit);

        nextButton.setText(text);

        // Past index 1 with Previous already visible, the buttons are already in their two-button
        // layout, so the weights are not rebuilt.
        if(currentIndex > 1 && previousButton.getVisibility() == View.VISIBLE) {
            return;
        }

        float weight;
        boolean atFirstQuestion = currentIndex == 0;

        // On the first question Next fills the row (weight 1.0) and Previous is gone; elsewhere
        // Next takes half (0.5) beside Previous. Width 0 lets the weight decide the size.
        if(atFirstQuestion) {
            weight = 1.0f;
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            weight = 0.5f;
            previousButton.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, weight);
        nextButton.setLayoutParams(nextParams);
    }

    private boolean hasPrevious(){
        return currentIndex > 0;
    }

    private boolean hasNext(){
        // With 5 questions, index 3 gives true and index 4 gives false, so the last question's
        // button reads Submit.
        return currentIndex < questions.size() - 1;
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_questionnaire;
    }

    /**
     * Passes the whole list, with every saved response and option id, to the controller.
     */
    private void submit() {
        ((QuestionnaireController)tag).submitAnswers(questions);
    }
}
