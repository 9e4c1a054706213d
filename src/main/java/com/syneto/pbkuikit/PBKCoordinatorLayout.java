/*
 * Coordinator layout that paints its background from the brand PBKService returns for its PBKid
 * attribute. A GradientDrawable is built from fill color, corner radius and stroke, and it becomes
 * the background only when at least one of these keys exists. Branding runs once during
 * construction and is retried in onDraw until a brand is found.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.json.JSONObject;

/**
 * PBKCoordinatorLayout
 * encapsulates the custom coordinator layout
 */

public class PBKCoordinatorLayout extends CoordinatorLayout {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKCoordinatorLayout(Context context) {
		super(context);
		init(null);
	}

	public PBKCoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// Returning early also skips setWillNotDraw(false), so a layout built from code may never
		// reach the onDraw retry.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKCoordinatorLayout, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKCoordinatorLayout_PBKid);
		// onDraw retries the branding, and this view would skip it without a background.
		setWillNotDraw(false);
		setBrand();
		ta.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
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
				// optInt turns a radius of 6.9 into 6, because fractional values are truncated.
				shape.setCornerRadius(filteredBrand.optInt("border_radius", 0));
				hasProperty = true;
			}
			// A stroke width without a color, or a color without a width, draws no stroke.
			if (filteredBrand.has("border_width") && filteredBrand.has("border_color")) {
				shape.setStroke(
						filteredBrand.optInt("border_width", 0),
						Color.parseColor(filteredBrand.optString("border_color"))
				);
				hasProperty = true;
			}
			// An empty brand object still marks branding as done but leaves the original
			// background in place.
			if (hasProperty) {
				setBackground(shape);
			}
			isBrandSet = true;
		}
	}

}
