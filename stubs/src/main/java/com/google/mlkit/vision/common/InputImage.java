package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in for ML Kit's input image (see BarcodeScanning): a bitmap or NV21 data with its size.
 */
public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = 17;

    private final Bitmap mBitmap;
    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;

    private InputImage(Bitmap bitmap, byte[] data, int width, int height) {
        mBitmap = bitmap;
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Rotation is ignored here, unlike ML Kit, which keeps it for detection.
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
    }

    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        // Only NV21 passes here; ML Kit also accepts YV12.
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("Only NV21 is supported");
        return new InputImage(null, data, width, height);
    }

    public Bitmap getBitmapInternal() {
        return mBitmap;
    }

    public byte[] getByteArray() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
