/*
 * Robolectric checks of three screens built directly, with their views read back: IdleActivity
 * launched without configuration extras, AboutActivity's version line and licence rows, and
 * CompletionActivity showing a grade and a cached picture.
 */
package com.syneto.piceaassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syneto.components.FileManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void idleScreenShowsInvalidConfigurationWithoutConfiguration() {
        // A bare launcher intent carries no configuration extras, so the idle screen is expected
        // to show its error status, icon and title.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), IdleActivity.class);
        IdleActivity activity = Robolectric.buildActivity(IdleActivity.class, launcher).setup().get();
        // One second of main-looper time lets posted status updates run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView message = activity.findViewById(R.id.statusMessage);
        ImageView icon = activity.findViewById(R.id.statusIcon);
        assertEquals(activity.getString(R.string.invalid_configuration_status), message.getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.app_error_title), activity.getTitle().toString());
    }

    @Test
    public void aboutScreenShowsVersionAndLicences() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        String version = ((TextView) activity.findViewById(R.id.version_text_view)).getText().toString();
        // The version text is passed as the failure message, so a failure prints what the screen
        // showed.
        assertTrue(version, version.contains("2022.2.0") && version.contains("963"));

        LinearLayout list = activity.findViewById(R.id.dependency_list);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView licence = list.getChildAt(i).findViewById(R.id.license_text);
            // Children without a license_text view are skipped. Exactly four licence rows must
            // remain, and each must mention License.
            if (licence == null) continue;
            rows++;
            assertTrue(licence.getText().toString().contains("License"));
        }
        assertEquals(4, rows);
    }

    @Test
    public void completionScreenShowsGradeAndPictureAndDoneClosesIt() throws Exception {
        Bitmap picture = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The picture goes through FileManager's cache so the screen loads a real file from
        // path_data. The empty result list means no files are queued.
        File file = FileManager.saveBitmapToCache(RuntimeEnvironment.getApplication(), picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompletionActivity.class)
                .putExtra("view_data", "B").putExtra("path_data", file.getAbsolutePath())
                .putStringArrayListExtra("result", new ArrayList<>());

        ActivityController<CompletionActivity> controller = Robolectric.buildActivity(CompletionActivity.class, intent).setup();
        CompletionActivity activity = controller.get();

        assertEquals(activity.getString(R.string.grading_result, "B"),
                ((TextView) activity.findViewById(R.id.resultGrade)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.resultImage)).getDrawable()).getBitmap();
        // A width of 30 shows the bitmap was not resized. A strongly red centre pixel, allowing
        // small colour drift, shows its content came through.
        assertEquals(30, shown.getWidth());
        int pixel = shown.getPixel(15, 25);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);

        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
