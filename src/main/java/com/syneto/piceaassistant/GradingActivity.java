package com.syneto.piceaassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.perf.metrics.Trace;
import com.syneto.analyzerlibrary.AnalyzerFragment;
import com.syneto.analyzerlibrary.AnalyzerLibraryEventInterface;
import com.syneto.components.FileManager;
import com.syneto.components.Log;
import com.syneto.components.ResultBuilder;

import java.io.File;

import org.json.JSONObject;

/**
 * Hosts the analyzer fragment and receives its callbacks. The proceed button returns the graded
 * images, grades and result data to the caller.
 */
public class GradingActivity extends CoreActivity implements AnalyzerLibraryEventInterface {

    /********* Preset Constants ********/
    // class information
    private static final String CLASS_NAME = "GradingActivity";

    // extra data reference keys
    private static final String GRID_VISIBLE = "gridShown";
    private static final String EDITOR_MODE = "editorMode";

    /********* Member Variables ********/
    private boolean mEditorMode;        // flag indicating if editor mode is active
    private boolean mGridVisible;       // flag indicating if grid overlay is visible

    // Firebase performance tracking
    private Trace mTracer;              // stores machine classify trace

    // menu item references
    private MenuItem mGridToggleItem;   // allows toggling grid cell visibility

    // cached object model
    private AnalyzerFragment mFragment; // fragment view

    // cached data
    private File mImageFile;            // reference to file containing data
    private File mCachedFile;           // reference to cached image
    private Rect mRegionData;           // rectangle defining cropped area in original
    private Bitmap mGradedBitmap;       // displayed AI graded image
    private Bitmap mUserGradedBitmap;   // user altered graded image
    private String mGradeValue;         // classified grade
    private String mUserGradeValue;     // current user modified grade
    private JSONObject mResultData;     // classification result data
    private JSONObject mUserResultData; // refined result data for use with reporting

    // manual data
    private int mCellsHorizontal;       // number of horizontal cells
    private int mCellsVertical;         // number of vertical cells

    // asset upload IDs
    private JSONObject mReportingFileIDs;

    /********* Constructors ********/
    public GradingActivity() {
        super();
    }

    /********* Lifecycle Implementation ********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grading);
        setTitle(R.string.app_grading_title);

        // get parameter intent
        Intent inputIntent = getIntent();
        if(inputIntent != null) {
            // Here VIEW_DATA is the cached image path and PATH_DATA the original image file.
            // Without both, onPostCreate finishes the activity.
            if(inputIntent.hasExtra(Constants.VIEW_DATA) && inputIntent.hasExtra(Constants.PATH_DATA)) {
                // cache file
                mCachedFile = new File(inputIntent.getStringExtra(Constants.VIEW_DATA));

                // extract region
                mRegionData = floatArrayToRectangle(inputIntent.getFloatArrayExtra(Constants.REGION_DATA));

                // cache file
                mImageFile = new File(inputIntent.getStringExtra(Constants.PATH_DATA));
            }
        }

        // set default values
        mEditorMode = false;
        mGridVisible = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore fields
        mEditorMode = savedInstanceState.getBoolean(EDITOR_MODE, mEditorMode);
        // Current field values serve as defaults when a key is missing.
        mGridVisible = savedInstanceState.getBoolean(GRID_VISIBLE, mGridVisible);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // store editor mode state and grid visibility
        outState.putBoolean(EDITOR_MODE, mEditorMode);
        outState.putBoolean(GRID_VISIBLE, mGridVisible);

        // call super
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // check if contents are not missing
        if(mCachedFile != null && mImageFile != null) {
            // onPostCreate runs after onRestoreInstanceState, so the fragment is set up with the
            // restored flags already in place.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.analyzer);
            // If the fragment is not an AnalyzerFragment, mFragment stays null.
            if(fragment instanceof AnalyzerFragment) {
                // cache fragment
                mFragment = (AnalyzerFragment) fragment;

                // setup and run
                mFragment.setup(BitmapFactory.decodeFile(mCachedFile.getAbsolutePath()),
                        FileManager.readFileToBase64(mImageFile), mRegionData,
                        PiceaAssistant.getActiveDeviceID(), PiceaAssistant.getActiveOperationID());
            }
        }
        else {
            // data source missing, end activity
            finish();
        }

        // call super
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // find editor button
        Button editorButton = findViewById(R.id.editorButton);
        // Checked on every resume so that a training mode change made while paused takes effect.
        if (PiceaAssistant.isTrainingModeEnabled())
            editorButton.setVisibility(View.VISIBLE);
        else
            editorButton.setVisibility(View.GONE);
    }

    /********* Overrides ********/
    /********* Menu Overrides ********/
    // implement menu option selection
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add cell visibility toggle menu item
        mGridToggleItem = menu.add(null);
        // invalidateOptionsMenu rebuilds the menu through this method, so the icon and the
        // fragment grid always follow mGridVisible.
        mGridToggleItem.setIcon((mGridVisible) ? R.drawable.ic_visible : R.drawable.ic_invisible);

        // always shown in action bar
        mGridToggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // show grid if enabled and return call
        mFragment.setGridVisibility(mGridVisible);

        // complete event
        return super.onCreateOptionsMenu(menu);
    }

    // implement menu option selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // compare against menu item
        if(item == mGridToggleItem) {
            // toggle grid visible parameter
            mFragment.setGridVisibility(mGridVisible = !mGridVisible);

            // force menu update
            invalidateOptionsMenu();

            // complete event
            return(true);
        }

        // bubble event
        return super.onOptionsItemSelected(item);
    }

    /********* Utility Methods ********/
    @Override
    protected void onHelpMenuSelected() {
        // The instructions shown depend on training mode, matching whether the editor button is
        // available.
        if (PiceaAssistant.isTrainingModeEnabled())
            launchInstructionView(R.layout.instructions_alter_grading, R.string.app_grading_instructions_title);
        else
            launchInstructionView(R.layout.instructions_grading, R.string.app_grading_instructions_title);
    }

    /********* Action Events ********/
    public void actionClicked(View view) {
        // detect button events
        switch (view.getId()) {
            case R.id.editorButton:
                Log.d(CLASS_NAME, "actionClicked", "Editor button clicked");

                // Editor mode can be toggled only while training mode is enabled. Otherwise the
                // click is just logged.
                if(PiceaAssistant.isTrainingModeEnabled()) {
                    // Leaving editor mode resets the fragment. Entering it forces the grid on
                    // through the menu handler, so the flag, the fragment and the icon stay in
                    // step.
                    if (mEditorMode) {
                        // edit mode disabled, return to grading mode
                        mEditorMode = false;

                        // set title to process mode
                        setTitle(R.string.app_grading_title);

                        // reset fragment
                        mFragment.reset();
                    } else {
                        // enter edit mode
                        mEditorMode = true;

                        // set title to edit mode
                        setTitle(R.string.app_manual_input_title);

                        // ensure grid is visible
                        if(!mGridVisible)
                            onOptionsItemSelected(mGridToggleItem);
                    }

                    // log to console
                    Log.d(CLASS_NAME, "actionClicked", "Editor state changed to %b", mEditorMode);
                } else
                    // log to console
                    Log.d(CLASS_NAME, "actionClicked", "Editor state changes are illegal");

                break;
            case R.id.proceedButton:
                // The flag is set before any work, so a second tap cannot build a second result,
                // even when the first attempt throws.
                if (!mActivityFinished) {
                    // prevent handling the event twice
                    mActivityFinished = true;

                    // If anything below throws, setResult is never called and the caller sees
                    // RESULT_CANCELED, but the activity still finishes.
                    try {
                        // build return intent
                        Intent returnIntent = new Intent();

                        // log to console
                        Log.d(CLASS_NAME, "actionClicked", "Proceed button clicked");

                        // save images to cache
                        File gradingFile = FileManager.saveBitmapToCache(this, mGradedBitmap);
                        // The user-graded image is sent only when the user altered the grading. A
                        // failed cache write leaves its extra out.
                        if(mUserGradedBitmap != null) {
                            File userGradeFile = FileManager.saveBitmapToCache(this, mUserGradedBitmap);
                            if(userGradeFile != null)
                                returnIntent.putExtra(Constants.IMAGE_USER_GRADED, userGradeFile.getAbsolutePath());
                        }
                        if(gradingFile != null)
                            returnIntent.putExtra(Constants.IMAGE_GRADED, gradingFile.getAbsolutePath());

                        // insert result and region data
                        returnIntent.putExtra(Constants.RESULT_GRADES, ResultBuilder.createGradingString(mGradeValue, mUserGradeValue));
                        returnIntent.putExtra(Constants.RESULT_DATA, ResultBuilder.createAiResultsString(mCellsHorizontal, mCellsVertical, mRegionData, mResultData, mUserResultData));
                        // Equals the AI grade unless the user changed it, because onGradeUpdated
                        // sets both for an unaltered grade.
                        returnIntent.putExtra(Constants.VIEW_DATA, mUserGradeValue);
                        // The reporting IDs from onClassificationFinish are passed on as a JSON
                        // string.
                        returnIntent.putExtra(Constants.REPORTING_FILE_IDS, mReportingFileIDs.toString());

                        // exit activity
                        setResult(RESULT_OK, returnIntent);
                    }
                    catch(Exception e) {
                        // log to console
                        Log.e(CLASS_NAME, "actionClicked", "Unknown error while processing data");
                        e.printStackTrace();
                    }

                    // finish activity
                    finish();
                }
                break;
            case R.id.retryButton:
                // Finishes without setting a result, so the caller receives RESULT_CANCELED.
                if(!mActivityFinished) {
                    Log.d(CLASS_NAME, "actionClicked", "Retry button clicked");

                    // exit activity
                    mActivityFinished = true;
                    finish();
                }

                break;
            default:
                Log.d(CLASS_NAME, "actionClicked", "Unknown event");
                break;
        }
    }

    private static void enableButtons(Button... buttons) {
        for(Button button : buttons) {
            button.setEnabled(true);
        }
    }

    /**
     * The array order is left, top, right, bottom. Fractions are truncated, so 10.9 becomes 10.
     */
    private static Rect floatArrayToRectangle(float[] array) {
        return new Rect((int)array[0], (int)array[1], (int)array[2], (int)array[3]);
    }

    /********* Interface Callback Methods ********/
    // callback after classification process begins
    @Override
    public void onClassificationStart() {
        // start processing tracer
        mTracer = PiceaAssistant.createTrace("analyze_screen");
        // Stopped in onClassificationFinish.
        mTracer.start();
    }

    // callback after classification encounters errors and cancels activity
    @Override
    public void onClassificationCanceled() {
        // log to console
        Log.e(CLASS_NAME, "onClassificationCanceled", "Classification canceled");

        // launch idle activity
        launchIdleActivity();
    }

    // callback after classification completes
    @Override
    public void onClassificationFinish(JSONObject reportingIDs) {
        // cache asset reporting IDs
        mReportingFileIDs = reportingIDs;

        // complete metrics
        if(mTracer != null) {
            mTracer.stop();
            // Cleared so a repeated finish callback does not stop the same trace twice.
            mTracer = null;
        }
    }

    // callback after classification completes and new cells values are stored
    @Override
    public void onCellsUpdated(int verticalCells, int horizontalCells) {
        // update cached results
        mCellsHorizontal = horizontalCells;
        // Vertical cells arrive first in the parameters. The proceed and editor buttons become
        // usable only once cells arrive.
        mCellsVertical = verticalCells;

        // enable buttons for proceeding or entering edit mode after classification completes
        enableButtons(findViewById(R.id.editorButton), findViewById(R.id.proceedButton));
    }

    // callback after classification completes and new bitmap images are stored
    @Override
    public void onBitmapUpdated(Bitmap bitmap, boolean altered) {
        // update cached image
        if(altered)
            mUserGradedBitmap = bitmap;
        else {
            mGradedBitmap = bitmap;
            // A new AI image discards any earlier user alteration.
            mUserGradedBitmap = null;
        }
    }

    // callback after classification completes and new result values are stored
    @Override
    public void onResultUpdated(JSONObject result, boolean altered) {
        // update cached result
        if(altered)
            mUserResultData = result;
        else {
            mResultData = result;
            // A new AI result likewise drops the user's refined result.
            mUserResultData = null;
        }
    }

    // callback after classification completes and new grade values are stored
    @Override
    public void onGradeUpdated(String grade, boolean altered) {
        // update cached model
        if(altered)
            mUserGradeValue = grade;
        else {
            // An AI grade also becomes the user grade until the user alters it.
            mUserGradeValue = mGradeValue = grade;
        }
    }

    // Identifies when manual result data changes are permitted
    @Override
    public boolean canUpdateResultData() {
        // The fragment accepts manual result changes only while editor mode is on.
        return(mEditorMode);
    }


}
