/*
 * Button that takes its text color, font and background from the brand PBKService returns for its
 * PBKid attribute. Branding is tried once during construction and then after every draw until a
 * brand is found. Text settings are applied directly. Background keys are merged into one
 * GradientDrawable, which replaces the background only when at least one of those keys was
 * present.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import org.json.JSONObject;

/**
 * PBKButton
 * encapsulates the custom button
 */

public class PBKButton extends AppCompatButton {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKButton(Context context) {
		super(context);
		init(null);
	}

	public PBKButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// Without attrs, mPBKid stays null and is passed as null to every later brand lookup.
		if (attrs == null) return;
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKButton, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKButton_PBKid);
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
			// Text color and font do not set hasProperty, so a brand with only these keys keeps
			// the existing background.
			if (filteredBrand.has("text_color")) {
				setTextColor(Color.parseColor(filteredBrand.optString("text_color")));
			}
			if (filteredBrand.has("text_font")) {
				// PBKUtils turns the font string into the Typeface used here.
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
			// Width and color are both required; with width absent, optInt would fall back to 0.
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
			// The flag is set only after a non-null brand is applied, so a missing brand leaves
			// onDraw retrying on each frame.
			isBrandSet = true;
		}
	}

}
