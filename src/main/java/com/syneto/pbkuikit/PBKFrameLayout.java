/*
 * Frame layout that paints its background from the brand PBKService holds for its PBKid attribute.
 * Fill color, corner radius and stroke go into one GradientDrawable. That drawable is installed
 * only if at least one of them was given. Branding is tried once during construction and retried
 * in onDraw until a brand is found, after which isBrandSet stops further lookups.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * PBKFrameLayout
 * encapsulates the custom frame layout
 */

public class PBKFrameLayout extends FrameLayout {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKFrameLayout(Context context) {
		super(context);
		init(null);
	}

	public PBKFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	public PBKFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	/**
	 * initialize from xml attrs
	 *
	 * @param attrs
	 * AttributeSet
	 */
	private void init(AttributeSet attrs) {
		// Returning here also skips setWillNotDraw(false), so a layout made in code keeps the
		// default and may never run onDraw.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKFrameLayout, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKFrameLayout_PBKid);
		// onDraw retries the branding, and this view would skip it without a background.
		setWillNotDraw(false);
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
				// The radius comes from optInt, so 3.5 is truncated to 3 and a missing key gives
				// 0.
				shape.setCornerRadius(filteredBrand.optInt("border_radius", 0));
				hasProperty = true;
			}
			// Both stroke keys must be present; a width alone or a color alone is ignored.
			if (filteredBrand.has("border_width") && filteredBrand.has("border_color")) {
				shape.setStroke(
						filteredBrand.optInt("border_width", 0),
						Color.parseColor(filteredBrand.optString("border_color"))
				);
				hasProperty = true;
			}
			if (hasProperty) {
				// A brand holding none of the three style keys still sets isBrandSet, leaving the
				// XML background unchanged.
				setBackground(shape);
			}
			isBrandSet = true;
		}
	}

}
