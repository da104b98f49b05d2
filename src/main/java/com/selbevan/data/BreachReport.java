/*
 * Records one geofence breach as a snapshot of a LocationRecord, device details and the geofence
 * that was crossed, and serialises it to the JSON body sent for that breach. The three-argument
 * constructor fills every field from its inputs. toJson then reads those fields back, re-parsing
 * the stored device-info and address strings into JSON. The no-argument constructor plus setters
 * allow a report to be filled field by field instead.
 */
package com.selbevan.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.selbevan.managers.CheckInManager;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;
import com.tenpearls.android.utils.JsonUtils;

import java.util.Date;

public class BreachReport extends ParsableResponse {

    private double accuracy;
    private String addressComponents;
    private double altitude;
    private String breachDateTime;
    /**
     * Boxed Double, so it stays null on a report built with the no-argument constructor until
     * setDeviceBreachId is called.
     */
    private Double deviceBreachId;
    private String deviceInfo;
    private double direction;
    private String geofenceId;
    private boolean realLocation;
    private double latitude;
    private double longitude;
    private String location;
    private int inaccuracy;
    private double velocity;
    private int breachType;
    private String deviceDateTime;


    public BreachReport() {
    }

    /**
     * breachDateTime is taken from the clock when the report is built, while deviceDateTime is
     * copied from the record, so the two can differ if the record is older than the report.
     */
    public BreachReport(Context context, Geofence geofence, LocationRecord record) {
        accuracy = record.getAccuracy();
        addressComponents = record.getAddressComponents();
        altitude = record.getAltitude();
        breachDateTime = DateUtils.getCurrentDateTime();
        deviceBreachId = CheckInManager.getInstance().generateReferenceId(5);
        // Stored as a string and parsed back into an object by toJson, so it must hold valid JSON
        // object text.
        deviceInfo = DeviceUtils.getDeviceInfo(context).toString();
        direction = record.getBearing();
        geofenceId = geofence.getId();
        // The value is the negation of the geofence's loitering flag, not something read from the
        // location record.
        realLocation = ! geofence.isLoiteringEnabled();
        latitude = record.getLatitude();
        longitude = record.getLongitude();
        location = record.getLocation();
        // Mock-provider status of the record; toJson sends it as is_fake_location.
        fakeLocation = record.isFromMockProvider();
        inaccuracy = 0;
        velocity = record.getSpeed();
        deviceDateTime = record.getDeviceDateTime();
    }

    /**
     * Coordinates, speed, bearing and accuracy are sent as strings via String.valueOf, e.g.
     * latitude 51.5 becomes "51.5", while the flag and counters are sent as numbers.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("latitude", String.valueOf(latitude));
        json.addProperty("longitude", String.valueOf(longitude));
        json.addProperty("altitude", String.valueOf(altitude));
        json.addProperty("velocity", String.valueOf(velocity));
        json.addProperty("direction", String.valueOf(direction));
        json.addProperty("accuracy", String.valueOf(accuracy));
        json.addProperty("location", location);
        // The boolean is sent as an integer: true becomes 1 and false becomes 0.
        json.addProperty("is_fake_location", fakeLocation?1:0);
        json.add("device_info", JsonUtils.parseObject(deviceInfo));
        // The address_components key is left out entirely when no address was captured, instead of
        // being sent empty.
        if(addressComponents!=null && ! TextUtils.isEmpty(addressComponents)) {
            json.add("address_components", JsonUtils.parseJsonArray(addressComponents));
        }
        json.addProperty("geofence_id", geofenceId);
        // The pattern must match the text DateUtils.getCurrentDateTime produced in the
        // constructor, since breachDateTime is parsed back here.
        Date breachDate = DateUtils.toDate(breachDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
        // The offset is recomputed against the current time on every toJson call, so serialising
        // the same report twice can give two different offsets.
        long offset = DateUtils.getDifference(DateUtils.getCurrentDate(), breachDate);
        json.addProperty("offset", offset);
        json.addProperty("breach_datetime", breachDateTime);
        // Sent as the literal 0, independent of the inaccuracy field.
        json.addProperty("is_inaccurate", 0);
        json.addProperty("device_breach_id",  deviceBreachId);
        json.addProperty("device_date_time", deviceDateTime);
        return json;
    }

    /**
     * Reports are built locally and only serialised, so parse leaves every field as it was.
     */
    @Override
    public void parse(String jsonString) {

    }

    public void setBreachType(int breachType) {
        this.breachType = breachType;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public String getAddressComponents() {
        return addressComponents;
    }

    public void setAddressComponents(String addressComponents) {
        this.addressComponents = addressComponents;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public String getBreachDateTime() {
        return breachDateTime;
    }

    public void setBreachDateTime(String breachDateTime) {
        this.breachDateTime = breachDateTime;
    }

    public void setDeviceBreachId(Double deviceBreachId) {
        this.deviceBreachId = deviceBreachId;
    }

    public Double getDeviceBreachId() {
        return deviceBreachId;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public double getDirection() {
        return direction;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public boolean isRealLocation() {
        return realLocation;
    }

    public void setRealLocation(boolean realLocation) {
        this.realLocation = realLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getInaccuracy() {
        return inaccuracy;
    }

    public void setInaccuracy(int inaccuracy) {
        this.inaccuracy = inaccuracy;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public String getDeviceDateTime() {
        return deviceDateTime;
    }

    public void setDeviceDateTime(String deviceDateTime) {
        this.deviceDateTime = deviceDateTime;
    }

    public void setFakeLocation(boolean fakeLocation){
        this.fakeLocation = fakeLocation;
    }

    /**
     * Set by the constructor and setFakeLocation, and read by toJson.
     */
    private boolean fakeLocation;
    public boolean isFakeLocation(){
        return this.fakeLocation;
    }
}
