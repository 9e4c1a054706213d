/*
 * A NumberPicker that takes its background from a branding entry selected by the PBKid XML
 * attribute. Constructors with attributes read the id and try the branding at once, and onDraw
 * repeats the attempt on every frame until PBKService has data for that id. The fill colour,
 * corner radius and border from the entry are combined into one GradientDrawable, set only if the
 * entry supplies at least one of them.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import org.json.JSONObject;

public class PBKNumberPicker extends NumberPicker {

    private String mPBKid;
    /**
     * Stays false while PBKService has no entry, which keeps onDraw retrying; once true, later
     * branding changes are ignored.
     */
    private boolean isBrandSet = false;

    public PBKNumberPicker(Context context) {
        super(context);
        init(null);
    }

    public PBKNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public PBKNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKNumberPicker, 0, 0);
        mPBKid = a.getString(R.styleable.PBKNumberPicker_PBKid);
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

    /**
     * Colours reaching this method were already test-parsed by PBKService, which drops any that
     * Color.parseColor can't read, so these parseColor calls get only readable values.
     */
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
                // A radius of "0" still counts as a change: the new fill replaces the background
                // with square corners.
                background.setCornerRadius(brand.optInt("border_radius", 0));
                changed = true;
            }
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }


}
