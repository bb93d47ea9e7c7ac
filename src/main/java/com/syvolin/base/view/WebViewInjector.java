/*
 * Static setters that each assign one value straight onto a field of the given YIWebView, with no
 * checks and no required order between calls; a null value is simply stored, and the next call for
 * the same field overwrites it.
 */
package com.syvolin.base.view;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;

/**
 * Sets YIWebView's injected fields, one call per field (used by DaggerBaseComponent).
 */
public final class WebViewInjector {
    /**
     * webView must not be null, or the field assignment throws NullPointerException.
     */
    public static void injectDeviceDataSource(YIWebView webView, DeviceManager deviceDataSource) {
        webView.deviceDataSource = deviceDataSource;
    }

    public static void injectHttpEngine(YIWebView webView, HttpEngine httpEngine) {
        webView.httpEngine = httpEngine;
    }

    public static void injectUserDataSource(YIWebView webView, UserSettings userDataSource) {
        webView.userDataSource = userDataSource;
    }

    public static void injectYiStatistic(YIWebView webView, DeviceBuilder yiStatistic) {
        webView.yiStatistic = yiStatistic;
    }
}
