/*
 * Holds one key/value preference with an update time and a sort order. parse does nothing, so
 * instances are filled through the constructors, the setters, parseUpdatedAt or copyFrom.
 */
package com.selbevan.data;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserPreference extends ParsableResponse {

    private String key;
    private String value;
    private Date updatedAt;
    private int sortOrder;

    public UserPreference(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public UserPreference() {

    }

    @Override
    public void parse(String input) {

    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void parseUpdatedAt(String input) {
        try {
            // 'T' and 'Z' are literal text here, so the time is read in the device's default time
            // zone; on a ParseException the stack trace is printed and updatedAt keeps its old
            // value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.getDefault());
            this.updatedAt = dateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares key and value ignoring case, so on and ON match; sort order and update time are not
     * compared.
     */
    public boolean matches(UserPreference userPreference) {
        return this.getKey().equalsIgnoreCase(userPreference.getKey()) && this.getValue().equalsIgnoreCase(userPreference.getValue());
    }

    @Override
    public String toString() {
        return "UserPreference - " + this.key + ": " + this.value;
    }

    /**
     * Copies every field, and updatedAt shares the same Date object.
     */
    public void copyFrom(UserPreference userPreference) {
        this.setSortOrder(userPreference.getSortOrder());
        this.setKey(userPreference.getKey());
        this.setValue(userPreference.getValue());
        this.setUpdatedAt(userPreference.getUpdatedAt());
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
