// Stand-in for the OpenTok Android SDK's Publisher (not served here): a camera publisher whose camera can be cycled.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Publisher extends PublisherKit {

    private CameraListener cameraListener;
    private int cameraId = 1;

    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private String name;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name);
        }
    }

    private Publisher(Context context, String name) {
        super(context, name);
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    // Switches between the front (1) and back (0) camera.
    public void cycleCamera() {
        cameraId = 1 - cameraId;
        final int newCameraId = cameraId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraListener != null)
                cameraListener.onCameraChanged(this, newCameraId);
        });
    }
}
