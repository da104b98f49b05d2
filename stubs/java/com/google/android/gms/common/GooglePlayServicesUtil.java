// Stand-in for Google Play services' GooglePlayServicesUtil (not served here): the availability check of GoogleApiAvailability.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
