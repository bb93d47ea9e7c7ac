/*
 * Picks the picture's source for an ImageView and hands it to Glide as a centre-cropped bitmap
 * request. On success it may start a second, uncropped load of the same model, whose bitmap save
 * writes to disk. A missing view, or an empty url with no local copy, ends the call before any
 * load starts. The caller's optional RequestListener gets each result, and its answer goes back to
 * Glide.
 */
package com.syvolin.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows an encrypted cloud picture: the copy kept at the local path when there is one, else the
 * address with its key (an "shttp://" address that the Glide module decrypts), whose picture is
 * then kept at the local path for the next time.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * keep, captured by the listener, marks a network fetch that should refresh the local copy; a
     * picture already read from disk is never written back.
     */
    public void loadImage(final Context context, String url, String key, final String localPath, ImageView imageView,
                          final RequestListener<Bitmap> listener) {
        if (imageView == null) {
            return;
        }
        Object source;
        final boolean keep;
        // A local path naming an existing file wins; otherwise url is used, and if url is empty
        // too the view is left as it is.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            source = localPath;
            keep = false;
        } else if (TextUtils.isEmpty(url)) {
            return;
        } else {
            // Without a key the plain url is loaded; otherwise SecureUrl.buildSecureUrl builds the
            // address from url and key.
            source = new GlideUrl(TextUtils.isEmpty(key) ? url : SecureUrl.buildSecureUrl(url, key));
            keep = !TextUtils.isEmpty(localPath);
        }
        Glide.with(context).asBitmap().load(source).apply(new RequestOptions().centerCrop())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false, which also happens when there is no listener, lets
                        // Glide handle the failure on the target itself.
                        return listener != null && listener.onLoadFailed(e, model, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (keep) {
                            // The second load drops centerCrop, so the saved file holds the full
                            // picture rather than the cropped one; the application context keeps
                            // it from being cancelled with the screen.
                            Glide.with(context.getApplicationContext()).asBitmap().load(model)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap original, Transition<? super Bitmap> transition) {
                                            save(original, localPath);
                                        }
                                    });
                        }
                        // Returning false, as happens without a listener, lets Glide put the
                        // bitmap into imageView.
                        return listener != null && listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    }
                }).into(imageView);
    }

    /**
     * Writes PNG, for which the quality value is ignored, after creating any missing parent
     * folders; a failure is only logged, never thrown into the Glide callback.
     */
    private static void save(Bitmap bitmap, String localPath) {
        File file = new File(localPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            AntsLog.e(TAG, "save " + localPath + " failed: " + e);
        }
    }
}
