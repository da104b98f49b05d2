/*
 * Requests a PIN with a GET whose path carries the digits of the given phone number.
 */
package com.selbevan.services;

import android.content.Context;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.services.parsers.FieldResponseParser;

/**
 * Abstraction for communicating with the pin capabilities of API servers
 **/
public class PinService extends BaseService {

    public PinService(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public <T> void requestPin(String currentPhoneNumber, ApiListener listener) {
        // Every run of non-digits is removed first, so "(555) 010-2323" gives
        // "user/pin/5550102323".
        String url = "user/pin/$phone_number".replace("$phone_number", currentPhoneNumber.replaceAll("\\D+", ""));
        sendGet(url, null, listener, new FieldResponseParser<T>(null));
    }


}
