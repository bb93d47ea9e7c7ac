/*
 * Computes the size a video surface should take for a pair of Android measure specs. The setters
 * store the video size, rotation, sample aspect ratio and scale mode as fields, and measure reads
 * them, so they must be set before it is called. measure saves its result for getMeasuredWidth and
 * getMeasuredHeight. The spec modes choose the branch: when both are AT_MOST the scale mode
 * applies, while fixed or unspecified specs scale from the video's own width and height.
 */
package com.syvolin.cloud.newCloud.media;

import android.view.View;

import java.lang.ref.WeakReference;

public final class VideoMeasurer {
    /**
     * Result of the last measure call, read through the getters; it stays zero until measure runs.
     */
    private int measuredHeight;
    private int measuredWidth;
    /**
     * Only 90 and 270 count as rotated, so any other value, 180 included, is measured as upright.
     */
    private int rotation;
    /**
     * Sample aspect ratio, with the denominator here and the numerator in sarNum. It is applied
     * only when both parts are positive, and only in the branch where both specs are AT_MOST.
     */
    private int sarDen;
    private int sarNum;
    // 0 fit, 1 fill, 3 keep the raw measure specs, 4 fit 16:9, 5 fit 4:3, any other mode wraps the video size
    private int scaleMode = 0;
    private int videoHeight;
    private int videoWidth;

    public VideoMeasurer(View view) {
        new WeakReference<>(view);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {

        // Rotated video swaps the bounding box
        if (rotation == 90 || rotation == 270) {
            // Swapping before any other step makes every branch below work in the rotated frame,
            // and the stored result stays in that frame.
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }

        // These raw spec values remain the result only in scale mode 3, because every other mode
        // assigns both sides below.
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;

        // Default Size
        int dw = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int dh = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (scaleMode != 3) {

            // Available Space with Matching Video Aspect Ratio
            if (videoWidth > 0 && videoHeight > 0) {

                int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
                int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

                if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                    // Ratio of the available box; for example, a 1080 by 1920 box gives 0.5625.
                    float specAspectRatio = (float) widthSpecSize / heightSpecSize;
                    float displayAspectRatio;
                    switch (scaleMode) {
                        case 4:
                            if (rotation == 90 || rotation == 270) {
                                displayAspectRatio = 9.0f / 16.0f;
                            } else {
                                displayAspectRatio = 16.0f / 9.0f;
                            }
                            break;
                        case 5:
                            if (rotation == 90 || rotation == 270) {
                                displayAspectRatio = 3.0f / 4.0f;
                            } else {
                                displayAspectRatio = 4.0f / 3.0f;
                            }
                            break;
                        default:
                            // Frame ratio times the sample aspect ratio: 720 by 576 with a 16:15
                            // SAR gives 1.25 times 16/15, about 1.333.
                            displayAspectRatio = (float) videoWidth / videoHeight;
                            if (sarNum > 0 && sarDen > 0) {
                                displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                            }
                            break;
                    }

                    // True when the picture is relatively wider than the box; for example, a 1920
                    // by 1080 video (1.778) in a 1080 by 1920 box (0.5625).
                    boolean shouldBeWider = displayAspectRatio > specAspectRatio;
                    switch (scaleMode) {
                        case 1: {
                            // With that example, fill mode takes height 1920 and width 1920 times
                            // 1.778, which is 3413, wider than the box.
                            if (shouldBeWider) {
                                // fill the height, the width overflows
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            } else {
                                // fill the width, the height overflows
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            }
                            break;
                        }
                        case 0:
                        case 4:
                        case 5: {
                            // With the same example, fit mode takes width 1080 and height 1080 /
                            // 1.778, which is 607, so the whole picture stays inside the box.
                            // Modes 4 and 5 fit the same way using a fixed ratio.
                            if (shouldBeWider) {
                                // not enough screen width
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            } else {
                                // not enough screen height
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            }
                            break;
                        }
                        default: {
                            // These modes fit the same way but never go beyond the video's own
                            // size: a 640 by 360 video in a 1080 by 1920 box stays 640 by 360.
                            if (shouldBeWider) {
                                // not enough screen width
                                width = Math.min(videoWidth, widthSpecSize);
                                height = (int) (width / displayAspectRatio);
                            } else {
                                // not enough screen height
                                height = Math.min(videoHeight, heightSpecSize);
                                width = (int) (height * displayAspectRatio);
                            }
                            break;
                        }
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // both sizes are fixed, shrink one side to keep the aspect ratio
                    if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {
                        width = heightSpecSize * videoWidth / videoHeight;
                        height = heightSpecSize;
                    } else if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {
                        width = widthSpecSize;
                        height = widthSpecSize * videoHeight / videoWidth;
                    } else {
                        width = widthSpecSize;
                        height = heightSpecSize;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // the width is fixed, we prefer getting maximum
                    // width with correct aspect ratio
                    int tmpHeight = widthSpecSize * videoHeight / videoWidth;
                    width = widthSpecSize;
                    height = (heightSpecMode == View.MeasureSpec.AT_MOST && tmpHeight > heightSpecSize) ? heightSpecSize : tmpHeight;
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // the height is fixed, we prefer getting maximum
                    // height with correct aspect ratio
                    int tmpWidth = heightSpecSize * videoWidth / videoHeight;
                    width = (widthSpecMode == View.MeasureSpec.AT_MOST && tmpWidth > widthSpecSize) ? widthSpecSize : tmpWidth;
                    height = heightSpecSize;
                } else {
                    // neither size is fixed, start from the video size
                    width = videoWidth;
                    height = videoHeight;

                    // not exceeding maximum sizes
                    // Don't break the video aspect ratio
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        width = heightSpecSize * videoWidth / videoHeight;
                        height = heightSpecSize;
                    }

                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize;
                        height = widthSpecSize * videoHeight / videoWidth;
                    }
                }
            } else {
                // no video size yet, just adopt the default sizes
                width = dw;
                height = dh;
            }
        }

        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSampleAspectRatio(int num, int den) {
        sarNum = num;
        sarDen = den;
    }

    /**
     * A zero or negative dimension makes measure fall back to the default sizes.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
