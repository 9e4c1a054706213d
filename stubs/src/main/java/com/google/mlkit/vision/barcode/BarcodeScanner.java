package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's barcode scanner (see BarcodeScanning): finds and decodes one QR code with
 * ZXing and gives its corners, clockwise from the top left.
 */
public class BarcodeScanner {

    private final BarcodeScannerOptions mOptions;

    BarcodeScanner(BarcodeScannerOptions options) {
        mOptions = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        // Unlike ML Kit, which detects every format set in the options, this stub scans only QR
        // codes, so without that format the list is always empty.
        if ((mOptions.mFormats & Barcode.FORMAT_QR_CODE) == 0) return Tasks.forResult(Collections.emptyList());
        try {
            // Unlike ML Kit, the task is already complete on return and holds at most one code.
            return Tasks.forResult(decode(luminance(image)));
        } catch (Exception e) {
            return Tasks.forException(new MlKitException("QR decoding failed", MlKitException.UNKNOWN, e));
        }
    }

    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            return new PlanarYUVLuminanceSource(image.getByteArray(), image.getWidth(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    private static List<Barcode> decode(LuminanceSource source) throws Exception {
        List<Barcode> barcodes = new ArrayList<>();
        DetectorResult detected;
        try {
            detected = new Detector(new BinaryBitmap(new HybridBinarizer(source)).getBlackMatrix()).detect();
        } catch (NotFoundException e) {
            return barcodes;
        }
        String text = new Decoder().decode(detected.getBits()).getText();

        // ZXing gives the centres of the finder patterns (bottom left, top left, top right), which
        // sit 3.5 modules inside the corners of the code.
        ResultPoint[] points = detected.getPoints();
        float k = 3.5f / (detected.getBits().getWidth() - 7);
        float blX = points[0].getX(), blY = points[0].getY();
        float tlX = points[1].getX(), tlY = points[1].getY();
        float trX = points[2].getX(), trY = points[2].getY();
        float acrossX = (trX - tlX) * k, acrossY = (trY - tlY) * k;
        float downX = (blX - tlX) * k, downY = (blY - tlY) * k;
        float brX = trX + blX - tlX, brY = trY + blY - tlY;
        Point[] corners = {
                point(tlX - acrossX - downX, tlY - acrossY - downY),
                point(trX + acrossX - downX, trY + acrossY - downY),
                point(brX + acrossX + downX, brY + acrossY + downY),
                point(blX - acrossX + downX, blY - acrossY + downY)};
        barcodes.add(new Barcode(text, corners));
        return barcodes;
    }

    private static Point point(float x, float y) {
        return new Point(Math.round(x), Math.round(y));
    }
}
