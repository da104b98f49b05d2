package com.selbevan.services.parsers;

import com.selbevan.data.Geofence;

/**
 * Reads the geofences listed in "result"
 **/
public class GeofenceResponseParser extends ListResponseParser<Geofence> {

    public GeofenceResponseParser() {
        super(Geofence::new);
    }
}
