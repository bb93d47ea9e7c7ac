/*
 * Decodes a String source into a Bitmap by handing it to FFmpegMediaMetadataRetriever and taking
 * one frame, accepting only sources that end in mp4. The frame is wrapped in a BitmapResource tied
 * to Glide's bitmap pool.
 */
package com.syvolin.base.glide;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class FFmpegFrameDecoder implements com.bumptech.glide.load.ResourceDecoder<String, Bitmap> {
    private com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool;

    /**
     * Only the pool is kept from the Glide instance, so Glide must already be built when this
     * decoder is created.
     */
    public FFmpegFrameDecoder(com.bumptech.glide.Glide pool) {
        this.pool = pool.getBitmapPool();
    }

    @Override
    public Resource<Bitmap> decode(String source, int video_width, int video_height, com.bumptech.glide.load.Options outputOptions) throws IOException {
        Log.i("GlideFFmpegDecoder", "decode: start");
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(source);
            // No time is passed to getFrameAtTime, and the requested width and height play no part
            // in the result.
            bitmap = retriever.getFrameAtTime();
        } finally {
            // Runs even when setDataSource throws, so the retriever is released while the
            // exception still propagates to Glide.
            retriever.release();
        }
        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(bitmap, pool);

    }

    @Override
    public boolean handles(String source, com.bumptech.glide.load.Options outputOptions) throws IOException {
        Log.i("GlideFFmpegDecoder", "handles: source " + source);
        Log.i("GlideFFmpegDecoder", "handles: source endwith mp4" + source.endsWith("mp4"));
        // The suffix check is case-sensitive: "clip.MP4" is rejected, while any string ending in
        // mp4, even one without a dot, is accepted.
        return source.endsWith("mp4");
    }
}
