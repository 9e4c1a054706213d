/*
 * Brands an AppCompat Toolbar from the style stored under the id "navigation_bar", whatever the
 * XML says. Reading and applying are split: getBrand copies title, content color, background color
 * and logo from the brand into fields, and setBrand pushes those fields onto the menu, navigation
 * and overflow icons, the title, the background and the logo. setBrand also runs after every
 * layout change, so items added later pick up the cached tint, and onDraw calls getBrand then
 * setBrand until a brand object has been found.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

/**
 * PBKToolbar custom class of Toolbar.
 *
 */
public class PBKToolbar extends Toolbar {

    private String mPBKid;
    /**
     * Turns true only when getBrand receives a brand object; until then onDraw reads and applies
     * again on each draw.
     */
    private boolean mHasBrand = false;
    /**
     * Built from content_color; while it is null, setBrand passes null to each icon, which clears
     * any color filter the icon had.
     */
    private PorterDuffColorFilter mColorFilter = null;
    /**
     * Null means keep the current title; an empty string clears it.
     */
    private String mTitle = null;
    private Integer mContentColor = null;
    private Integer mBackgroundColor = null;
    private Drawable mLogo = null;

    public PBKToolbar(Context context) {
        super(context);
        init(null);
    }

    public PBKToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    public PBKToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        // Force a PBKids, no matter what is set inside the XML file.
        mPBKid = "navigation_bar";
        // onDraw retries the branding, and this view would skip it without a background.
        setWillNotDraw(false);

        // Runs before getBrand has filled any field, so here the icon filters are only cleared and
        // the title, colors and logo are skipped.
        setBrand();

        // Reapplies the cached values after each layout pass, so menu items inflated after init
        // are tinted too; this keeps running after mHasBrand is set.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setBrand();
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( !mHasBrand ){
            // Reading first lets setBrand work with fresh values; after a brand is found, only the
            // layout listener reapplies them.
            getBrand();
            setBrand();
        }
    }

    private void getBrand(){
        JSONObject componentBrand = PBKService.getComponentBrand(mPBKid);


        if( componentBrand != null ){
            // logo
            if( componentBrand.optJSONObject("logo") == null ){
                // title
                if( componentBrand.has("title") ){
                    // Without a logo object the title is used only if present; otherwise mTitle
                    // keeps its earlier value.
                    mTitle = componentBrand.optString("title");
                }

            }else{
                // A logo object empties the title so the logo stands alone: a brand with both a
                // logo object and "title": "Home" shows no title text.
                mTitle = "";
            }

            // content color
            if( componentBrand.has("content_color") ){
                mContentColor = Color.parseColor(componentBrand.optString("content_color"));
                mColorFilter = new PorterDuffColorFilter(mContentColor, PorterDuff.Mode.SRC_ATOP);
            }

            // background color
            if( componentBrand.has("background_color") ){
                mBackgroundColor = Color.parseColor(componentBrand.optString("background_color"));
            }

            // Fetched apart from the logo object above; a null result leaves the current logo in
            // place.
            mLogo = PBKService.getToolbarLogo(mPBKid);

            mHasBrand = true;
        }
    }

    private void setBrand(){
        // Icons
        Menu menu = this.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if( item != null ){
                Drawable icon = item.getIcon();

                if( icon != null ){
                    icon.setColorFilter(mColorFilter);
                }
            }
        }

        // Navigation Icon
        Drawable navigationIcon = getNavigationIcon();

        if( navigationIcon != null ){
            navigationIcon.setColorFilter(mColorFilter);
        }

        // Overflow Icon
        Drawable overflowIcon = getOverflowIcon();

        if( overflowIcon != null ){
            overflowIcon.setColorFilter(mColorFilter);
        }

        // Title
        setBrandTitle(mTitle);
        setBrandTitleTextColor(mContentColor);


        // Background Color
        setBrandBackgroundColor(mBackgroundColor);


        // Logo
        setBrandLogo(mLogo);
    }

    private void setBrandTitle(String pTitle){
        if( pTitle != null ){
            setTitle(pTitle);
        }
    }

    private void setBrandTitleTextColor(Integer pColor){
        if( pColor != null ){
            setTitleTextColor(pColor);
        }
    }

    private void setBrandBackgroundColor(Integer pColor){
        if( pColor != null ){
            // A new GradientDrawable is made on every call, and setBrand runs on every layout
            // change, so the background is replaced each time with an equal one.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(pColor);

            this.setBackground(drawable);
        }
    }

    private void setBrandLogo(Drawable pLogo){
        if( pLogo != null ){
            this.setLogo(pLogo);
        }
    }
}
