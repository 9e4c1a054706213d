package com.syneto.visionlibrary;

import android.graphics.Bitmap;

/**
 * Events of the capture module, implemented by the activity that hosts CaptureFragment.
 */
public interface VisionLibraryEventInterface {

    /**
     * Hint shown to the user; a tap on it reports its type.
     */
    enum HintType {
        HINT_DEFAULT,
        HINT_ROTATION,
        HINT_ALIGNMENT
    }

    /**
     * Direction the user should turn or move the camera.
     */
    enum GuidanceAction {
        LEFT,
        RIGHT
    }

    /**
     * Called once when a valid device body of a valid session is in view.
     *
     * @param bitmap    The processed camera picture.
     * @param region    The body as left, top, right, bottom in the picture's pixels.
     * @param sessionId The session id read from the QR code.
     */
    void onFrameCaptured(Bitmap bitmap, float[] region, String sessionId);

    /**
     * @param identifier The session id read from the QR code.
     * @return true when the session is known to the host.
     */
    boolean isValidSessionIdentifier(String identifier);

    /**
     * Called when the user taps the hint shown on the camera preview.
     */
    void onHintClicked(HintType type);
}
