/*
 * Brands a material TabLayout from the style found for its PBKid: each tab view gets a background
 * built from the brand's color, radius and stroke, wrapped in a ripple when a ripple color is
 * given, and tab text and icon colors follow the brand's text colors. setBrand runs from init and
 * then from onDraw until a brand object is found. Icon tinting is split in two: the loop in
 * setBrand tints current icons from mNormalColor and mSelectedColor, while setTabIconColors stores
 * those colors and registers a listener that re-tints icons as the selection changes. Once the
 * brand supplies both text colors, mHasBrandedIconColors makes later setTabIconColors calls return
 * early.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

/**
 * PBKTabLayout custom class of TabLayout.
 *
 */
public class PBKTabLayout extends TabLayout {

    private String mPBKid;
    private boolean isBrandSet = false;
    /**
     * The single selection listener owned by this view; setTabIconColors replaces it rather than
     * adding another.
     */
    private OnTabSelectedListener mIconColorsListener = null;
    /**
     * Locks icon colors to the brand once it supplies both text_color and selected_text_color.
     */
    private boolean mHasBrandedIconColors = false;
    /**
     * Both stay null until setTabIconColors runs, and the tint loop in setBrand skips an icon
     * while the matching color is null.
     */
    private Integer mNormalColor = null;
    private Integer mSelectedColor = null;

    public PBKTabLayout(Context context) {
        super(context);
        init(null);
    }

    public PBKTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs);
    }

    public PBKTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKTabLayout, 0, 0);

        mPBKid = a.getString(R.styleable.PBKTabLayout_PBKid);

        setBrand();

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( !isBrandSet ) {
            setBrand();
        }
    }

    private void setBrand() {
        JSONObject componentBrand = PBKService.getComponentBrand(mPBKid);

        if( componentBrand != null ){
            GradientDrawable drawable = new GradientDrawable();
            boolean hasUpdates = false;

            if( componentBrand.has("background_color") ){
                drawable.setColor(Color.parseColor(componentBrand.optString("background_color")));
                hasUpdates = true;
            }

            if( componentBrand.has("border_radius") ){
                drawable.setCornerRadius(componentBrand.optInt("border_radius", 0));
                hasUpdates = true;
            }

            if( componentBrand.has("border_width") && componentBrand.has("border_color") ) {
                drawable.setStroke(componentBrand.optInt("border_width", 0), Color.parseColor(componentBrand.optString("border_color")));
                hasUpdates = true;
            }

            if( hasUpdates ) {

                // Each tab view gets its own copy of the drawable, with its own bounds.
                for (int i = 0; i < getTabCount(); i++) {
                    // Only tabs present at this call are styled; a tab added after branding is
                    // done gets no background or tint from this loop.
                    Tab tab = getTabAt(i);

                    if( tab != null ) {
                        View tabView = tab.view;

                        if( tabView != null ){
                            Drawable background = drawable.getConstantState().newDrawable();
                            // The ripple needs API 21 and a ripple_color, with the tab's own copy
                            // as its content; otherwise the plain copy is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && componentBrand.has("ripple_color")) {
                                RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(Color.parseColor(componentBrand.optString("ripple_color"))), background, null);
                                tabView.setBackground(ripple);
                            } else {
                                tabView.setBackground(background);
                            }
                        }

                        Drawable image = tab.getIcon();

                        if( image != null ) {

                            // The tint follows the tab's current selection and uses colors saved
                            // by an earlier setTabIconColors call; colors set further down in this
                            // same call apply only to later selection changes.
                            if (tab.isSelected()) {
                                if (mSelectedColor != null) {
                                    // mutate() gives this icon its own state so the filter does
                                    // not reach other drawables sharing it.
                                    image.mutate().setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                                }
                            }else if (mNormalColor != null) {
                                image.mutate().setColorFilter(mNormalColor, PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                }
            }

            // setTabIconColors is called below before mHasBrandedIconColors is set, so its guard
            // does not block this call.
            if( componentBrand.has("text_color") ){
                if( componentBrand.has("selected_text_color") ){
                    // Example: text_color #888888 and selected_text_color #FFFFFF give grey labels
                    // that turn white on the selected tab, and icons get the same pair.
                    setTabTextColors(Color.parseColor(componentBrand.optString("text_color")), Color.parseColor(componentBrand.optString("selected_text_color")));
                    setTabIconColors(Color.parseColor(componentBrand.optString("text_color")), Color.parseColor(componentBrand.optString("selected_text_color")));

                    mHasBrandedIconColors = true;
                }else{
                    // One color for every state, so selected and unselected labels look alike, and
                    // icon colors are left as they were.
                    setTabTextColors(ColorStateList.valueOf(Color.parseColor(componentBrand.optString("text_color"))));
                }

            }

            isBrandSet = true;
        }
    }

    /**
     * Public entry for icon colors: stores them for the tint loop in setBrand and swaps in a
     * listener that applies them on selection changes. Icons of tabs whose selection does not
     * change keep their current tint until their next selection event.
     */
    public void setTabIconColors(final int normalColor, final int selectedColor) {

        if( mHasBrandedIconColors == true){
            return;
        }

        // Boxed copies captured by the listener below, so it keeps the colors of this call even if
        // the fields change later.
        final Integer selected = selectedColor;
        final Integer normal = normalColor;

        mNormalColor = normal;
        mSelectedColor = selected;

        // Removing the old listener first keeps a single listener active; otherwise each call
        // would add one more listener tinting the same icons.
        if (mIconColorsListener != null) {
            removeOnTabSelectedListener(mIconColorsListener);
            mIconColorsListener = null;
        }

        mIconColorsListener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                Drawable image = tab.getIcon();
                if (image != null) {
                    image.mutate().setColorFilter(selected,PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
                Drawable image = tab.getIcon();
                if (image != null) {
                    image.mutate().setColorFilter(normal,PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        };

        addOnTabSelectedListener(mIconColorsListener);
    }

}
