/*
 * Stand-in for the Xiaomi fastvideo library's per-frame callback
 * (com.xiaomi.fastvideo.DecodeOneVideoFrameCallback).
 */
package com.xiaomi.fastvideo;

public interface DecodeOneVideoFrameCallback {
    void onDecodeOneVideoFrameFinish(VideoFrame frame);
}
