/*
 * Gives a SwitchCompat a branded background chosen by its PBKid XML attribute. init looks the
 * brand up once, and onDraw retries on every draw while isBrandSet is false; the flag flips as
 * soon as the lookup returns an object. Background color, corner radius and stroke are merged into
 * one GradientDrawable that replaces the background only when one of them is set.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

/**
 * PBKSwitch custom class of SwitchCompat.
 *
 */
public class PBKSwitch extends SwitchCompat {

    /**
     * Null when the switch is built from code; the retries in onDraw then look up a null id.
     */
    private String mPBKid;
    private boolean isBrandSet = false;

    public PBKSwitch(Context context) {
        super(context);
        init(null);
    }

    public PBKSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    public PBKSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKSwitch, 0, 0);

        mPBKid = a.getString(R.styleable.PBKSwitch_PBKid);

        setBrand();

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( !isBrandSet ){
            setBrand();
        }
    }

    private void setBrand(){
        JSONObject componentBrand = PBKService.getComponentBrand(mPBKid);


        if( componentBrand != null ){
            GradientDrawable drawable = new GradientDrawable();
            boolean hasUpdates = false;

            // background color
            if( componentBrand.has("background_color") ){
                drawable.setColor(Color.parseColor(componentBrand.optString("background_color")));
                hasUpdates = true;
            }

            // border radius
            if( componentBrand.has("border_radius") ){
                // Corner radius is taken in pixels; a missing or non-numeric value falls back to
                // 0.
                drawable.setCornerRadius(componentBrand.optInt("border_radius", 0));
                hasUpdates = true;
            }

            // border
            if( componentBrand.has("border_width") && componentBrand.has("border_color") ){
                // The stroke needs both keys; width is in pixels, so a value of 2 draws a 2px
                // outline.
                drawable.setStroke(componentBrand.optInt("border_width", 0), Color.parseColor(componentBrand.optString("border_color")));
                hasUpdates = true;
            }

            if( hasUpdates ) {
                this.setBackground(drawable);
            }

            // Reached whenever the lookup returned an object, even one with no styling keys, so
            // retries end here too.
            isBrandSet = true;
        }
    }
}
