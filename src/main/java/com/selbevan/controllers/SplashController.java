/*
 * Runs the splash screen that gates app start on a fixed list of runtime permissions and then on a
 * device check. onCreate requests any missing permissions. If any is denied,
 * onRequestPermissionsResult shows a dialog that cannot be cancelled and sends the user to app
 * settings. Each onResume checks the grants again: when all are granted it closes that dialog and,
 * after 250 ms, runs the startup task, but only if this activity is the root of its task. The
 * task's result either shows a rooted-device error or opens the login screen, passing on the
 * received_videocall flag.
 */
package com.selbevan.controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.selbevan.StartupTask;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.prod.R;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.Utils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.SplashView;
import com.tenpearls.android.base.activity.BaseActivity;

import java.util.ArrayList;

@Instrumented
public class SplashController extends BaseController {

    /**
     * The same array is used to request, to check and to build the denied-labels message, so all
     * three stay in step when an entry is added or removed.
     */
    String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stays null until the first denial. It is kept so onResume can close it or update its message
     * after the user comes back from settings.
     */
    AlertDialog permissionDialog;

    @Override
    public BaseLayoutView createScreen(BaseActivity baseActivity) {
        return new SplashView(baseActivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((SplashView)screen).setViewIfDialogIsOpen(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks only when at least one permission is missing. Request code 1 must match case 1 in
        // onRequestPermissionsResult, or a denial would never show the dialog.
        if(!PermissionHelper.areAllGranted(this, requiredPermissions)){
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs again after the system permission prompt and after a return from app
        // settings, so grants are checked here rather than only in the result callback.
        if (PermissionHelper.areAllGranted(this, requiredPermissions)) {
            if(permissionDialog != null){
                permissionDialog.dismiss();
            }
            startAfterDelay();
        }

        // The dialog is closed above only when every permission is granted. While some are still
        // denied, the message is rebuilt so it lists only the permissions still missing after the
        // user's changes in settings.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.setMessage(getPermissionMessage());
        }
    }

    private void startAfterDelay() {
        // A Handler made without arguments posts to the current thread's looper. Called from
        // onResume, startIfTaskRoot therefore runs on the UI thread 250 ms later.
        Handler h = new Handler();
        h.postDelayed(() -> startIfTaskRoot(),250);
    }

    /**
     * This runs the startup task asynchronously.
     * A rooted device gets an error dialog, otherwise the login screen is opened.
     */
    private void runStartupTask() {
        StartupTask startupTask = new StartupTask();
        AsyncTaskInstrumentation.execute(startupTask, 0, 0, 0);
        startupTask.setListener(isRooted -> {
            if (isRooted) {
                showRootedDeviceError();
            } else {
                Intent intent = new Intent(SplashController.this, LoginController.class);
                // Forwards the incoming-call flag to the login screen, with false when the splash
                // intent does not carry it.
                intent.putExtra("received_videocall",getIntent().getBooleanExtra("received_videocall",false));
                startActivity(intent);
                // Finishing the splash means Back from the login screen does not return here.
                finish();
            }
        });
    }

    // Shows the rooted device error; closing it finishes the screen
    private void showRootedDeviceError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(SplashController.this);
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getResources().getString(R.string.ok));
        builder.setButtons(strings);
        builder.setTitle(getResources().getString(R.string.rooted_device_error_title));
        builder.setCanceledOnTouchOutside(false);
        builder.setMessage(getResources().getString(R.string.rooted_device_error_message));
        builder.show();
        // Index 0 is the single OK button added above. Tapping it and dismissing the dialog both
        // go to the same close handler.
        builder.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog dialog, View view, int position) {
                SplashController.this.onRootedDeviceErrorClosed();
            }

            @Override
            public void dismiss() {
                SplashController.this.onRootedDeviceErrorClosed();
            }
        });
    }

    private void onRootedDeviceErrorClosed(){
        ((SplashView)screen).setViewIfDialogIsOpen(false);

        finish();
    }

    private void startIfTaskRoot() {
        // When the activity was started on top of an existing task rather than as its root, it
        // only finishes, and the startup task is not run a second time.
        if (isTaskRoot()) {
            runStartupTask();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Any single denied result turns this false. An empty grantResults array leaves it
                // true, so no dialog is shown for an interrupted request.
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
                if (!granted) {
                    showPermissionDialog();
                }
            default:
        }
    }

    private void showPermissionDialog() {
        // The positive button is created with a null listener and given its click handler in the
        // show callback, because the button exists only once the dialog is shown. A listener set
        // that way opens settings without the dialog closing itself. setCancelable(false) stops
        // Back from closing it.
        permissionDialog = new AlertDialog.Builder(this).setTitle(R.string.permission_req)
                .setMessage(getPermissionMessage())
                .setPositiveButton(getString(R.string.goto_settings), null).setCancelable(false).create();
        permissionDialog.setOnShowListener(dialogInterface -> {
            Button button = permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(view -> Utils.openAppSettings(SplashController.this));
        });
        permissionDialog.show();
    }

    private String getPermissionMessage() {
        // The labels of still-denied permissions, combined into one string by the helper, are put
        // into the permission_message format string.
        String combinedLabels = PermissionHelper.getDeniedLabels(SplashController.this, requiredPermissions);
        return String.format(getString(R.string.permission_message), combinedLabels);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "SplashController";
    }

    @Override
    protected boolean shouldTrackLocation() {
        return false;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }
}
