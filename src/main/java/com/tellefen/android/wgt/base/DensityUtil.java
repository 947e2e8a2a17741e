package com.tellefen.android.wgt.base;

import android.content.Context;

public class DensityUtil {
    /**
     * dp to px, rounded: 90 dp at density 3.0 gives 270 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
