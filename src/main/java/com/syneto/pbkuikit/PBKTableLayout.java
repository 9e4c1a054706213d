/*
 * Gives a TableLayout a branded background taken from the style registered for its PBKid XML
 * attribute. init reads the id, enables drawing and tries once; onDraw keeps trying until a brand
 * object is found. The brand's color, corner radius and stroke are merged into a single
 * GradientDrawable, which replaces the background only if one of them is set.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TableLayout;

import org.json.JSONObject;

/**
 * PBKTableLayout custom class of Table.
 *
 */
public class PBKTableLayout extends TableLayout {

    /**
     * Null for the one-argument constructor, which skips setWillNotDraw(false) as well.
     */
    private String mPBKid;
    private boolean isBrandSet = false;

    public PBKTableLayout(Context context) {
        super(context);
        init(null);
    }

    public PBKTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKTableLayout, 0, 0);

        mPBKid = a.getString(R.styleable.PBKTableLayout_PBKid);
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
                drawable.setCornerRadius(componentBrand.optInt("border_radius", 0));
                hasUpdates = true;
            }

            // border
            if( componentBrand.has("border_width") && componentBrand.has("border_color") ){
                // The stroke is drawn only with both border_width and border_color; width is in
                // pixels, so 3 gives a 3px edge.
                drawable.setStroke(componentBrand.optInt("border_width", 0), Color.parseColor(componentBrand.optString("border_color")));
                hasUpdates = true;
            }

            if( hasUpdates ) {
                this.setBackground(drawable);
            }

            // Set even for a brand with none of these keys, which ends the onDraw retries with the
            // background unchanged.
            isBrandSet = true;
        }
    }
}
