/*
 * Holds a user profile parsed from a JSON response whose fields sit under "result": account
 * details, the case manager and facility, face-recognition settings, activation settings, a
 * CheckinStatus and the preference list. toJson writes the same keys back under "result", the
 * shape parse reads. The dates lastCheckin and lastCheckinMissed are updated from JSON or from
 * CheckInData events. Each update calls refreshCheckinState, which pushes the newer of the two
 * into the shared CheckinStatus used for display.
 */
package com.selbevan.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.selbevan.SelbevanApplication;
import com.selbevan.managers.ConfigUpdateManager;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class UserProfile extends ParsableResponse {

    // user details
    private String accessToken;
    private int userId;
    private String username, firstName, lastName, email, cellphone;
    private boolean registered;
    private boolean frEnabled;
    private boolean frTrained;
    private VideoSettings frSettings;
    private ActivationSettings activation;
    // case manager details
    private String caseManagerEmail = "";
    private String caseManagerFirstName = "";
    private String caseManagerLastName = "";
    /**
     * Defaults to an empty string; updateCaseManager compares this value against the incoming one
     * to decide whether to refresh.
     */
    private String caseManagerUpdatedAt = "";
    private String facilityName = "";

    /**
     * Set only by updateCheckin when time_elapsed is positive, or by setElapsedTime; parse does
     * not read it and toJson does not write it.
     */
    private int elapsedTime;

    private CheckinStatus checkinStatus;
    private List<UserPreference> preferences;

    /**
     * Dates of the last completed and last missed check-in; refreshCheckinState records whichever
     * is later into checkinStatus.
     */
    private Date lastCheckin, lastCheckinMissed;

    public UserProfile() {
    }

    public boolean isFrTrained() {return frTrained;}

    @Override
    public void parse(String input) {
        // Any exception is logged and swallowed, so a failed parse keeps the fields assigned
        // before the failure and leaves the rest at their old values.
        try {
            JsonObject jresponse = JsonUtils.parseObject(input);
            JsonObject jdata = jresponse.getAsJsonObject("result");

            userId = JsonUtils.getInt(jdata, "id");
            accessToken = JsonUtils.getString(jdata, "access_token");
            username = JsonUtils.getString(jdata, "username");
            lastCheckin = DateUtils.parse(JsonUtils.getString(jdata, "last_checkin"));
            lastCheckinMissed = DateUtils.parse(JsonUtils.getString(jdata, "last_checkin_missed"));
            registered = JsonUtils.getBoolean(jdata, "is_user_registered");
            frEnabled = JsonUtils.getBoolean(jdata, "fr_enabled", false);
            frTrained = JsonUtils.getBoolean(jdata, "fr_trained", false);

            frSettings = new VideoSettings();
            JsonObject jrSettings = JsonUtils.getObject(jdata, "fr_settings");
            // When fr_settings is absent, frSettings is still a fresh default VideoSettings, not
            // null.
            if (jrSettings != null)
                frSettings.parse(jrSettings.toString());

            JsonObject activations = JsonUtils.getObject(jdata, "user_activation");
            // Without user_activation, activation keeps its previous value, which is null on a new
            // profile.
            if (activations != null) {
                activation = new ActivationSettings();
                activation.parse(activations.toString());
            }

            // update case manager info from json
            updateCaseManager(input);

            // A new CheckinStatus is built from the result object on every parse, replacing any
            // calls or check-ins recorded into the old one.
            checkinStatus = new CheckinStatus();
            checkinStatus.parse(jdata.toString());

            preferences = ConfigUpdateManager.getInstance(SelbevanApplication.getInstance()).parseSettings(JsonUtils.getObject(jdata,"user_preferences"));

        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Reads only the "result" object. When a timestamp is already stored and the incoming
     * case_manager_updated_at equals it, ignoring case, nothing changes. So the user's own name,
     * email and cellphone are also refreshed only when that timestamp differs or none is stored
     * yet.
     */
    public void updateCaseManager(String input) {
        // PARSE user - CASE MANAGER

        JsonObject jresponse = JsonUtils.parseObject(input);
        JsonObject jdata = jresponse.getAsJsonObject("result");

        String caseManagerUpdatedAt = JsonUtils.getString(jdata, "case_manager_updated_at");

        if (!TextUtils.isEmpty(this.caseManagerUpdatedAt) && caseManagerUpdatedAt.equalsIgnoreCase(this.caseManagerUpdatedAt))
            return;

        // user data
        this.firstName = JsonUtils.getString(jdata, "first_name", "");
        this.lastName = JsonUtils.getString(jdata, "last_name", "");
        this.email = JsonUtils.getString(jdata, "email", "");
        this.cellphone = JsonUtils.getString(jdata, "cellphone", "");

        // case manager
        this.caseManagerEmail = JsonUtils.getString(jdata, "case_manager_email", "");
        this.caseManagerFirstName = JsonUtils.getString(jdata, "case_manager_first_name", "");
        this.caseManagerLastName = JsonUtils.getString(jdata, "case_manager_last_name", "");
        this.caseManagerUpdatedAt = caseManagerUpdatedAt;
        this.facilityName = JsonUtils.getString(jdata, "facility_name", "");
    }

    /**
     * Every date is written with the same pattern, and the call and check-in keys match those
     * CheckinStatus.parse reads from the result object.
     */
    public String toJson() {
        JsonObject data = new JsonObject();

        data.addProperty("id", userId);

        // user
        data.addProperty("first_name", firstName);
        data.addProperty("last_name", lastName);
        data.addProperty("email", email);
        data.addProperty("cellphone", cellphone);
        data.addProperty("username", username);
        data.addProperty("access_token", accessToken);
        data.addProperty("last_checkin", DateUtils.format(lastCheckin, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", true));
        data.addProperty("last_checkin_missed", DateUtils.format(lastCheckinMissed, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", true));
        data.addProperty("is_user_registered", registered);

        // case manager
        data.addProperty("case_manager_email", caseManagerEmail);
        data.addProperty("case_manager_first_name", caseManagerFirstName);
        data.addProperty("case_manager_last_name", caseManagerLastName);
        data.addProperty("case_manager_updated_at", caseManagerUpdatedAt);
        data.addProperty("facility_name", facilityName);

        //Settings
        data.addProperty("fr_enabled", frEnabled);
        data.addProperty("fr_trained", frTrained);
        if (frSettings != null)
            data.add("fr_settings", frSettings.toJson());
        if (activation != null)
            data.add("user_activation", activation.toJson());

        // checkins
        CheckinStatus checkinStatus = this.checkinStatus != null ? this.checkinStatus : new CheckinStatus(); // none on an empty profile
        data.addProperty("status_checkin", checkinStatus.getCheckinStatus());
        data.addProperty("status_message_checkin", checkinStatus.getCheckinMessage());
        data.addProperty("last_checkin_time", DateUtils.format(checkinStatus.getLastCheckinTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", true));
        data.addProperty("status_call", checkinStatus.getCallStatus());
        data.addProperty("status_message_call", checkinStatus.getCallMessage());
        data.addProperty("last_call_time", DateUtils.format(checkinStatus.getLastCallTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", true));

        JsonObject jpreferences = new JsonObject();
        // Preferences become one flat object of key to value. Sort order and update time are not
        // written, and a repeated key keeps the last value.
        if (preferences != null)
            for (UserPreference preference : preferences)
                jpreferences.addProperty(preference.getKey(), preference.getValue());
        data.add("user_preferences", jpreferences);

        JsonObject jbase = new JsonObject();
        jbase.add("result", data);

        return jbase.toString();
    }

    /**
     * Only non-empty date strings overwrite the stored dates, and only a positive time_elapsed
     * replaces elapsedTime, so a partial payload keeps earlier values. Unlike applyCheckinEvent, a
     * parsed date here may move a stored date backwards.
     */
    public void updateCheckin(String jsonInput) {
        JsonObject checkinData = JsonUtils.parseObject(jsonInput);

        String strDate = JsonUtils.getString(checkinData, "created_at");
        if (!(StringUtils.isEmpty(strDate)))
            this.lastCheckin = DateUtils.parse(strDate);

        strDate = JsonUtils.getString(checkinData, "last_checkin_missed");
        if (!(StringUtils.isEmpty(strDate)))
            this.lastCheckinMissed = DateUtils.parse(strDate);

        int waitTime = JsonUtils.getInt(checkinData, "time_elapsed");
        if (waitTime > 0) {
            this.elapsedTime = waitTime;
        }

        refreshCheckinState();
    }

    public void applyCheckinEvent(CheckInData checkInData) {
        // only move the stored dates forward
        if (checkInData.getLastCheckIn() != null) {
            // A null incoming date is skipped, and an equal one is skipped too because after is
            // strict.
            if (lastCheckin == null || checkInData.getLastCheckIn().after(lastCheckin))
                lastCheckin = checkInData.getLastCheckIn();
        }

        if (checkInData.getLastCheckInMissed() != null) {
            if (lastCheckinMissed == null || checkInData.getLastCheckInMissed().after(lastCheckinMissed))
                lastCheckinMissed = checkInData.getLastCheckInMissed();
        }

        refreshCheckinState();
    }

    /**
     * Does nothing until at least one date is known. Otherwise it records into checkinStatus,
     * creating it if missing, a completed check-in at lastCheckin or a missed one at
     * lastCheckinMissed, whichever is later; equal dates count as completed. Example: completed at
     * 10:00 and missed at 11:00 record MISSED at 11:00. recordCheckin drops a time older than the
     * one it holds, so the shown status never moves back.
     */
    private void refreshCheckinState() {
        if (lastCheckin == null && lastCheckinMissed == null) return;
        Context context = SelbevanApplication.getInstance();
        if (checkinStatus == null) checkinStatus = new CheckinStatus(); // none on an empty or failed-parse profile
        CheckinStatus cs = getCheckinStatus();
        if (lastCheckin != null && lastCheckinMissed == null) {
            cs.recordCheckin(AppConstants.MessageStatus.COMPLETED,
                    context.getResources().getString(R.string.checkin_completed_message), lastCheckin);
        } else if (lastCheckin == null && lastCheckinMissed != null) {
            cs.recordCheckin(AppConstants.MessageStatus.MISSED,
                    context.getResources().getString(R.string.checkin_missed_message), lastCheckinMissed);
        } else {
            if (lastCheckin.before(lastCheckinMissed))
                cs.recordCheckin(AppConstants.MessageStatus.MISSED,
                        context.getResources().getString(R.string.checkin_missed_message), lastCheckinMissed);
            else
                cs.recordCheckin(AppConstants.MessageStatus.COMPLETED,
                        context.getResources().getString(R.string.checkin_completed_message), lastCheckin);
        }
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getCellphone() {
        return cellphone;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the localized no-check-in text when lastCheckin is null, and the formatted date
     * otherwise.
     */
    public String getLastCheckinText() {
        Context context = SelbevanApplication.getInstance();
        try {
            if (lastCheckin == null)
                return context.getString(R.string.you_have_not_received_any_checkin);
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
        return DateUtils.formatDisplay(lastCheckin);
    }

    public String getLastCheckinMissedText() {
        if (lastCheckinMissed == null) return "--";
        return DateUtils.formatDisplay(lastCheckinMissed);
    }

    public String getFullName() {
            return StringUtils.join(firstName, " ", lastName);
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {this.elapsedTime = elapsedTime;}

    /**
     * True when a missed date exists and no completed date does, or when the completed date is
     * strictly earlier. Equal dates count as not missed, which matches refreshCheckinState.
     */
    public boolean isMissedCheckin() {
        if (lastCheckinMissed == null) return false;
        if (lastCheckin == null) return true;
        return lastCheckin.before(lastCheckinMissed);
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isFrEnabled() {
        return frEnabled;
    }

    /**
     * Overwrites lastCheckinMissed with the event's initiated time, even when it is older, and
     * refreshes the state even when data is null. The CheckinStatus still ignores a time older
     * than the one it holds.
     */
    public void setMissedFromEvent(CheckInData data) {
        if (data != null && data.getLastCheckInInitiated() != null)
            lastCheckinMissed = data.getLastCheckInInitiated();
        refreshCheckinState();
    }

    /**
     * Same as setMissedFromEvent, but for the completed date.
     */
    public void setCheckinFromEvent(CheckInData data) {
        if (data != null && data.getLastCheckInInitiated() != null)
            lastCheckin = data.getLastCheckInInitiated();
        refreshCheckinState();
    }

    // Case Manager details
    public String getCaseManagerEmail() {
        return caseManagerEmail;
    }

    public void setLastCheckin(Date lastCheckin) {this.lastCheckin = lastCheckin;}

    public void setLastCheckinMissed(Date lastCheckinMissed) {this.lastCheckinMissed = lastCheckinMissed;}

    /**
     * Widens to long before multiplying, so the product cannot overflow: 2147483647 gives
     * 36507221999.
     */
    public static long toScaledLong(int value) {
        long result = ((long) value) * 17L;
        return result;
    }

    /**
     * Joins first and last name with a space and trims, so an empty half leaves no space at either
     * end. It then URL-encodes the result as UTF-8 form data, where spaces become +, and returns
     * an empty string on any exception.
     */
    public String getCaseManagerNameEncoded() {
        String name = StringUtils.join(caseManagerFirstName, " ", caseManagerLastName).trim();
        try {
            return URLEncoder.encode(name, "utf-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same encoding as getCaseManagerNameEncoded, without trimming.
     */
    public String getFacilityNameEncoded() {
        try {
            return URLEncoder.encode(facilityName, "utf-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public CheckinStatus getCheckinStatus() {
        return checkinStatus;
    }

    public void setCheckinStatus(CheckinStatus checkinStatus) {
        this.checkinStatus = checkinStatus;
    }

    public List<UserPreference> getPreferences() {
        return preferences;
    }

    public VideoSettings getFrSettings() {
        return frSettings;
    }

    public ActivationSettings getActivation() {
        return activation;
    }
}
