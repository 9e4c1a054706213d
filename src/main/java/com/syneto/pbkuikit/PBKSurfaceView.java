/*
 * Applies a brand style, looked up by the PBKid attribute from XML, to a SurfaceView as a single
 * GradientDrawable background. init reads the id and makes a first attempt, and onDraw repeats the
 * attempt on every draw until a brand object comes back, after which isBrandSet stops further
 * lookups. Color, corner radius and stroke are merged into one drawable, and the background is
 * replaced only when at least one of them is present.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.json.JSONObject;

/**
 * PBKSurfaceView custom class of SurfaceView.
 *
 */
public class PBKSurfaceView extends SurfaceView {

    /**
     * Stays null for the one-argument constructor, which also skips the setWillNotDraw(false) call
     * in init.
     */
    private String mPBKid;
    /**
     * Becomes true as soon as a brand object is returned, even one holding none of the styling
     * keys, so an empty brand also ends the retries.
     */
    private boolean isBrandSet = false;

    public PBKSurfaceView(Context context) {
        super(context);
        init(null);
    }

    public PBKSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    public PBKSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( attrs);
    }

    public PBKSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKSurfaceView, 0, 0);

        mPBKid = a.getString(R.styleable.PBKSurfaceView_PBKid);
        // onDraw retries the branding, and this view would skip it without a background.
        setWillNotDraw(false);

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
                // Color.parseColor reads forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException on a string it cannot read.
                drawable.setColor(Color.parseColor(componentBrand.optString("background_color")));
                hasUpdates = true;
            }

            // border radius
            if( componentBrand.has("border_radius") ){
                // The number goes to setCornerRadius as pixels, not dp: a value of 8 gives 8px
                // corners.
                drawable.setCornerRadius(componentBrand.optInt("border_radius", 0));
                hasUpdates = true;
            }

            // border
            if( componentBrand.has("border_width") && componentBrand.has("border_color") ){
                // Both keys are needed; with only border_width or only border_color no stroke is
                // drawn.
                drawable.setStroke(componentBrand.optInt("border_width", 0), Color.parseColor(componentBrand.optString("border_color")));
                hasUpdates = true;
            }

            // With none of the keys present the existing background is left untouched.
            if( hasUpdates ) {
                this.setBackground(drawable);
            }

            isBrandSet = true;
        }
    }
}
