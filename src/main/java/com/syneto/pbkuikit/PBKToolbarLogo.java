/*
 * Shows the toolbar logo image and padding taken from the brand stored under "navigation_bar".
 * setBrand reads padding from the brand's logo object and the drawable from
 * PBKService.getToolbarLogo; init tries once, and onDraw retries until either of the two succeeds.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.json.JSONObject;

/**
 * PBKToolbarLogo custom class of ImageView.
 *
 */
public class PBKToolbarLogo extends AppCompatImageView {

    private String mPBKid;
    /**
     * Set by either the padding step or the image step, so a brand with a logo object but no
     * drawable yet stops the retries before any image is shown.
     */
    private boolean isBrandSet = false;

    public PBKToolbarLogo(Context context) {
        super(context);
        init(null);
    }

    public PBKToolbarLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    public PBKToolbarLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        // Force a PBKids, no matter what is set inside the XML file.
        mPBKid = "navigation_bar";

        setBrand();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( !isBrandSet ){
            setBrand();
        }
    }

    private void setBrand(){
        JSONObject parentBrand = PBKService.getComponentBrand(mPBKid);
        Drawable logo = PBKService.getToolbarLogo(mPBKid);

        if( parentBrand != null ) {
            JSONObject logoJson = parentBrand.optJSONObject("logo");
            if( logoJson != null ) {
                // Padding is in pixels on all four sides: "padding": 4 gives 4px, and a logo
                // object without the key gives 10px.
                int padding = logoJson.optInt("padding", 10);
                setPadding(padding, padding, padding, padding);
                isBrandSet = true;
            }
        }

        if( logo != null ){
            setImageDrawable(logo);
            isBrandSet = true;
        }
    }

}
