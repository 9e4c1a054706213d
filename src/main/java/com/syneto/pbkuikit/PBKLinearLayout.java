/*
 * A LinearLayout that paints its background from the branding entry named by its PBKid XML
 * attribute. Constructors with attributes read the id and try the branding once. onDraw keeps
 * retrying until PBKService returns an entry, so a layout inflated before branding arrives is
 * branded on a later frame. The entry's fill colour, corner radius and border go into one
 * GradientDrawable, which replaces the view's background only when at least one of them is
 * present.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class PBKLinearLayout extends LinearLayout {

    private String mPBKid;
    /**
     * Becomes true once any entry was found, even one with nothing usable, so branding loaded
     * later is never re-applied to this view.
     */
    private boolean isBrandSet = false;

    public PBKLinearLayout(Context context) {
        super(context);
        init(null);
    }

    public PBKLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * A layout built in code has no attributes, so its id stays null and only onDraw attempts the
     * branding.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKLinearLayout, 0, 0);
        mPBKid = a.getString(R.styleable.PBKLinearLayout_PBKid);
        // onDraw retries the branding, and this view would skip it without a background.
        setWillNotDraw(false);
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
            // A border needs both width and colour; with only one of them no stroke is drawn.
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }

}
