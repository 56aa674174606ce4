package com.bratarel.print4d.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides views open and closed by animating their height
 */
public class AnimationUtil {

    private static final long DURATION = 300;

    /**
     * Makes the view visible and grows its height from 0 to its wrapped height
     */
    public static void expand(final View pView) {
        View parent = (View) pView.getParent();
        pView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = pView.getMeasuredHeight();

        // A height of 0 would not be laid out at all, so the animation starts at 1 px.
        pView.getLayoutParams().height = 1;
        pView.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float pInterpolatedTime, Transformation pTransformation) {
                pView.getLayoutParams().height = pInterpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(1, (int) (targetHeight * pInterpolatedTime));
                pView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION);
        pView.startAnimation(animation);
    }

    /**
     * Shrinks the view's height to 0, then hides it (GONE) and restores its wrapped height
     */
    public static void collapse(final View pView) {
        final int initialHeight = pView.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float pInterpolatedTime, Transformation pTransformation) {
                if (pInterpolatedTime == 1) {
                    pView.setVisibility(View.GONE);
                    pView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    pView.getLayoutParams().height = initialHeight - (int) (initialHeight * pInterpolatedTime);
                    pView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(DURATION);
        pView.startAnimation(animation);
    }
}
