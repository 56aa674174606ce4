package com.bratarel.print4d.android.util;

import android.content.Context;

/**
 * Layout helpers
 */
public class Print4DLayoutUtils {

    /**
     * Converts density independent pixels to pixels, e.g. 50 dp at density 2 gives 100 px
     */
    public static int dpToPx(Context pContext, int pDp) {
        return Math.round(pDp * pContext.getResources().getDisplayMetrics().density);
    }
}
