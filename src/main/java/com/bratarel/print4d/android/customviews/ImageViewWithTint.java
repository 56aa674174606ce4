package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bratarel.print4d.android.R;

/**
 * ImageView whose colour filter follows its drawable state (e.g. selected, pressed), taken from
 * the colour state list given as app:tint in the layout.
 */
public class ImageViewWithTint extends ImageView {

    private ColorStateList tint;

    public ImageViewWithTint(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        TypedArray a = pContext.obtainStyledAttributes(pAttrs, new int[]{R.attr.tint});
        tint = a.getColorStateList(0);
        a.recycle();
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTintColor();
    }

    private void updateTintColor() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
        }
    }
}
