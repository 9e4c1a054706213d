/*
 * A ViewPager styled with the background defined by PBKService for its PBKid attribute. Styling
 * runs once during init and is retried from onDraw for as long as no brand object has been
 * returned. One GradientDrawable collects the fill color, corner radius and, when both its keys
 * exist, the border stroke.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;

public class PBKViewPager extends ViewPager {

    /**
     * Left null unless the pager is inflated with attributes.
     */
    private String mPBKid;
    /**
     * Becomes true on the first non-null brand, whether or not it changed the background.
     */
    private boolean isBrandSet = false;

    public PBKViewPager(@NonNull Context context) {
        super(context);

        init(null);
    }

    public PBKViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // The one-argument constructor passes null, so such a pager gets no id from XML.
        if (attrs == null) return;

        Resources.Theme theme = getContext().getTheme();
        TypedArray styledAttr = theme.obtainStyledAttributes(attrs, R.styleable.PBKViewPager, 0, 0);
        mPBKid = styledAttr.getString(R.styleable.PBKViewPager_PBKid);
        setBrand();
        styledAttr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Retry path for a brand that wasn't available during init.
        if (!isBrandSet) setBrand();
    }

    private void setBrand() {

        JSONObject jsonObject = PBKService.getComponentBrand(mPBKid);
        boolean showNew = false;
        GradientDrawable drawable = new GradientDrawable();
        if (jsonObject != null) {

            String key = "background_color";
            if (jsonObject.has(key)) {
                showNew = true;
                String color = jsonObject.optString(key);
                drawable.setColor(Color.parseColor(color));
            }

            key = "border_radius";
            if (jsonObject.has(key)) {
                showNew = true;
                int radius = jsonObject.optInt(key, 0);
                drawable.setCornerRadius(radius);
            }

            key = "border_width";
            String colorKey = "border_color";
            // Width and color are both required for a stroke; either one alone is ignored.
            if (jsonObject.has(key) && jsonObject.has(colorKey)) {
                showNew = true;
                int width = jsonObject.optInt(key, 0);
                String color = jsonObject.optString(colorKey);
                drawable.setStroke(width, Color.parseColor(color));
            }

            // The background changes only when a key was present; otherwise the existing
            // background stays.
            if (showNew) setBackground(drawable);

            isBrandSet = true;
        }
    }
}
