package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.selbevan.data.NameValueList;

import java.util.ArrayList;

/**
 * Reads the sections of the user summary listed in "result"
 **/
public class CheckinResponseParser extends ResponseParser<ArrayList<NameValueList>> {

    private final ArrayList<NameValueList> items = new ArrayList<>();

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonArray()) {
            NameValueList item = new NameValueList();
            item.parse2(element.toString());
            items.add(item);
        }
    }

    public ArrayList<NameValueList> getItems() {
        return items;
    }
}
