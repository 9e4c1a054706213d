package com.syneto.analyzerlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syneto.analyzerlibrary.utils.Classification;
import com.syneto.components.APIConstants;
import com.syneto.components.GradingAPIHelper;
import com.syneto.components.Log;
import com.syneto.components.ResultBuilder;
import com.syneto.uicomponents.LoadingOverlay;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 *  Fragment which manages image upload and grading
 */

public class AnalyzerFragment extends Fragment implements GradingAPIHelper.GradingAPIResultCallback {

    // +--------------------------------------------------------------------------+
    // |                               Constants                                  |
    // +--------------------------------------------------------------------------+

    private final static String CLASS_NAME = "AnalyzerFragment";

    /**
     * Alpha is 0-255, so 35 draws cell fills at roughly 14% opacity.
     */
    private static final int GRID_TRANSPARENCY = 35;                // Transparency value of the grid cells
    /**
     * Border stroke in raw pixels, not density-independent units.
     */
    private static final int BORDER_WIDTH = 4;                      // Stroke width of the grid cells (in pixels)
    private static final int GRID_COLUMNS = 3;                      // The columns for analysis
    private static final int GRID_ROWS = 5;                         // The rows for analysis

    /**
     * Bundle key for the raw JSON response, so a recreated fragment can replay the result without
     * sending the image again.
     */
    private static final String RESPONSE_DATA = "responseData";     // key for saved JSON response data


    // +--------------------------------------------------------------------------+
    // |                              Private Fields                              |
    // +--------------------------------------------------------------------------+

    private AnalyzerLibraryEventInterface mListener;                // The event listener for upload events
    private ImageView mPreviewImage;                                // The image where the picture is rendered
    private LoadingOverlay mLoadingOverlay;                         // The loading overlay
    private LinearLayout mGradingGrid;                              // The grid overlaying the image view
    private Classification mClassification;                         // The classification result model, null if not yet available
    private FragmentActivity mContext;                              // The context of the parent activity
    private int mGridColor;                                         // The border color of the cells
    private Bitmap mBitmap;                                         // The bitmap of the picture provided
    private String mClassificationResponse;                         // The result received from the server as raw JSON
    /**
     * Shared by all instances and created lazily on first post.
     */
    private static Handler mMainThread;                             // Handler to enable code execution on the UI thread
    /**
     * Static and shared by every ClassificationView of every instance. It is rebuilt on each
     * onCreateView, so the last created view's color wins.
     */
    private static GradientDrawable mCellBorder;                    // The border of the grid's cells


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analyzer, container, false);
        mPreviewImage = view.findViewById(R.id.preview);
        mGradingGrid = view.findViewById(R.id.grid);
        mLoadingOverlay = view.findViewById(R.id.loader);

        // A restored response makes setup replay it locally. Null makes setup submit a new
        // request.
        if (savedInstanceState != null) {
            mClassificationResponse = savedInstanceState.getString(RESPONSE_DATA);
        } else {
            mClassificationResponse = null;
        }

        // Must run after mGradingGrid is assigned, because it sets the grid's foreground. It uses
        // mGridColor from onInflate, which stays 0 (transparent) when no attribute was given.
        setupDrawables();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(RESPONSE_DATA, mClassificationResponse);
        super.onSaveInstanceState(outState);
    }

    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalyzerFragment);
        // Default 0 is fully transparent, which hides both cell borders and labels.
        mGridColor = a.getColor(R.styleable.AnalyzerFragment_gridColor, 0);
        a.recycle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException for a non-FragmentActivity host before the listener check
        // below runs.
        mContext = (FragmentActivity) context;
        if (context instanceof AnalyzerLibraryEventInterface) {
            mListener = (AnalyzerLibraryEventInterface) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " is missing necessary implementation: "
                    + AnalyzerLibraryEventInterface.class.getName());
        }

        // This fragment decides to handle all server communication
        GradingAPIHelper.setListener(this);
    }

    /**
     * Callback for server response handling. Handles all kind of error cases, otherwise it constructs
     * the expected grid and displays the result image with a grading form based on the provided
     * analysis.
     *
     * @param statusCode  The HTTP status of the response
     * @param resultData  The JSON response payload
     * @param exception   The optional exception, if any occurs at HTTP level
     */
    public void onResultsReceived(int statusCode, String resultData, Exception exception) {
        // A non-200 status or any exception cancels without parsing resultData.
        if (statusCode != HttpURLConnection.HTTP_OK || exception != null) {
            Log.d(CLASS_NAME, "onResultReceived","Http status of the received result: " + statusCode);
            runOnMainThread(() -> AnalyzerFragment.this.onCancelClassification());
        } else {
            try {
                JSONObject jsonObject = new JSONObject(resultData);
                // Only status 0 builds a new Classification. Any other status cancels, which
                // drops the previous one.
                if (jsonObject.getInt("status") == APIConstants.SUCCESS) {
                    Log.d(CLASS_NAME, "onResultReceived","Response data: " + resultData);
                    mClassification = new Classification(jsonObject);
                } else {
                    Log.d(CLASS_NAME, "onResultReceived","Response data: " + resultData);
                    runOnMainThread(() -> AnalyzerFragment.this.onCancelClassification());
                }
                // Stored for both status values, so a later replay from setup sees the same
                // response.
                mClassificationResponse = resultData;
            } catch (JSONException e) {
                Log.d(CLASS_NAME, "onResultReceived","The result did not contain valid JSON");
                runOnMainThread(() -> AnalyzerFragment.this.onCancelClassification());
            }
        }
        // Posted even after a cancel. Handler posts run in order, so the cancel has already hidden
        // the overlay and dropped the classification, and the finish step does nothing.
        runOnMainThread(() -> AnalyzerFragment.this.onFinishClassification());
    }

    /**
     * Called by the host activity to start the analysis of a captured image.
     *
     * @param bitmap  The bitmap to analyze
     * @param image   The base64 encoded bitmap to send to the server
     * @param region  The selection rectangle within the image
     * @param deviceId  The device ID sent with the request
     * @param dpSessionID  The session ID sent with the request
     */
    public void setup(Bitmap bitmap, String image, Rect region, String deviceId, String dpSessionID) {
        mBitmap = bitmap;
        mPreviewImage.setImageBitmap(bitmap);

        // Either submit a new request or replay the saved response on the calling thread.
        if (mClassificationResponse == null) {
            onStartClassification();
            GradingAPIHelper.submit(
                ResultBuilder.createRequestJSON(
                    GRID_COLUMNS,
                    GRID_ROWS,
                    region,
                    deviceId,
                    image,
                    dpSessionID)
            );
        } else {
            // setupGrid appends rows without clearing, so old cells must be removed first.
            mGradingGrid.removeAllViews();
            onResultsReceived(HttpURLConnection.HTTP_OK, mClassificationResponse, null);
        }
    }

    /**
     * Method to set up the visibility of the grading grid.
     *
     * @param displayGrid Whether the grid must be displayed
     */
    public void setGridVisibility(boolean displayGrid) {
        mGradingGrid.setVisibility(displayGrid ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Use this function if you want to reset the grading form and return to the original grading provided
     * as result of the analysis.
     */
    public void reset() {
        // No-op until a successful result has produced a Classification.
        if (mClassification != null) {
            mGradingGrid.removeAllViews();
            // true discards each cell's user edit before the view reads it, so the form shows the
            // original grading again.
            setupGrid(true);
            notifyClassificationListener(false);
        }
    }

    private void onStartClassification() {
        mListener.onClassificationStart();
        mLoadingOverlay.setVisibility(View.VISIBLE);
        mGradingGrid.removeAllViews();
    }

    private void onCancelClassification() {
        mListener.onClassificationCanceled();
        mLoadingOverlay.setVisibility(View.GONE);
        mGradingGrid.removeAllViews();
        // An earlier result must not be rebuilt and reported by the finish step that follows.
        mClassification = null;
    }

    private void onFinishClassification() {
        // The overlay is visible only between onStartClassification and a cancel or finish. This
        // fires onClassificationFinish once per submitted request and never on a replay.
        if (mListener != null && mLoadingOverlay.getVisibility() == View.VISIBLE) {
            mListener.onClassificationFinish(mClassification.getReportingFileIDs());
            mLoadingOverlay.setVisibility(View.GONE);
        }
        if (mClassification != null) {
            notifyClassificationListener(false);
            setupGrid(false);
        }
    }

    /**
     * Builds GRID_ROWS horizontal rows of GRID_COLUMNS cell views. It appends only; callers clear
     * the grid first. When ignoreIndexAdjust is true, each cell is reset before its view is
     * created.
     */
    private void setupGrid(boolean ignoreIndexAdjust) {
        if (mContext != null) {
            for (int y = 0; y < GRID_ROWS; y++) {
                LinearLayout wrap = new LinearLayout(mContext);
                LinearLayout.LayoutParams wrapLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                wrap.setLayoutParams(wrapLayout);
                for (int x = 0; x < GRID_COLUMNS; x++) {
                    Classification.Cell cell = mClassification.getCell(x, y);
                    // A cell the result left out has no view.
                    if (cell == null) continue;
                    if (ignoreIndexAdjust) {
                        cell.resetClassification();
                    }
                    wrap.addView(new ClassificationView(mContext, cell));
                }
                mGradingGrid.addView(wrap);
            }
        } else {
            Log.e(CLASS_NAME, "setupGrid", "Missing application context.");
        }
    }

    /**
     * true means a user edit, graded from edited values. false means a system update, graded from
     * original values and preceded by onCellsUpdated. The listener always receives bitmap, then
     * result, then grade.
     */
    private void notifyClassificationListener(boolean fireCellsChanged) {
        if (mListener != null) {
            String grade = GradingModel.getGrade(mClassification, !fireCellsChanged);
            if (!fireCellsChanged) {
                // Rows first, then columns, matching the interface parameter order (5, 3).
                mListener.onCellsUpdated(GRID_ROWS, GRID_COLUMNS);
            }
            mListener.onBitmapUpdated(getResultBitmap(mBitmap, !fireCellsChanged), fireCellsChanged);
            mListener.onResultUpdated(mClassification.getJSONData(fireCellsChanged), fireCellsChanged);
            mListener.onGradeUpdated(grade, fireCellsChanged);
        }
    }

    /**
     * Draws on a mutable ARGB_8888 copy so the source bitmap is never painted on. Integer division
     * leaves any remainder pixels undrawn. For example, 1000x1502 gives 333x300 cells, leaving 1
     * column and 2 rows of pixels at the right and bottom. Any exception is only printed, and the
     * copy is returned as far as it was drawn.
     */
    private Bitmap getResultBitmap(Bitmap canvas, boolean showOriginalResults) {
        int cellWidth = canvas.getWidth() / GRID_COLUMNS,
            cellHeight = canvas.getHeight() / GRID_ROWS;

        Bitmap output = canvas.copy(Bitmap.Config.ARGB_8888, true);
        try {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);

            // Draw the colored cells and their labels
            Canvas canvasRaw = new Canvas(output);
            for (int i = 0; i < mClassification.getCellCount(); i++) {
                // The flag is inverted: showOriginalResults true asks the cell for its unedited
                // value.
                int result = mClassification.getCell(i).getClassification(!showOriginalResults);
                GradingModel.GradedCell res = GradingModel.GradedCell.fromInteger(result);
                if (res != null) {
                    // Cells are stored row-major. Index 7 maps to column 1, row 2.
                    int gridX = i % GRID_COLUMNS;
                    int gridY = i / GRID_COLUMNS;

                    p.setColor(res.getColor());
                    p.setAlpha(GRID_TRANSPARENCY);

                    int x1 = gridX * cellWidth;
                    int y1 = gridY * cellHeight;

                    int x2 = x1 + cellWidth;
                    int y2 = y1 + cellHeight;

                    canvasRaw.drawRect(x1, y1, x2, y2, p);
                    res.drawLabel(x1, y1, x2, y2, canvasRaw);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    private void setupDrawables() {
        // This will remove any icon from the foreground
        GradientDrawable grid = new GradientDrawable();
        // A transparent foreground replaces any icon the grid layout may carry.
        grid.setColor(android.graphics.Color.TRANSPARENT);

        // The grid drawables
        mCellBorder = new GradientDrawable();
        mCellBorder.setStroke(BORDER_WIDTH, mGridColor);

        // The cell label color
        GradingModel.GradedCell.setLabelColor(mGridColor);

        mGradingGrid.setForeground(grid);
    }

    /**
     * Always posts, even when called on the main thread. Runnables therefore run later, in the
     * order posted.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (mMainThread == null) {
            mMainThread = new Handler(Looper.getMainLooper());
        }
        mMainThread.post(runnable);
    }

    // +--------------------------------------------------------------------------+
    // |                           ClassificationView                             |
    // +--------------------------------------------------------------------------+

    private class ClassificationView extends AppCompatButton implements View.OnTouchListener {

        private Classification.Cell cell;                   // The cell to display
        private ColorDrawable drawable;                     // The currently selected color drawable
        private GradingModel.GradedCell cellData;           // The currently selected cell mapping (.cell)
        private int width, height;                          // Calculated width, height of the cell

        /**
         * Layout needs mBitmap and the preview's measured height. If the preview has not been laid
         * out yet, width and height are 0.
         */
        public ClassificationView(Context ctx, Classification.Cell cell) {
            super(ctx);

            this.cell = cell;
            this.drawable = new ColorDrawable();

            setBackground(drawable);
            // The same drawable instance serves as the foreground of every cell.
            setForeground(mCellBorder);
            setOnTouchListener(this);

            updateViewLayout();
            updateClassificationState(true);
        }

        /**
         * Draws out the button with it's assigned value
         *
         * @param c  The canvas of which the button will be drawn on
         */
        @Override
        protected void onDraw(Canvas c) {
            // Drawn before super.onDraw, so the button's own drawing goes on top of the label.
            cellData.drawLabel(0, 0, width, height, c);
            super.onDraw(c);
        }

        /**
         * The button listener. Upon every click, the cell's value will cycle in between 4 pre-defined
         * defects that map numbers to colors.
         *
         * @param v  The current view
         * @param event  The encapsulated event properties (such as type, motion, etc.)
         * @return false, so the event is not consumed
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reacts only to ACTION_DOWN, so each press advances a cell once. Edits are ignored
            // whenever the host returns false.
            if (AnalyzerFragment.this.mListener.canUpdateResultData()
                && event.getAction() == MotionEvent.ACTION_DOWN) {
                updateClassificationState(false);
                AnalyzerFragment.this.notifyClassificationListener(true);
            }
            // Not consumed, so normal button press handling still runs.
            return false;
        }

        /**
         * Updates the cells color and label
         *
         * @param reset  true when the cell needs to be reset
         */
        private void updateClassificationState(boolean reset) {
            // A reset takes the cell's current value, including any user edit. Otherwise the cell
            // advances to the next grade group and stores that edit.
            if (cellData == null || reset) {
                cellData = GradingModel.GradedCell.fromInteger(cell.getClassification(true));
            } else {
                cellData = getNextColorByGroup();
                cell.alterClassification(cellData.getIndex());
            }
            drawable.setColor(cellData.getColor());
            drawable.setAlpha(GRID_TRANSPARENCY);
        }

        /**
         * Recalculates the graphical layout of a cell whenever it is initialized.
         */
        private void updateViewLayout() {
            // The width matches the bitmap's aspect ratio at the preview's height. A 1000x2000
            // bitmap in an 800 px preview gives w=400, so cells are 133x160. The int product is
            // formed before dividing.
            int w = mBitmap.getWidth() * mPreviewImage.getHeight() / mBitmap.getHeight();
            int h = mPreviewImage.getHeight();

            width = (w / GRID_COLUMNS);
            height = (h / GRID_ROWS);

            this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }

        /**
         * Recalculates the cells displayed color and returns the color and grade label.
         *
         * @return A GradedCell which holds information about the current classification. See the GradedCell reference
         * for details.
         */
        private GradingModel.GradedCell getNextColorByGroup() {
            GradingModel.GradedCell ret = GradingModel.GradedCell.VALUE_NO_DEFECTS;
            // Reads from the cell, not cellData, so the stored classification drives the cycle.
            GradingModel.GradedCell current = GradingModel.GradedCell.fromInteger(cell.getClassification(true));
            if (current != null) {
                ret = current.nextGroupColor();
            }
            return ret;
        }
    }
}
