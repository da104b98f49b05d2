/*
 * Loads a given URL in a WebView below a balance bar and replaces the page with a not-available
 * message when loading fails. onLoad binds the views, enables JavaScript and decides once whether
 * the balance bar shows. loadPage then starts the load and installs the client, whose error
 * callback sets loadFailed and shows the message. The bar's click listener set in onUnload does
 * nothing for either action.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevan.controls.PurseBalanceBar;
import com.selbevan.data.AmountDue;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;

/**
 * View for GuardianWebView screen
 */
public class GuardianWebView extends BaseLayoutView {
    WebView webView;
    TextView errorMessage;
    boolean loadFailed;
    PurseBalanceBar balanceBar;

    public GuardianWebView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        webView = (WebView) view.findViewById(R.id.webView);
        errorMessage = (TextView) view.findViewById(R.id.txtErrorMessage);
        balanceBar = (PurseBalanceBar) view.findViewById(R.id.purseBalanceBar);
        updateBalanceBar();
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * updates the top bar with outstanding balance
     */
    private void updateBalanceBar() {
        AmountDue balanceObj = SessionManager.getInstance().getAmountDue();

        // The bar shows for a flagged amount or for any amount that is not zero or more; for
        // example, -10 shows and an unflagged 0 hides it. Unlike CheckInView, no button state is
        // checked.
        if (balanceObj != null && ((!(balanceObj.getAmount() >= 0)) || balanceObj.isFlagged())) {
            String balance = Utils.formatCurrency(balanceObj.getAmount());
            balanceBar.setVisibility(View.VISIBLE);
            balanceBar.updateStatus(balanceObj.getLabel(), balance, false, balanceObj.isFlagged());
        } else {
            balanceBar.setVisibility(View.GONE);
        }
    }

    /**
     * sets the web view client that hides the error message or shows it when loading fails
     */
    private void setWebClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The error message is hidden only for a load with no recorded error.
                if (!loadFailed) {
                    errorMessage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                showLoadError();
            }

        });
    }

    /**
     * displays the error message when the page fails to load
     */
    private void showLoadError() {
        // Hiding the web view leaves only the not-available message on screen.
        webView.setVisibility(View.GONE);
        loadFailed = true;
        errorMessage.setText(getContext().getString(R.string.webpage_not_available));
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * load the given URL in the web view
     */
    public void loadPage(String faqUrl) {
        webView.loadUrl(faqUrl);
        setWebClient();
    }

    @Override
    public void onUnload() {
        balanceBar.setPurseBalanceBarListener(new PurseBalanceBar.PurseBalanceBarListener() {
            @Override
            public void onPayClicked() {

            }

            @Override
            public void onBalanceClicked() {

            }
        });
    }

    @Override
    public int getViewLayout() {
        return R.layout.activity_guardian_webview;
    }
}
