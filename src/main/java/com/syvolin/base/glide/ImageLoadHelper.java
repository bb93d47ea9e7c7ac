/*
 * A static-only holder whose loadImage forwards to ImageLoader.loadWithPlaceholder, passing every
 * argument through unchanged.
 */
package com.syvolin.base.glide;

import android.content.Context;
import android.widget.ImageView;

/** ImageLoader under the name some screens call. */
public final class ImageLoadHelper {

    /**
     * Private so the class is never instantiated.
     */
    private ImageLoadHelper() {
    }

    public static void loadImage(Context context, Object path, ImageView imageView, int placeholder) {
        ImageLoader.loadWithPlaceholder(context, path, imageView, placeholder);
    }
}
