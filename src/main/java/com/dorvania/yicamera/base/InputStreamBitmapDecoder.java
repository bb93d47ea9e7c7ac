package com.dorvania.yicamera.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.InputStream;

/**
 * Decodes the bytes of an image stream into a Bitmap kept in the given pool.
 */
public class InputStreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final BitmapPool pool;

    public InputStreamBitmapDecoder(BitmapPool pool) {
        this.pool = pool;
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) {
        return BitmapResource.obtain(BitmapFactory.decodeStream(source), pool);
    }
}
