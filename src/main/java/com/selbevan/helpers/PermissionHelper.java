package com.selbevan.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.prod.R;
import com.selbevan.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks. With a callback, the permissions are checked at once: the first one missing is
 * reported to onPermissionDenied(permission), otherwise onPermissionsGranted() says all are granted.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE = 1;

    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    // the camera and the microphone (check-in recording, video call)
    public PermissionHelper(Context context, PermissionCallbacks callbacks) {
        // Only checks the permissions and asks the user for none.
        this(context, callbacks, false, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    // request: also asks the user for the missing permissions
    public PermissionHelper(Context context, PermissionCallbacks callbacks, boolean request, String... permissions) {
        this.context = context;
        // The check runs inside the constructor, so a callback has fired before it returns.
        List<String> denied = getDenied(context, permissions);
        if (denied.isEmpty()) {
            callbacks.onPermissionsGranted();
            return;
        }
        if (request && context instanceof Activity) {
            // Only an Activity can ask. The answer arrives in that activity's
            // onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[denied.size()]), REQUEST_CODE);
        }
        // Denied is reported even while the request dialog shows, so a grant is seen only by
        // checking again later.
        callbacks.onPermissionDenied(denied.get(0));
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areAllGranted(Context context, String[] permissions) {
        // An empty array counts as all granted.
        return getDenied(context, permissions).isEmpty();
    }

    // the labels of the denied permissions, comma separated
    public static String getDeniedLabels(Context context, String[] permissions) {
        PackageManager packageManager = context.getPackageManager();
        List<String> labels = new ArrayList<>();
        for (String permission : getDenied(context, permissions)) {
            try {
                labels.add(packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString());
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown permission falls back to its last name segment, e.g.
                // android.permission.CAMERA becomes CAMERA.
                labels.add(permission.substring(permission.lastIndexOf('.') + 1));
            }
        }
        // Empty when every permission is granted.
        return TextUtils.join(", ", labels);
    }

    // why a permission is needed, with the way to the app's settings where it can be granted
    public static void showRationale(final Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openAppSettings(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static List<String> getDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
