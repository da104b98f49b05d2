/*
 * Shows the terms page in a web view and gates acceptance behind a checkbox that stays disabled
 * until the page has finished loading. Ticking the checkbox enables and restyles the accept
 * button. Accept and close go to TermsController as acceptTerms and cancelRegistration through the
 * view's tag. All binding and loading happens in onUnload; onLoad does nothing.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbevan.controllers.TermsController;
import com.selbevan.prod.R;
import com.tenpearls.android.components.Button;

public class TermsView extends BaseLayoutView {
    CheckBox termsCheckBox;
    WebView termsWebView;
    Button acceptButton;
    ImageView closeButton;

    public TermsView(Context context) {
        super(context);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_terms;
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onUnload() {
        acceptButton = (Button) view.findViewById(R.id.btnAccept);
        termsCheckBox = (CheckBox) view.findViewById(R.id.acceptTerms);
        // Stays disabled until the terms page has loaded, so the terms cannot be accepted before
        // they are shown.
        termsCheckBox.setEnabled(false);
        termsWebView = (WebView) view.findViewById(R.id.termsWebview);
        loadTerms();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAcceptClicked();
            }
        });
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateAcceptButton();
            }
        });

        closeButton = ((ImageView) view.findViewById(R.id.btnCross));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TermsController) tag).cancelRegistration();
            }
        });
    }

    protected void updateAcceptButton() {
        // Both the enabled state and the button drawable follow the checkbox, so the two always
        // agree.
        boolean isReadyForSubmission = termsCheckBox.isChecked();
        acceptButton.setEnabled(isReadyForSubmission);
        int resourceId = isReadyForSubmission ? R.drawable.shape_button_submit : R.drawable.shape_button_submit_disabled;
        acceptButton.setBackgroundResource(resourceId);
    }

    protected void onAcceptClicked() {
        ((TermsController) tag).acceptTerms();
    }

    private void loadTerms() {
        final TextView loadingLabel = (TextView) view.findViewById(R.id.loadingLabel);
        termsWebView.loadUrl("https://www.terms.example/app-terms/en-us/");
        // Once the page finishes, the checkbox is enabled, the loading label is removed and the
        // web view is made visible.
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                termsCheckBox.setEnabled(true);
                loadingLabel.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
    }
}
