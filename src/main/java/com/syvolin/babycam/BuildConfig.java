package com.syvolin.babycam;

/**
 * Build constants of the baby-cam module (what the Android build would generate): a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
