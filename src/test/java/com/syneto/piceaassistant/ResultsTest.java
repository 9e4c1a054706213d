/*
 * Robolectric tests of what follows grading: the finish message sent to the desktop, the picture
 * queued for reporting and its upload, and CompletionActivity waiting on that queue. All of them
 * use the ConnectedApp rule, which gives access to the desktop messages, the reporting server's
 * received files and the launch helpers. proceedAltered is the common starting point for the first
 * two tests.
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
import android.os.Looper;
import android.widget.ViewFlipper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {

    @Rule
    public ConnectedApp app = new ConnectedApp();

    /** Grades in training mode, alters one cell, proceeds and hands the result to the preview. */
    private Intent proceedAltered() throws Exception {
        GradingActivity grading = app.openGrading(true, true, GradingTest.MARKS);
        GradingTest.waitForGrading(grading);
        grading.findViewById(R.id.editorButton).performClick();
        GradingTest.tap(GradingTest.cell(grading, 1, 1));
        grading.findViewById(R.id.proceedButton).performClick();
        // The grading result intent is handed to the preview by hand. The preview must then
        // finish, and the screen it starts next is returned.
        shadowOf(app.preview).receiveResult(app.gradingIntent, Activity.RESULT_OK, shadowOf(grading).getResultIntent());
        assertTrue(app.preview.isFinishing());
        return ConnectedApp.nextStartedActivity();
    }

    @Test
    public void proceedSendsFinishToTheDesktopAndReportsTheAlteredPicture() throws Exception {
        Intent completion = proceedAltered();

        JSONObject finish = app.desktop.receive(10000);
        assertEquals(3, finish.getInt("command"));
        assertEquals(0xE0, finish.getInt("test_case"));
        assertEquals(0, finish.getInt("error_code"));
        assertEquals(ConnectedApp.SESSION, finish.getString("session_id"));
        JSONArray result = finish.getJSONArray("result");
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject block = result.getJSONObject(i);
            // Each block is reduced to its type, plus the file_type when the type is 7, for
            // example "7:original" or "9". This lets the order of all six blocks be checked in one
            // assertion.
            blocks.add(block.getInt("type") + (block.getInt("type") == 7 ? ":" + block.getJSONObject("value").getString("file_type") : ""));
        }
        assertEquals(List.of("7:original", "7:original_cropped", "7:graded_original", "7:graded_altered", "9", "10"), blocks);
        // Block 4 carries the altered grade. It must be D after the editor tap on cell 1,1.
        assertEquals("D", result.getJSONObject(4).getJSONObject("value").getString("grade_altered"));

        assertEquals(CompletionActivity.class.getName(), completion.getComponent().getClassName());
        assertEquals("D", completion.getStringExtra("view_data"));
        // The first queued file is the altered picture. Its name must equal the file_id of the
        // graded_altered block at index 3, which ties the desktop message to the upload.
        File queued = new File(completion.getStringArrayListExtra("result").get(0));
        String fileId = result.getJSONObject(3).getJSONObject("value").getString("file_id");
        assertEquals(queued.getName(), fileId);
        // The test waits for the queued file to disappear before checking the bytes and operation
        // id the reporting server holds for that file id.
        waitFor(() -> !queued.exists());
        assertTrue(app.reporting.getFiles().get(fileId).length > 0);
        assertEquals(ConnectedApp.OPERATION_ID, app.reporting.getOperations().get(fileId));
    }

    @Test
    public void withoutReportingNoUploadIsTried() throws Exception {
        // With a reportingId that is not a UUID, the desktop still gets the finish message.
        // However, after a one-second wait the file must still be queued and the server must have
        // received nothing.
        app.reportingId = "not-a-uuid";
        Intent completion = proceedAltered();

        assertEquals(3, app.desktop.receive(10000).getInt("command"));
        File queued = new File(completion.getStringArrayListExtra("result").get(0));
        Thread.sleep(1000);
        assertTrue(queued.exists());
        assertTrue(app.reporting.getFiles().isEmpty());
        CompletionActivity screen = Robolectric.buildActivity(CompletionActivity.class, completion).setup().get();
        // The screen shows child 1 at once here, even though the file stays queued. The polling
        // test below reaches child 1 only after its queue empties.
        assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void completionPollsTheQueueUntilItsFilesAreGone() throws Exception {
        app.launchReady(false);
        app.setApiInfo(true);
        File queued = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queued.jpg");
        Files.write(queued.toPath(), new byte[]{1});
        ArrayList<String> files = new ArrayList<>(List.of(queued.getAbsolutePath()));
        CompletionActivity completion = Robolectric.buildActivity(CompletionActivity.class,
                new Intent().putStringArrayListExtra("result", files)).setup().get();
        // The activity's mQueuedFiles list is read by reflection and kept, so the later checks see
        // how the activity changes it over time.
        Field field = CompletionActivity.class.getDeclaredField("mQueuedFiles");
        field.setAccessible(true);
        List<?> polled = (List<?>) field.get(completion);

        ViewFlipper flipper = completion.findViewById(R.id.viewFlipper);

        // Both real time and looper time pass so that polling runs while the file still exists.
        // The list must keep its one entry and the flipper must stay on child 0.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, polled.size());
        assertEquals(0, flipper.getDisplayedChild());

        // Once the file is deleted, the polled list must empty and the flipper must switch to
        // child 1.
        assertTrue(queued.delete());
        waitFor(polled::isEmpty);
        waitFor(() -> flipper.getDisplayedChild() == 1);
    }

    @Test
    public void cacheClearingSendsWhatAnEarlierRunLeft() throws Exception {
        // Lays out a reporting queue: a picture with a .meta holding its operation id, and a .meta
        // whose picture does not exist.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reporting");
        assertTrue(queue.isDirectory() || queue.mkdirs());
        File left = new File(queue, "left.jpg");
        Files.write(left.toPath(), new byte[]{1, 2, 3});
        Files.writeString(new File(queue, "left.jpg.meta").toPath(), "{\"operation_id\":\"operation-1\"}");
        File orphan = new File(queue, "orphan.jpg.meta");
        Files.writeString(orphan.toPath(), "{\"operation_id\":\"operation-2\"}");

        // The application's onCreate is run again after the files exist, so its start-up handling
        // sees them.
        RuntimeEnvironment.getApplication().onCreate();
        app.launchReady(false);
        app.setApiInfo(true);

        // The picture must be uploaded under operation-1 and both of its files removed. The
        // orphaned .meta must be deleted without any upload.
        waitFor(() -> !left.exists() && !orphan.exists());
        assertEquals(3, app.reporting.getFiles().get("left.jpg").length);
        assertEquals("operation-1", app.reporting.getOperations().get("left.jpg"));
        assertFalse(new File(queue, "left.jpg.meta").exists());
        assertNull(app.reporting.getFiles().get("orphan.jpg"));
    }
}
