/*
 * Edit text that applies its brand's text color, font and background shape, looked up in
 * PBKService by its PBKid attribute. setBrand runs during construction and again after each draw
 * until PBKService yields a non-null brand. Then isBrandSet stops further lookups. Only the
 * background keys decide whether the built GradientDrawable replaces the existing background.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import org.json.JSONObject;

/**
 * PBKEditText
 * encapsulates the custom edit text component
 */

public class PBKEditText extends AppCompatEditText {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKEditText(Context context) {
		super(context);
		init(null);
	}

	public PBKEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKEditText(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// With no attrs, mPBKid remains null, and that null id is used in every later lookup.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKEditText, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKEditText_PBKid);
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
			// Color.parseColor throws on an unparseable string, and the exception is not caught
			// here or in onDraw.
			if (filteredBrand.has("text_color")) {
				setTextColor(Color.parseColor(filteredBrand.optString("text_color")));
			}
			if (filteredBrand.has("text_font")) {
				setTypeface(PBKUtils.getAsTypeface(filteredBrand.optString("text_font")));
			}
			if (filteredBrand.has("background_color")) {
				shape.setColor(Color.parseColor(filteredBrand.optString("background_color")));
				hasProperty = true;
			}
			if (filteredBrand.has("border_radius")) {
				shape.setCornerRadius(filteredBrand.optInt("border_radius", 0));
				hasProperty = true;
			}
			// The stroke is drawn only when both keys are present; a missing width would default
			// to 0.
			if (filteredBrand.has("border_width") && filteredBrand.has("border_color")) {
				shape.setStroke(
						filteredBrand.optInt("border_width", 0),
						Color.parseColor(filteredBrand.optString("border_color"))
				);
				hasProperty = true;
			}
			// Setting a new GradientDrawable discards whatever background the XML gave this field.
			if (hasProperty) {
				setBackground(shape);
			}
			isBrandSet = true;
		}
	}

}
