/*
 * Image view whose background, image, visibility and image tint come from the brand PBKService
 * returns for an id read from XML attributes. The background keys build one GradientDrawable,
 * which is installed only if any of them is present. The image, visibility and tint are then
 * applied in that order. Branding runs during construction and again after each draw until a brand
 * is found.
 */
package com.syneto.pbkuikit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.json.JSONObject;

/**
 * PBKImageView
 * encapsulates the custom image view which can inherit theme attributes
 */


public class PBKImageView extends AppCompatImageView {

	private String mPBKid;
	private boolean isBrandSet = false;

	public PBKImageView(Context context) {
		super(context);
		init(null);
	}

	public PBKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PBKImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// Without attrs, mPBKid stays null, and that null goes into every later brand lookup.
		if (attrs == null) return;
		// The id is read from the PBKTextView attribute set, so the XML attribute must match that
		// styleable.
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PBKTextView, 0, 0);
		mPBKid = ta.getString(R.styleable.PBKTextView_PBKid);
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
				shape.setCornerRadius(filteredBrand.optInt("border_radius", 0));
				hasProperty = true;
			}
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
			// PBKUtils builds the drawable from the string. A null result keeps the current image
			// instead of clearing it.
			if (filteredBrand.has("image")) {
				Drawable image = PBKUtils.getAsDrawable(filteredBrand.optString("image"));
				if (image != null) {
					setImageDrawable(image);
				}
			}
			// visibility defaults to true if its value is not a boolean. PBKUtils turns the
			// boolean into a View visibility constant.
			if (filteredBrand.has("visibility")) {
				setVisibility(PBKUtils.getVisibility(filteredBrand.optBoolean("visibility", true)));
			}
			if (filteredBrand.has("image_tint")) {
				// The tint is applied only on Lollipop and later, and it covers every drawable
				// state with one color.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					setImageTintList(ColorStateList.valueOf(Color.parseColor(filteredBrand.optString("image_tint"))));
				}
			}
			// The flag is set for any non-null brand, so onDraw stops retrying even if no key was
			// applied.
			isBrandSet = true;
		}
	}

}
