/*
 * Carries a start time, end time and duration in milliseconds, a request status and an integer
 * code, and passes them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order: code first, then the three longs, then the status.
 */
package com.selbevan.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;

import java.util.Date;

public class TimedRecord implements Parcelable {
    private long startMillis;
    private long endMillis;
    private long durationMillis;
    /**
     * Starts as None rather than null; null can still be set, and it is carried through the parcel
     * as -1.
     */
    private AppConstants.RequestStatus state = AppConstants.RequestStatus.None;
    private int code;

    public TimedRecord() {
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Wraps the epoch-millisecond start in a Date for DateUtils.formatDisplay, so an unset start
     * of 0 formats as the epoch.
     */
    public String formatStart() {
        Date d = new Date();
        d.setTime(getStartMillis());
        return DateUtils.formatDisplay(d);
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public AppConstants.RequestStatus getState() {
        return state;
    }

    public void setState(AppConstants.RequestStatus state) {
        this.state = state;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    protected TimedRecord(Parcel in) {
        code = in.readInt();
        startMillis = in.readLong();
        endMillis = in.readLong();
        durationMillis = in.readLong();
        int tmpState = in.readInt();
        // The status is decoded by ordinal, so both sides must see the same declaration order of
        // RequestStatus; -1 restores null.
        state = tmpState == -1 ? null : AppConstants.RequestStatus.values()[tmpState];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeLong(startMillis);
        dest.writeLong(endMillis);
        dest.writeLong(durationMillis);
        dest.writeInt(state == null ? -1 : state.ordinal());
    }

    public static final Creator<TimedRecord> CREATOR = new Creator<TimedRecord>() {
        @Override
        public TimedRecord createFromParcel(Parcel in) {
            return new TimedRecord(in);
        }

        @Override
        public TimedRecord[] newArray(int size) {
            return new TimedRecord[size];
        }
    };
}
