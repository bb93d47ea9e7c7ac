// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.utils;

import android.os.Build;

public final class Utils {
    private Utils() {
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
