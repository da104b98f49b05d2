/*
 * A titled statement parsed from JSON: each element of its "data" array becomes a BillingEvent,
 * and their amounts are summed into a formatted total.
 */
package com.selbevan.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class Statement extends ParsableResponse {
    String title, total;

    List<BillingEvent> entries = new ArrayList<>();

    public List<BillingEvent> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public String getTotal() {
        return total;
    }


    @Override
    public void parse(String string) {
        JsonObject json = JsonUtils.parseObject(string);
        title = JsonUtils.getString(json, "title");
        JsonArray array = JsonUtils.getJsonArray(json, "data");

        // Without a "data" array only the title is set; entries stays empty and total stays null.
        if (array == null) {
            return;
        }

        double total = 0;

        for (JsonElement element : array) {

            BillingEvent entry = new BillingEvent();
            entry.parse(element.toString());



            // Amounts arrive as strings; "10.50" and "4.25" sum to 14.75 before formatting. A
            // missing or non-numeric amount makes parseDouble throw out of parse.
            total += Double.parseDouble(entry.getAmount());
            entries.add(entry);
        }

        this.total = Utils.formatCurrency(total);

    }
}
