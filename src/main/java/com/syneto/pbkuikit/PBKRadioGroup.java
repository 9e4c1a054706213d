/*
 * A RadioGroup that draws its background from the branding entry named by its PBKid XML attribute.
 * The attribute constructor reads the id and makes a first attempt; onDraw retries until
 * PBKService supplies an entry. The entry's colour, corner radius and border are combined into a
 * GradientDrawable that replaces the background only when one of them is present.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import org.json.JSONObject;

public class PBKRadioGroup extends RadioGroup {

    private String mPBKid;
    /**
     * Once true, onDraw stops asking PBKService, so a later branding change does not reach this
     * group.
     */
    private boolean isBrandSet = false;

    /**
     * A group made in code gets no id, since init returns before reading attributes.
     */
    public PBKRadioGroup(Context context) {
        super(context);
        init(null);
    }

    public PBKRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKRadioGroup, 0, 0);
        mPBKid = a.getString(R.styleable.PBKRadioGroup_PBKid);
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
            // Width and colour must both be present for a border.
            if (brand.has("border_width") && brand.has("border_color")) {
                background.setStroke(brand.optInt("border_width", 0), Color.parseColor(brand.optString("border_color")));
                changed = true;
            }
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }

}
