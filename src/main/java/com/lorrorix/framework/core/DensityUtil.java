/*
 * Converts dp to pixels by multiplying by the display density; for example, 10 dp at density 2.0
 * gives 20.0.
 */
package com.lorrorix.framework.core;

import android.content.Context;

public class DensityUtil {

    // dp 转像素
    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
