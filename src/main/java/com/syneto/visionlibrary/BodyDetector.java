package com.syneto.visionlibrary;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.size.Size;
import com.syneto.components.Log;
import com.syneto.visionlibrary.tflite.TfLiteBodyDetector;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main processing class for the user body present on the camera preview.
 *
 */
class BodyDetector {
    private static final String CLASS_NAME = "BodyDetector";
    private static final float  AREA_MARGIN = 0.05f;

    private TaskCompletionSource<Boolean> mProcessTask;

    /**
     * Scanner reads QR codes only; all other barcode formats are ignored.
     */
    private final BarcodeScanner mQrReader;
    private final boolean        mLazyMode;

    private boolean mProcessing = false;

    private TfLiteBodyDetector mTfliteDetector;

    private Bitmap        mBitmap;
    private RectF        mBestMatch;

    /**
     * Kept across frames; processFrame() does not clear it, only invalidate() does.
     */
    private Point[] mQRPoints;
    private boolean mQrCodeValidated;
    private String  mCapturedSession;

    private int mScreenWidth;
    private int mScreenHeight;


    BodyDetector(boolean lazyMode) {
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();

        mQrReader = BarcodeScanning.getClient(options);

        mLazyMode = lazyMode;

        invalidate();
    }

    /**
     * Returns latest QR code points.
     * @return  Points, may be null if unset.
     */
    Point[] getQRPoints() {
        return mQRPoints;
    }

    /**
     * Returns if QR code is considered to be valid.
     * @return  True if code is valid.
     */
    boolean isValidQR() {
        return mQrCodeValidated;
    }

    /**
     * Returns best match rectangle in the latest processed frame.
     * @return  Rectangle, may be null if unset.
     */
    RectF getValidBody() {
        return mBestMatch;
    }

    /**
     * Returns whether any frame is currently in processing.
     * @return  Processing status.
     */
    boolean isProcessing() {
        return mProcessing;
    }

    /**
     * Returns if rectangle is set and passes all validation checks.
     * @return  Safety check.
     */
    boolean isValidBody() {
        // In non-lazy mode a body rectangle is meaningless until the TFLite model is ready. In
        // lazy mode the model is never run, so a validated QR code alone is enough.
        if(!mLazyMode) {
            if (!TfLiteBodyDetector.isTFLiteInitialized()) {
                Log.d(CLASS_NAME, "isValidBody", "TFLite model not initialized");
                return false;
            }
        }

        return (mBestMatch != null) || (mLazyMode && mQrCodeValidated);
    }

    /**
     * Returns stored latest session capture id.
     * @return  Id, may be null if unset.
     */
    String getCapturedSession() {
        return mCapturedSession;
    }

    /**
     * Returns latest bitmap used in processing for caching.
     * @return  Bitmap, may be null if unset.
     */
    Bitmap getResultBitmap() {
        return mBitmap;
    }

    /**
     * Returns required guidance if QR code is too tilted.
     * @return  Rotation guidance, may be null if not needed.
     */
    VisionLibraryEventInterface.GuidanceAction checkRotation() {
        if(mQRPoints != null) {
            final double angleThreshold = 5;
            // Angle of the edge from corner 0 to corner 1. It is negated because image y grows
            // downwards. For corners (0,0) and (100,-10), atan2 gives -5.71°, negated to 5.71°,
            // which returns LEFT.
            double angle = -Math.atan2(mQRPoints[1].y - mQRPoints[0].y, mQRPoints[1].x - mQRPoints[0].x);
            angle = Math.toDegrees(angle);

            Log.d(CLASS_NAME, "angle", "Angle: %f", angle);

            if (angle >= angleThreshold) {
                return VisionLibraryEventInterface.GuidanceAction.LEFT;
            } else if (angle <= -angleThreshold) {
                return VisionLibraryEventInterface.GuidanceAction.RIGHT;
            }
        }
        return null;
    }

    /**
     * Returns required guidance if QR code is not in the middle of screen.
     * @return  Alignment guidance, may be null if not needed.
     */
    VisionLibraryEventInterface.GuidanceAction checkAlignment() {
        if(mQRPoints != null) {
            // For a 1080 wide bitmap, part is 216. The QR centre must lie strictly between 216 and
            // 864 to need no guidance.
            int part = mBitmap.getWidth() / 5;     //parts, in the middle should be 3 parts
            int center = (mQRPoints[2].x - mQRPoints[0].x) / 2 + mQRPoints[0].x;
            if(center >= 4 * part) {
                return VisionLibraryEventInterface.GuidanceAction.RIGHT;
            }
            if(center <= part) {
                return VisionLibraryEventInterface.GuidanceAction.LEFT;
            }
        }
        return null;
    }

    /**
     * Starts processing of a single camera frame.
     *
     * @param originalData      Raw frame data.
     * @param size              Frame size.
     * @param convertedImage    If data is provided ready for bitmap.
     * @return                  Task completed when QR reading has finished.
     */
    synchronized Task<Boolean> processFrame(byte[] originalData,
                                     Size size,
                                     boolean convertedImage) {
        // Per-frame results are reset, but the QR points and session id from earlier frames stay.
        mBestMatch = null; //reset previous calculations
        // Stays true until the caller calls finishProcessing(). Task completion does not clear it.
        mProcessing = true;
        mQrCodeValidated = false;

        int width = size.getWidth();
        int height = size.getHeight();

        byte[] data = setupBitmapData(originalData, width, height, convertedImage);

        // The task result is null when no bitmap could be made, false on scanner failure, and true
        // once codes were checked, even if none was found.
        mProcessTask = new TaskCompletionSource<>();
        if(mBitmap != null) {
            findQRFromBitmap(data, convertedImage);
        }
        else {
            mProcessTask.trySetResult(null);
            Log.d(CLASS_NAME, "processFrame", "Processable bitmap is missing");
        }

        return mProcessTask.getTask();
    }

    synchronized void finishProcessing() {
        mProcessing = false;
    }

    /**
     * Removes all current stored data for the detector.
     */
    synchronized void invalidate() {
        mCapturedSession = null;
        mQRPoints = null;
    }

    /**
     * Tries to do the data and bitmap setup.
     * Null bitmap means that the whole processing is ill and should be aborted.
     *
     * @param originalData          Raw image data.
     * @param originalWidth         Original image width.
     * @param originalHeight        Original image height.
     * @param convertedImage        If data is provided ready for bitmap.
     * @return                      Image data used for QR reading, rotated unless already converted.
     */
    private byte[] setupBitmapData(byte[] originalData, int originalWidth, int originalHeight, boolean convertedImage) {
        byte[] data;

        if(convertedImage) {
            data = originalData;
            mBitmap = convertBitmap(originalData, originalWidth, originalHeight, false);
        }
        else {
            // Non-converted NV21 frames are rotated 90°, so the bitmap and the rotated data use
            // swapped dimensions. findQRFromBitmap relies on this when it passes the bitmap size
            // with rotation 0.
            data = rotateNV21(originalData, originalWidth, originalHeight, 90);
            mBitmap = convertBitmap(data, originalHeight, originalWidth, false);
        }

        return data;
    }

    private void validateObject() {
        Log.d(CLASS_NAME, "validateObject", "QR code found");

        // The detector runs only for a QR code that passed placement checks, and never in lazy
        // mode.
        if(mQrCodeValidated) {
            if (!mLazyMode) { //run simplistic model
                updateInputSize(mBitmap.getWidth(), mBitmap.getHeight());
                mTfliteDetector.runDetector(mBitmap);
                findBestDetection();
            }
        }
        else {
            Log.d(CLASS_NAME, "validateObject", "Rectangle validation failed");
        }
    }

    /**
     * Runs QR code scanning on the current frame.
     *
     * @param originalData      NV21 frame data, used when the image is not converted.
     * @param convertedImage    If the bitmap is used as scanner input.
     */
    private synchronized void findQRFromBitmap(byte[] originalData, boolean convertedImage) {
        Log.d(CLASS_NAME, "findQRFromBitmap","Trying to find QR code.");
        if (mQrReader != null) {
                try {
                    InputImage qrImg;
                    if(convertedImage) {
                        qrImg = InputImage.fromBitmap(mBitmap, 0);
                    }
                    else {
                        // The byte array must be NV21 at the bitmap's size, which holds because
                        // setupBitmapData built both from the same rotated data.
                        qrImg = InputImage.fromByteArray(originalData, mBitmap.getWidth(), mBitmap.getHeight(),0 , InputImage.IMAGE_FORMAT_NV21);
                    }

                    mQrReader.process(qrImg)
                            .addOnFailureListener(e -> firebaseExceptionHandler(e))
                            .addOnSuccessListener(this::checkQrCodes);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Completes the task, so the caller doesn't wait for a scan that never ran.
                    mProcessTask.trySetResult(false);
                }
        } else {
            Log.d(CLASS_NAME, "findQRFromBitmap", "FirebaseBarcodeDetector model is not usable.");
        }
    }

    private synchronized void firebaseExceptionHandler(Exception e) {
        if(e instanceof MlKitException) {
            MlKitException ee = (MlKitException)e;
            Log.e(CLASS_NAME, "firebaseExceptionHandler", "MLKitException: %s (%d)", ee.getMessage(), ee.getErrorCode());
            e.printStackTrace();
        }

        // trySetResult ignores a second completion, so only the first result reaches the caller.
        mProcessTask.trySetResult(false);
    }

    /**
     * Parses probable QR codes from frame data.
     *
     * After all the codes have been checked, task is closed with future result. At this point
     * at the latest QR points are calculated and QR validation is complete.
     *
     * @param barCodes QR codes that are detected in the current frame.
     */
    private synchronized void checkQrCodes(List<Barcode> barCodes) {
        Log.d(CLASS_NAME, "validateQrCode", "Validating QR Code");
        if(barCodes == null || barCodes.isEmpty()) {
            Log.d(CLASS_NAME, "validateQrCode", "No QR codes detected.");
        }
        else {
            for (Barcode barcode : barCodes) { //should be only 1 but who knows
                try {
                    // Points are stored before parsing. A code with invalid JSON still leaves its
                    // corners as the latest QR points.
                    mQRPoints = barcode.getCornerPoints();
                    // Payload needs integer screen_width, screen_height and string session_id. A
                    // missing key throws JSONException and the next code is tried.
                    JSONObject json = new JSONObject(barcode.getRawValue());

                    mScreenWidth = json.getInt("screen_width");
                    mScreenHeight = json.getInt("screen_height");
                    mCapturedSession = json.getString("session_id");

                    Log.d(CLASS_NAME, "validateQrCode",
                            "QR found, session id: " + mCapturedSession
                                    + " Screen height: " + mScreenHeight
                                    + " Screen width: " + mScreenWidth);

                    validateQrCodePlacement();
                    validateObject();

                    // The first code with valid JSON wins. Later codes in the same frame are
                    // ignored.
                    break;
                }
                catch (JSONException jsE) {
                    Log.d(CLASS_NAME, "validateQrCode", "QR code does not contain valid JSON data.");
                }
                catch(Exception e) {
                    Log.d(CLASS_NAME, "validateQrCode", "Unknown error while scanning for QR code.");
                    e.printStackTrace();
                }
            }
        }
        mProcessTask.trySetResult(true);
    }

    /**
     * Does 2 different checks for the QR code validation: is it not rotated
     * and is it placed in the bounds of image.
     *
     */
    private void validateQrCodePlacement() {
        // Left edge from corner 0 to corner 3 must be near vertical. A dy of 120 with dx 2 gives
        // exactly 60 and fails. With dx 1 it gives 120 and passes. A dx of 0 always passes.
        boolean orientationCheck = Math.abs(mQRPoints[0].x - mQRPoints[3].x) == 0 ||
                ((float) Math.abs(mQRPoints[0].y - mQRPoints[3].y) / (float) Math.abs(mQRPoints[0].x - mQRPoints[3].x) > 60f);
        Log.d(CLASS_NAME, "validateQROrientation", "QR code orientation check: %b", orientationCheck);

        // Corners 0 and 2 must sit inside a 5% border. For a 1080 wide bitmap, x must lie strictly
        // between 54 and 1026.
        boolean locationCheck = mQRPoints[0].x > mBitmap.getWidth() * AREA_MARGIN && mQRPoints[0].y > mBitmap.getHeight() * AREA_MARGIN
                && mQRPoints[2].y < mBitmap.getHeight() * (1 - AREA_MARGIN) && mQRPoints[2].x < mBitmap.getWidth() * (1 - AREA_MARGIN);
        Log.d(CLASS_NAME, "validateQROrientation", "QR code location check: %b", locationCheck);


        mQrCodeValidated = orientationCheck && locationCheck;
    }

    /**
     * Parses through all detected boxes and tries to find one that is the best
     *
     * A candidate must contain the QR code. Its ratio is compared to the screen ratio sent
     * in the QR code, and the closest match that lies inside the image margins is selected.
     */
    private void findBestDetection() {
        Log.d(CLASS_NAME, "findBestDetection", "findBestDetection called");
        // Threshold tightens on every closer ratio, even for off-centre rectangles. A centred
        // rectangle must then beat that ratio to be chosen. The match kept is the last centred one
        // that lowered it.
        float selectedRatioDifference = 0.4f;
        // Used only for logging. Float division by a zero width gives Infinity or NaN rather than
        // throwing.
        final float screenRectRatio = (float)mScreenHeight / mScreenWidth;

        RectF detectedRect;
        float ratioDiff;

        for (Iterator<RectF> detected = mTfliteDetector.getRecognisedObjects().iterator(); detected.hasNext();) {
            detectedRect = detected.next();
            Log.d(CLASS_NAME, "findBestDetection", "Big enough rectangle");

            if(qrPointsInsideRect(detectedRect)) {
                Log.d(CLASS_NAME, "findBestDetection", "QR inside rectangle");
                ratioDiff = ratioDifference(detectedRect);

                if ((ratioDiff < selectedRatioDifference)) {
                    if (rectangleIsMiddle(detectedRect)) {
                        mBestMatch = detectedRect;
                        Log.d(CLASS_NAME, "findBestDetection", "Detection passes all tests");
                    }
                    selectedRatioDifference = ratioDiff;
                }

                Log.d(CLASS_NAME, "findBestDetection",
                        "Potential detection, is it valid: " + (mBestMatch != null)
                                + " Screen ratio: " + screenRectRatio
                                + " Ratio difference: " + ratioDiff);
            }
        }
    }

    private boolean qrPointsInsideRect(RectF boxRect) {
        for(Point p : mQRPoints) {
            if (!boxRect.contains(p.x, p.y)) {
                return false;
            }
        }
        return true;
    }

    private float ratioDifference(RectF boxRect) {
        final float screenRectRatio = (float)mScreenHeight / mScreenWidth;
        float rectRatio  = boxRect.height() / boxRect.width();

        // Screen 2400x1080 gives 2.22. A 500x1000 box gives 2.0, a difference of 0.22. A NaN or
        // infinite difference never passes the < check.
        return Math.abs(screenRectRatio - rectRatio);
    }

    private boolean rectangleIsMiddle(RectF boxRect) {
        Log.d(CLASS_NAME, "rectangleIsMiddle", "Rect left: " + boxRect.left + " rect top: " + boxRect.top
                + " rect bottom: " + boxRect.bottom + " rect right: " + boxRect.right);
        Log.d(CLASS_NAME, "rectangleIsMiddle", "Bitmap width: " + mBitmap.getWidth() +
                " bitmap height: " + mBitmap.getHeight());
        return boxRect.left > mBitmap.getWidth() * AREA_MARGIN && boxRect.top > mBitmap.getHeight() * AREA_MARGIN
                && boxRect.bottom < mBitmap.getHeight() * (1 - AREA_MARGIN) && boxRect.right < mBitmap.getWidth() * (1 - AREA_MARGIN);
    }

    /**
     * Validates that model input matches the new bitmap input
     *
     * Model is created on first use and its frame size is updated when it differs.
     *
     */
    private void updateInputSize(int width, int height) {
        // Model is created on first use and resized only when the bitmap size changes.
        if(mTfliteDetector == null) {
            mTfliteDetector = new TfLiteBodyDetector(width, height, 0);
        }
        else {
            if (!mTfliteDetector.isMatchingSize(width, height)) {
                mTfliteDetector.updateFrameSize(width, height);
            }
        }
    }

    /**
     * Attempts to load bitmap for later use.
     *
     * This function tries to either load bitmap natively or degrades to converting the NV21
     * data to JPEG first if native decoding fails.
     *
     * @return decoded bitmap, null if conversion failed
     */
    private static Bitmap convertBitmap(byte[] data, int width, int height, boolean retrying) {
        Bitmap image = null;

        //try native method first; the JPEG made from NV21 data keeps the data's size, as the
        //scanner reads that data at the bitmap's size
        image = CameraUtils.decodeBitmap(data, retrying ? width : 1080, retrying ? height : 1920);

        //if that fails back up approach is used
        if(image == null && !retrying) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
            // Compresses the full frame at JPEG quality 100.
            yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);

            return convertBitmap(out.toByteArray(), width, height, true);
        }
        return image;
    }

    /**
     * Rotates NV21 frame data.
     *
     * This method rotates image so it is always upright in compensation for sensor angle change.
     *
     * @param bytes NV21 byte array raw frame data.
     * @param width Width of frame.
     * @param height Height of frame.
     * @param rotation Rotation in degrees.
     * @return Rotated data.
     */
    private static byte[] rotateNV21(byte[] bytes, int width, int height, int rotation) {
        // Only 0, 90, 180 and 270 are accepted.
        if (rotation == 0) return bytes;
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }


        // Width and height must be even, and the input must hold width*height luma bytes plus a
        // half-size interleaved chroma plane.
        final byte[] output = new byte[bytes.length];
        final int frameSize = width * height;
        final boolean swap = rotation % 180 != 0;
        // 90 gives swap and xFlip, 180 gives xFlip and yFlip, and 270 gives swap and yFlip.
        final boolean xFlip = rotation % 270 != 0;
        final boolean yFlip = rotation >= 180;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int yIn = j * width + i;
                // Each chroma pair covers a 2x2 pixel block. Clearing bit 0 of i aligns to the
                // pair start, and j>>1 selects the chroma row.
                final int uIn = frameSize + (j >> 1) * width + (i & ~1);
                final int vIn = uIn + 1;

                final int wOut = swap ? height : width;
                final int hOut = swap ? width  : height;
                final int iSwapped = swap ? j : i;
                final int jSwapped = swap ? i : j;
                // For 90° on a 4x2 frame, pixel (0,0) maps to (1,0) in the 2x4 output.
                final int iOut = xFlip ? wOut - iSwapped - 1 : iSwapped;
                final int jOut = yFlip ? hOut - jSwapped - 1 : jSwapped;

                final int yOut = jOut * wOut + iOut;
                final int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                final int vOut = uOut + 1;

                output[yOut] = (byte)(0xff & bytes[yIn]);
                // The chroma pair is written once per pixel, four identical writes per block.
                output[uOut] = (byte)(0xff & bytes[uIn]);
                output[vOut] = (byte)(0xff & bytes[vIn]);
            }
        }
        return output;
    }
}
