/*
 * Tints the status bar of every activity built on this class, using the brand that PBKService
 * returns for the fixed id "status_bar". On the first focus gain, setBrand applies that brand's
 * background color and icon contrast. The isBrandSet flag then stops later focus changes from
 * repeating the work.
 */
package com.syneto.pbkuikit;

import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Class to augment base activity to include the app theme.
 */

public class PBKActivity extends AppCompatActivity {

    private String mPBKid = "status_bar";
    private boolean isBrandSet = false;

    /**
     * called when the window gains or loses focus. used for
     * initializing the theme.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Branding is retried on each focus gain until a brand is found. Below Lollipop,
        // isBrandSet never becomes true, so every gain calls setBrand again, which then does
        // nothing.
        if (hasFocus && !isBrandSet) {
            setBrand();
        }
    }

    /**
     * sets the status bar branding
     */
    private void setBrand() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONObject filteredBrand = PBKService.getComponentBrand(mPBKid);
            if (filteredBrand != null) {
                if (filteredBrand.has("background_color")) {
                    String backgroundColor = filteredBrand.optString("background_color");
                    getWindow().setStatusBarColor(Color.parseColor(backgroundColor));
                }
                if (filteredBrand.has("light_content")) {
                    boolean lightContent = filteredBrand.optBoolean("light_content", false);
                    // When light_content is true, the flags are cleared to 0, which leaves light
                    // status bar icons. When it is false, SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is set
                    // for dark icons. Below Marshmallow the key is read but has no effect.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (lightContent) {
                            getWindow().getDecorView().setSystemUiVisibility(0);
                        } else {
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                    }
                }
                isBrandSet = true;
            }
        }
    }

}
