/*
 * Stand-in for the Xiaomi fastvideo library's decoded frame (com.xiaomi.fastvideo.VideoFrame).
 */
package com.xiaomi.fastvideo;

import android.graphics.Bitmap;

public class VideoFrame {
    /** Device time of the frame, seconds. */
    public long timeStamp;
    public int frameNo;
    public int width;
    public int height;
    public Bitmap bitmap;

    public VideoFrame(long timeStamp, int frameNo, Bitmap bitmap) {
        this.timeStamp = timeStamp;
        this.frameNo = frameNo;
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
