/*
 * A RelativeLayout that sets its background from the branding entry named by its PBKid XML
 * attribute. Each attribute-taking constructor reads the id and makes one attempt; onDraw makes
 * further attempts until PBKService has an entry for the id. From the entry, a fill colour, a
 * corner radius and a border with both width and colour are merged into one GradientDrawable, used
 * only if one of them is present.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class PBKRelativeLayout extends RelativeLayout {

    private String mPBKid;
    /**
     * Set only when PBKService returned an entry; while false, each draw retries.
     */
    private boolean isBrandSet = false;

    public PBKRelativeLayout(Context context) {
        super(context);
        init(null);
    }

    public PBKRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    public PBKRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * With no attributes, nothing is read and the id stays null; branding is then tried only from
     * onDraw.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKRelativeLayout, 0, 0);
        mPBKid = a.getString(R.styleable.PBKRelativeLayout_PBKid);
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
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            // When the entry holds none of the three fields, the layout keeps its existing
            // background, but the flag below still ends the retries.
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }

}
