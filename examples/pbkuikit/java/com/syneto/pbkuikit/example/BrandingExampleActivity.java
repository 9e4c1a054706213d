package com.syneto.pbkuikit.example;

import android.os.Bundle;
import android.view.View;

import com.syneto.pbkuikit.PBKActivity;
import com.syneto.pbkuikit.PBKService;
import com.syneto.pbkuikit.R;

/**
 * One short example of the UI kit: PBK views with a PBKid under a PBKActivity. It downloads the
 * branding of the product given as the "product_id" extra; the views brand themselves when they
 * are next drawn.
 */
public class BrandingExampleActivity extends PBKActivity {

    private boolean mBrandingDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbk_example);

        PBKService.downloadBranding(this, getIntent().getStringExtra("product_id"),
                () -> runOnUiThread(this::onBrandingDownloaded));
    }

    public boolean isBrandingDownloaded() {
        return mBrandingDownloaded;
    }

    private void onBrandingDownloaded() {
        mBrandingDownloaded = true;
        invalidateAll(findViewById(R.id.pbk_layout));
    }

    private static void invalidateAll(View view) {
        view.invalidate();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) invalidateAll(group.getChildAt(i));
        }
    }
}
