/*
 * Shows a camera preview, passes its frames to a FrameHandler, and lets the camera run only while
 * the CAMERA permission is granted. onAttach stores the host activity as both event listener and
 * context. onCreateView builds the handler and registers it with the CameraView. onStart checks
 * the permission, and the camera is bound to the fragment lifecycle only through
 * showPermissionDialog(false), which runs once the permission is granted. When the permission is
 * denied, the fragment either asks again or shows a dialog that cannot be cancelled and links to
 * the app settings; the color read in onInflate draws the border of the alignment frame.
 */
package com.syneto.visionlibrary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.otaliastudios.cameraview.CameraView;
import com.syneto.components.Log;

/**
 * Full implementation of the capture module to allow integration into other libraries.
 *
 * This fragment is mostly complete in itself to use capture library so minimal preparations are
 * needed for using it in client code. Fragment includes camera functionality and camera
 * permission handling.
 *
 */
public class CaptureFragment extends Fragment {
    private static final String CLASS_NAME = "CaptureFragment";

    /**
     * Request code checked in onRequestPermissionsResult; results with any other code go to super.
     */
    private static final int CAMERA_PERMISSION_CODE = 1;

    private CameraView mCamera;
    private FrameHandler mFrameHandler;
    private LinearLayout mAlignmentHintLayout;

    private VisionLibraryEventInterface mListener;

    /**
     * Set in onInflate; it stays 0, a fully transparent border, when the fragment is not inflated
     * from XML or the attribute is absent.
     */
    private int mOverlayColor;
    /**
     * Built once and kept while the permission is missing, so repeated checks show the same
     * dialog; set back to null once the permission is granted.
     */
    private AlertDialog mPermissionDialog;
    private FragmentActivity mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "onCreateView", "Fragment.onCreateView() called");

        View root = inflater.inflate(R.layout.fragment_capture, container, false);

        mCamera = root.findViewById(R.id.previewView);
        mAlignmentHintLayout = root.findViewById(R.id.alignmentHint);

        // onDestroyView drops the handler, so each new view gets its own handler and alignment
        // frame, and each new CameraView is registered again below.
        if(mFrameHandler == null) {
            // mContext and mListener are set in onAttach, which the fragment lifecycle runs before
            // onCreateView.
            mFrameHandler = new FrameHandler(mContext, mListener, root, mCamera);

            createAlignmentFrame(root.findViewById(R.id.alignmentFrame));
        }

        mCamera.addFrameProcessor(mFrameHandler);
        mCamera.addCameraListener(mFrameHandler);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old camera view leaves the fragment's lifecycle; the next view is bound in onStart.
        mCamera.setLifecycleOwner(null);
        mFrameHandler = null;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.CaptureFragment);
        mOverlayColor = styles.getColor(R.styleable.CaptureFragment_overlayColor, 0);

        styles.recycle();
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "onStart", "Starting fragment");
        super.onStart();

        // Passing true makes the first check ask the system for permission instead of showing the
        // settings dialog.
        setupCameraPermission(true);

        mFrameHandler.updateView(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VisionLibraryEventInterface) {
            mListener = (VisionLibraryEventInterface) context;
            // Throws ClassCastException if the host implements the interface but is not a
            // FragmentActivity.
            mContext = (FragmentActivity)context;
        }
        else {
            throw new ClassCastException(
                    context.toString() + " is missing necessary implementation: " + VisionLibraryEventInterface.class.getName());
        }

        Log.d(CLASS_NAME, "onAttach", "Fragment.onAttach() called");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == CAMERA_PERMISSION_CODE) {
            // An empty result array, as from an interrupted request, counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(false);
            }
            else {
                // With initialCheck false, the system is asked again only while it still allows a
                // rationale; otherwise the settings dialog opens.
                setupCameraPermission(false);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Enables or disables alignment hint message contents.
     * @param visible   Hint visibility.
     */
    public void setAlignmentHintVisible(boolean visible) {
        mAlignmentHintLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupCameraPermission(boolean initialCheck) {
        int hasCamera = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        if(hasCamera != PackageManager.PERMISSION_GRANTED) {

            if (initialCheck || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
            }
            else {
                showPermissionDialog(true);
            }
        }
        else {
            // Permission already granted: closes any open dialog and binds the camera.
            showPermissionDialog(false);
        }
    }

    private void showPermissionDialog(boolean permissionRequired) {
        if(permissionRequired) {
           if(mPermissionDialog == null) {
               mPermissionDialog = new AlertDialog.Builder(mContext)
                       .setPositiveButton(R.string.open_settings_title, this::openSettings)
                       .setMessage(R.string.camera_permission_text)
                       .setTitle(R.string.camera_permission_title)
                       .setIcon(android.R.drawable.ic_menu_camera)
                       .setOnKeyListener(this::keyListener)
                       .setCancelable(false)
                       .create();
           }
           // show() runs on every call, so the cached dialog reappears on each onStart while the
           // permission is missing.
           mPermissionDialog.show();
        }
        else {
            if(mPermissionDialog != null) {
                mPermissionDialog.dismiss();
                mPermissionDialog = null;
            }
            // Binding to this fragment lets the CameraView open and close the camera with the
            // fragment's lifecycle; the binding is released in onDestroyView.
            mCamera.setLifecycleOwner(this);
        }
    }

    private boolean keyListener(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is the only way out of this dialog because it cannot be cancelled, so Back finishes
        // the host activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mContext.finish();
            dialog.dismiss();
        }
        // Returning true for every key means the dialog consumes all key events, not only Back.
        return true;
    }

    private void openSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mContext.getPackageName(), null));
        // NEW_TASK lets the settings screen start outside the host activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void createAlignmentFrame(View view) {
        GradientDrawable drawable = new GradientDrawable();
        // Stroke width is given in pixels.
        drawable.setStroke(10, mOverlayColor);
        drawable.setColor(Color.TRANSPARENT);
        view.setForeground(drawable);
    }
}
