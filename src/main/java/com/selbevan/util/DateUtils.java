package com.selbevan.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the app and the server exchange them: {@link #SERVER_FORMAT} in UTC.
 */
public class DateUtils {

    public static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'";
    private static final String DISPLAY_FORMAT = "MMM dd, yyyy hh:mm a";
    private static final String FILE_FORMAT = "yyyyMMdd_HHmmss";

    // --- now, as a string in the server format

    public static String getCurrentDateTime() {
        return toUtcString(new Date());
    }

    public static String currentDateTime() {
        return getCurrentDateTime();
    }

    public static String getDeviceDateTime() {
        return getCurrentDateTime();
    }

    public static String now() {
        return getCurrentDateTime();
    }

    public static String getCurrentTime() {
        return getCurrentDateTime();
    }

    public static String getCurrentTimestamp() {
        return getCurrentDateTime();
    }

    // a stamp for file names
    public static String getTimestamp() {
        return format(new Date(), FILE_FORMAT);
    }

    // now in a java.text.DateFormat style (DateFormat.MEDIUM = 2)
    public static String getTimestamp(int style) {
        return DateFormat.getDateTimeInstance(style, style, Locale.US).format(new Date());
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    // --- string to date; null when the text is empty or not a date

    public static Date parse(String text) {
        return toDate(text, SERVER_FORMAT);
    }

    public static Date parseDate(String text) {
        return parse(text);
    }

    public static Date parseDateTime(String text) {
        return parse(text);
    }

    public static Date toDate(String text) {
        return parse(text);
    }

    public static Date toDate(String text, String pattern) {
        if (text == null || text.isEmpty()) return null;
        try {
            return formatter(pattern, true).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // --- date to string; null for no date

    public static String format(Date date, String pattern) {
        return format(date, pattern, false);
    }

    public static String format(Date date, String pattern, boolean utc) {
        if (date == null) return null;
        return formatter(pattern, utc).format(date);
    }

    public static String toUtcString(Date date) {
        return format(date, SERVER_FORMAT, true);
    }

    public static String formatDefault(Date date) {
        return date == null ? "" : format(date, SERVER_FORMAT, false);
    }

    public static String formatDisplay(Date date) {
        return date == null ? "" : format(date, DISPLAY_FORMAT, false);
    }

    // --- differences and units

    // seconds from the second date to the first
    public static long getDifference(Date later, Date earlier) {
        return TimeUnit.MILLISECONDS.toSeconds(later.getTime() - earlier.getTime());
    }

    public static long offsetBetween(Date later, Date earlier) {
        return getDifference(later, earlier);
    }

    public static long minutesBetween(long laterMillis, long earlierMillis) {
        return TimeUnit.MILLISECONDS.toMinutes(laterMillis - earlierMillis);
    }

    public static long toMillis(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    public static long toMinutes(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    // a duration given in seconds, in milliseconds (for postDelayed)
    public static long secondsToMillis(int seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    private static SimpleDateFormat formatter(String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
