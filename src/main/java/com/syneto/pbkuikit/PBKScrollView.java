/*
 * A ScrollView whose background is drawn from a branding entry named by its PBKid attribute.
 * Constructors with attributes read the id and try the branding at once, and onDraw keeps trying
 * until PBKService holds an entry. Fill colour, corner radius and border are gathered into a new
 * GradientDrawable, and the scroll view keeps its own background if the entry has none of them.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import org.json.JSONObject;

public class PBKScrollView extends ScrollView {

    private String mPBKid;
    /**
     * True after the first entry is found, after which the view ignores later branding.
     */
    private boolean isBrandSet = false;

    public PBKScrollView(Context context) {
        super(context);
        init(null);
    }

    public PBKScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public PBKScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Without attributes, init returns and the null id is looked up only from onDraw.
     */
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
            // optInt turns string numbers into ints, so a border_width of "1" gives a 1-pixel
            // border.
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }

}
