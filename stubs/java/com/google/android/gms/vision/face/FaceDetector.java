// Stand-in for Google Play services' Mobile Vision FaceDetector (not served here): finds the faces in a Frame's bitmap with the platform's android.media.FaceDetector.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    private static final int MAX_FACES = 10;

    private boolean released;

    public boolean isOperational() {
        return !released;
    }

    public SparseArray<Face> detect(Frame frame) {
        // the platform detector takes RGB_565 bitmaps of even width
        Bitmap source = frame.getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth() & ~1, source.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(bitmap).drawBitmap(source, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            faces.put(i, new Face());
        }
        return faces;
    }

    public void release() {
        released = true;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        // tracking and landmarks only add detail to each face; whether faces are found does not change
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
