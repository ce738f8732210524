/*
 * Static helpers that read one shared preference and the display size.
 */
package com.valraro.mczaac;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The adaptive grid setting and the width that a grid's span count is chosen for.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The adaptive grid setting: on unless it is set off.
     */
    static boolean isAdaptiveGrid(Context context) {
        // A missing "adaptive_grid" entry gives true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_grid", true);
    }

    /**
     * The shorter side of the display in pixels: its width in portrait.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1920 by 1080 display gives 1080 in landscape, the same as in portrait, so the
        // value doesn't change when the device is turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
