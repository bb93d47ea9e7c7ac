/*
 * Glide module that adds custom model loaders and bitmap decoders and sizes the in-memory resource
 * cache. Prepended components take priority over Glide's built-in ones for the same types. The
 * String-to-Bitmap FFmpeg decoder is appended, so it is tried only after the others.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Registry;

import java.io.InputStream;

public class GlideConfiguration extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        Log.i("GlideConfiguration", "registerComponents: ");
        // Prepending puts this factory ahead of Glide's default GlideUrl loader, so URL loads go
        // through it first.
        registry.prepend(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new StreamModelLoaderFactory());
        registry.prepend(String.class, String.class, new VideoPathModelLoader.Factory());
        registry.append(String.class, Bitmap.class, new FFmpegBitmapDecoder(glide));
        registry.prepend(InputStream.class, Bitmap.class, new InputStreamBitmapDecoder(glide.getBitmapPool()));
    }

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        int memoryCacheCapacity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // getMemoryClass is in megabytes, and integer division by 8 comes first. For example,
            // 256 MB gives 256/8 = 32, which is 33554432 bytes, so the cache gets 16 MiB. A class
            // under 8 MB gives 0.
            int memoryClassBytes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8 * 1024 * 1024;
            memoryCacheCapacity = memoryClassBytes / 2;
        } else {
            // Fixed fallback of 3 MiB halved, or 1572864 bytes.
            memoryCacheCapacity = 3 * 1024 * 1024 / 2;
        }

        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(memoryCacheCapacity));
    }

    /**
     * The base's GlideConfiguration builds Glide at start (BaseApplication.onCreate); the app then
     * adds this module's loaders and decoders (among them the face alerts' .tar pictures) to that
     * Glide's registry, as Glide applies a module's registerComponents.
     */
    public static void register(Context context) {
        // Glide.get returns the instance Glide has already built, so the components go into its
        // live registry instead of one made at build time.
        com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(context);
        new GlideConfiguration().registerComponents(context, glide, glide.getRegistry());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from looking for modules declared in the AndroidManifest.
        return false;
    }
}
