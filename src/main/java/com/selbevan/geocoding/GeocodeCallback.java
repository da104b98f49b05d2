package com.selbevan.geocoding;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives ReverseGeocoder's result on the main thread: message 1 carries the "address", anything else means none.
 */
public class GeocodeCallback extends Handler {

    public interface Listener {
        void onAddress(Address address);
    }

    private Listener listener;

    public GeocodeCallback() {
        super(Looper.getMainLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (listener == null) return;
        listener.onAddress(msg.what == 1 ? (Address) msg.getData().getParcelable("address") : null);
    }
}
