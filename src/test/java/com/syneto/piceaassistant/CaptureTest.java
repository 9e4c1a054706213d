/*
 * Tests the camera capture flow: opening the camera, guiding the user by hints, and the preview
 * that leads on to grading. openCamera readies the room connection, registers SESSION through the
 * desktop side and then builds CameraActivity with or without the camera permission. feed pushes a
 * generated device picture into the preview through CameraFeed and pumps the main looper until an
 * activity starts or an expected hint appears. The tests then check the started intents and their
 * extras: path_data, region_data, active_session_id and view_data. Each test depends on the
 * ConnectedApp rule, which resets shared static app state and starts the servers before every
 * test.
 */
package com.syneto.piceaassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentManager;

import com.otaliastudios.cameraview.CameraView;
import com.syneto.stubs.CameraFeed;
import com.syneto.visionlibrary.CaptureFragment;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives bitmaps real pixels, which the tests need because they read decoded
 * widths, heights and single pixel colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    /**
     * The only session the desktop side registers, in openCamera; pictures made for any other id
     * are expected to start nothing.
     */
    private static final String SESSION = "session-7";

    @Rule
    public ConnectedApp app = new ConnectedApp();

    /**
     * Order matters: the connection must be ready before the desktop starts the session, and the
     * permission must be granted before the activity is built, because otherwise setup requests it
     * instead of binding the camera.
     */
    private CameraActivity openCamera(boolean granted) throws Exception {
        app.launchReady(false);
        app.desktop.start(SESSION, "operation-7", "device-7");
        // Waits up to 10000 ms for the app's reply to the start, so the session is registered
        // before the camera opens.
        assertNotNull(app.desktop.receive(10000));
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent queued so far, such as the screen the start command opens, so later
        // nextStartedActivity calls only see intents caused by the test's own step.
        while (ConnectedApp.nextStartedActivity() != null) { }
        return camera;
    }

    /**
     * Writes the picture into the app's cache directory, passing the session, whether the body is
     * drawn, the code's centre x and its angle as the parameter names give them.
     */
    private static File picture(String session, boolean body, int qrCenterX, float angle) throws Exception {
        return Pictures.device(RuntimeEnvironment.getApplication().getCacheDir(), session, body, qrCenterX, angle);
    }

    /** Feeds the picture to the camera until its hint shows the text, then returns what was started. */
    private static Intent feed(CameraActivity camera, File picture, int hint) throws Exception {
        // The loop allows 10 s of real time; each pass advances the main looper 100 ms and sleeps
        // 20 ms so the feed's background work can progress. With hint 0 it only stops when
        // something starts, so a negative check takes the full 10 s and returns null. With a hint
        // it also returns null as soon as the hint text matches.
        CameraFeed.feed(camera.findViewById(R.id.previewView), picture);
        TextView hintText = camera.findViewById(R.id.hintText);
        long end = System.currentTimeMillis() + 10000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            started = ConnectedApp.nextStartedActivity();
            if (started == null && hint != 0 && hintText.getText().toString().equals(camera.getString(hint))) break;
        }
        return started;
    }

    /**
     * Binding is checked by reading CameraView's private mLifecycle through reflection; a non-null
     * value means the view got a lifecycle owner, and no dialog may have been shown.
     */
    @Test
    public void grantedPermissionBindsTheCamera() throws Exception {
        CameraActivity camera = openCamera(true);
        Field lifecycle = CameraView.class.getDeclaredField("mLifecycle");
        lifecycle.setAccessible(true);
        assertNotNull(lifecycle.get(camera.findViewById(R.id.previewView)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionShowsTheSettingsDialog() throws Exception {
        CameraActivity camera = openCamera(false);
        // Without the grant, setup must have requested exactly the camera permission; the test
        // answers that request as denied and runs the posted work.
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * Centre x 270 with no tilt, together with the body, is the case that is expected to open
     * PreviewActivity.
     */
    @Test
    public void validSessionWithBodyOpensThePreview() throws Exception {
        CameraActivity camera = openCamera(true);
        Intent preview = feed(camera, picture(SESSION, true, 270, 0), 0);

        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(SESSION, preview.getStringExtra("active_session_id"));
        float[] region = preview.getFloatArrayExtra("region_data");
        // Each of the first four region values may differ from Pictures.BODY by at most 8, since
        // the region is found from the picture rather than copied.
        for (int i = 0; i < 4; i++) assertEquals(Pictures.BODY[i], region[i], 8);
        Bitmap saved = BitmapFactory.decodeFile(preview.getStringExtra("path_data"));
        // The saved picture is expected to be 540 pixels wide.
        assertEquals(540, saved.getWidth());
    }

    @Test
    public void unregisteredSessionOrNoBodyOpensNothing() throws Exception {
        CameraActivity camera = openCamera(true);
        // Both calls wait the full feed timeout: one uses a session that was never registered, the
        // other a picture without the body.
        assertNull(feed(camera, picture("other-session", true, 270, 0), 0));
        assertNull(feed(camera, picture(SESSION, false, 270, 0), 0));
    }

    @Test
    public void tiltedOrOffCentreCodesGiveGuidance() throws Exception {
        CameraActivity camera = openCamera(true);
        TextView hint = camera.findViewById(R.id.hintText);

        // A 12 degree tilt is expected to give hint_right. The assertion after feed shows that the
        // null came from the matching hint and not from a timeout.
        assertNull(feed(camera, picture(SESSION, true, 270, 12), R.string.hint_right));
        assertEquals(camera.getString(R.string.hint_right), hint.getText().toString());

        // Moving the code's centre from 270 to 100 is expected to give hint_move_left, even on a
        // picture without the body.
        assertNull(feed(camera, picture(SESSION, false, 100, 0), R.string.hint_move_left));
        assertEquals(camera.getString(R.string.hint_move_left), hint.getText().toString());
    }

    @Test
    public void aRecreatedViewGetsItsAlignmentFrameAndHints() throws Exception {
        CameraActivity camera = openCamera(true);
        // Detaching and attaching destroys and re-creates the fragment's view. The new view must
        // still get the frame's foreground, and hints must still reach its own hintText within
        // waitFor's 15 s.
        CaptureFragment fragment = new CaptureFragment();
        FragmentManager fragments = camera.getSupportFragmentManager();
        fragments.beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        View view = fragment.requireView();
        assertNotNull(view.findViewById(R.id.alignmentFrame).getForeground());

        CameraFeed.feed(view.findViewById(R.id.previewView), picture(SESSION, true, 270, 12));
        TextView hint = view.findViewById(R.id.hintText);
        ConnectedApp.waitFor(() -> hint.getText().toString().equals(camera.getString(R.string.hint_right)));
    }

    @Test
    public void hintToggleHelpAndHintTap() throws Exception {
        CameraActivity camera = openCamera(true);
        Menu menu = new MenuBuilder(camera);
        camera.onCreateOptionsMenu(menu);
        View hints = camera.findViewById(R.id.alignmentHint);

        // Menu item 0 toggles the alignment hint between INVISIBLE and VISIBLE, and item 1 opens
        // InstructionActivity with the capture layout id in view_data.
        camera.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.INVISIBLE, hints.getVisibility());
        camera.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.VISIBLE, hints.getVisibility());

        camera.onOptionsItemSelected(menu.getItem(1));
        Intent help = ConnectedApp.nextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.layout.instructions_capture, help.getIntExtra("view_data", 0));

        // The app-wide current activity class is set to CameraActivity before the hint is tapped,
        // and the tap must also open InstructionActivity.
        PiceaAssistant.setCurrentActivityClass(CameraActivity.class);
        camera.findViewById(R.id.hintText).performClick();
        assertEquals(InstructionActivity.class.getName(), ConnectedApp.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewOutlinesTheRegionAcceptGradesAndRetryReturns() throws Exception {
        // Builds PreviewActivity directly from an intent with the same extras the camera produces,
        // so no camera feed is needed.
        app.launchReady(false);
        app.desktop.start(SESSION, "operation-7", "device-7");
        app.desktop.receive(10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("path_data", picture(SESSION, true, 270, 0).getAbsolutePath())
                .putExtra("region_data", Pictures.BODY).putExtra("active_session_id", SESSION);

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview)).getDrawable()).getBitmap();
        // The pixel at (120, 480) must have the primary colour, which shows the region outline was
        // drawn onto the shown bitmap.
        assertEquals(preview.getColor(R.color.color_primary), shown.getPixel(120, 480));
        // Drains the queue so that the next intent taken is the one the accept click starts.
        while (ConnectedApp.nextStartedActivity() != null) { }

        preview.findViewById(R.id.acceptButton).performClick();
        Intent grading = ConnectedApp.nextStartedActivity();
        assertEquals(GradingActivity.class.getName(), grading.getComponent().getClassName());
        // Accepting passes the region on unchanged, writes a 300 by 600 crop to the file named in
        // view_data, and keeps the original picture path.
        assertArrayEquals(Pictures.BODY, grading.getFloatArrayExtra("region_data"), 0);
        Bitmap crop = BitmapFactory.decodeFile(grading.getStringExtra("view_data"));
        assertEquals(300, crop.getWidth());
        assertEquals(600, crop.getHeight());
        assertEquals(intent.getStringExtra("path_data"), grading.getStringExtra("path_data"));

        // A second preview built from the same intent finishes on retry, while the first one stays
        // open, so retry only closes its own screen.
        PreviewActivity again = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        again.findViewById(R.id.retryButton).performClick();
        assertTrue(again.isFinishing());
        assertFalse(preview.isFinishing());
    }
}
