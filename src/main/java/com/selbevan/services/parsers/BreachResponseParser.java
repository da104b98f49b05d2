package com.selbevan.services.parsers;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device_breach_id of each breach the server saved, listed in "result"."device_breach_ids"
 **/
public class BreachResponseParser extends ResponseParser<List<String>> {

    private final List<String> breachIds = new ArrayList<>();

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonObject().getAsJsonArray("device_breach_ids")) {
            breachIds.add(element.getAsString());
        }
    }

    public List<String> getBreachIds() {
        return breachIds;
    }
}
