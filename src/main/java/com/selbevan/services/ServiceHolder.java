/*
 * Creates one instance of each of the eight API services with the same context and exposes them as
 * public fields, so callers reach every endpoint through a single object.
 */
package com.selbevan.services;

import android.content.Context;

/**
 * Holder of all available services
 **/
public class ServiceHolder {
    public AuthService auth;
    public CheckinService checkin;
    public LocationService location;
    public UserService user;
    public PinService pin;
    public GeofenceService geofence;
    public VideoCallService videoCall;
    public QuestionnaireService questionnaire;

    public ServiceHolder(Context context) {
        auth = new AuthService(context);
        checkin = new CheckinService(context);
        location = new LocationService(context);
        user = new UserService(context);
        pin = new PinService(context);
        geofence = new GeofenceService(context);
        videoCall = new VideoCallService(context);
        questionnaire = new QuestionnaireService(context);
    }
}
