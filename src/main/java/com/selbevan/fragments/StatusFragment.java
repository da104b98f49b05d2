/*
 * Shows the account status screen: check-in history from the user summary and, while a check-in is
 * pending, billing data. Each onResume clears the view, registers a payment receiver and fetches
 * fresh data. Each onPause clears the view again and unregisters the receiver, so the receiver is
 * live only while the screen is resumed. Server results arrive as data carried by the ApiError
 * passed to each listener and are cast to the matching parser; a failed call passes null to the
 * view instead.
 */
package com.selbevan.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ManagedApiListener;
import com.selbevan.controllers.BaseController;
import com.selbevan.data.UserProfile;
import com.selbevan.prod.R;
import com.selbevan.services.parsers.BillingResponseParser;
import com.selbevan.services.parsers.CheckinResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.StatusView;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.network.ApiError;

public class StatusFragment extends BaseFragment {

    @Override
    public String getScreenName() {
        return "StatusFragment";
    }

    @Override
    public BaseLayoutView createView(Activity activity) {
        return new StatusView(activity);
    }

    // fetch the latest account info from server
    public void fetchAccountInfo() {
        // The progress indicator is switched on here; this method does not switch it off.
        SelbevanApplication.getInstance().setProgressIndicator(true);
        services.user.getUserSummary(new ManagedApiListener() {
            @Override
            public void onSuccess(final ApiError apiError) {
                // The response is read from the ApiError object even on success, so for this call
                // getData holds a CheckinResponseParser.
                CheckinResponseParser parser = (CheckinResponseParser) apiError.getData();
                ((StatusView) layoutView).setCheckInData(parser.getItems());
            }

            @Override
            public void onFailure(ApiError apiError) {
                ((StatusView) layoutView).setCheckInData(null);
            }
        });
    }

    public void fetchPaymentData() {
        services.user.getBillingStatus(new ManagedApiListener() {
            @Override
            public void onSuccess(final ApiError apiError) {
                // Billing entries reach the view as the parser's map.
                BillingResponseParser responseParser = (BillingResponseParser) apiError.getData();
                // send to adapter
                ((StatusView) layoutView).setDataForPayment(responseParser.getBillingMap());
            }

            @Override
            public void onFailure(ApiError apiError) {
                Log.e("onFailure", apiError.toString());
                ((StatusView) layoutView).setDataForPayment(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((StatusView) layoutView).reset();

        registerPaymentReceiver();

        fetchAccountInfo();

        // With no check-in pending, the billing section gets null, the same as after a failed
        // billing call.
        if (SessionManager.getInstance().isCheckInPending()) {
            fetchPaymentData();
        } else {
            ((StatusView) layoutView).setDataForPayment(null);
        }
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.accounts);
    }

    @Override
    public void refresh() {
        ((StatusView) layoutView).refreshHeader();
    }

    private void registerPaymentReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentReceiver, new IntentFilter("pay_receiver"));
    }

    private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user id is turned into a number by UserProfile.toScaledLong and appended
            // directly to the remotely configured payment_url; the host activity must be a
            // BaseController for the payment page to open.
            String url = RemoteConfig.getInstance().getString("payment_url") + UserProfile.toScaledLong(SessionManager.getInstance().getUser().getUserId());
            ((BaseController) getActivity()).openPaymentPage(context.getString(R.string.make_deposit), url);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        ((StatusView) layoutView).reset();
        // Pairs with registerPaymentReceiver in onResume, so each resume registers the receiver
        // once and each pause removes it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentReceiver);
    }

    @Override
    public void initialize() {
    }
}
