/*
 * Holds one name and value pair read from a JSON object.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

public class NameValuePair extends ParsableResponse{


    String name;
    String value;

    public String getName(){
        return this.name;
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Both fields are overwritten on every call, from the "name" and "value" keys.
     */
    @Override
    public void parse(String jsonString) {
        JsonObject itemData = JsonUtils.parseObject(jsonString);
        this.name = JsonUtils.getString(itemData,"name");
        this.value = JsonUtils.getString(itemData,"value");

    }
}
