/*
 * One billing entry read from a JSON object, with all five fields kept as strings; statusRank
 * turns the status text into a number used for ordering.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

public class BillingEvent extends ParsableResponse {
    String eventAt, amount, status, date, eventDesc;

    public String getEventAt() {
        return eventAt;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getEventDesc() {
        return eventDesc;
    }


    /**
     * Sets only the date; status becomes "", so statusRank returns 0 for this entry.
     */
    public BillingEvent(String date) {
        this.date = date;
        this.status = "";
    }

    public BillingEvent() {

    }

    /**
     * Overwrites all five fields, including a date set by the one-argument constructor.
     */
    @Override
    public void parse(String string) {
        JsonObject json = JsonUtils.parseObject(string);
        eventAt = JsonUtils.getString(json, "event_at");
        amount = JsonUtils.getString(json, "amount");
        status = JsonUtils.getString(json, "status");
        eventDesc = JsonUtils.getString(json, "event_desc");
        date = JsonUtils.getString(json, "date");
    }

    // Rank of the status; missing or unknown statuses rank 0
    public int statusRank() {
        if (StringUtils.isEmpty(status)) return 0;
        // Matches are whole-string and case-insensitive, so "due today" fails this check and ranks
        // 1 below, while "OVERDUE" ranks 2.
        if (status.equalsIgnoreCase("Due")) return 3;
        if (status.equalsIgnoreCase("Due Today")) return 1;
        if (status.equalsIgnoreCase("Overdue")) return 2;
        return 0;
    }

}
