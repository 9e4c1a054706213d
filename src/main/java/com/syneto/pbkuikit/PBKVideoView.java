/*
 * A VideoView whose background is styled from brand JSON looked up by its PBKid XML attribute.
 * init reads the id and tries the brand at once; while PBKService has no brand for the id,
 * isBrandSet stays false and every onDraw tries again. A brand becomes one GradientDrawable built
 * from optional background_color, border_radius and the border_width plus border_color pair.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.VideoView;

import org.json.JSONObject;

public class PBKVideoView extends VideoView {

    /**
     * Stays null for a view built in code, since init returns early without attributes.
     */
    private String mPBKid;
    /**
     * Set once any brand object is found, even one with none of the keys, which ends the retries
     * in onDraw.
     */
    private boolean isBrandSet = false;

    public PBKVideoView(Context context) {

        super(context);

        init(null);
    }

    public PBKVideoView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(attrs);
    }

    public PBKVideoView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(attrs);
    }

    public PBKVideoView(Context context, AttributeSet attrs, int defStyle, int style) {

        super(context, attrs, defStyle, style);

        init(attrs);
    }

    private void init(AttributeSet attrs) {

        if (attrs == null) return;

        Resources.Theme theme = getContext().getTheme();
        TypedArray styledAttr = theme.obtainStyledAttributes(attrs, R.styleable.PBKVideoView, 0, 0);
        mPBKid = styledAttr.getString(R.styleable.PBKVideoView_PBKid);
        // onDraw retries the branding, and this view would skip it without a background.
        setWillNotDraw(false);
        setBrand();
        styledAttr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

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
                // Color.parseColor takes forms like #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException on other text; nothing here catches it.
                String color = jsonObject.optString(key);
                drawable.setColor(Color.parseColor(color));
            }

            key = "border_radius";
            if (jsonObject.has(key)) {
                showNew = true;
                // optInt gives 0 for a value that isn't a number, which means square corners; the
                // radius is in pixels.
                int radius = jsonObject.optInt(key, 0);
                drawable.setCornerRadius(radius);
            }

            key = "border_width";
            String colorKey = "border_color";
            // The stroke needs both keys; a width without a color, or the reverse, draws no
            // border.
            if (jsonObject.has(key) && jsonObject.has(colorKey)) {
                showNew = true;
                int width = jsonObject.optInt(key, 0);
                String color = jsonObject.optString(colorKey);
                drawable.setStroke(width, Color.parseColor(color));
            }

            // With none of the keys present, the existing background, such as one from XML, is
            // left in place.
            if (showNew) setBackground(drawable);

            isBrandSet = true;
        }
    }
}
