package com.fenvivan.fenvivan.utils;

import android.content.Context;

/**
 * Convenience methods for providing density independent pixel unit conversions.
 * <p>
 *
 * px = density * dp;
 * dp = px / density;
 */
public class DensityUtils {
    /**
     * Rounds half away from zero. E.g. 10 dp at density 1.5 gives 15, and -0.5 dp at density 1
     * gives -1, not 0.
     */
    public static int dpToPx(final Context context, final float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        if (dp >= 0) {
            return (int) (dp * density + 0.5f);
        } else {
            return (int) -(-dp * density + 0.5f);
        }
    }

    /**
     * Same rounding as dpToPx; e.g. 45 px at density 3 gives 15.
     */
    public static int pxToDp(final Context context, final float px) {
        float density = context.getResources().getDisplayMetrics().density;
        if (px >= 0) {
            return (int) (px / density + 0.5f);
        } else {
            return (int) -(-px / density + 0.5f);
        }
    }
}
