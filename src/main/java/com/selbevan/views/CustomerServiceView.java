/*
 * Shows the customer service page in a WebView whose address carries the signed-in user's details,
 * keeping the page hidden behind a progress indicator until it finishes loading. The WebViewClient
 * shares the loadFailed flag between its callbacks: onReceivedError stops the load and sets the
 * flag, and onPageFinished then chooses between revealing the page and showing the error text.
 * Page scripts can call DeviceLogBridge to log an event and start the send_logs worker action.
 */
package com.selbevan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevan.SelbevanApplication;
import com.selbevan.data.UserProfile;
import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;

public class CustomerServiceView extends BaseLayoutView {
    WebView webView;
    /**
     * Set by onReceivedError and read by onPageFinished to decide between showing the page and
     * showing the error message.
     */
    boolean loadFailed;

    public CustomerServiceView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onLoad() {
        final TextView errorMessage = (TextView) view.findViewById(R.id.txtErrorMessage);
        // The indicator turned on here is turned off only in onPageFinished, in both its success
        // and error branches.
        SelbevanApplication.getInstance().setProgressIndicator(true);
        webView = (WebView) view.findViewById(R.id.webview);
        // The web view stays hidden until onPageFinished reports a load with no recorded error.
        webView.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getCustomerServiceURL());
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        // Methods of the bridge marked @JavascriptInterface become callable from page scripts
        // under the given object name.
        webView.addJavascriptInterface(new DeviceLogBridge(getContext()), "SelbevanGuardianAndroidApp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                SelbevanApplication.getInstance().setProgressIndicator(true);
                // The default returns false, so the WebView loads the link itself, with the
                // progress indicator shown again.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadFailed) {
                    webView.setVisibility(View.VISIBLE);
                    SelbevanApplication.getInstance().setProgressIndicator(false);
                    setViewVisible(errorMessage, false);
                    loadFailed = false;
                }
                else {
                    setViewVisible(errorMessage, true);
                    SelbevanApplication.getInstance().setProgressIndicator(false);
                    loadFailed = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // With the load stopped and loadFailed set, onPageFinished shows the error text
                // instead of the page when it runs.
                view.stopLoading();
                loadFailed = true;
            }
        });
    }

    private void setViewVisible(TextView view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    public class DeviceLogBridge {
        private Context context;
        public DeviceLogBridge(Context context) {
            this.context = context;
        }
        /**
         * Called from page scripts, which the WebView runs off the UI thread. It logs the callback
         * event and then starts the send_logs worker action.
         */
        @JavascriptInterface
        public void sendDeviceLogs() {
            EventLogger.getInstance().log(AppConstants.EventCategory.Application, getContext().getString(R.string.log_webview_callback), true);
            Utils.startWorkerAction(getContext(), "send_logs");
        }

    }

    @Override
    public void onUnload() {

    }

    /**
     * returns customer service url with details for app filled in (used from webview)
     */
    public String getCustomerServiceURL() {
        // The user from SessionManager is dereferenced directly, so a signed-in user is needed.
        // Names, phone and emails pass through Uri.encode, facility and case manager come from
        // getters returning encoded text, and OS version, app version and language are inserted as
        // returned.
        UserProfile user = SessionManager.getInstance().getUser();
        return String.format("https://support.example/customer-service/?mode=app&" +
                "firstname=%s&" +
                "lastname=%s&" +
                "phone=%s&" +
                "email=%s&" +
                "device=Android+Google&" +
                "os_version=%s&" +
                "guardian_version=%s&" +
                "language=%s&" +
                "case_manager_email=%s&" +
                "referring_facility=%s&" +
                "case_manager=%s", Uri.encode(user.getFirstName()),
                Uri.encode(user.getLastName()),
                Uri.encode(SessionManager.getInstance().getPhoneNumber()),
                Uri.encode(user.getEmail()),
                DeviceUtils.getOsVersion(),
                DeviceUtils.getAppVersion(null),
                DeviceUtils.getLanguage(),
                Uri.encode(user.getCaseManagerEmail()),
                user.getFacilityNameEncoded(),
                user.getCaseManagerNameEncoded());
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_webview;
    }

    public WebView getWebView() {
        return webView;
    }
}
