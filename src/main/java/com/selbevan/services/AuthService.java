/*
 * Builds JSON bodies for sign-in, push-device registration and logout, and hands each one to the
 * inherited sendPost. That call queues the request and reports the parsed result to the listener.
 * Sign-in clears the session first and fills a UserProfile from the reply.
 */
package com.selbevan.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.UserProfile;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;

public class AuthService extends BaseService {

    public AuthService(Context context) {
        super(context);
    }

    public void signIn(String pinCode, String phoneNumber, ApiListener listener) {
        // The stored session is cleared before the request is sent, so it is already empty if
        // sign-in fails.
        SessionManager.getInstance().clearSession();
        JsonObject rootObj = new JsonObject();
        rootObj.addProperty("pin_code", pinCode);
        rootObj.addProperty("phone_number", phoneNumber);
        // On an emulator the session's push token is not read, and a fixed literal is sent under
        // the same key.
        if (!Utils.isEmulator()) {
            rootObj.addProperty("device_push_token", SessionManager.getInstance().getPushToken());
        } else {
            rootObj.addProperty("device_push_token", "000000000100000000");
        }
        rootObj.addProperty("device_type", "android");
        sendPost("signin", null, rootObj.toString(), listener, new UserProfile());
    }

    @SuppressWarnings("unchecked")
    public <T> void registerDevice(String pushToken, ApiListener listener) {
        JsonObject rootObj = new JsonObject();
        // The user id is read from the current session's user and sent as a string.
        rootObj.addProperty("user_id", String.valueOf(SessionManager.getInstance().getUser().getUserId()));
        rootObj.addProperty("device_push_token", pushToken);
        rootObj.addProperty("device_type", "android");

        sendPost("device/register", null, rootObj.toString(), listener, new FieldResponseParser<T>(null));
    }

    @SuppressWarnings("unchecked")
    public <T> void logout(ApiListener callback) {
        // Logout posts an empty JSON object, "{}", as its body.
        sendPost("logout", null, new JsonObject().toString(), callback, new FieldResponseParser<T>(null));
    }

}
