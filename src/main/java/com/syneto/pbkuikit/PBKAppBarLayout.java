/*
 * Styles an app bar background from the brand that PBKService holds for the PBKid XML attribute.
 * The constructor reads the id and tries branding at once. onDraw retries after each draw until a
 * brand is found, and then isBrandSet stops further lookups. One GradientDrawable collects fill
 * color, corner radius and stroke, and it is installed only if at least one of them was given.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONObject;

/**
 * PBKAppBarLayout
 * encapsulates the custom app bar layout
 */

public class PBKAppBarLayout extends AppBarLayout {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKAppBarLayout(Context context) {
		super(context);
		init(null);
	}

	public PBKAppBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * initialize from xml attrs
	 *
	 * @param attrs
	 * AttributeSet
	 */
	private void init(AttributeSet attrs) {
		// When built from code with no attrs, mPBKid stays null, and every later setBrand call
		// passes null to PBKService.getComponentBrand.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKAppBarLayout, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKAppBarLayout_PBKid);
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
		boolean hasProperty = false;
		JSONObject filteredBrand = PBKService.getComponentBrand(mPBKid);
		GradientDrawable shape =  new GradientDrawable();
		if (filteredBrand != null) {
			if (filteredBrand.has("background_color")) {
				shape.setColor(Color.parseColor(filteredBrand.optString("background_color")));
				hasProperty = true;
			}
			if (filteredBrand.has("border_radius")) {
				// optInt truncates a fractional value, so a radius of 4.7 becomes 4.
				shape.setCornerRadius(filteredBrand.optInt("border_radius", 0));
				hasProperty = true;
			}
			// A stroke needs both width and color; either one alone is ignored. An unparseable
			// color string makes Color.parseColor throw, and nothing here catches it.
			if (filteredBrand.has("border_width") && filteredBrand.has("border_color")) {
				shape.setStroke(
						filteredBrand.optInt("border_width", 0),
						Color.parseColor(filteredBrand.optString("border_color"))
				);
				hasProperty = true;
			}
			if (hasProperty) {
				setBackground(shape);
			}
			isBrandSet = true;
		}
	}

}
