/*
 * Glide decoder that turns a source string ending in mp4 into a Bitmap by pulling one frame with
 * FFmpegMediaMetadataRetriever. Glide asks handles first and calls decode only for accepted
 * sources.
 */
package com.dorvania.yicamera.base;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 *
 * 自定义glide解码器， 用于使用ffmpeg解码
 *
 */
public class FFmpegBitmapDecoder implements ResourceDecoder<String, Bitmap> {
    /**
     * Taken from Glide so the returned resource can hand its bitmap back to the pool when
     * released.
     */
    private BitmapPool bitmapPool;

    public FFmpegBitmapDecoder(Glide glide) {
        this.bitmapPool = glide.getBitmapPool();
    }

    @Override
    public Resource<Bitmap> decode(String source, int width, int height, Options options) throws IOException {
        Log.i("GlideFFmpegDecoder", "decode: start");
        Bitmap bitmap = null;
        FFmpegMediaMetadataRetriever retriever = null;
        try {
            retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(source);
            // Any failure leaves bitmap null and the exception is printed, not rethrown.
            // BitmapResource.obtain then returns null, so Glide gets no resource.
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                // Released in finally, so the native retriever is freed on both success and
                // failure.
                retriever.release();
            }
        }

        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public boolean handles(String source, Options options) throws IOException {
        Log.i("GlideFFmpegDecoder", "handles: source " + source);
        Log.i("GlideFFmpegDecoder", "handles: source endwith mp4" + source.endsWith("mp4"));
        // Case-sensitive suffix test: "clip.mp4" is handled and "clip.MP4" is not.
        return source.endsWith("mp4");
    }
}
