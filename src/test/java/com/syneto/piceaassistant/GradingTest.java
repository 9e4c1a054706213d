/*
 * Tests the grading screen reached through ConnectedApp.openGrading, which builds a marked device
 * picture, accepts its preview and opens GradingActivity with the resulting intent. The helpers
 * read the grid as rows of cells, compare cell background colours without alpha, and tap cells
 * with a single down event. The tests cover the grid built from the grading server's answer and
 * the result intent that proceed returns, including its grades, data and reporting file ids. They
 * also check the training-mode editor that cycles cell grades, retry, and the return to idle when
 * the grading request is refused or fails.
 */
package com.syneto.piceaassistant;

import static com.syneto.piceaassistant.ConnectedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;

import com.syneto.analyzerlibrary.AnalyzerFragment;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradingTest {

    /**
     * Cell colours compared in RGB form only; the tests pair a D cell with the overall grade "D",
     * and a cell with no mark reads as A.
     */
    static final int A = 0, B = 0x00FF40, C = 0xFFFF00, D = 0xFF0000;
    /** A dark mark over the whole top left cell, and over half of the bottom right one. */
    static final float[][] MARKS = {{120, 180, 220, 300}, {320, 660, 420, 720}};

    @Rule
    public ConnectedApp app = new ConnectedApp();

    /**
     * The proceed button being enabled is used as the sign that grading has finished and the grid
     * is built.
     */
    static void waitForGrading(GradingActivity grading) {
        waitFor(() -> grading.findViewById(R.id.proceedButton).isEnabled());
    }

    /**
     * The grid's children are rows indexed by y, and each row's children are cells indexed by x.
     */
    static View cell(Activity activity, int x, int y) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.grid)).getChildAt(y)).getChildAt(x);
    }

    static int colour(View cell) {
        // Masking with 0xFFFFFF drops the alpha byte so only RGB is compared; this assumes the
        // cell background is a ColorDrawable.
        return ((ColorDrawable) cell.getBackground()).getColor() & 0xFFFFFF;
    }

    static void tap(View cell) {
        // Sends only ACTION_DOWN at (1, 1) with no up event, so a cell is expected to change grade
        // on the down event alone.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void gradesThePictureShowsTheGridAndProceedReturnsTheResults() throws Exception {
        GradingActivity grading = app.openGrading(false, true, MARKS);
        waitForGrading(grading);

        // Five rows, and squares_horizontal of 3 with 15 squares, give a 3 by 5 grid. The fully
        // marked top left cell grades D, an unmarked middle cell A and the half-marked bottom
        // right cell C.
        assertEquals(5, ((ViewGroup) grading.findViewById(R.id.grid)).getChildCount());
        assertEquals(D, colour(cell(grading, 0, 0)));
        assertEquals(A, colour(cell(grading, 1, 2)));
        assertEquals(C, colour(cell(grading, 2, 4)));
        // Outside training the editor button is hidden; menu item 0 toggles the grid between
        // INVISIBLE and VISIBLE.
        assertEquals(View.GONE, grading.findViewById(R.id.editorButton).getVisibility());

        Menu menu = new MenuBuilder(grading);
        grading.onCreateOptionsMenu(menu);
        grading.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.INVISIBLE, grading.findViewById(R.id.grid).getVisibility());
        grading.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.VISIBLE, grading.findViewById(R.id.grid).getVisibility());

        grading.findViewById(R.id.proceedButton).performClick();
        assertTrue(grading.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grading).getResultCode());
        Intent result = shadowOf(grading).getResultIntent();
        // Without edits the result has no graded_altered entry. graded_original has the 300 pixel
        // width of the preview's crop, and both JSON extras wrap their content in "value".
        assertEquals("D", result.getStringExtra("view_data"));
        assertFalse(result.hasExtra("graded_altered"));
        assertEquals(300, BitmapFactory.decodeFile(result.getStringExtra("graded_original")).getWidth());
        JSONObject grades = new JSONObject(result.getStringExtra("result_grades")).getJSONObject("value");
        assertEquals("D", grades.getString("grade_original"));
        JSONObject data = new JSONObject(result.getStringExtra("result_data")).getJSONObject("value");
        assertEquals(3, data.getInt("squares_horizontal"));
        assertEquals(15, data.getJSONObject("original").getJSONArray("squares").length());
        assertTrue(new JSONObject(result.getStringExtra("reporting_file_ids")).has("graded_original"));
    }

    @Test
    public void trainingModeEditorCyclesCellsAndResetsOnLeaving() throws Exception {
        // Training mode, passed as allow_grading, shows the editor; a tap before the editor is
        // opened must leave the cell at A.
        GradingActivity grading = app.openGrading(true, true);
        waitForGrading(grading);
        View editor = grading.findViewById(R.id.editorButton);
        View cell = cell(grading, 1, 1);
        assertEquals(View.VISIBLE, editor.getVisibility());

        tap(cell);
        assertEquals(A, colour(cell));

        editor.performClick();
        assertEquals(grading.getString(R.string.app_manual_input_title), grading.getTitle().toString());
        // In the editor each tap advances one step, A to B to C to D and back to A, so two more
        // taps from A give C.
        int[] cycle = {B, C, D, A};
        for (int expected : cycle) {
            tap(cell);
            assertEquals(expected, colour(cell));
        }
        tap(cell);
        tap(cell);
        assertEquals(C, colour(cell));

        // Leaving the editor restores the title and resets the edited cell to its graded A.
        editor.performClick();
        assertEquals(grading.getString(R.string.app_grading_title), grading.getTitle().toString());
        assertEquals(A, colour(cell(grading, 1, 1)));

        // One tap after re-entering makes the cell B. The overall grade then becomes B, an altered
        // picture is written, and the altered data lists only the one changed square.
        editor.performClick();
        tap(cell(grading, 1, 1));
        grading.findViewById(R.id.proceedButton).performClick();
        Intent result = shadowOf(grading).getResultIntent();
        assertEquals("B", result.getStringExtra("view_data"));
        assertTrue(new File(result.getStringExtra("graded_altered")).exists());
        JSONObject altered = new JSONObject(result.getStringExtra("result_data")).getJSONObject("value").getJSONObject("altered");
        assertEquals(1, altered.getJSONArray("squares").length());
    }

    @Test
    public void retryReturnsNothing() throws Exception {
        // Retry finishes with RESULT_CANCELED and no result intent.
        GradingActivity grading = app.openGrading(false, true);
        waitForGrading(grading);
        grading.findViewById(R.id.retryButton).performClick();
        assertTrue(grading.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(grading).getResultCode());
        assertNull(shadowOf(grading).getResultIntent());
    }

    @Test
    public void refusedRequestCancelsToIdle() throws Exception {
        // The wrong grading key makes the server refuse the request; the screen finishes and
        // IdleActivity is started.
        GradingActivity grading = app.openGrading(false, false);
        waitFor(grading::isFinishing);
        assertEquals(IdleActivity.class.getName(), ConnectedApp.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterResponsesReplaceTheGridWithoutStaleCells() throws Exception {
        GradingActivity grading = app.openGrading(false, true);
        waitForGrading(grading);
        AnalyzerFragment fragment = (AnalyzerFragment) grading.getSupportFragmentManager().findFragmentById(R.id.analyzer);
        ViewGroup grid = grading.findViewById(R.id.grid);

        // A refusal after a result leaves no grid of the earlier result.
        fragment.onResultsReceived(HttpURLConnection.HTTP_INTERNAL_ERROR, "", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getChildCount());

        // A result without a grid size builds no cells.
        fragment.onResultsReceived(HttpURLConnection.HTTP_OK, "{\"status\":0}", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) grid.getChildAt(0)).getChildCount());
    }

    @Test
    public void failedRequestCancelsToIdle() throws Exception {
        // With the grading server stopped before the screen opens, the request fails and the app
        // returns to IdleActivity, as it does on a refusal.
        app.grading.stop();
        GradingActivity grading = app.openGrading(false, true);
        waitFor(grading::isFinishing);
        assertEquals(IdleActivity.class.getName(), ConnectedApp.nextStartedActivity().getComponent().getClassName());
    }
}
