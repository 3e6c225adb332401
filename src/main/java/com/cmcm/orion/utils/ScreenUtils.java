/*
 * Returns the display density factor, the ratio of pixels to density-independent pixels; it is 2.0
 * on an xhdpi screen.
 */
package com.cmcm.orion.utils;

import android.content.Context;

public final class ScreenUtils {
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
