package com.selbevan.services.parsers;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device_breach_id of each breach the server saved, listed in "result"
 **/
public class BreachResponseParser extends ResponseParser<List<String>> {

    private final List<String> breachIds = new ArrayList<>();

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonArray()) {
            breachIds.add(element.getAsJsonObject().get("device_breach_id").getAsString());
        }
    }

    public List<String> getBreachIds() {
        return breachIds;
    }
}
