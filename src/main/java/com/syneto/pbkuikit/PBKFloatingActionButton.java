/*
 * Floating action button tinted from the brand PBKService returns for its PBKid attribute.
 * text_color tints the icon and background_color tints the button. Both are applied as
 * single-color ColorStateLists rather than as a new drawable. Branding is tried during
 * construction and then after each draw until a brand is found.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

/**
 * PBKFloatingActionButton
 * encapsulates the floating action button
 */

public class PBKFloatingActionButton extends FloatingActionButton {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKFloatingActionButton(Context context) {
		super(context);
		init(null);
	}

	public PBKFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	/**
	 * initialize from xml attrs
	 *
	 * @param attrs
	 * AttributeSet
	 */
	private void init(AttributeSet attrs) {
		// When built from code without attrs, the id remains null for every lookup.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKFloatingActionButton, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKFloatingActionButton_PBKid);
		setBrand();
		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isBrandSet) {
			setBrand();
		}
	}

	private void setBrand() {
		JSONObject filteredBrand = PBKService.getComponentBrand(mPBKid);
		if (filteredBrand != null) {
			// The icon tint is applied only on Marshmallow and later. On older versions the
			// text_color key is skipped silently.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (filteredBrand.has("text_color")) {
					setImageTintList(ColorStateList.valueOf(Color.parseColor(filteredBrand.optString("text_color"))));
				}
			}
			if (filteredBrand.has("background_color")) {
				// This tint replaces the button's background tint in every state, pressed and
				// disabled included.
				setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(filteredBrand.optString("background_color"))));
			}
			// The flag is set for any non-null brand, even one with neither key.
			isBrandSet = true;
		}
	}
}
