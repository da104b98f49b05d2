/*
 * Turns an Android geocoder Address into a JSON array string of three address components:
 * neighbourhood, city and country. Each component carries long_name, short_name and a two-entry
 * types array built by buildTypes. The result is returned as text rather than a JsonArray.
 */
package com.selbevan.data;

import android.location.Address;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class AddressComponents {

    public static String buildAddressComponents(Address address) {
        JsonArray addressComponents = new JsonArray();

        // Neighbourhood
        JsonObject neighbourhood = new JsonObject();
        // Prefers the street name and falls back to the feature name when the thoroughfare is null
        // or empty, so the neighbourhood entry is filled from whichever of the two the geocoder
        // supplied.
        String featureName = (TextUtils.isEmpty(address.getThoroughfare())
                ? address.getFeatureName()
                : address.getThoroughfare());
        neighbourhood.addProperty("long_name", featureName);
        neighbourhood.addProperty("short_name", featureName);
        neighbourhood.add("types",buildTypes("neighborhood", "political"));

        // City
        JsonObject city = new JsonObject();
        city.addProperty("long_name", address.getLocality());
        city.addProperty("short_name", address.getLocality());
        city.add("types", buildTypes("administrative_area_level_2", "political"));

        JsonObject country = new JsonObject();
        country.addProperty("long_name", address.getCountryName());
        // Country is the only component whose short name differs from its long name: the full
        // country name versus the country code.
        country.addProperty("short_name", address.getCountryCode());
        country.add("types", buildTypes("country", "political"));

        addressComponents.add(neighbourhood);
        addressComponents.add(city);
        addressComponents.add(country);
        // The array order is fixed: neighbourhood, then city, then country.
        return addressComponents.toString();
    }

    /**
     * Returns a two-element array such as ["country","political"], with the specific type first
     * and the category second.
     */
    private static JsonArray buildTypes(String type, String category) {
        JsonArray componentTypes = new JsonArray();
        componentTypes.add(new JsonPrimitive(type));
        componentTypes.add(new JsonPrimitive(category));
        return componentTypes;
    }


}
