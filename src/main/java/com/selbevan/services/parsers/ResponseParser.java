package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Base for parsers that read a typed payload from a response body; payloads sit under "result"
 **/
public abstract class ResponseParser<T> {

    public abstract void parse(String body);

    protected JsonElement readResult(String body) {
        return JsonParser.parseString(body).getAsJsonObject().get("result");
    }
}
