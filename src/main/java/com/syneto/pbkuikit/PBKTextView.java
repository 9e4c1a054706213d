/*
 * Brands an AppCompatTextView from the style registered for its PBKid: text color and typeface
 * follow the brand whenever their keys exist, and the background is styled one of two ways. If the
 * view already has a background and the brand gives border_color, that background is tinted;
 * otherwise a GradientDrawable is built from background color, radius and stroke. init tries once
 * and onDraw retries until a brand object is found.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONObject;

/**
 * PBKTextView custom class of TextView.
 *
 */
public class PBKTextView extends AppCompatTextView {

    /**
     * Null when built from code; onDraw then keeps looking up a null id.
     */
    private String mPBKid;
    private boolean isBrandSet = false;

    public PBKTextView(Context context) {
        super(context);
        init(null);
    }

    public PBKTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);

    }

    public PBKTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKTextView, 0, 0);

        mPBKid = a.getString(R.styleable.PBKTextView_PBKid);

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

        // Built before the null check, but used only on the second branch below.
        GradientDrawable drawable = new GradientDrawable();

        if( componentBrand != null ){

            boolean hasUpdates = false;

            if( componentBrand.has("text_color") ) {
                setTextColor(Color.parseColor(componentBrand.optString("text_color")));
            }

            if( componentBrand.has("text_font") ) {
                // The font name is turned into a Typeface by PBKUtils.getAsTypeface.
                setTypeface(PBKUtils.getAsTypeface(componentBrand.optString("text_font")));
            }

            Drawable background = getBackground();

            // With an existing background, border_color wins: SRC_ATOP paints every visible pixel
            // of that background in the color, so a rounded XML shape with border_color #FF0000
            // becomes a solid red shape of the same outline, and background_color, border_radius
            // and border_width are ignored.
            if( background != null && componentBrand.has("border_color") ){
                // mutate() keeps the tint from reaching other views that share the same drawable
                // state.
                background.mutate().setColorFilter(Color.parseColor(componentBrand.optString("border_color")), PorterDuff.Mode.SRC_ATOP);
            } else {
                // background color
                if( componentBrand.has("background_color") ){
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
                    drawable.setStroke(componentBrand.optInt("border_width", 0), Color.parseColor(componentBrand.optString("border_color")));
                    hasUpdates = true;
                }

                if( hasUpdates ) {
                    this.setBackground(drawable);
                }
            }

            // Set whenever a brand object is found, whichever background branch ran.
            isBrandSet = true;
        }
    }


}
