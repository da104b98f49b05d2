/*
 * Drives the registration photo screen by switching between a live camera state and a preview
 * state that shows the captured image. Button clicks go to the RegistrationController held in tag.
 * showCapturedPhoto switches to the preview state and onRetake switches back to the camera, and
 * inPreviewMode records which state is showing. The casts require tag to be both a
 * RegistrationController and a BaseActivity, and context to be both a RegistrationController and
 * an Activity.
 */
package com.selbevan.views;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selbevan.controllers.RegistrationController;
import com.selbevan.fragments.CameraFragment;
import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.BitmapUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RegistrationView extends BaseLayoutView {

    ImageView capturedImage;
    Button takePhotoButton;
    Button retakeButton;
    Button submitButton;
    TextView instructionText;

    LinearLayout buttonsLayout;
    RelativeLayout cameraMask;
    RelativeLayout faceAlert;

    /**
     * True from showCapturedPhoto until onRetake, and read through getInPreviewMode.
     */
    boolean inPreviewMode;

    CameraFragment cameraFragment;

    ImageView closeButton;

    public RegistrationView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        // Looks up the camera fragment and every view, and binds the click handlers. All other
        // methods use the fields assigned here, so they depend on this having run first.
        cameraFragment = (CameraFragment)
                (((RegistrationController) tag)
                        .getFragmentManager()
                        .findFragmentById(R.id.fragmentCamera));


        capturedImage = (ImageView) view.findViewById(R.id.capturedImage);
        takePhotoButton = (Button) view.findViewById(R.id.btnTakePhoto);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTakePhoto(v);
            }
        });

        buttonsLayout = (LinearLayout) view.findViewById(R.id.layoutButtons);
        retakeButton = (Button) view.findViewById(R.id.btnRetake);
        retakeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRetake(v);
            }
        });

        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        instructionText = (TextView) view.findViewById(R.id.labelStepInstruction);

        closeButton = (ImageView) view.findViewById(R.id.btnCross);

        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RegistrationController) tag).cancelRegistration();
                    }
                }
        );

        // Only the face-recognition flow relabels the submit button; in other flows it keeps the
        // label from the layout.
        if (((RegistrationController) tag).isFaceRecognitionFlow()) {
            submitButton.setText(R.string.next);
        }

        cameraMask = (RelativeLayout) view.findViewById(R.id.camera_mask);
        faceAlert = (RelativeLayout) view.findViewById(R.id.faceDetectedAlert);
        // Must run after cameraMask is looked up, because adjustCameraMask replaces its layout
        // params.
        adjustCameraMask();
    }

    /**
     * On screens that the Utils check reports as at most 800 high, the mask fills the space
     * between the title bar and the container. It gets margins of 2 px above and 25 px below, and
     * its overlay text shrinks to 10 sp. Other screens keep the values from the layout.
     */
    private void adjustCameraMask() {
        if (Utils.isScreenHeightAtMost800()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 2, 0, 25);
            lp.addRule(RelativeLayout.BELOW, R.id.titleBar);

            lp.addRule(RelativeLayout.ABOVE, R.id.container);
            cameraMask.setLayoutParams(lp);

            android.widget.TextView floatText = (android.widget.TextView) cameraMask.findViewById(R.id.imgCameraText);
            floatText.setTextSize(10);
        }
    }

    protected void onSubmit() {
        ((RegistrationController)tag).submitPhoto();
    }

    /**
     * Clears previously recorded files before capturing. Disabling the button blocks further taps
     * until onRetake enables it again. The controller is then told, with a null argument, that an
     * image was captured.
     */
    protected void onTakePhoto(View v) {
        Utils.clearRecordedFiles(context);
        cameraFragment.takePicture();

        disableTakePhoto();

        ((RegistrationController) context).onImageCaptured(null);
    }

    /**
     * Returns to the camera state: resumes and shows the camera fragment, restores the take-photo
     * button, hides the preview controls and face alert, and asks the controller to retake.
     * Fragment errors are logged rather than thrown, so the rest of the reset still runs.
     */
    public void onRetake(View view) {
        Utils.clearRecordedFiles(context);
        inPreviewMode = false;
        instructionText.setText(getResources().getString(R.string.profile_photo_instruction));
        try {
            cameraFragment.onResume();
            FragmentTransaction ft = ((BaseActivity) tag)
                    .getFragmentManager().beginTransaction();
            ft.show(cameraFragment);
            ft.commit();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
        // The mask reappears 500 ms later. The Timer fires on its own thread, so the visibility
        // change is posted to the UI thread, and cancel inside run ends the Timer thread after
        // this single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        cameraMask.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 500);
        takePhotoButton.setEnabled(true);
        takePhotoButton.setBackgroundResource(R.drawable.shape_button_submit);
        takePhotoButton.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        capturedImage.setVisibility(View.GONE);
        faceAlert.setVisibility(View.GONE);
        ((RegistrationController) tag).retakePhoto();
    }

    /**
     * Switches to the preview state. It hides the camera, picks the step instruction for the
     * current flow, shows the retake and submit buttons with the decoded image, gates submit on
     * face detection, and logs photo verification as completed.
     */
    public void showCapturedPhoto() {
        inPreviewMode = true;
        hideCameraFragment();
        if (((RegistrationController) tag).isFaceRecognitionFlow())
            instructionText.setText(getResources().getString(R.string.step_2_of_4_info));
        else instructionText.setText(getResources().getString(R.string.step_2_info));

        cameraMask.setVisibility(View.GONE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        capturedImage.setVisibility(View.VISIBLE);
        showCapturedImage();
        updateSubmitState();
        EventLogger.getInstance().log(AppConstants.EventCategory.Application,
                getContext().getString(R.string.log_photo_verification),
                getContext().getString(R.string.log_completed));
    }

    /**
     * Submit is enabled only when the controller reports a face. Otherwise the face alert is shown
     * and the button gets the disabled background.
     */
    private void updateSubmitState() {
        boolean faceFound = ((RegistrationController) tag).isFaceFound();
        faceAlert.setVisibility(faceFound ? View.GONE : View.VISIBLE);

        submitButton.setEnabled(faceFound);
        submitButton.setBackgroundResource(
                faceFound ? R.drawable.selector_button_submit : R.drawable.shape_button_submit_disabled);
    }

    /**
     * Pauses the camera and hides its fragment. commitAllowingStateLoss lets the hide go through
     * even after the activity state has been saved, and any other error is logged.
     */
    private void hideCameraFragment() {
        cameraFragment.onPause();
        retakeButton.setEnabled(true);
        retakeButton.setBackgroundResource(R.drawable.selector_button_record_again);
        try {
            FragmentTransaction ft = ((BaseActivity) tag)
                    .getFragmentManager().beginTransaction();
            ft.hide(cameraFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    /**
     * If decoding or fetching the image fails, the error is logged and the image view keeps its
     * previous content.
     */
    private void showCapturedImage() {
        try {
            Bitmap image = BitmapUtils.decodeBitmap(
                    ((RegistrationController) tag).getCapturedImage());
            capturedImage.setImageBitmap(image);
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_registration;
    }

    public boolean getInPreviewMode() {
        return inPreviewMode;
    }


    /**
     * Called on capture. The button stays disabled until onRetake enables it again.
     */
    public void disableTakePhoto() {
        takePhotoButton.setEnabled(false);
        takePhotoButton.setBackgroundResource(R.drawable.shape_button_submit_disabled);

        instructionText.setText(getResources().getString(R.string.registration_image_captured));
    }
}
