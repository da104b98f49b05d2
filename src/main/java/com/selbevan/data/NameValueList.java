/*
 * Parses a titled list of name/value pairs, where each element of the "data" array is parsed by
 * its own NameValuePair.
 */
package com.selbevan.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

import java.util.ArrayList;

public class NameValueList extends ParsableResponse {

    String title;
    ArrayList<NameValuePair> items = new ArrayList<>();

    public String getTitle() { return this.title; }
    public ArrayList<NameValuePair> getItems(){return this.items;}

    @Override
    public void parse(String jsonString) {
        JsonObject itemData = JsonUtils.parseObject(jsonString);
        this.title = JsonUtils.getString(itemData,"title");

        JsonArray data = JsonUtils.getJsonArray(itemData,"data");
        // With no "data" array the title is still set and the items stay as they were.
        if (data == null) return;

        // The list is not cleared, so each call to parse appends to the items already present.
        // Each element is turned back into text and parsed separately.
        for(JsonElement i: data){
            NameValuePair pair = new NameValuePair();
            pair.parse(i.toString());
            items.add(pair);
        }
    }
}
