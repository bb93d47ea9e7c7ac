/*
 * Stand-in for the Xiaomi fastvideo library's decoder error callback
 * (com.xiaomi.fastvideo.HardDecodeExceptionCallback).
 */
package com.xiaomi.fastvideo;

public interface HardDecodeExceptionCallback {
    void onHardDecodeException(Exception e);

    void onOtherException(Throwable throwable);

    void onDecodePerformance(long decodeMs);
}
