package com.dordato;

import android.content.Context;

public class DensityUtil {
    /**
     * Converts dp to pixels by the display's density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds half up: 10 dp at density 1.5 gives 15 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
