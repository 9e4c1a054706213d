/*
 * A plain View whose background comes from the brand JSON that PBKService returns for its PBKid
 * attribute. The brand is tried once during init and then on every onDraw until a brand object is
 * found, marked by isBrandSet. Present keys are combined into a single GradientDrawable: fill
 * color, corner radius, and a stroke only when both width and color are given.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

public class PBKView extends View {

    /**
     * Only attribute inflation fills this; a view made from code keeps null here.
     */
    private String mPBKid;
    private boolean isBrandSet = false;

    public PBKView(Context context) {

        super(context);

        init(null);
    }

    public PBKView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(attrs);
    }

    public PBKView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(attrs);
    }

    public PBKView(Context context, AttributeSet attrs, int defStyle, int style) {

        super(context, attrs, defStyle, style);

        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // Without attributes there is no id to read, so nothing is styled at construction time.
        if (attrs == null) return;

        Resources.Theme theme = getContext().getTheme();
        TypedArray styledAttr = theme.obtainStyledAttributes(attrs, R.styleable.PBKView, 0, 0);

        mPBKid = styledAttr.getString(R.styleable.PBKView_PBKid);
        setBrand();
        // Recycled only after the id is read, since a recycled TypedArray can't be used again.
        styledAttr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Keeps retrying on each draw until the brand becomes available.
        if(!isBrandSet) setBrand();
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
                // Non-numeric values fall back to 0; the radius is in pixels.
                int radius = jsonObject.optInt(key, 0);
                drawable.setCornerRadius(radius);
            }

            key = "border_width";
            String colorKey = "border_color";
            if (jsonObject.has(key) && jsonObject.has(colorKey)) {
                showNew = true;
                int width = jsonObject.optInt(key, 0);
                String color = jsonObject.optString(colorKey);
                drawable.setStroke(width, Color.parseColor(color));
            }

            // A drawable is only applied when at least one key matched, so an empty brand keeps
            // the current background.
            if (showNew) setBackground(drawable);

            isBrandSet = true;
        }
    }
}
