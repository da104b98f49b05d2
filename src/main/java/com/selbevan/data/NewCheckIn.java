/*
 * Builds a check-in locally, without a server response, and fills through setters the fields that
 * parse would otherwise supply.
 */
package com.selbevan.data;

import com.selbevan.types.AppConstants;
import com.selbevan.managers.CheckInManager;
import com.selbevan.util.DateUtils;

import java.util.Date;

/**
 * New Check-in Object to allow for an unscheduled check-in.
 */
public class NewCheckIn extends CheckInData {

    public NewCheckIn() {
        // Uses a different CheckInManager method for the audio code than for the reference id.
        setReferenceId(CheckInManager.getInstance().generateReferenceId(1));
        setAudioCode(CheckInManager.getInstance().generateReferenceIds());
        // The value is 15*60 = 900, which isTimeLimitReached compares against timeElapsed,
        // starting from 0.
        setCheckInTimeLimit(15*60);
        // A non-zero id, so code that checks for a positive id treats this as an active check-in.
        setCheckInId(1);
        setTimeElapsed(0);
        setStatus(AppConstants.CheckInStage.Initiated);
        setCreatedDateTime(DateUtils.getCurrentDateTime());
        setCheckInType(1);
        setLastCheckIn(new Date());
    }
}
