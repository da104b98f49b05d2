/*
 * Holds the state of one check-in, parsed from the "result" object of a server response. parse
 * reads the fields in separate try blocks, so a failure in one group leaves the other groups
 * parsed. It also hands the same result object to CheckinStatus, and passes its "user_preferences"
 * object to ConfigUpdateManager, which changes global settings as a side effect of every parse.
 * The last-check-in dates are read only when the response carries no check-in id. Setters let
 * NewCheckIn build an instance locally without any response.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.selbevan.SelbevanApplication;
import com.selbevan.types.AppConstants;
import com.selbevan.types.AppConstants.CheckInStage;
import com.selbevan.helpers.EventLogger;
import com.selbevan.managers.ConfigUpdateManager;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.DateParser;
import com.tenpearls.android.utils.JsonUtils;

import java.util.Date;

public class CheckInData extends ParsableResponse{
    private int checkInId;
    private int timeElapsed;
    private Date createdAt;
    private int checkInTimeLimit;
    private Date lastCheckIn;
    private Date lastCheckInMissed;
    private CheckinStatus questionnaire;
    private String previousImage;
    /**
     * Filled only during parse, and only when a check-in is pending; otherwise it stays null on a
     * fresh object.
     */
    AmountDue purseBalance;
    private Date lastCheckInInitiated;
    /**
     * A freshly constructed or parsed object starts in the Initiated stage; parse never changes
     * this value.
     */
    private CheckInStage status = CheckInStage.Initiated;
    /**
     * Defaults to an empty string so callers get "" rather than null when the response has no
     * audio code.
     */
    private String audioCode = "";
    private boolean finished;
    private String lastGeofenceUpdatedAt;
    private boolean logRequired;
    private double referenceId;
    private String startLocation;
    private String endLocation;
    private int checkInType;
    private String createdDateTime;
    private boolean videoCallRequired;
    private String startDateTime;
    private String endDateTime;
    private boolean questionnaireEnabled;
    private String rawResponse;

    public AmountDue getPurseBalance() {
        return purseBalance;
    }

    public String getPreviousImage() {
        return previousImage;
    }

    /**
     * The data lives under "result", so every key below is read from that nested object, not from
     * the top level.
     */
    @Override
    public void parse(String jsonString) {

        JsonObject responseData = JsonUtils.parseObject(jsonString);
        JsonObject itemData = JsonUtils.getObject(responseData, "result");
        // Any exception inside this block skips the rest of its assignments, but the date blocks
        // that follow still run.
        try {
            checkInId = JsonUtils.getInt(itemData, "checkin_id");
            timeElapsed = JsonUtils.getInt(itemData, "time_elapsed");
            // Logging happens before the negative clamp below, so the log shows the raw
            // time_elapsed from the server.
            if (checkInId > 0)
                EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, "CheckinID:", String.valueOf(checkInId+", Elapsed Time:"+timeElapsed));
            String audioCodeStr = JsonUtils.getString(itemData, "audio_code");
            // A null audio_code keeps the previous value, the empty default on a new object.
            if (audioCodeStr != null) {
                audioCode = audioCodeStr;
            }
            lastGeofenceUpdatedAt = JsonUtils.getString(itemData, "last_geofence_updated_at");

            // Negative elapsed times are clamped, e.g. -5 becomes 0, so isTimeLimitReached never
            // sees a negative value.
            if (timeElapsed < 0)
                timeElapsed = 0;
            checkInTimeLimit = JsonUtils.getInt(itemData, "checkin_time_limit");

            logRequired = JsonUtils.getBoolean(itemData, "log_required");
            videoCallRequired = JsonUtils.getBoolean(itemData, "is_video_call_required");
            questionnaireEnabled = JsonUtils.getBoolean(itemData, "questionnaire_enabled");

            // Both conditions must hold: a pending check-in in the session and the key present in
            // the response.
            if (SessionManager.getInstance().isCheckInPending() && itemData.has("purse_balance")) {
                purseBalance = new AmountDue(JsonUtils.getDouble(itemData, "purse_balance"), JsonUtils.getString(itemData, "purse_balance_status"), JsonUtils.getBoolean(itemData, "is_stale_balance"));
            }
            if (itemData.has("previous_image"))
                previousImage = JsonUtils.getString(itemData, "previous_image");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Parse Checkin Time
        try {
            // The created_at format ends in a zone name, while last_checkin_initiated below uses a
            // different ISO-style pattern with a literal Z.
            if (itemData.has("created_at")) {
                String checkInTime = JsonUtils.getString(itemData, "created_at");
                createdAt = DateParser.parse(checkInTime, "yyyy-MM-dd HH:mm:ss z");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Parse Last Checkin Initiated Time
        try {
            String checkInInititatedTime = JsonUtils.getString(itemData, "last_checkin_initiated");
            // A null or empty value leaves lastCheckInInitiated unchanged, rather than passing it
            // to the parser.
            if (checkInInititatedTime != null && !checkInInititatedTime.equals("")) {
                lastCheckInInitiated = DateParser.parse(checkInInititatedTime, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        questionnaire = new CheckinStatus();

        // CheckinStatus receives the entire result object as text, so it reads its own keys from
        // the same level as the fields above.
        questionnaire.parse(itemData.toString());

        // Reset on every parse, so a re-parsed object is never reported as finished.
        finished = false;
        // With a positive id the last-check-in dates keep their earlier values; they are read only
        // when the id is 0, including when checkin_id is absent and its read failed.
        if (checkInId == 0) // only parse when there is no check-in id
            parseLastCheckIns(itemData);

        // Keeps the whole response as received, including the outer wrapper around "result".
        rawResponse = jsonString;

        // Runs after every parse, whatever the check-in id, so each response reapplies the user's
        // preferences.
        ConfigUpdateManager.getInstance(SelbevanApplication.getInstance()).applySettings(JsonUtils.getObject(itemData, "user_preferences"));

    }

    /**
     * Exceptions are logged rather than printed, and a failure on last_checkin skips
     * last_checkin_missed as well.
     */
    private void parseLastCheckIns(JsonObject data) {
        try {
            lastCheckIn = DateUtils.parseDate(JsonUtils.getString(data, "last_checkin"));
            lastCheckInMissed = DateUtils.parseDate(JsonUtils.getString(data, "last_checkin_missed"));
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(int timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public int getCheckInTimeLimit() {
        return checkInTimeLimit;
    }

    public void setCheckInTimeLimit(int checkInTimeLimit) {
        this.checkInTimeLimit = checkInTimeLimit;
    }


    public int getCheckInId() {
        return checkInId;
    }

    public void setCheckInId(int checkInId) {
        this.checkInId = checkInId;
    }

    /**
     * Reaching the limit exactly counts: an elapsed time of 900 against a limit of 900 returns
     * true. A limit of 0 is always reached.
     */
    public boolean isTimeLimitReached() {
        return timeElapsed >= getCheckInTimeLimit();
    }

    public Date getLastCheckIn() {
        return lastCheckIn;
    }

    public void setLastCheckIn(Date lastCheckIn) {
        this.lastCheckIn = lastCheckIn;
    }

    public Date getLastCheckInMissed() {
        return lastCheckInMissed;
    }

    public CheckInStage getStatus() {
        return status;
    }

    public void setStatus(CheckInStage status) {
        this.status = status;
    }

    public String getAudioCode() {
        return audioCode;
    }

    public void setAudioCode(String audioCode) {
        this.audioCode = audioCode;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getLastGeofenceUpdatedAt() {
        return lastGeofenceUpdatedAt;
    }

    public Date getLastCheckInInitiated() {
        return lastCheckInInitiated;
    }


    public boolean isLogRequired() {
        return logRequired;
    }

    public double getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(double referenceId) {
        this.referenceId = referenceId;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public int getCheckInType() {
        return checkInType;
    }

    public void setCheckInType(int checkInType) {
        this.checkInType = checkInType;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean isVideoCallRequired() {
        return videoCallRequired;
    }

    public CheckinStatus getQuestionnaire() {
        return questionnaire;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public boolean isQuestionnaireEnabled() {
        return questionnaireEnabled;
    }
}
