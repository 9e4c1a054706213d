/*
 * Checks that LoadingOverlay's spinner animation starts and stops with the view's visibility, and
 * that allowBackground keeps it running while hidden. Overlays are built from attribute sets so
 * that the allowBackground and text attributes are read, and a missing text falls back to
 * loading_text.
 */
package com.syneto.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class LoadingOverlayTest {

    /**
     * Animation.cancel() sets the start time to Long.MIN_VALUE, so this value marks a cancelled
     * spinner.
     */
    private static final long CANCELLED = Long.MIN_VALUE;

    private static Animation spinner(LoadingOverlay overlay) {
        return overlay.findViewById(R.id.loader_spinner).getAnimation();
    }

    private static LoadingOverlay overlay(boolean allowBackground) {
        return overlay(allowBackground, "Loading");
    }

    private static LoadingOverlay overlay(boolean allowBackground, String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allowBackground, String.valueOf(allowBackground));
        // A null text leaves the text attribute out entirely, so the overlay's default string is
        // tested.
        return new LoadingOverlay(activity, text == null ? attributes.build() : attributes.addAttribute(android.R.attr.text, text).build());
    }

    private static String text(LoadingOverlay overlay) {
        return ((TextView) overlay.findViewById(R.id.loader_text)).getText().toString();
    }

    @Test
    public void spinnerRunsOnlyWhileShown() {
        LoadingOverlay overlay = overlay(false);
        assertNotEquals(CANCELLED, spinner(overlay).getStartTime());
        assertEquals("Loading", text(overlay));
        assertEquals(overlay.getContext().getString(R.string.loading_text), text(overlay(false, null)));

        overlay.setVisibility(View.GONE);
        // Hiding without allowBackground must cancel the spinner, and showing the overlay again
        // must restart it.
        assertEquals(CANCELLED, spinner(overlay).getStartTime());

        overlay.setVisibility(View.VISIBLE);
        assertNotEquals(CANCELLED, spinner(overlay).getStartTime());
    }

    @Test
    public void spinnerKeepsRunningHiddenWhenBackgroundIsAllowed() {
        LoadingOverlay overlay = overlay(true);
        overlay.setVisibility(View.GONE);
        assertNotEquals(CANCELLED, spinner(overlay).getStartTime());
    }
}
