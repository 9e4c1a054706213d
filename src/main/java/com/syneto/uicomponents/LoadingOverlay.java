package com.syneto.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Loading overlay which supports show and hide functionalities.
 *
 * The loading overlay uses a spinner and a string message as contents. Content is defined
 * in the layout file as part of the view. View comes with a default layout which can be used.
 *
 * The spinner animation runs while the overlay is visible. When hidden, the animation is
 * cancelled unless background animation is allowed.
 */
public class LoadingOverlay extends RelativeLayout {
    /**
     * Spinner animation shared by the constructor and updateAnimation(); it runs only while the
     * overlay is visible, unless mAllowBackground is set.
     */
    private Animation mAnimation;
    private boolean   mAllowBackground;


    public LoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAnimation = AnimationUtils.loadAnimation(context, R.anim.spinner);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_overlay, this, true);

        ImageView iv = view.findViewById(R.id.loader_spinner);
        iv.startAnimation(mAnimation);

        // With no XML attributes, the text keeps the layout default and background animation stays
        // off.
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingOverlay);

            TextView tv = view.findViewById(R.id.loader_text);
            String text = a.getString(R.styleable.LoadingOverlay_android_text);

            // Without a text attribute the layout's default text stays.
            if(text != null)
                tv.setText(text);

            mAllowBackground = a.getBoolean(R.styleable.LoadingOverlay_allowBackground, false);
            a.recycle();
        }
        else {
            mAllowBackground = false;
        }

        // Needed so the initial visibility from XML is applied; setVisibility() may never be
        // called.
        updateAnimation();
    }

    /**
     * Any visibility change restarts or cancels the spinner.
     */
    @Override
    public void setVisibility(int vis) {
        super.setVisibility(vis);

        updateAnimation();
    }

    private void updateAnimation() {
        if(getVisibility() == View.VISIBLE) {
            mAnimation.start();
        }
        else if(!mAllowBackground){
            mAnimation.cancel();
        }
    }
}
