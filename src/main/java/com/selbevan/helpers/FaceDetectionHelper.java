/*
 * Filters a set of encoded images down to the ones that contain a face, returning at most three.
 * detectFaces() prefers the Play services Mobile Vision detector. It falls back to the platform
 * android.media.FaceDetector when Play services are missing or the Mobile Vision detector reports
 * it is not operational. detectFacesAsync() runs the same filtering on a new HandlerThread and
 * delivers the result on the UI thread through PagesListener. Each stage is reported through
 * EventLogger.
 */
package com.selbevan.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.selbevan.SelbevanApplication;
import com.selbevan.controllers.BaseController;
import com.selbevan.callbacks.PagesListener;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.BitmapUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.AppLog;

@Instrumented
public class FaceDetectionHelper {

    /**
     * The platform detector is asked for at most one face, and this array is reused by every
     * hasFace() call on the same instance.
     */
    private final int maxFaces = 1;
    private final FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];

    public FaceDetectionHelper() {

    }

    public SparseArray<byte[]> detectFaces(Context context, SparseArray<byte[]> images) {
        SparseArray<byte[]> output;

        // Log images count
        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_face_detection),
                context.getString(R.string.log_images_count) + images.size()
        );

        if (isPlayServicesAvailable(context)) {

            output = detectFacesWithMobileVision(context, images);
            // Null signals that Mobile Vision is not operational; an empty array means it ran and
            // found no faces, and in that case no fallback happens.
            if (output == null) {
                output = detectFacesNative(images);
            }

        } else {

            output = detectFacesNative(images);
        }

        return output;
    }

    private SparseArray<byte[]> detectFacesWithMobileVision(Context context, SparseArray<byte[]> images) {

        SparseArray<byte[]> output = new SparseArray<byte[]>();
        if (images == null || images.size() == 0) {
            return output;
        }

        // Tracking is turned off because every image is an independent still frame, not part of a
        // video stream.
        com.google.android.gms.vision.face.FaceDetector mobileVisionDetector = new com.google.android.gms.vision.face.FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setLandmarkType(1).build();

        if (!mobileVisionDetector.isOperational()) {
            AppLog.log(Log.DEBUG, "FaceDetectionHelper", "FaceDetection via Mobile Vision is not operational, reverting to native api.");
            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Application,
                    context.getString(R.string.log_face_detection),
                    context.getString(R.string.log_mobile_vision_api_not_available)
            );

            mobileVisionDetector.release();
            // Null rather than an empty array, so detectFaces() can tell unavailability apart from
            // finding no faces.
            return null;
        } else {
            AppLog.log(Log.DEBUG, "FaceDetectionHelper", "Detecting Via MobileVision Api");

            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Application,
                    context.getString(R.string.log_face_detection),
                    context.getString(R.string.log_detcting_mobvision_api)
            );

            for (int i = 0; i < images.size(); i++) {
                byte[] img = images.get(images.keyAt(i));
                Bitmap bitmap = decodeBitmap(img);
                if (bitmap == null) {
                    continue;
                }
                com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder()
                        .setBitmap(bitmap)
                        .build();

                SparseArray faces = mobileVisionDetector.detect(frame);
                if (faces.size() > 0) {
                    // Results are keyed by loop position i, not by the input key. Example: with
                    // input keys 5, 9 and 12 and faces in the last two, the output holds keys 1
                    // and 2.
                    output.put(i, BitmapUtils.toByteArray(frame.getBitmap()));
                }

                // Stops once three images with faces are collected; any remaining input images are
                // not examined.
                if (output.size() == 3) {
                    break;
                }
            }
            mobileVisionDetector.release();
            AppLog.log(Log.DEBUG, "FaceDetectionHelper", "Total Images-FaceDetected: " + output.size());
            AppLog.debug("Faces Detected: " + output.size());
            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Application,
                    context.getString(R.string.log_face_detection),
                    context.getString(R.string.log_faces_detected) + output.size()
            );
        }

        return output;
    }

    public void detectFacesAsync(final BaseController controller,
                                 final SparseArray<byte[]> images,
                                 final PagesListener listener) {

        // Each call starts its own thread, which quits itself after handing the result to the UI
        // thread.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();

        Handler threadHandler = new Handler(handlerThread.getLooper());
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The controller is passed as the Context, so detection and its logging use the
                // controller.
                final SparseArray<byte[]> finalImagesWithFace = detectFaces(controller, images);
                controller.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPagesLoaded(finalImagesWithFace);
                    }
                });
                // quitSafely lets messages already due on this looper run before it stops; the UI
                // callback itself is posted to the controller's UI thread.
                handlerThread.quitSafely();
            }
        });
    }

    private SparseArray<byte[]> detectFacesNative(SparseArray<byte[]> images) {
        SparseArray<byte[]> output = new SparseArray<byte[]>();

        // Get Context
        Context context = SelbevanApplication.getInstance().getApplicationContext();

        AppLog.log(Log.DEBUG, "FaceDetectionHelper", "Detecting Via Native Api");

        // Log native detection event
        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_face_detection),
                context.getString(R.string.log_detecting_native_face_detection)
        );

        int imagesSize = images.size();
        for (int i = 0; i < imagesSize; i++) {

            byte[] img = images.get(images.keyAt(i));

            Bitmap bitmap = decodeBitmap(img);
            if (bitmap == null) {
                continue;
            }

            if (hasFace(bitmap)) {
                // The bitmap stored here is the RGB_565 copy from decodeBitmap, so the output
                // bytes are a re-encoding rather than the original input.
                output.put(i, BitmapUtils.toByteArray(bitmap));
            }

            if (output.size() == 3) {
                break;
            }
        }

        AppLog.log(Log.DEBUG, "FaceDetectionHelper", "Total Images-FaceDetected: " + output.size());

        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_face_detection),
                context.getString(R.string.log_face_detected_native) + output.size()
        );

        if (output.size() == 0) {
            return output;
        }

        return output;
    }

    public boolean isPlayServicesAvailable(Context context) {
        return (com.google.android.gms.common.GoogleApiAvailability.getInstance()).isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public boolean hasFace(Bitmap bitmap) {
        // The platform detector is built for the exact bitmap size, so a new one is created for
        // every image.
        FaceDetector faceDetector =
                new FaceDetector(
                        bitmap.getWidth(), bitmap.getHeight(),
                        maxFaces);
        int countFaces = faceDetector.findFaces(bitmap, faces);
        return (countFaces >= 1);
    }

    private Bitmap decodeBitmap(byte[] bytes) {
        Bitmap result = null;
        try {
            // The copy converts to RGB_565, the only format android.media.FaceDetector accepts. If
            // decodeByteArray returns null for undecodable bytes, the copy throws and the generic
            // catch logs it and returns null.
            result = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length).copy(Bitmap.Config.RGB_565, true);
        } catch (OutOfMemoryError error) {
            // On out-of-memory, decoding is retried at a 250 by 250 bound through
            // BitmapUtils.decodeScaled.
            result = BitmapUtils.decodeScaled(bytes, 250, 250);
        } catch (Exception e)
        {
            Utils.logException(getClass().getSimpleName(), e);
        }

        return result;
    }
}
