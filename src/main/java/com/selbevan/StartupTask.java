package com.selbevan;

import android.os.AsyncTask;
import android.os.Build;

import com.selbevan.callbacks.ToggleListener;

import java.io.File;

/**
 * The startup check: reports whether the device is rooted (a build signed with test keys, or an su binary).
 */
public class StartupTask extends AsyncTask<Integer, Void, Boolean> {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    private ToggleListener listener;

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean rooted) {
        if (listener != null) listener.onToggle(rooted);
    }
}
