package com.selbevan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds installed apps (other than this one) that request the permission to mock locations.
 */
public class MockAppChecker {

    private static final String MOCK_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";

    // fills mockApps with the mock-location apps; true when there is any
    public static boolean findMockApps(Context context, List<ApplicationInfo> mockApps) {
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo app : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (isMockApp(context, app.packageName)) {
                mockApps.add(app);
            }
        }
        return !mockApps.isEmpty();
    }

    public static boolean hasMockApps(Context context) {
        return findMockApps(context, new ArrayList<ApplicationInfo>());
    }

    public static boolean hasMockLocationApps(Context context) {
        return hasMockApps(context);
    }

    public static boolean isMockApp(Context context, String packageName) {
        if (packageName == null || packageName.equals(context.getPackageName())) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) return false;
            for (String permission : info.requestedPermissions) {
                if (MOCK_LOCATION_PERMISSION.equals(permission)) return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logException("MockAppChecker", e);
        }
        return false;
    }
}
