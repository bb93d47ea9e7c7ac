package com.syvolin.base.glide;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.engine.s;

import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Decodes a Bitmap from one frame of a video path using FFmpegMediaMetadataRetriever.
 */
public class FFmpegFrameDecoder implements com.bumptech.glide.load.f_2<String, Bitmap> {
    private com.bumptech.glide.load.engine.x.e_2 pool;

    public FFmpegFrameDecoder(com.bumptech.glide.e_2 pool) {
        this.pool = pool.f();
    }

    /**
     * The requested width and height are not used. getFrameAtTime returns the frame at its own
     * size.
     */
    @Override
    public s<Bitmap> b(String source, int video_width, int video_height, com.bumptech.glide.load.e_2 outputOptions) throws IOException {
        Log.i("GlideFFmpegDecoder", "decode: start");
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        retriever.setDataSource(source);
        Bitmap bitmap = retriever.getFrameAtTime();
        retriever.release();
        return com.bumptech.glide.load.resource.bitmap.d_2.e(bitmap, pool);

    }

    /**
     * Accepts only sources ending in "mp4". The match is case-sensitive and does not require a
     * dot.
     */
    @Override
    public boolean a(String source, com.bumptech.glide.load.e_2 outputOptions) throws IOException {
        Log.i("GlideFFmpegDecoder", "handles: source " + source);
        Log.i("GlideFFmpegDecoder", "handles: source endwith mp4" + source.endsWith("mp4"));
        return source.endsWith("mp4");
    }
}
