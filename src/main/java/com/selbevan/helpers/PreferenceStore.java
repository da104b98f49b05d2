package com.selbevan.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.selbevan.SelbevanApplication;
import com.selbevan.data.ExtendedLocation;
import com.selbevan.types.AppConstants;
import com.selbevan.util.CryptoHelper;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;

/**
 * Static access to the application's default SharedPreferences. Writes use apply(), so they are
 * visible in memory at once and reach disk asynchronously.
 */
public class PreferenceStore {
    /**
     * Encrypt value before storing it in shared preferences
     *
     * @param key   name
     * @param value value
     */
    public static void putEncryptedString(String key, String value) {
        try {
            value = CryptoHelper.getInstance().encrypt(value);
        } catch (Exception e) {
            // An encryption failure is rethrown, so a value is never stored unencrypted.
            throw new IllegalStateException("could not encrypt " + key, e);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Store value as Boolean value in shared preferences
     *
     * @param key   name
     * @param value value
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Get saved encrypted value from shared preferences
     *
     * @param key name
     */
    public static String getEncryptedString(String key) {
        // A missing key yields "", which is still passed to decrypt.
        String value = PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).getString(key, "");
        try {
            value = CryptoHelper.getInstance().decrypt(value);
        } catch (Exception e) {
            // If decryption throws, the raw stored string is returned unchanged.
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get saved long value from shared preferences against specific name
     *
     * @param key          name of value has to be fetched from  shared preference against this key
     * @param defaultValue default value
     */
    public static long getLong(String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).getLong(key, defaultValue);
    }

    /**
     * Store value as Long value in shared preferences
     *
     * @param key   name
     * @param value value
     */
    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Get saved boolean value from shared preferences against specific name
     *
     * @param key          name of value has to be fetched from  shared preference against this key
     * @param defaultValue default value
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(SelbevanApplication.getInstance()).getBoolean(key, defaultValue);
    }

    /**
     * Store location values in shared preferences
     *
     * @param context  context
     * @param location location
     */
    public static void saveLocation(Context context, Location location) {
        // The given context's default preferences are the same file the other methods use through
        // the application.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("accuracy", location.getAccuracy());
        editor.putFloat("altitude", (float) location.getAltitude());
        // Doubles are narrowed to float. Near 122.08 degrees adjacent floats are about 7.6e-6
        // degrees apart, just under a metre.
        editor.putFloat("latitude", (float) location.getLatitude());
        editor.putFloat("longitude", (float) location.getLongitude());
        editor.putString("provider", location.getProvider());
        editor.putLong("time", location.getTime());
        editor.putFloat("speed", location.getSpeed());
        // Records the moment of saving; the fix's own time is kept under "time".
        editor.putString("device_date_time", DateUtils.currentDateTime());

        // Where the platform supports it, the fix itself reports whether it is mocked. Otherwise
        // the device-wide mock location setting is used.
        boolean isMockLocationSet = DeviceUtils.isMockProviderSupported() ?
                location.isFromMockProvider() : DeviceUtils.isMockLocationEnabled(context);
        editor.putBoolean("is_fake_location", isMockLocationSet);
        editor.apply();
    }

    /**
     * Load saved location values from shared preferences
     *
     * @param context context
     */
    public static Location loadLocation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved, the provider is FAKE_PROVIDER, every number is 0 and the mock flag
        // is false.
        ExtendedLocation locationEvent = new ExtendedLocation(preferences.getString("provider", AppConstants.LocationProvider.FAKE_PROVIDER.toString()));
        locationEvent.setAccuracy(preferences.getFloat("accuracy", 0.0f));
        locationEvent.setAltitude(preferences.getFloat("altitude", 0.0f));
        locationEvent.setLatitude(preferences.getFloat("latitude", 0.0f));
        locationEvent.setLongitude(preferences.getFloat("longitude", 0.0f));
        locationEvent.setTime(preferences.getLong("time", 0L));
        locationEvent.setSpeed(preferences.getFloat("speed", 0.0f));
        locationEvent.setMockFlag(preferences.getBoolean("is_fake_location", false));
        // An empty store still yields the current time here, unlike the 0 used for "time".
        locationEvent.setDeviceDateTime(preferences.getString("device_date_time", DateUtils.currentDateTime()));
        return locationEvent;
    }
}
