// Stand-in for the com.tenpearls.android framework library (not available): Gson helpers.
package com.tenpearls.android.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {

    // empty text gives an empty object
    public static JsonObject parseObject(String json) {
        return StringUtils.isEmpty(json) ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    // empty text gives an empty array
    public static JsonArray parseJsonArray(String json) {
        return StringUtils.isEmpty(json) ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
    }

    public static JsonElement parseLocationJson(String json) {
        return StringUtils.isEmpty(json) ? JsonNull.INSTANCE : JsonParser.parseString(json);
    }

    public static JsonElement parsePicturesJson(String json) {
        return JsonParser.parseString(json);
    }

    // the child object, or null
    public static JsonObject getObject(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // the child array, or null
    public static JsonArray getJsonArray(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    // the value, or null when missing or json null
    private static JsonElement value(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    public static String getString(JsonObject obj, String key) {
        return getString(obj, key, null);
    }

    public static String getString(JsonObject obj, String key, String defValue) {
        JsonElement element = value(obj, key);
        return element == null ? defValue : element.getAsString();
    }

    public static int getInt(JsonObject obj, String key) {
        return getInt(obj, key, 0);
    }

    public static int getInt(JsonObject obj, String key, int defValue) {
        JsonElement element = value(obj, key);
        return element == null ? defValue : element.getAsInt();
    }

    public static boolean getBoolean(JsonObject obj, String key) {
        return getBoolean(obj, key, false);
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean defValue) {
        JsonElement element = value(obj, key);
        return element == null ? defValue : element.getAsBoolean();
    }

    public static double getDouble(JsonObject obj, String key) {
        JsonElement element = value(obj, key);
        return element == null ? 0 : element.getAsDouble();
    }
}
