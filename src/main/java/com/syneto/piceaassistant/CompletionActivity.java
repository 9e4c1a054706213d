package com.syneto.piceaassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.syneto.components.Log;

import java.io.File;
import java.util.ArrayList;

/** Handles displaying completion notice after grading and waiting for all data transfer events to dissipate. */
public class CompletionActivity extends CoreActivity {

    /********* Preset Constants ********/
    // class information
    private static final String CLASS_NAME = "CompletionActivity";

    // bounds for how long queued reporting files are waited on before showing the completion view
    private static final int MAX_ACTIVITY_DURATION = 10*1000;   // 10 second maximum activity duration
    /**
     * Both limits are measured from mLaunchTime. Polling ends at launch plus 10000 ms even if
     * files are still queued.
     */
    private static final int MIN_ACTIVITY_DURATION = 1500;      // 1-1/2 second minimum activity duration

    // delay between secondary checks for in-progress events
    private static final int EVENT_CALLBACK_DELAY = 500;        // poll half a second for in-progress events

    // extra data reference keys
    private static final String LAUNCH_TIME = "launchTime";
    private static final String CANCEL_ANIMATIONS = "cancelAnimations";
    private static final String EVENT_IDENTIFIERS = "eventIdentifiers";

    /********* Member Variables ********/
    private boolean mShouldCancelAnimation; // skip flipper animations when the state is restored

    private long mLaunchTime;               // timestamp indicating when activity was launched
    private Runnable mStatusRunnable;       // store runnable for later use
    private ArrayList<File> mQueuedFiles;   // files queued for event status check

    private ViewFlipper mViewFlipper;       // switches between processing and completion views

    /********* Constructors ********/
    public CompletionActivity() {
        super();
        mShowBackButton = false;
        mShowHelpButton = false;
    }

    /********* Lifecycle Implementation ********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completion);
        setTitle(R.string.app_grading_completed_title);

        toggleActionBar(false);

        // try to parse intent
        parseIntent(getIntent());

        // get views
        mViewFlipper = findViewById(R.id.viewFlipper);

        // show completion view at once only when there is no reporting queue to wait for; else
        // checkReportingStatus shows it
        if(!PiceaAssistant.hasReportingEnabled())
            toggleToCompletionView();

        // generate a runnable for handling status requests
        mStatusRunnable = () -> {
            // Kept in a field so removeCallbacks matches the same instance that
            // checkReportingStatus re-posts to itself.
            checkReportingStatus();
        };

        // store launch time for timeout event
        mLaunchTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putLong(LAUNCH_TIME, mLaunchTime);
        savedInstanceState.putBoolean(CANCEL_ANIMATIONS, mShouldCancelAnimation);

        // Stores null when reporting is disabled.
        savedInstanceState.putStringArrayList(EVENT_IDENTIFIERS, listToString(mQueuedFiles));

        // call super
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing timestamp falls back to now, which restarts the 1.5 to 10 second window.
        mLaunchTime = savedInstanceState.getLong(LAUNCH_TIME, System.currentTimeMillis());
        mShouldCancelAnimation = savedInstanceState.getBoolean(CANCEL_ANIMATIONS, mShouldCancelAnimation);

        // The restored list is null when reporting is disabled. It is only polled when reporting
        // is enabled, because onStart posts the runnable under the same check.
        mQueuedFiles = listToFile(savedInstanceState.getStringArrayList(EVENT_IDENTIFIERS));

        // cancel animations if enabled
        if(mShouldCancelAnimation) {
            // remove animations
            mViewFlipper.setInAnimation(null);
            // With null animations, later setDisplayedChild calls switch views without a
            // transition.
            mViewFlipper.setOutAnimation(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // begin checking successful reporting requests
        if(mHandler != null && PiceaAssistant.hasReportingEnabled()) {
            // Removing first keeps a restart from leaving two polling chains running side by side.
            mHandler.removeCallbacks(mStatusRunnable);
            mHandler.post(mStatusRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop recursive reporting requests
        if(mHandler != null)
            mHandler.removeCallbacks(mStatusRunnable);
    }

    /********* Action Events ********/
    public void doneClicked(View view) {
        // The flag stops a second tap from calling finish again.
        if(!mActivityFinished) {
            mActivityFinished = true;

            // quit activity
            finish();
        }
    }

    /********* Utility Methods ********/
    // checks the reporting status of all saved files to determine when all queued transfers have been handled
    private void checkReportingStatus() {
        // get current time
        long currentTimestamp = System.currentTimeMillis();

        // check if the minimum display duration has elapsed and the event queue is empty
        if(MIN_ACTIVITY_DURATION+mLaunchTime-currentTimestamp <= 0 && mQueuedFiles.isEmpty()) {
            // Reached once at least 1500 ms have passed since launch and every queued file has
            // been dropped. For a launch at 1000 ms, the earliest finish is 2500 ms.
            Log.d(CLASS_NAME, "checkReportingStatus", "Processing finished");

            // show completion view
            toggleToCompletionView();
        }
        // check if any event files are still active and if activity timer has not expired
        else if(MAX_ACTIVITY_DURATION+mLaunchTime-currentTimestamp > 0) {
            // drop event files that no longer exist
            mQueuedFiles.removeIf(path -> !path.exists());

            // log to console
            Log.d(CLASS_NAME, "checkReportingStatus", "Processing active");

            // run again in polling delay amount of time
            mHandler.postDelayed(mStatusRunnable, EVENT_CALLBACK_DELAY);
        }
        // elapsed time has run out
        else {
            // log to console
            Log.d(CLASS_NAME, "checkReportingStatus", "Processing timed out");

            // show completion view
            toggleToCompletionView();
        }
    }

    private void toggleToCompletionView() {
        // Child 1 is the completion view. The guard makes repeated calls do nothing, so the action
        // bar and animation flag are set only once.
        if(mViewFlipper.getDisplayedChild() != 1) {
            toggleActionBar(true);

            // show completion view
            mViewFlipper.setDisplayedChild(1);

            // remove animations when the state is restored
            mShouldCancelAnimation = true;
        }
    }

    // parses the supplied intent extras for data
    private void parseIntent(Intent intent) {
        // With no intent, mQueuedFiles stays null.
        if(intent != null) {
            // collect reporting files still being processed
            mQueuedFiles = listToFile(intent.getStringArrayListExtra(Constants.KEY_RESULT));

            // only attempt setup if passed necessary values for building view
            if(intent.hasExtra(Constants.VIEW_DATA) && intent.hasExtra(Constants.PATH_DATA)) {

                // populate grade view
                TextView resultView = findViewById(R.id.resultGrade);
                resultView.setText(getString(R.string.grading_result, intent.getStringExtra(Constants.VIEW_DATA)));

                // populate graded image
                ImageView imageView = findViewById(R.id.resultImage);
                // decodeFile returns null for an unreadable image, which leaves the ImageView
                // empty.
                Bitmap bitmap =  BitmapFactory.decodeFile(new File(intent.getStringExtra(Constants.PATH_DATA)).getAbsolutePath());
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private void toggleActionBar(boolean enable) {
        // Null when the theme provides no action bar; the toggle then has no effect.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(enable)
                actionBar.show();
            else
                actionBar.hide();
        }
    }

    // convert string list into file list
    private static ArrayList<File> listToFile(ArrayList<String> source) {
        // convert path string list into file array
        if(PiceaAssistant.hasReportingEnabled()) {
            // A null source gives an empty list and null entries are skipped. Null is returned
            // only when reporting is disabled.
            ArrayList<File> converted = new ArrayList<>();
            if(source != null) {
                for(String identifier : source) {
                    if(identifier != null)
                        converted.add(new File(identifier));
                }
            }

            return converted;
        }

        // reporting disabled, return null
        return null;
    }

    /**
     * Paths are stored absolute, so listToFile rebuilds the same files after a state restore.
     */
    private static ArrayList<String> listToString(ArrayList<File> source) {
        // convert file list into absolute path string array
        if(PiceaAssistant.hasReportingEnabled()) {
            ArrayList<String> converted = new ArrayList<>();
            if(source != null) {
                for(File identifier : source)
                    converted.add(identifier.getAbsolutePath());
            }

            return converted;
        }

        // reporting disabled, return null
        return null;
    }
}
