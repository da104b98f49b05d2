package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.selbevan.data.Geofence;

import java.util.ArrayList;

/**
 * Reads the geofences listed in "result"
 **/
public class GeofenceResponseParser extends ResponseParser<ArrayList<Geofence>> {

    private final ArrayList<Geofence> items = new ArrayList<>();

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonArray()) {
            Geofence geofence = new Geofence();
            geofence.parse2(element.toString());
            items.add(geofence);
        }
    }

    public ArrayList<Geofence> getItems() {
        return items;
    }
}
