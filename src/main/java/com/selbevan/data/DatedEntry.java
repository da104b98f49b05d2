/*
 * Stores a named, typed value together with the time it was recorded, plus a display string of
 * that time rendered in UTC. One constructor parses a supplied date string, and the other stamps
 * the entry with the current time. Both share lazily created static formatters and a static
 * Calendar that every instance reuses.
 */
package com.selbevan.data;

import com.selbevan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatedEntry extends ParsableResponse {

    /**
     * These static fields are created on first use and then shared by all instances.
     */
    private static Calendar calendar;
    private static SimpleDateFormat displayFormat;
    private static SimpleDateFormat dateFormat;

    private int sequence;
    /**
     * The type, value, name and timestamp are final, so an entry's content cannot change after
     * construction.
     */
    private final String type;
    private final String value;
    private final String name;
    private final Date timestamp;
    private String formattedTimestamp;

    public DatedEntry(int sequence, String name, String type, String value, String datetime) {
        this.sequence = sequence;
        this.type = type;
        this.value = value;
        this.name = name;
        timestamp = parseTimestamp(datetime);
        formattedTimestamp = formatTimestamp(timestamp);
    }

    /**
     * The sequence is not set here and keeps its default of 0.
     */
    public DatedEntry(String name, String type, String value) {
        this.type = type;
        this.value = value;
        this.name = name;
        timestamp = Calendar.getInstance().getTime();
        formattedTimestamp = formatTimestamp(timestamp);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void parse(String jsonString) {

    }

    /**
     * Returns null when the text does not match the pattern; the error is logged, not thrown, and
     * formatTimestamp then yields "".
     */
    private Date parseTimestamp(String datetime) {
        Date date = null;
        try {
            if(dateFormat == null) {
                // k is the 1-24 hour field, and single-letter minute and second fields still
                // accept two-digit values when parsing.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd k:m:s", Locale.getDefault());
            }
            date = dateFormat.parse(datetime);
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }

        return date;
    }

    /**
     * The date is passed through a UTC Calendar and formatted with a UTC formatter, so the text is
     * in UTC whatever the device's zone is; a null date gives "".
     */
    private String formatTimestamp(Date date) {
        String text = "";
        if (date != null) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                displayFormat = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z", Locale.getDefault());
                displayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            calendar.setTime(date);
            Date parsedDate = calendar.getTime();
            text = displayFormat.format(parsedDate);
        }
        return text;
    }



    /**
     * Uses Date.toString, which renders in the default zone, and gives "null" when the datetime
     * could not be parsed.
     */
    public String getTimestampText() {
        return String.valueOf(timestamp);
    }

    public String getFormattedTimestamp() {
        return formattedTimestamp;
    }


}
