package com.selbevan.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.selbevan.callbacks.LoadListener;
import com.selbevan.util.BitmapUtils;
import com.selbevan.util.Utils;
import com.selbevan.views.AspectSurfaceView;

import java.io.File;

/**
 * Front-camera preview. Each capture writes the latest preview frame as a JPEG into files/recorded,
 * where the registration and check-in recording screens read the pictures back.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Open only between onResume and onPause. Null otherwise, or when no front camera opened.
     */
    private Camera camera;
    private SurfaceHolder holder;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int captured;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AspectSurfaceView preview = new AspectSurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera == null) return;
        // The preview callback is removed before release, so no frame arrives for a released
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void openCamera() {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first front-facing camera is used. With none, no frame ever arrives and takePicture
        // writes nothing.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(id);
                    // Only the on-screen preview is rotated. Frames given to onPreviewFrame keep
                    // the sensor orientation.
                    camera.setDisplayOrientation(90);
                    camera.setPreviewCallback(this);
                    startPreview();
                } catch (RuntimeException e) {
                    Utils.logException(getClass().getSimpleName(), e);
                }
                // Stops at the first front camera whether opening it worked or not.
                return;
            }
        }
    }

    private void startPreview() {
        // The surface and the camera may become ready in either order. Both paths call this, and
        // it waits until both exist.
        if (camera == null || holder == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so a later openCamera does not bind the preview to a destroyed surface.
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        // Only the newest frame is kept. takePicture encodes whatever arrived last.
        frame = data;
        frameWidth = size.width;
        frameHeight = size.height;
    }

    /**
     * Writes the latest preview frame into files/recorded
     */
    public void takePicture() {
        // Without a frame yet, nothing is written.
        if (frame == null) return;
        File dir = new File(getActivity().getFilesDir(), "recorded");
        dir.mkdirs();
        try {
            Bitmap bitmap = nv21ToBitmap(frame, frameWidth, frameHeight);
            // Files are named img_0.jpg, img_1.jpg and so on. The count starts at 0 for each
            // fragment instance, so an existing file of the same name is overwritten.
            Utils.writeBytes(new File(dir, "img_" + (captured++) + ".jpg"), BitmapUtils.toByteArray(bitmap));
            bitmap.recycle();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    /**
     * The listener learns once the captured frames are in files/recorded
     */
    public void notifyLoaded(final LoadListener listener) {
        // The listener always runs on the main thread, after the work already queued there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded();
            }
        });
    }

    // the camera's default preview format is NV21: a full-size Y plane, then interleaved V/U at half resolution
    private static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Start of this row's chroma bytes. For 640×480 the Y plane is 307 200 bytes, so row 5
            // uses chroma row 2, at 307 200 + 2 × 640 = 308 480.
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = (data[y * width + x] & 0xff) - 16;
                // x & ~1 maps each pair of pixels onto one V,U byte pair. Both x = 4 and x = 5
                // read V at offset 4 and U at offset 5.
                int v = (data[uv + (x & ~1)] & 0xff) - 128;
                int u = (data[uv + (x & ~1) + 1] & 0xff) - 128;
                // BT.601 video-range conversion: luma offset 16, scale 1.164, with luma below 16
                // treated as 0.
                float l = 1.164f * Math.max(lum, 0);
                pixels[y * width + x] = Color.rgb(clamp(l + 1.596f * v), clamp(l - 0.813f * v - 0.391f * u),
                        clamp(l + 2.018f * u));
            }
        }
        // Color.rgb sets alpha to 255, so every pixel is opaque.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds, then limits to 0–255. For example, 300.4 gives 255 and −3 gives 0.
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
