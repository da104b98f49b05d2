package com.selbevan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Decoding, scaling and JPEG encoding of the check-in and registration pictures.
 */
public class BitmapUtils {

    private static final int JPEG_QUALITY = 90;

    // the axis a picture is flipped about before it is rotated (front-camera frames are mirrored)
    public enum Orientation {
        VERTICAL
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap fromBytes(byte[] bytes) {
        return decodeBitmap(bytes);
    }

    // decodes at the smallest power-of-two reduction that still covers width x height
    public static Bitmap decodeScaled(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return stream.toByteArray();
    }

    // reads an image file, flips it about the given axis, rotates it by degrees and returns it as JPEG
    public static byte[] loadRotatedImage(File file, Orientation flip, int degrees) {
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (source == null) return null;
        Matrix matrix = new Matrix();
        if (flip == Orientation.VERTICAL) matrix.postScale(1, -1);
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        byte[] bytes = toByteArray(rotated);
        if (rotated != source) rotated.recycle();
        source.recycle();
        return bytes;
    }
}
