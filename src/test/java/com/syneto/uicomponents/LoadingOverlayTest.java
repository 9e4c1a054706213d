package com.syneto.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingOverlayTest {

    private static final long CANCELLED = Long.MIN_VALUE;

    private static Animation spinner(LoadingOverlay overlay) {
        return overlay.findViewById(R.id.loader_spinner).getAnimation();
    }

    private static LoadingOverlay overlay(boolean allowBackground) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new LoadingOverlay(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Loading")
                .addAttribute(R.attr.allowBackground, String.valueOf(allowBackground)).build());
    }

    @Test
    public void spinnerRunsOnlyWhileShown() {
        LoadingOverlay overlay = overlay(false);
        assertNotEquals(CANCELLED, spinner(overlay).getStartTime());

        overlay.setVisibility(View.GONE);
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
