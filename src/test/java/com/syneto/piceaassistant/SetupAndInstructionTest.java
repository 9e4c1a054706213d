/*
 * Robolectric tests of SetupActivity and InstructionActivity on an app made ready by the
 * ConnectedApp rule: the setup title, a single camera start, the cancel dialog on Back, and the
 * numbered instruction layout. openSetup clears the activities started during launch, so later
 * nextStartedActivity calls see only what each test triggers.
 */
package com.syneto.piceaassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupAndInstructionTest {

    @Rule
    public ConnectedApp app = new ConnectedApp();

    private SetupActivity openSetup() throws Exception {
        app.launchReady(false);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs posted work that may start activities. The empty loop then pops queued
        // starts until none remain.
        while (ConnectedApp.nextStartedActivity() != null) { }
        return setup;
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void setupShowsTheStatusAndStartOpensTheCameraOnce() throws Exception {
        SetupActivity setup = openSetup();
        assertEquals(setup.getString(R.string.app_ready_title), setup.getTitle().toString());

        // The second click must not start another screen: exactly one CameraActivity is queued,
        // then nothing.
        setup.findViewById(R.id.startButton).performClick();
        setup.findViewById(R.id.startButton).performClick();

        assertEquals(CameraActivity.class.getName(), className(ConnectedApp.nextStartedActivity()));
        assertNull(ConnectedApp.nextStartedActivity());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void backAsksToCancel() throws Exception {
        SetupActivity setup = openSetup();

        // Back must be reported as handled and must open a dialog rather than finishing the setup.
        assertTrue(setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button leaves the setup open and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(setup.isFinishing());
        assertNull(ConnectedApp.nextStartedActivity());

        setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button finishes the setup and returns to IdleActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.isFinishing());
        assertEquals(IdleActivity.class.getName(), className(ConnectedApp.nextStartedActivity()));
    }

    @Test
    public void instructionsShowTheLayoutNumberedAndBackClosesThem() throws Exception {
        app.launchReady(false);
        // view_data carries the layout resource to inflate, and title_data the string resource
        // used as the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionActivity.class)
                .putExtra("view_data", R.layout.instructions_capture)
                .putExtra("title_data", R.string.app_scan_instructions_title);
        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();

        assertEquals(activity.getString(R.string.app_scan_instructions_title), activity.getTitle().toString());
        ArrayList<View> items = new ArrayList<>();
        // findViewsWithText with "." collects views whose text contains a dot. Only views tagged
        // ordered_item are kept, and their texts in view order must read "1.2.3.", which means
        // three numbered steps.
        activity.getWindow().getDecorView().findViewsWithText(items, ".", View.FIND_VIEWS_WITH_TEXT);
        StringBuilder numbers = new StringBuilder();
        for (View item : items) {
            if ("ordered_item".equals(item.getTag())) numbers.append(((TextView) item).getText());
        }
        assertEquals("1.2.3.", numbers.toString());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
