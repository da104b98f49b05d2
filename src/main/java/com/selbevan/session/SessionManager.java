package com.selbevan.session;

import android.content.Context;

import com.selbevan.SelbevanApplication;
import com.selbevan.data.ActivationSettings;
import com.selbevan.data.AmountDue;
import com.selbevan.data.UserPreference;
import com.selbevan.data.UserProfile;
import com.selbevan.database.GeofenceStore;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GuardianDatabaseHelper;
import com.selbevan.helpers.PreferenceStore;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.CryptoHelper;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.StringUtils;
import com.urbanairship.UAirship;

import java.util.Calendar;
import java.util.Date;

public class SessionManager {
    private final String pushTokenKey = "push_token";
    private final String userKey = "user";
    private final String firstTimeLoginKey = "first_time_login";
    private final String phoneNumberKey = "phone_number";
    private final String salesModeKey = "is_sales_mode";
    private final String geofenceCacheSendingKey = "is_sending_geofence_cache";
    private final String lastServiceElapsedTimeKey = "last_service_elapsed_time";
    private final String lastLocationDateTimeKey = "last_location_date_time";

    private final String shouldCheckMockAppsKey = "should_check_mock_apps";

    private final String logSendingKey = "is_log_sending";
    private final String voluntaryCheckinSendingKey = "is_voluntary_checkin_sending";
    private final String callInProgressKey = "is_call_in_progress";
    private final String checkinControllerValidKey = "is_checkin_controller_valid";
    private final String videoControllerValidKey = "is_video_controller_valid";
    private final String lastDateTimeValidKey = "is_last_date_time_valid";
    private final String lastRoamingStatusKey = "last_roaming_status";
    private final String notificationsDisabledKey = "is_notifications_disabled";
    private final String showWhiteListAlertKey = "should_show_white_list_alert";
    private final String unidentifiedWhiteListAlertsCounterKey = "unidentified_white_list_alerts_counter";

    UserProfile user;
    AmountDue amountDue;
    String cachedToken;
    boolean sessionActive;
    boolean pendingUpdate;
    private boolean pendingDialog;

    public AmountDue getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(AmountDue amountDue) {
        this.amountDue = amountDue;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public String getPushToken() {
        String pushId = UAirship.shared().getPushManager().getChannelId();

        if (!StringUtils.isEmpty(pushId)) {
            return pushId;
        } else if (!StringUtils.isEmpty(cachedToken)) {
            return cachedToken;
        } else if (StringUtils.isEmpty(PreferenceStore.getEncryptedString(pushTokenKey))) {
            return "00";
        } else {
            return PreferenceStore.getEncryptedString(pushTokenKey);
        }
    }

    public void setUser(UserProfile user) {
        this.user = user;
        PreferenceStore.putEncryptedString(userKey, user.toJson());
    }

    public UserProfile getUser() {
        if (this.user == null) {
            this.user = new UserProfile();
            String userJson = PreferenceStore.getEncryptedString(userKey);

            if (!StringUtils.isEmpty(userJson)) {
                this.user.parse(userJson);
            }
        }

        return this.user;
    }

    public void markFirstTimeLoginDone() {
        PreferenceStore.putBoolean(firstTimeLoginKey, false);
    }

    public String getToken() {
        if (getUser().getAccessToken() == null || StringUtils.isEmpty(getUser().getAccessToken())) {
            String token = fetchTokenFromDb(); // returns null if the token does not exist in db
            if (StringUtils.isEmpty(token)) {
                return null;
            } else {
                user.setAccessToken(token);
                EventLogger.getInstance()
                        .log(AppConstants.EventCategory.Database, SelbevanApplication.getInstance()
                                .getApplicationContext().getString(R.string.log_token_saved_in_sp),
                                true);
                syncUser();
            }
        }

        backupToken();

        return user.getAccessToken();
    }

    private String fetchTokenFromDb() {
        UserPreference tokenPreference = GeofenceStore.getInstance().getByKey("access_token");
        String token = null;

        if (tokenPreference != null
                && tokenPreference.getValue() != null
                && !StringUtils.isEmpty(tokenPreference.getValue())) {
            token = CryptoHelper.getInstance().decrypt(tokenPreference.getValue());
            EventLogger.getInstance()
                    .log(AppConstants.EventCategory.Database,
                            SelbevanApplication.getInstance().getApplicationContext()
                                    .getString(R.string.log_token_fetched_from_db),
                            true);
        } else {
            EventLogger.getInstance()
                    .log(AppConstants.EventCategory.Database,
                            SelbevanApplication.getInstance().getApplicationContext()
                                    .getString(R.string.log_token_not_exist_in_db),
                            true);
        }

        return token;
    }

    private void backupToken() {
        final String tokenBackupKey = "has_token_backup";
        Context context = SelbevanApplication.getInstance().getApplicationContext();

        boolean doesTokenBackupExist =
                com.tenpearls.android.utils.PreferenceStore.getBoolean(context,
                        tokenBackupKey, false);

        if (!doesTokenBackupExist) {
            String token = CryptoHelper.getInstance().encrypt(user.getAccessToken());
            UserPreference tokenPreference = new UserPreference("access_token", token);

            boolean result =
                    GeofenceStore.getInstance().saveUserPreference(tokenPreference, new UserPreference());

            if (result) {
                com.tenpearls.android.utils.PreferenceStore.putBoolean(context,
                        tokenBackupKey,
                        true);
                EventLogger.getInstance()
                        .log(AppConstants.EventCategory.Database, context
                                .getString(R.string.token_backup_successfully), true);
            }
        }
    }

    static SessionManager instance;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    public void clearSession() {
        user = null;
        PreferenceStore.putEncryptedString(userKey, "");
        PreferenceStore.putEncryptedString("last_geofence_updated", "");
        PreferenceStore.putEncryptedString("last_geofence_breached", "");
        PreferenceStore.putEncryptedString("last_geofence_breached_time", "");
        PreferenceStore.putBoolean(geofenceCacheSendingKey, false);
        com.tenpearls.android.utils.PreferenceStore.putInt(
                SelbevanApplication.getInstance().getApplicationContext(), "visible_question_index", 0);
        com.tenpearls.android.utils.PreferenceStore.putString(
                SelbevanApplication.getInstance().getApplicationContext(), "started_at", "");
        amountDue = null;
        setLastServiceElapsedTime("");
        GuardianDatabaseHelper.getInstance().deleteCacheRequest("user/summary");
        setSalesMode(false);
        PreferenceStore.putEncryptedString(lastLocationDateTimeKey, "");
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPhoneNumber(String phone) {
        PreferenceStore.putEncryptedString(phoneNumberKey, phone);
    }

    public String getPhoneNumber() {
        String phone = PreferenceStore.getEncryptedString(phoneNumberKey);

        return StringUtils.isEmpty(phone) ? Utils.getPhoneNumber() : phone;
    }

    public void syncUser() {
        PreferenceStore.putEncryptedString(userKey, user.toJson());
        if (!StringUtils.isEmpty(user.getCellphone())) {
            setPhoneNumber(user.getCellphone());
        }
    }

    public void setSalesMode(boolean mode) {
        PreferenceStore.putBoolean(salesModeKey, mode);
    }

    public boolean isSalesMode() {
        return PreferenceStore.getBoolean(salesModeKey, false);
    }

    public static String getLastGeofenceUpdated() {
        return PreferenceStore.getEncryptedString("last_geofence_updated");
    }

    public static void setLastGeofenceUpdated(String last) {
        PreferenceStore.putEncryptedString("last_geofence_updated", last);
    }

    public void setLocalGeofenceTime(String localTime) {
        PreferenceStore.putEncryptedString("local_geofence_time", localTime);
    }

    public void setLastGeofenceBreached(String time) {
        PreferenceStore.putEncryptedString("last_geofence_breached", time);
    }

    public void setLastGeofenceBreachedTime(String time) {
        PreferenceStore.putEncryptedString("last_geofence_breached_time", time);
    }

    public void setGeofenceCacheSending(boolean sending) {
        PreferenceStore.putBoolean(geofenceCacheSendingKey, sending);
    }

    public boolean isGeofenceCacheSending() {
        return PreferenceStore.getBoolean(geofenceCacheSendingKey, false);
    }

    static public String getSavedUserId() {
        return PreferenceStore.getEncryptedString("saved_user_id");
    }

    public void setSavedUserId(String userId) {
        PreferenceStore.putEncryptedString("saved_user_id", userId);
    }

    public String getLastServiceElapsedTime() {
        return PreferenceStore.getEncryptedString(lastServiceElapsedTimeKey);
    }

    public void setLastServiceElapsedTime(String time) {
        PreferenceStore.putEncryptedString(lastServiceElapsedTimeKey, time);
    }

    public Date getLastLocationDateTime() {
        if (!StringUtils.isEmpty(PreferenceStore.getEncryptedString(lastLocationDateTimeKey))) {
            try {
                long lastLocationTime = Long.parseLong(PreferenceStore.getEncryptedString(
                        lastLocationDateTimeKey));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastLocationTime);
                return calendar.getTime();
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public void setLastLocationDateTime(long dateTime) {
        PreferenceStore.putEncryptedString(lastLocationDateTimeKey, String.valueOf(dateTime));
    }

    public void clearLastLocationDateTime() {
        PreferenceStore.putEncryptedString(lastLocationDateTimeKey, "");
    }

    public boolean isLogSending() {
        return PreferenceStore.getBoolean(logSendingKey, false);
    }

    public void setLogSending(boolean logging) {
        PreferenceStore.putBoolean(logSendingKey, logging);
    }

    public boolean isCallInProgress() {
        return PreferenceStore.getBoolean(callInProgressKey, false);
    }

    public void setCallInProgress(boolean inProgress) {
        PreferenceStore.putBoolean(callInProgressKey, inProgress);
    }

    public boolean isCheckinControllerValid() {
        return PreferenceStore.getBoolean(checkinControllerValidKey, true);
    }

    public void setCheckinControllerValid(boolean valid) {
        PreferenceStore.putBoolean(checkinControllerValidKey, valid);
    }

    public boolean isVideoControllerValid() {
        return PreferenceStore.getBoolean(videoControllerValidKey, true);
    }

    public void setVideoControllerValid(boolean valid) {
        PreferenceStore.putBoolean(videoControllerValidKey, valid);
    }

    public boolean isLastDateTimeValid() {
        return PreferenceStore.getBoolean(lastDateTimeValidKey, true);
    }

    public void setLastDateTimeValid(boolean valid) {
        PreferenceStore.putBoolean(lastDateTimeValidKey, valid);
    }

    public boolean isLastRoamingStatus() {
        return PreferenceStore.getBoolean(lastRoamingStatusKey, false);
    }

    public void setLastRoamingStatus(boolean status) {
        PreferenceStore.putBoolean(lastRoamingStatusKey, status);
    }

    public boolean areNotificationsDisabled() {
        return PreferenceStore.getBoolean(notificationsDisabledKey, true);
    }

    public void setNotificationsDisabled(boolean disabled) {
        PreferenceStore.putBoolean(notificationsDisabledKey, disabled);
    }

    public void setShouldCheckMockApps(boolean shouldCheckMockApps) {
        PreferenceStore.putBoolean(shouldCheckMockAppsKey, shouldCheckMockApps);
    }

    public boolean shouldShowWhiteListAlert() {
        return PreferenceStore.getBoolean(showWhiteListAlertKey, true)
                && getUnidentifiedWhiteListAlertsCounter() < 3;
    }

    public void setShouldShowWhiteListAlert(boolean shouldShowWhiteListAlert) {
        PreferenceStore.putBoolean(showWhiteListAlertKey, shouldShowWhiteListAlert);
    }

    public long getUnidentifiedWhiteListAlertsCounter() {
        return PreferenceStore.getLong(unidentifiedWhiteListAlertsCounterKey, 0);
    }

    public void incrementWhiteListAlertsCounter() {
        PreferenceStore.putLong(unidentifiedWhiteListAlertsCounterKey,
                PreferenceStore.getLong(unidentifiedWhiteListAlertsCounterKey, 0) + 1);
    }

    public void resetWhiteListAlertsCounter() {
        PreferenceStore.putLong(unidentifiedWhiteListAlertsCounterKey, 0);
    }

    public void setPendingDialog(boolean pendingDialog) {
        this.pendingDialog = pendingDialog;
    }

    public boolean hasPendingDialog() {
        return pendingDialog;
    }

    public boolean isCheckInPending() {
        ActivationSettings settings = getUser().getActivation();
        if (settings == null) {
            return false;
        }
        return settings.isEnrolleePayEnabled();
    }

}
