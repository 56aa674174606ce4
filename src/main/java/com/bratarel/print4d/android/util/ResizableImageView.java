/*
 * Sizes itself to the width it is offered and derives its height from the drawable's aspect ratio,
 * ignoring the height spec.
 */
package com.bratarel.print4d.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the available width and a height that keeps the image's aspect ratio
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        Drawable d = getDrawable();
        // With no drawable or an unknown intrinsic size, the ratio cannot be formed, so normal
        // measuring is used.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            int width = MeasureSpec.getSize(pWidthMeasureSpec);
            // The height is rounded up, e.g. a width of 300 and a 200x100 drawable give ceil(300 *
            // 100 / 200) = 150.
            int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        }
    }
}
