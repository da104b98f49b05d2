package com.selbevan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.selbevan.SelbevanApplication;
import com.selbevan.services.background.AlarmLocationUpdateService;

import java.util.Locale;

/**
 * What the app reports and checks about the device it runs on.
 */
public class DeviceUtils {

    public static JsonObject getDeviceInfo(Context context) {
        JsonObject info = new JsonObject();
        info.addProperty("manufacturer", Build.MANUFACTURER);
        info.addProperty("model", getDeviceModel());
        info.addProperty("os", "Android");
        info.addProperty("os_version", getOsVersion());
        info.addProperty("app_version", getAppVersion(context));
        info.addProperty("language", getLanguage());
        return info;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersion() {
        return "Android " + getOsVersion();
    }

    public static String getLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    // the app's version name; without a context, the application's
    public static String getAppVersion(Context context) {
        return getVersionName(context != null ? context : SelbevanApplication.getInstance());
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    // version name and build number
    public static String getFullVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName + " (" + info.versionCode + ")" : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logException("DeviceUtils", e);
            return null;
        }
    }

    // Location.isFromMockProvider() exists from API 18
    public static boolean canDetectMockProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isMockProviderApiAvailable() {
        return canDetectMockProvider();
    }

    public static boolean isMockProviderSupported() {
        return canDetectMockProvider();
    }

    // installed apps requesting ACCESS_MOCK_LOCATION are checked where the platform can flag mock fixes
    public static boolean isMockAppCheckEnabled() {
        return canDetectMockProvider();
    }

    // the "allow mock locations" developer setting
    public static boolean isMockLocationEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    public static boolean isMockLocationSettingEnabled(Context context) {
        return isMockLocationEnabled(context);
    }

    public static boolean isBatteryOptimizationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!isBatteryOptimizationSupported()) return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isPhoneCallActive(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    // a video call that arrives during a check-in waits while the phone is busy with a call
    public static boolean shouldDeferVideoCall(Context context) {
        return isPhoneCallActive(context);
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        activity.getWindow().setAttributes(params);
    }

    // a location asked for by push: the background location update runs now
    public static void requestLocation(Context context, String requestedAt) {
        Intent intent = new Intent(context, AlarmLocationUpdateService.class);
        intent.putExtra("requested_at", requestedAt);
        context.startService(intent);
    }
}
