/*
 * Drives the login screen. A splash animation reveals a view animator whose displayed child moves
 * between the login panel (child 0) and further panels for requesting a PIN and showing the
 * request result. onLoad binds the views and starts the animations, while onUnload attaches the
 * click listeners and text watchers. Login and PIN requests go to the LoginController held in tag,
 * which reports back through onRequestPinResult. The phoneNumber field is shared state: setPhone,
 * the login click, the request click and the request result all read or overwrite it.
 */
package com.selbevan.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.selbevan.SelbevanApplication;
import com.selbevan.controllers.LoginController;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.StringUtils;

public class LoginView extends BaseLayoutView {

    private TextView requestPinText;
    private TextView requestPinResultText;
    private TextView backToLoginText;
    private EditText phoneEdit;
    private EditText pinEdit;
    private EditText requestPinPhoneEdit;

    public RelativeLayout requestPinContainer;
    public RelativeLayout requestPinResultContainer;
    private FrameLayout backToLoginLayout;
    ImageView footerIcon;

    private Button submitButton;
    private Button backToLoginButton;
    private Button requestPinButton;

    private ViewAnimator loginAnimator;
    public RelativeLayout loginContainer;

    /**
     * Number actually sent for login and PIN requests. It is kept apart from phoneEdit because
     * text containing '#' in that field is never copied here.
     */
    private String phoneNumber;

    public Context activityContext;

    /**
     * Looked up by the same id as loginAnimator, so both fields refer to one ViewAnimator: this
     * one is used for the splash fade-in, the other for switching panels.
     */
    ViewAnimator viewAnimator;
    View animCircle;
    ImageView animLogo;
    ImageView fieldMask;

    public LoginView(Context context) {
        super(context);
        activityContext = context;
    }

    @Override
    public void onLoad() {
        // bindViews must run first, because the splash animations use viewAnimator, animCircle,
        // animLogo and fieldMask, which it assigns.
        bindViews();
        setupAnimations();
    }

    private void setupAnimations() {
        loginAnimator = view.findViewById(R.id.facilityLoginContainer);

        // Panels slide in from the left and out to the right whenever the animator's displayed
        // child changes.
        Animation inAnim = AnimationUtils.loadAnimation(activityContext, android.R.anim.slide_in_left);
        Animation outAnim = AnimationUtils.loadAnimation(activityContext, android.R.anim.slide_out_right);
        loginAnimator.setInAnimation(inAnim);
        loginAnimator.setOutAnimation(outAnim);

        startSplashAnimations();
    }

    private void startSplashAnimations()
    {
        // The input area starts hidden and becomes visible only when the delayed fade-in ends, so
        // it cannot show before the splash has played.
        viewAnimator.setVisibility(View.INVISIBLE);

        Animation circleAnim;

        // Screens at most 800 high use a separate circle scale animation.
        if(Utils.isScreenHeightAtMost800())
        {
            circleAnim = AnimationUtils.loadAnimation(activityContext,R.anim.splash_anim_scale_circle_small_screen);
        }
        else
        {
            circleAnim = AnimationUtils.loadAnimation(activityContext, R.anim.splash_anim_scale_circle);
        }

        animCircle.startAnimation(circleAnim);
        // Fill-after keeps the circle at its final scale instead of snapping back when the
        // animation ends.
        circleAnim.setFillAfter(true);

        Animation animLogoAnim = AnimationUtils.loadAnimation(activityContext,R.anim.splash_anim_scale_logo);
        animLogo.startAnimation(animLogoAnim);
        animLogoAnim.setFillAfter(true);

        Animation showInputFields = AnimationUtils.loadAnimation(activityContext,R.anim.splash_anim_fade_in);
        // The 2000 ms start offset holds the fade-in back while the circle and logo animate. The
        // field mask below uses the same offset, so both move together.
        showInputFields.setStartOffset(2000);
        viewAnimator.startAnimation(showInputFields);
        showInputFields.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                viewAnimator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        Animation fieldMaskAnim = AnimationUtils.loadAnimation(activityContext,R.anim.splash_anim_translate_mask);
        fieldMaskAnim.setStartOffset(2000);
        fieldMask.startAnimation(fieldMaskAnim);
        fieldMaskAnim.setFillAfter(true);
    }

    private void bindViews() {
        viewAnimator = view.findViewById(R.id.facilityLoginContainer);
        loginContainer = view.findViewById(R.id.login_container);

        requestPinContainer = view.findViewById(R.id.requestPinContainer);
        requestPinResultContainer = view.findViewById(R.id.requestPinResultContainer);

        submitButton = view.findViewById(R.id.btn_login);
        requestPinButton = view.findViewById(R.id.btnRequestPin);
        backToLoginButton = view.findViewById(R.id.btnBackToLogin);
        backToLoginLayout=  view.findViewById(R.id.backToLoginLayout);

        // Both buttons start enabled. The watchers added in onUnload disable them once an edit
        // leaves a required field empty.
        submitButton.setEnabled(true);
        requestPinButton.setEnabled(true);

        requestPinText = view.findViewById(R.id.txtRequestPin);
        requestPinResultText = view.findViewById(R.id.txtRequestPinResult);
        backToLoginText = view.findViewById(R.id.txtBackToLogin);
        phoneEdit = view.findViewById(R.id.txt_phone);
        pinEdit = view.findViewById(R.id.txt_pin);

        setPinEditorActionListener();

        // Numeric password input gives a digit keyboard and hides the typed PIN.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        requestPinPhoneEdit = view.findViewById(R.id.txtPhoneForRequestPin);

        footerIcon = view.findViewById(R.id.footer_icon);

        getScreenDimensions();

        // Screens under 800 high get smaller drawables for the splash logo and the three small
        // logos.
        if(Utils.isScreenHeightUnder800())
        {
            // Set the appropriate logos for small screens
            ImageView anim_logo = view.findViewById(R.id.anim_logo);
            anim_logo.setImageResource(R.drawable.logo_guardian_big_extra_small_screen);
            ImageView small_logo = view.findViewById(R.id.small_logo);
            small_logo.setImageResource(R.drawable.logo_guardian_extra_small);
            ImageView small_logo2 = view.findViewById(R.id.small_logo2);
            small_logo2.setImageResource(R.drawable.logo_guardian_extra_small);
            ImageView small_logo3 = view.findViewById(R.id.small_logo3);
            small_logo3.setImageResource(R.drawable.logo_guardian_extra_small);
        }

        animCircle = view.findViewById(R.id.anim_circle);
        animLogo = view.findViewById(R.id.anim_logo);
        fieldMask = view.findViewById(R.id.fieldMask);
        // Set the splash screen animated circle dimensions
        String circleSize = Utils.findValueByKey(SelbevanApplication.getInstance().getScreenInfo(), "screenWidth");
        // The circle is as wide as the screenWidth entry of the app's screen info and 40 px
        // taller; for example "1080" gives 1080 x 1120 px. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        ViewGroup.LayoutParams lp = animCircle.getLayoutParams();
        lp.width = Integer.valueOf(circleSize);
        lp.height = Integer.valueOf(circleSize)+40;

        animCircle.setLayoutParams(lp);

    }

    @Override
    public void onUnload() {
        // Click listeners and both form validators are attached only here, not in bindViews.
        setClickListeners();
        addTextWatchers();
    }

    /**
     * Stores the number unmasked in phoneNumber, even when the field is given the masked form. An
     * empty number is still stored but leaves phoneEdit unchanged.
     */
    public void setPhone(String number, boolean allowMasking) {
        phoneNumber = number;

        if(StringUtils.isEmpty(number)) {
            return;
        }

        String text = allowMasking
                      ? Utils.maskDigits(number)
                      : number;

        phoneEdit.setText(text);
    }

    /**
     * Phone text containing '#' is not copied, so phoneNumber keeps the value set earlier, for
     * example by setPhone or a PIN request. The PIN and number then go to tag, which must be a
     * LoginController or the cast throws ClassCastException.
     */
    public void onLoginClick(View view) {
        Utils.hideKeyboard(activityContext);
        String number = phoneEdit.getText().toString();

        if(!number.contains("#")){
            phoneNumber = number;
        }

        ((LoginController)tag).login(pinEdit.getText().toString(), phoneNumber);
    }

    private void setClickListeners() {
        requestPinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the request field before advancing, so a number typed in an earlier visit
                // is not reused.
                requestPinPhoneEdit.setText("");
                loginAnimator.showNext();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick(view);
            }
        });

        requestPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRequestPinClick();
            }
        });


        // One listener is shared by the layout, the button and the text, so all three return to
        // child 0.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginPanel();
            }
        };

        backToLoginLayout.setOnClickListener(backListener);
        backToLoginButton.setOnClickListener(backListener);
        backToLoginText.setOnClickListener(backListener);
    }

    private void addTextWatchers() {
        TextWatcher validator = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login is enabled only when both PIN and phone have text. The same watcher sits
                // on both fields, so an edit to either re-checks both.
                submitButton.setEnabled(!StringUtils.isEmpty(pinEdit.getText().toString()) && !StringUtils.isEmpty(phoneEdit.getText().toString()));
            }
        };

        pinEdit.addTextChangedListener(validator);
        phoneEdit.addTextChangedListener(validator);

        TextWatcher requestPinValidator = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The request button depends on the request-phone field alone.
                requestPinButton.setEnabled(!StringUtils.isEmpty(s.toString()));
            }
        };

        requestPinPhoneEdit.addTextChangedListener(requestPinValidator);
    }

    /**
     * Empties the PIN and phone fields but leaves phoneNumber as it was.
     */
    public void clearFields() {
        EditText pin = view.findViewById(R.id.txt_pin);
        pin.setText("");

        phoneEdit.setText("");
    }

    public void getScreenDimensions()
    {
        Display display = ((Activity)activityContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_login;
    }

    /**
     * If the typed text contains '#', the number saved in SessionManager is used instead. Whatever
     * the source, an empty value is set to "" before LoginController.requestPin is called.
     */
    private void onRequestPinClick() {
        Utils.hideKeyboard(activityContext);
        phoneNumber = requestPinPhoneEdit.getText().toString();

        if(phoneNumber.contains("#")){
            phoneNumber = SessionManager.getInstance().getPhoneNumber();
        }

        if(StringUtils.isEmpty(phoneNumber)){
            phoneNumber = "";
        }

        ((LoginController)tag).requestPin(phoneNumber);
    }

    /**
     * Any status other than 200 shows the error's message and clears phoneNumber; status 200 shows
     * the success string and keeps the number. In both cases the number is saved to SessionManager
     * and copied into the login phone field. The PIN is cleared when the number is empty, and the
     * animator advances one child to show the result.
     */
    public void onRequestPinResult(ApiError result) {
        String message = getResources().getString(R.string.request_pin_success);

        if(result.getStatusCode() != 200) {
            message = result.getMessage();
            phoneNumber = "";
        }

        requestPinResultText.setText(message);
        SessionManager.getInstance().setPhoneNumber(phoneNumber);
        phoneEdit.setText(phoneNumber);

        if(StringUtils.isEmpty(phoneNumber)) {
            pinEdit.setText("");
        }

        loginAnimator.showNext();
    }

    /**
     * Returns false on child 0 so the caller handles back itself. On any other panel it jumps to
     * child 0 and consumes the press.
     */
    public boolean handleBackPress() {
        int index = loginAnimator.getDisplayedChild();

        if(index == 0) {
            return false;
        }

        showLoginPanel();

        return true;
    }

    private void showLoginPanel() {
        loginAnimator.setDisplayedChild(0);
    }

    private void setPinEditorActionListener() {
        pinEdit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only IME_ACTION_NONE triggers a login, and only when both fields have text.
                // Returning true consumes the action; otherwise the default editor handling runs.
                if(actionId == EditorInfo.IME_ACTION_NONE) {
                    boolean pinEmpty = StringUtils.isEmpty(pinEdit.getText().toString());
                    boolean numberEmpty = StringUtils.isEmpty(phoneEdit.getText().toString());

                    if(!pinEmpty && !numberEmpty){
                        Utils.hideKeyboard(activityContext);
                        onLoginClick(submitButton);
                        handled = true;
                    }
                }

                return handled;
            }
        });
    }
}
