package com.syneto.visionlibrary;

import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.syneto.components.Log;

/**
 * Runs camera frames through BodyDetector one at a time, shows the detector's guidance in the
 * fragment's hint view and reports the first valid capture to the host.
 */
class FrameHandler extends CameraListener implements FrameProcessor {
    private static final String CLASS_NAME = "FrameHandler";

    private final FragmentActivity mActivity;
    private final VisionLibraryEventInterface mListener;
    private final TextView mHintText;
    private final BodyDetector mDetector;

    private VisionLibraryEventInterface.HintType mHintType;
    private boolean mCaptured;

    FrameHandler(FragmentActivity activity, VisionLibraryEventInterface listener, View root, CameraView camera) {
        mActivity = activity;
        mListener = listener;
        mDetector = new BodyDetector(false);
        mHintText = root.findViewById(R.id.hintText);
        mHintText.setOnClickListener(view -> mListener.onHintClicked(mHintType));
        showHint(VisionLibraryEventInterface.HintType.HINT_DEFAULT, R.string.hint_default);
    }

    /**
     * Refreshes the hints; a reset also forgets earlier detections and allows a new capture.
     */
    void updateView(boolean reset) {
        if (reset) {
            mDetector.invalidate();
            mCaptured = false;
        }
        showHint(VisionLibraryEventInterface.HintType.HINT_DEFAULT, R.string.hint_default);
    }

    /**
     * Called on CameraView's frame thread. Frames that arrive while one is processed are skipped.
     */
    @Override
    public void process(@NonNull Frame frame) {
        if (mCaptured || mDetector.isProcessing() || frame.getDataClass() != byte[].class) return;

        byte[] data = frame.getData();
        boolean convertedImage = frame.getFormat() == ImageFormat.JPEG;
        mDetector.processFrame(data, frame.getSize(), convertedImage)
                .addOnCompleteListener(mActivity, task -> onFrameProcessed());
    }

    @Override
    public void onCameraOpened(@NonNull CameraOptions options) {
        Log.d(CLASS_NAME, "onCameraOpened", "Camera opened");
        updateView(true);
    }

    @Override
    public void onCameraError(@NonNull CameraException exception) {
        Log.e(CLASS_NAME, "onCameraError", "Camera error: %s", exception.getMessage());
    }

    private void onFrameProcessed() {
        VisionLibraryEventInterface.GuidanceAction rotation = mDetector.checkRotation();
        VisionLibraryEventInterface.GuidanceAction alignment = mDetector.checkAlignment();

        if (rotation != null) {
            showHint(VisionLibraryEventInterface.HintType.HINT_ROTATION,
                    rotation == VisionLibraryEventInterface.GuidanceAction.LEFT ? R.string.hint_left : R.string.hint_right);
        } else if (alignment != null) {
            showHint(VisionLibraryEventInterface.HintType.HINT_ALIGNMENT,
                    alignment == VisionLibraryEventInterface.GuidanceAction.LEFT ? R.string.hint_move_left : R.string.hint_move_right);
        } else {
            showHint(VisionLibraryEventInterface.HintType.HINT_DEFAULT, R.string.hint_default);
        }

        String session = mDetector.getCapturedSession();
        if (!mCaptured && mDetector.isValidBody() && mListener.isValidSessionIdentifier(session)) {
            mCaptured = true;
            RectF body = mDetector.getValidBody();
            float[] region = {body.left, body.top, body.right, body.bottom};
            Log.d(CLASS_NAME, "onFrameProcessed", "Captured session %s", session);
            mListener.onFrameCaptured(mDetector.getResultBitmap(), region, session);
        }

        mDetector.finishProcessing();
    }

    private void showHint(VisionLibraryEventInterface.HintType type, int text) {
        mHintType = type;
        mHintText.setText(text);
    }
}
