package com.selbevan.services.parsers;

import com.google.gson.JsonElement;

/**
 * Reads one field of "result" ("result" itself for the whole object, nothing for null)
 **/
public class FieldResponseParser<T> extends ResponseParser<T> {

    private final String field;
    private String value;

    public FieldResponseParser(String field) {
        this.field = field;
    }

    @Override
    public void parse(String body) {
        if (field == null) {
            return;
        }
        JsonElement element = readResult(body);
        if (element != null && !"result".equals(field)) {
            element = element.getAsJsonObject().get(field);
        }
        if (element != null && !element.isJsonNull()) {
            value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }
    }

    /**
     * The field's text: a string value as is, an object or array as json
     */
    public String getValue() {
        return value;
    }
}
