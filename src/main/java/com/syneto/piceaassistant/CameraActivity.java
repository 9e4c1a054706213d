/*
 * Capture screen that hosts a CaptureFragment and passes each captured frame to PreviewActivity.
 * As the vision library's listener, onFrameCaptured saves the bitmap to the cache and starts the
 * preview with region and session id, while isValidSessionIdentifier checks ids against
 * PiceaAssistant's sessions. One menu item toggles the fragment's alignment hints, and that choice
 * survives recreation through saved state. The screen stays on and a performance trace runs only
 * while the activity is resumed.
 */
package com.syneto.piceaassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.perf.metrics.Trace;
import com.syneto.components.FileManager;
import com.syneto.components.Log;
import com.syneto.visionlibrary.CaptureFragment;
import com.syneto.visionlibrary.VisionLibraryEventInterface;

import java.io.File;

public class CameraActivity extends CoreActivity implements VisionLibraryEventInterface {

    private static final String CLASS_NAME = "CameraActivity";

    private static final String HINTS_VISIBLE = "hintsShown";

    private CaptureFragment mFragment;
    private Trace mTracer;

    private MenuItem mHintMenuItem;
    private boolean mHintsVisible;

    /**
     * Set in the constructor because the base classes read these flags in onCreate; the up button
     * is hidden and CoreActivity's mShowCancelWarning is turned on.
     */
    public CameraActivity() {
        mShowBackButton = false;
        mShowCancelWarning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setTitle(R.string.app_scan_title);

        mFragment = (CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.vision);
        mTracer = PiceaAssistant.createTrace("camera_toggled");
        // Hints start visible; onRestoreInstanceState runs later, after onStart, and may override
        // this.
        mHintsVisible = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // The current value serves as the default when the key is absent.
        mHintsVisible = savedInstanceState.getBoolean(HINTS_VISIBLE, mHintsVisible);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(HINTS_VISIBLE, mHintsVisible);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With no sessions the idle screen is launched instead; the cache is wiped on every start.
        if (PiceaAssistant.sessionListIsEmpty()) launchIdleActivity();
        FileManager.wipeCache(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The trace covers only the resumed period; onPause stops it.
        if (mTracer != null) mTracer.start();

        Window window = getWindow();
        // Keeps the display awake during capture; onPause clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mTracer != null) mTracer.stop();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu.add(null) makes an untitled, icon-only item, whose icon reflects the hint state
        // each time the menu is rebuilt.
        mHintMenuItem = menu.add(null);
        mHintMenuItem.setIcon(mHintsVisible ? R.drawable.ic_visible : R.drawable.ic_invisible);
        mHintMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Also pushes the state to the fragment, so a value restored from saved state reaches it
        // once the menu exists.
        mFragment.setAlignmentHintVisible(mHintsVisible);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Identity comparison works because mHintMenuItem is the item created by the latest
        // onCreateOptionsMenu.
        if (item == mHintMenuItem) {

            mHintsVisible = !mHintsVisible;
            mFragment.setAlignmentHintVisible(mHintsVisible);
            // Rebuilds the menu through onCreateOptionsMenu, which swaps the icon to match.
            invalidateOptionsMenu();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onHelpMenuSelected() {

        launchInstructionView(R.layout.instructions_capture, R.string.app_scan_instructions_title);
    }

    /**
     * synchronized lets only one frame callback run at a time on this activity; each frame starts
     * its own PreviewActivity.
     */
    @Override
    public synchronized void onFrameCaptured(Bitmap bitmap, float[] region, String sessionId) {

        Intent intent = new Intent(this, PreviewActivity.class);

        File file = FileManager.saveBitmapToCache(this, bitmap);
        intent.putExtra(Constants.REGION_DATA, region);
        // Only the file path goes into the intent, so the bitmap itself never travels in the
        // extras.
        intent.putExtra(Constants.PATH_DATA, file.getAbsolutePath());
        intent.putExtra(Constants.ACTIVE_SESSION_ID, sessionId);

        startActivity(intent);
    }

    @Override
    public boolean isValidSessionIdentifier(String identifier) {
        return PiceaAssistant.containsSessionId(identifier);
    }

    @Override
    public void onHintClicked(HintType type) {
        Log.d(CLASS_NAME, "onHintClicked", "Hint triggered");

        // Only the default hint opens the capture instructions; other hint types are just logged.
        if (type == HintType.HINT_DEFAULT) onHelpMenuSelected();
    }
}
