/*
 * Static helpers that load any model Glide accepts into an ImageView as a Bitmap with center crop.
 * They differ only in the RequestOptions they build, and all of them go through loadInto.
 * placeholderRes is static state shared by every caller; setPlaceholderRes writes it and only
 * loadWithFormat reads it.
 */
package com.syvolin.base.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {
    /**
     * Zero means unset, and the value is applied only in loadWithFormat.
     */
    private static int placeholderRes;

    public static void load(Context context, Object path, ImageView imageView) {
        RequestOptions options = new RequestOptions().centerCrop();
        loadInto(context, path, imageView, options, null);
    }

    /**
     * Same behaviour as loadWithPlaceholder.
     */
    public static void load(Context context, Object path, ImageView imageView, int placeholder) {
        loadWithPlaceholder(context, path, imageView, placeholder);
    }

    public static void loadWithPlaceholder(Context context, Object path, ImageView imageView, int placeholder) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).centerCrop();
        loadInto(context, path, imageView, options, null);
    }

    public static void loadWithFormat(Context context, Object path, ImageView imageView, int placeholder, DecodeFormat format, RequestListener listener) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).format(format).centerCrop();
        // When set, placeholderRes is applied through placeholder() after the per-call placeholder.
        if (placeholderRes != 0) {
            // A later placeholder() call replaces the earlier one, so a nonzero placeholderRes
            // wins over the placeholder argument.
            options = options.placeholder(placeholderRes);
        }
        loadInto(context, path, imageView, options, listener);
    }


    private static void loadInto(Context context, Object path, ImageView target, RequestOptions options, RequestListener listener) {
        // Glide.with ties the request to the context's lifecycle. asBitmap requests Bitmap output,
        // and the listener may be null when the caller passes none.
        Glide.with(context)
                .asBitmap()
                .load(path)
                .apply(options)
                .listener(listener).into(target);
    }

    public static void loadWithDiskCache(Context context, Object path, ImageView target, int placeholder) {
        // ALL stores both the source and the transformed result on disk, while skipMemoryCache
        // bypasses the memory cache, so repeat loads are served from disk.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(placeholder)
                .centerCrop();
        loadInto(context, path, target, options, null);
    }

    public static void setPlaceholderRes(int placeholder) {
        placeholderRes = placeholder;
    }
}
