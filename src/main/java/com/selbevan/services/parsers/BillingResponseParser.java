package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.data.Statement;

import java.util.HashMap;

/**
 * Reads the "billing_due" and "billing_events" statements of "result"
 **/
public class BillingResponseParser extends ResponseParser<HashMap<String, Statement>> {

    private final HashMap<String, Statement> billingMap = new HashMap<>();

    @Override
    public void parse(String body) {
        JsonObject result = readResult(body).getAsJsonObject();
        for (String key : new String[]{"billing_due", "billing_events"}) {
            JsonElement element = result.get(key);
            if (element != null) {
                Statement statement = new Statement();
                statement.parse(element.toString());
                billingMap.put(key, statement);
            }
        }
    }

    public HashMap<String, Statement> getBillingMap() {
        return billingMap;
    }
}
