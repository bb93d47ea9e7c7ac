package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Registry;
import com.bumptech.glide.m.a;

import java.io.InputStream;

public class GlideConfiguration extends a {

    @Override
    public void a(Context context, com.bumptech.glide.e_2 glide, Registry registry) {
        Log.i("GlideConfiguration", "registerComponents: ");
        registry.p(com.bumptech.glide.load.j.g_2.class, InputStream.class, new StreamModelLoaderFactory());
        registry.p(String.class, String.class, new VideoPathModelLoader.Factory());
        registry.o(String.class, Bitmap.class, new FFmpegBitmapDecoder(glide));
        registry.c(InputStream.class, Bitmap.class, new InputStreamBitmapDecoder(glide.f()));
    }

    @Override
    public void b(Context context, com.bumptech.glide.f_2 builder) {
        int memoryCacheCapacity;
        if (Build.VERSION.SDK_INT >= 5) {
            // getMemoryClass is in megabytes, and dividing by 8 before scaling to bytes takes an
            // eighth of the app heap. For example, 256 gives 32 MiB, halved below to 16 MiB.
            // Integer division makes a memory class under 8 yield 0.
            int memoryClassBytes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8 * 1024 * 1024;
            memoryCacheCapacity = memoryClassBytes / 2;
        } else {
            // Fixed at 1.5 MiB (1572864 bytes).
            memoryCacheCapacity = 3 * 1024 * 1024 / 2;
        }

        builder.c(new com.bumptech.glide.load.engine.y.g_2(memoryCacheCapacity));
    }

    @Override
    public boolean c() {
        return false;
    }
}
