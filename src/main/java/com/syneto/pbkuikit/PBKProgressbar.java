/*
 * A ProgressBar styled from the branding entry named by its PBKid attribute. It reads the id at
 * construction, tries the branding then, and retries in onDraw until PBKService has an entry. The
 * fill, corner radius and border build a new background as in the other PBK views. A bar_color
 * value additionally tints the drawable the bar is currently showing.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import org.json.JSONObject;

public class PBKProgressbar extends ProgressBar {

    private String mPBKid;
    /**
     * True after the first entry is found; tinting and background are not applied again after
     * that.
     */
    private boolean isBrandSet = false;

    public PBKProgressbar(Context context) {
        super(context);
        init(null);
    }

    public PBKProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKProgressbar, 0, 0);
        mPBKid = a.getString(R.styleable.PBKProgressbar_PBKid);
        setBrand();
        a.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isBrandSet) {
            setBrand();
        }
    }

    private void setBrand() {
        JSONObject brand = PBKService.getComponentBrand(mPBKid);
        GradientDrawable background = new GradientDrawable();
        if (brand != null) {
            boolean changed = false;
            if (brand.has("background_color")) {
                background.setColor(Color.parseColor(brand.optString("background_color")));
                changed = true;
            }
            if (brand.has("border_radius")) {
                background.setCornerRadius(brand.optInt("border_radius", 0));
                changed = true;
            }
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            // The bar colour below is applied even when the entry has no background fields.
            if (changed) {
                setBackground(background);
            }
            if (brand.has("bar_color")) {
                setBrandLoadingBarColor(brand.optString("bar_color"));
            }

            isBrandSet = true;
        }

    }

    /**
     * Tints whichever drawable is in use at branding time: the indeterminate one while
     * indeterminate, the progress one otherwise, so switching mode later leaves the other drawable
     * untinted. mutate() gives this bar its own drawable state, so other bars sharing the same
     * drawable are not tinted too. SRC_ATOP paints the colour only over the drawable's visible
     * pixels.
     */
    private void setBrandLoadingBarColor(String color) {
        Drawable mDrawable;
        if (isIndeterminate()) {
            mDrawable = getIndeterminateDrawable();
        } else {
            mDrawable = getProgressDrawable();
        }
        if (mDrawable != null) {
            mDrawable.mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
