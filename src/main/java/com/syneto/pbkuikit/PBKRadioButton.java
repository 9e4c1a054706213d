/*
 * A radio button whose background comes from the PBKService branding entry named by its PBKid
 * attribute. With attributes, the constructor reads the id and applies the branding right away.
 * Each draw tries again until an entry is found, covering branding that is loaded after inflation.
 * Fill colour, corner radius and a border that has both width and colour are combined into one
 * GradientDrawable.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import org.json.JSONObject;

public class PBKRadioButton extends AppCompatRadioButton {

    private String mPBKid;
    private boolean isBrandSet = false;

    public PBKRadioButton(Context context) {
        super(context);
        init(null);
    }

    public PBKRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PBKRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Without attributes the id stays null and branding is attempted only from onDraw.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKRadioButton, 0, 0);
        mPBKid = a.getString(R.styleable.PBKRadioButton_PBKid);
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
            // With no fill, radius or border in the entry, the button keeps its theme background,
            // yet the flag is still set, so drawing stops retrying.
            if (changed) setBackground(background);
            isBrandSet = true;
        }
    }

}
