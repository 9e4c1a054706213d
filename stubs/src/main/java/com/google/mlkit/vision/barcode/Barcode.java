package com.google.mlkit.vision.barcode;

import android.graphics.Point;

/**
 * Stand-in for ML Kit's barcode result (see BarcodeScanning): raw text and the four corners,
 * clockwise from the top left.
 */
public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;
    private final Point[] mCornerPoints;

    public Barcode(String rawValue, Point[] cornerPoints) {
        mRawValue = rawValue;
        mCornerPoints = cornerPoints;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public Point[] getCornerPoints() {
        return mCornerPoints;
    }
}
