/*
 * A location sample that is filled from a platform Location, passed between components as a
 * Parcelable, and turned into the JSON the app sends. updateFrom copies the fix and stamps the
 * device time; the Parcel constructor and writeToParcel move every field in one shared order;
 * toJsonObject builds the payload and adds mock-location and device details only when a Context
 * can be found. Address components are kept as a raw JSON string and parsed only at export.
 */
package com.selbevan.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbevan.SelbevanApplication;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.MockAppChecker;
import com.tenpearls.android.utils.StringUtils;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Date;

public class LocationRecord extends ParsableResponse implements Parcelable {

    private boolean fromMockProvider;
    private double latitude, longitude, altitude, bearing, speed, accuracy = 0.0;
    private String location, provider, addressComponents;
    private long time;

    /**
     * Device-side time string for the sample; set at construction and set again on each updateFrom
     * with a non-null location.
     */
    private String deviceDateTime;


    public LocationRecord() {
        this.deviceDateTime = DateUtils.getCurrentDateTime();
    }

    /**
     * A null location leaves every field as it was; when the platform mock flag is unavailable and
     * context is null, fromMockProvider keeps its previous value.
     */
    @SuppressLint("NewApi")
    public void updateFrom(Location location, Context context) {
        if (location == null) {
            return;
        }

        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        bearing = location.getBearing();
        speed = location.getSpeed();
        accuracy = location.getAccuracy();
        time = location.getTime();

        // Where the platform flag is unavailable, fall back to the device's mock-location check
        if (DeviceUtils.isMockProviderApiAvailable()) {
            fromMockProvider = location.isFromMockProvider();
        } else if (context != null) {
            fromMockProvider = DeviceUtils.isMockLocationSettingEnabled(context);
        }
        // An ExtendedLocation carries its own device time, which is kept instead of the time of
        // this call.
        if (location instanceof ExtendedLocation) {
            deviceDateTime = ((ExtendedLocation)location).getDeviceDateTime();
        } else {
            deviceDateTime = DateUtils.getCurrentDateTime();
        }

    }




    @Override
    public void parse(String string) {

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

    public double getAltitude() {
        return altitude;
    }


    public double getBearing() {
        return bearing;
    }


    public double getSpeed() {
        return speed;
    }



    /**
     * Stores "" back into the field when StringUtils.isEmpty accepts it, so the normalized value
     * is also what gets parcelled and exported.
     */
    public String getLocation() {
        if (StringUtils.isEmpty(location)) {
            location = "";
        }
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddressComponents() {
        if (StringUtils.isEmpty(addressComponents)) {
            addressComponents = "";
        }
        return addressComponents;
    }

    public void setAddressComponents(String addressComponents) {
        this.addressComponents = addressComponents;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isFromMockProvider() {
        return fromMockProvider;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDeviceDateTime() {
        return deviceDateTime;
    }

    /**
     * Reports only provider, coordinates, accuracy and the fix time converted to UTC; altitude,
     * speed and addresses are left out.
     */
    @Override
    public String toString() {
        return "Provider:" + getProvider() + ", " + "Latitude:" + latitude + ", " + "Longitude:" + longitude + ", " + "Accuracy:" + accuracy + ", " + "Time(utc):" + DateUtils.toUtcString(new Date(time));
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * place without the other shifts every field read after it.
     */
    protected LocationRecord(Parcel in) {
        fromMockProvider = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        bearing = in.readDouble();
        speed = in.readDouble();
        accuracy = in.readDouble();
        location = in.readString();
        provider = in.readString();
        addressComponents = in.readString();
        time = in.readLong();
        deviceDateTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as one byte, 1 or 0, matching the "byte != 0" read in the Parcel
        // constructor.
        dest.writeByte((byte) (fromMockProvider ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(bearing);
        dest.writeDouble(speed);
        dest.writeDouble(accuracy);
        dest.writeString(location);
        dest.writeString(provider);
        dest.writeString(addressComponents);
        dest.writeLong(time);
        dest.writeString(deviceDateTime);
    }

    public static final Creator<LocationRecord> CREATOR = new Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel in) {
            return new LocationRecord(in);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };



    /**
     * With no context passed, it falls back to the current controller and then to the UAirship
     * application context; if both are absent the mock and device fields are left out. Numbers are
     * written as strings, e.g. latitude 51.5 becomes "51.5".
     */
    public JsonObject toJsonObject(Context context) {

        if (context == null) {
            if (null == SelbevanApplication.getCurrentController()) {
                context = UAirship.getApplicationContext();
            } else {
                context = SelbevanApplication.getCurrentController();
            }
        }
        JsonObject jsonObject = new JsonObject();

        JsonArray addressComponentsArray = parseAddressComponents(addressComponents);

        jsonObject.addProperty("latitude", String.valueOf(latitude));
        jsonObject.addProperty("longitude", String.valueOf(longitude));
        jsonObject.addProperty("altitude", String.valueOf(altitude));
        jsonObject.addProperty("velocity", String.valueOf(speed));
        jsonObject.addProperty("direction", String.valueOf(bearing));
        jsonObject.addProperty("accuracy", String.valueOf(accuracy));
        jsonObject.addProperty("device_date_time", deviceDateTime);
        jsonObject.addProperty("location", location);
        if (context != null) {
            jsonObject.addProperty("is_fake_location", fromMockProvider ? 1 : 0);
            // Reported as 1 only when the mock-provider API is available and MockAppChecker finds
            // such apps; where the API is unavailable it is always 0.
            jsonObject.addProperty("mock_location_apps_installed", (DeviceUtils.isMockProviderApiAvailable() && MockAppChecker.hasMockLocationApps(context)) ? 1 : 0);
            jsonObject.add("device_info", DeviceUtils.getDeviceInfo(context));
        }



        // The key is left out, not written as null, when addresses are empty or are not a JSON
        // array.
        if (addressComponentsArray != null) {
            jsonObject.add("address_components", addressComponentsArray);
        }
        return jsonObject;
    }

    /**
     * Wraps the payload under a single "location" key, e.g. {"location":{"latitude":"..."}}.
     */
    public JsonObject toLocationJson(Context context) {
        JsonObject jsonObject = new JsonObject();
        JsonObject object = toJsonObject(context);
        jsonObject.add("location", object);


        return jsonObject;
    }

    /**
     * Returns null for an empty string, a JSON null, unparsable text, or any value that isn't an
     * array, since getAsJsonArray throws for non-arrays and the catch absorbs it; e.g. "[]" gives
     * an empty array but "{}" gives null.
     */
    public JsonArray parseAddressComponents(String addressComponents) {
        try {
            if (StringUtils.isEmpty(addressComponents)) {
                return null;
            }

            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(addressComponents);
            if (element instanceof com.google.gson.JsonNull) {
                return null;
            }
            return element.getAsJsonArray();
        } catch (Exception ex) {
            // Malformed address data is treated as absent
        }
        return null;
    }


    /**
     * Bounds are inclusive: latitude 90 and longitude -180 pass, latitude 90.5 fails; a record
     * never filled, at 0,0, also counts as valid.
     */
    public boolean isValid() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /**
     * Converts each record with the same context and keeps list order; an empty list yields an
     * empty array.
     */
    public static JsonArray toJsonArray(Context context, ArrayList<LocationRecord> locationRecords) {
        JsonArray jsonArray = new JsonArray();
        for (LocationRecord locationRecord : locationRecords) {
            JsonObject locationJsonObject = locationRecord.toJsonObject(context);
            jsonArray.add(locationJsonObject);
        }
        return jsonArray;
    }
}
