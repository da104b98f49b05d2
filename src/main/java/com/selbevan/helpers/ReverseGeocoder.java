/*
 * Looks up a street address for a location on a new background thread and reports the outcome to a
 * Handler. The Geocoder asks for at most one result. The message's what is 1 with the Address
 * stored under "address" when one is found, and 0 otherwise.
 */
package com.selbevan.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder {

    public static void reverseGeocode(final Location location, final Context context, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                List<Address> addressList = null;
                Address address = null;

                try {
                    addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        address = addressList.get(0);
                        // The combined line is built here but never placed in the message; a
                        // non-null result only decides that what is 1.
                        result = address.getAddressLine(0) + ", " + address.getLocality();
                    }
                } catch (IOException ex) {
                    Log.e("CameraFragment", "Impossible to connect to Geocoder", ex);
                } finally {
                    Message msg = Message.obtain();
                    // sendToTarget delivers to this handler, so the message is handled on the
                    // handler's own thread rather than the worker thread.
                    msg.setTarget(handler);
                    if (result != null) {
                        msg.what = 1;
                        if (address != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("address", address);
                            msg.setData(bundle);
                        }
                    } else {
                        msg.what = 0;
                    }

                    msg.sendToTarget();

                }
            }
        }.start();
    }

}
