/*
 * Keeps the latest check-in and the latest call, each with a status string, a message and a time,
 * and picks the more recent one for display. parse fills both sides from a JSON object, and
 * recordCheckin and recordCall update one side from the app. Each of these recomputes
 * checkinIsLatest, which getDisplayMessage, getDisplayTime and getOutcome all read, so it must be
 * refreshed after any time changes.
 */
package com.selbevan.data;

import android.util.Log;

import com.selbevan.SelbevanApplication;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;
import com.google.gson.JsonObject;

import java.util.Date;

public class CheckinStatus extends ParsableResponse {

    private String checkinStatus;   // Missed or Completed
    private String checkinMessage;
    private Date lastCheckinTime;
    private String callStatus;      // Missed or Completed
    private String callMessage;
    private Date lastCallTime;
    /**
     * Set only by computeLatest, so it stays null until parse or a record method has run, and the
     * display getters need one of those first.
     */
    private Boolean checkinIsLatest;

    @Override
    public void parse(String input) {
        JsonObject jdata = JsonUtils.parseObject(input);
        checkinStatus = JsonUtils.getString(jdata, "status_checkin");
        checkinMessage = JsonUtils.getString(jdata, "status_message_checkin");
        lastCheckinTime = DateUtils.parse(JsonUtils.getString(jdata, "last_checkin_time"));
        callStatus = JsonUtils.getString(jdata, "status_call");
        callMessage = JsonUtils.getString(jdata, "status_message_call");
        lastCallTime = DateUtils.parse(JsonUtils.getString(jdata, "last_call_time"));

        checkinIsLatest = computeLatest();

        AppLog.log(Log.DEBUG, "UserActivity", "CheckinStatus:" + checkinStatus + " CallStatus:" + callStatus);
        AppLog.log(Log.DEBUG, "UserActivity", "CheckinTime  :" +
                DateUtils.formatDefault(lastCheckinTime) + " CallTime:" + DateUtils.formatDefault(lastCallTime));

    }

    /**
     * Returns "- -" only when both messages are empty; otherwise it returns the message of the
     * latest side, even if that message is empty.
     */
    public String getDisplayMessage() {
        // the more recent of checkin and call is shown
        if (StringUtils.isEmpty(checkinMessage) && StringUtils.isEmpty(callMessage))
            return "- -";
        if (checkinIsLatest)
            return checkinMessage;
        else
            return callMessage;
    }

    public String getDisplayTime() {
        if (lastCheckinTime == null && lastCallTime == null)
            return SelbevanApplication.getInstance().getString(R.string.you_have_not_received_any_checkin);
        if (checkinIsLatest)
            return DateUtils.formatDisplay(lastCheckinTime);
        else
            return DateUtils.formatDisplay(lastCallTime);
    }

    public AppConstants.MessageStatus getOutcome() {
        // Any status other than "Missed", ignoring case, counts as completed: "missed" gives
        // MISSED and "Late" gives COMPLETED.
        if (checkinIsLatest)
            return checkinStatus.equalsIgnoreCase("Missed") ? AppConstants.MessageStatus.MISSED : AppConstants.MessageStatus.COMPLETED;
        else
            return callStatus.equalsIgnoreCase("Missed") ? AppConstants.MessageStatus.MISSED : AppConstants.MessageStatus.COMPLETED;
    }

    /**
     * With no times, or only a check-in time, the check-in is latest, and with only a call time
     * the call is. When both exist, the check-in wins only if the call is strictly earlier: a
     * 10:00 check-in and a 09:00 call give true, while equal times give false and show the call.
     */
    private Boolean computeLatest() {
        if ((lastCheckinTime == null) && (lastCallTime == null)) return true;
        if (lastCheckinTime != null && lastCallTime == null) return true;
        if (lastCheckinTime == null && lastCallTime != null) return false;
        return lastCallTime.before(lastCheckinTime);
    }

    public String getCheckinStatus() {
        return checkinStatus;
    }

    public String getCheckinMessage() {
        return checkinMessage;
    }

    public Date getLastCheckinTime() {
        return lastCheckinTime;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallMessage() {
        return callMessage;
    }

    public Date getLastCallTime() {
        return lastCallTime;
    }

    public void recordCall(AppConstants.MessageStatus messageStatus, String message, Date callTime) {
        // A call older than the stored one is dropped, so events arriving out of order cannot move
        // the call back; an equal time is accepted and overwrites.
        if (lastCallTime != null && callTime.before(lastCallTime)) return;

        this.callStatus = (messageStatus == AppConstants.MessageStatus.COMPLETED) ? "Completed" : "Missed";
        this.callMessage = message;
        this.lastCallTime = callTime;
        checkinIsLatest = computeLatest();
    }

    public void recordCheckin(AppConstants.MessageStatus messageStatus, String message, Date checkinTime) {
        // Same rule as recordCall: an earlier check-in is ignored, and an equal or later one
        // replaces all three values.
        if (lastCheckinTime != null && checkinTime.before(lastCheckinTime)) return;

        this.checkinStatus = (messageStatus == AppConstants.MessageStatus.COMPLETED) ? "Completed" : "Missed";
        this.checkinMessage = message;
        this.lastCheckinTime = checkinTime;
        this.checkinIsLatest = computeLatest();
    }
}
