package com.syvolin.base.util;

/** Facts about the phone that decide a screen's layout. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** A display with a cutout needs the portrait title bar moved below it. */
    public static boolean needsTitleBarOffset() {
        return ScreenUtils.hasNotch();
    }
}
