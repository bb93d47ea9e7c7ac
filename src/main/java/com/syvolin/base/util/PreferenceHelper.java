package com.syvolin.base.util;

/** The app's settings under the name some callers use: the one PreferenceManager store. */
public final class PreferenceHelper {
    private PreferenceHelper() {
    }

    public static PreferenceManager getInstance() {
        return PreferenceManager.getInstance();
    }
}
