package com.syvolin.base.glide;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Registry;

import java.io.InputStream;

public class GlideConfiguration extends com.bumptech.glide.module.AppGlideModule {
    private static final String TAG = "GlideConfiguration";

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        //通过ActivityManager 获取可用内存的八分之一
        int memoryCacheSize;
        // getMemoryClass needs API 5 or later, so older releases fall back to a fixed size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = activityManager.getMemoryClass();
            // Integer division runs first. A memory class of 64 gives 64 / 8 = 8, which is 8 MiB,
            // and half of that, 4 MiB, is passed to builder.setMemoryCache. Any class below 8 gives 0.
            memoryCacheSize = memoryClass / 8 * 1024 * 1024;
        } else {
            // The 3 MiB fallback is also halved before use.
            memoryCacheSize = 1024 * 1024 * 3;
        }
        //        缓存cache，只有缓存在内存中的图片会从内存中读取，否则还是从手机或网络中重新读取
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(memoryCacheSize / 2));

        // Installed only on the devices that DeviceWorkaround.needsWorkaround selects.
        if (DeviceWorkaround.needsWorkaround()) {
            builder.setConnectivityMonitorFactory(new DeviceWorkaround());
        }

    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        Log.i(TAG, "registerComponents: ");
        registry.prepend(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new InputStreamFactory());
        // Local mp4 paths pass through StringLoader unchanged, and FFmpegFrameDecoder then turns
        // them into a Bitmap.
        registry.prepend(String.class, String.class, new StringLoader.Factory());
        registry.append(String.class, Bitmap.class, new FFmpegFrameDecoder(glide));
    }

    /**
     * No annotation processor generates Glide's module registry for this class, so the app hands
     * it to Glide itself at start: its options build Glide and its loaders join Glide's registry.
     */
    public static void register(Context context) {
        GlideConfiguration module = new GlideConfiguration();
        com.bumptech.glide.GlideBuilder builder = new com.bumptech.glide.GlideBuilder();
        module.applyOptions(context, builder);
        com.bumptech.glide.Glide.init(context, builder);
        com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(context);
        module.registerComponents(context, glide, glide.getRegistry());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
