/*
 * Shows the settings screen: build type, device and version details, support contacts, a
 * fake-location toggle, and actions that go to the SettingsFragment held in tag. onLoad binds the
 * info views, the toggle and logout, and onUnload binds the schedule check-in, device and live
 * chat handlers. Which controls are active depends on SessionManager's sales mode and on whether
 * Utils reports a production package. showScheduleCheckIn turns on the sales-mode controls later,
 * without reloading the screen.
 */
package com.selbevan.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.selbevan.controls.UserHeader;
import com.selbevan.fragments.SettingsFragment;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

public class SettingsView extends BaseLayoutView {

    TextView modelText;
    TextView versionText;
    TextView androidVersionText;
    TextView webAddressText;
    TextView customerSupportText;
    Button logoutButton;

    private TextView supportPhoneText;

    public SettingsView(Context context) {
        super(context);

    }


    @Override
    public void onLoad() {


        ((TextView) view.findViewById(R.id.txtBuildType))
                .setText(RemoteConfig.getInstance()
                        .getString("type"));

        // The fake-location checkbox is tied to the session's pending-update flag. It starts from
        // the stored value, and each change writes the new value back, then reads it again to
        // choose the on or off toast.
        CheckBox mockLocation = ((CheckBox) view.findViewById(R.id.checkbox_fake_location));
        mockLocation.setChecked(
                SessionManager.getInstance()
                        .isPendingUpdate());
        mockLocation.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        SessionManager.getInstance().setPendingUpdate(isChecked);
                        showShortToast(SessionManager.getInstance().isPendingUpdate() ?
                                getContext().getString(R.string.fake_location_on) :
                                getContext().getString(R.string.fake_location_off));
                    }
                }
        );

        logoutButton = (Button) view.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SettingsFragment) tag).logout();
                    }
                }
        );

        bindInfoViews();
        showVersionInfo();

        // Logout is made visible here only in sales mode; otherwise it keeps the visibility set by
        // the layout.
        if (SessionManager.getInstance().isSalesMode()) logoutButton.setVisibility(VISIBLE);
    }

    /**
     * Production packages show only the version name, and other builds show the full version. The
     * result is appended directly to the localized label with no separator.
     */
    private void showVersionInfo() {
        String versionInfo = Utils.isProdPackage() ?
                DeviceUtils.getVersionName(context) :
                DeviceUtils.getFullVersion(context);

        String version = getContext().getString(R.string.settings_version);
        versionText.setText(version + versionInfo);
        modelText.setText(DeviceUtils.getDeviceModel());
        androidVersionText.setText(DeviceUtils.getAndroidVersion() + " " + DeviceUtils.getLanguage());

    }

    private void bindInfoViews() {
        versionText = (TextView) view.findViewById(R.id.txtVesion);
        modelText = (TextView) view.findViewById(R.id.txtModel);
        androidVersionText = (TextView) view.findViewById(R.id.txtAndroidLanguageVersion);
        setWebAddressClick();
        setCustomerSupportClick();
        setSupportPhoneClick();
    }

    private void setSupportPhoneClick() {
        supportPhoneText = (TextView) view.findViewById(R.id.txtSupportPhone);
        supportPhoneText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Builds a tel URI from the number shown on screen. ACTION_DIAL opens the
                        // dialer with that number filled in but does not place the call.
                        Uri number = Uri.parse("tel:" + supportPhoneText.getText());
                        Intent dial = new Intent(Intent.ACTION_DIAL);
                        dial.setData(number);
                        context.startActivity(dial);
                    }
                }
        );
    }

    private void setCustomerSupportClick() {
        customerSupportText = (TextView) view.findViewById(R.id.txtCustomerSupport);
        customerSupportText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SettingsFragment) tag).onCustomerSupportClicked();
                    }
                }
        );
    }

    private void setWebAddressClick() {
        webAddressText = (TextView) view.findViewById(R.id.txtWebAddress);
        webAddressText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri url = Uri.parse("http://" + webAddressText.getText().toString());
                        Intent web = new Intent(Intent.ACTION_VIEW, url);
                        context.startActivity(web);
                    }
                }
        );
    }


    /**
     * Binds the remaining click handlers, so the check-in, device and live chat taps do nothing
     * until this has run.
     */
    @Override
    public void onUnload() {
        setScheduleCheckInClick();
        setDeviceClick();
        setLiveChatClick();
    }

    private void setLiveChatClick() {
        ((ImageView) view.findViewById(R.id.btn_live_chat))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((SettingsFragment)tag).onLiveChatClicked();
                            }
                        }
                );
    }

    /**
     * The device label is tappable only in non-production builds outside sales mode. Otherwise the
     * early returns leave it without a listener.
     */
    private void setDeviceClick() {
        if(Utils.isProdPackage()) return;
        if(SessionManager.getInstance().isSalesMode()) return;

        ((TextView) view.findViewById(R.id.txtDevice))
                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((SettingsFragment) tag).onTitleClick();
                            }
                        }
                );
    }

    /**
     * Outside sales mode the schedule check-in entry is hidden and gets no listener.
     */
    private void setScheduleCheckInClick() {
        TextView scheduleCheckInText = (TextView) view.findViewById(R.id.txtScheduleCheckIn);

        if (!SessionManager.getInstance().isSalesMode()) {
            scheduleCheckInText.setVisibility(View.GONE);
            return;
        }

        setListnerOnSalesModeButton(scheduleCheckInText);
    }


    /**
     * Each tap shows a toast and asks the fragment to request a new check-in. Calling this again
     * replaces the earlier listener.
     */
    public void setListnerOnSalesModeButton(TextView scheduleCheckInText) {
        scheduleCheckInText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showShortToast(getContext().getString(R.string.settings_new_checkin_message));
                        ((SettingsFragment) tag).scheduleCheckInRequest();
                    }
                }
        );
    }

    /**
     * Errors from finding or refreshing the header are logged and otherwise ignored.
     */
    public void refreshHeader() {
        try {
            UserHeader header = (UserHeader) view.findViewById(R.id.userHeader);
            header.refresh();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }

    }

    /**
     * Handles a switch into sales mode after the screen has loaded, the case
     * setScheduleCheckInClick skipped. It shows the check-in entry and logout and binds the
     * check-in handler.
     */
    public void showScheduleCheckIn() {
        TextView checkInText = (TextView) view.findViewById(R.id.txtScheduleCheckIn);
        checkInText.setVisibility(VISIBLE);
        logoutButton.setVisibility(VISIBLE);
        setListnerOnSalesModeButton(checkInText);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_settings;
    }
}
