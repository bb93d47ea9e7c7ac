package com.syvolin.base.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen's size and density, read once from the main screen at start. */
public final class DisplayUtils {
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    private DisplayUtils() {
    }

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }
}
