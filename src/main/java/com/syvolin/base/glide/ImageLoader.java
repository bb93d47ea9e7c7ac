package com.syvolin.base.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.h_2;

public class ImageLoader {
    /**
     * Shared by every caller, with 0 meaning unset. Only loadWithFormat reads it.
     */
    private static int placeholderRes;

    public static void load(Context context, Object path, ImageView imageView) {
        h_2 options = new h_2().c();
        loadInto(context, path, imageView, options, null);
    }

    public static void loadWithPlaceholder(Context context, Object path, ImageView imageView, int placeholder) {
        h_2 options = new h_2().k(placeholder).c();
        loadInto(context, path, imageView, options, null);
    }

    public static void loadWithFormat(Context context, Object path, ImageView imageView, int placeholder, DecodeFormat format, com.bumptech.glide.request.g_2 listener) {
        h_2 options = new h_2().k(placeholder).l(format).c();
        // When set, placeholderRes is applied through f0 after the per-call placeholder.
        if (placeholderRes != 0) {
            options = options.f0(placeholderRes);
        }
        loadInto(context, path, imageView, options, listener);
    }


    /**
     * listener may be null. Only loadWithFormat ever passes a caller-supplied listener.
     */
    private static void loadInto(Context context, Object path, ImageView target, h_2 options, com.bumptech.glide.request.g_2 listener) {
        com.bumptech.glide.e_2.t(context)
                .k()
                .M0(path)
                .a(options)
                .K0(listener).I0(target);
    }

    public static void loadSkippingCache(Context context, Object path, ImageView target, int placeholder) {
        h_2 options = new h_2()
                .g(com.bumptech.glide.load.engine.h_2.a)
                .n0(true)
                .k(placeholder)
                .c();
        loadInto(context, path, target, options, null);
    }

    /**
     * Affects only later loadWithFormat calls, because each call builds its options when it is
     * made.
     */
    public static void setPlaceholderRes(int placeholder) {
        placeholderRes = placeholder;
    }
}
