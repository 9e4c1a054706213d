/*
 * A ListView whose background is built from the branding entry PBKService holds for the id given
 * in XML. Construction with attributes makes one attempt, and each draw repeats it until an entry
 * exists, so a list inflated before the branding download ends still gets branded. Colour, corner
 * radius and border each go into a fresh GradientDrawable, and the list keeps its own background
 * when the entry has none of them.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import org.json.JSONObject;

public class PBKListView extends ListView {

    private String mPBKid;
    /**
     * Set only when an entry was returned; while false, every draw asks PBKService again.
     */
    private boolean isBrandSet = false;

    public PBKListView(Context context) {
        super(context);
        init(null);
    }

    public PBKListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public PBKListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKCoordinatorLayout, 0, 0);
        mPBKid = a.getString(R.styleable.PBKCoordinatorLayout_PBKid);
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
            // optInt turns string values into numbers, so a border_width of "1" gives a 1-pixel
            // stroke; without a border_color no stroke is drawn at all.
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }


}
