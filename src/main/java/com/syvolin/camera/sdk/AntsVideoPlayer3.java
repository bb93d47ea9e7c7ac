/*
 * Decodes a camera's video frames on a background thread and shows each picture in a zoomable
 * PhotoView. Frames enter through addAvFrame into a queue that the decode thread polls. Each
 * decoded bitmap is posted to the main thread for drawing, and byte and frame counts build up in a
 * one-second window that is reported through the data-rate listener. init must run first to start
 * the thread and set up taps; release stops the thread and resume starts it again. Callbacks
 * passed to init run on the decode thread, while most data-rate listener calls are posted to the
 * main thread.
 */
package com.syvolin.camera.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.IOTC.AVFrame;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.PhotoView;
import com.xiaomi.fastvideo.VideoDecoder;
import com.xiaomi.fastvideo.VideoFrame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The live-view player: decodes the camera's video frames on its own thread and shows each
 * picture, reports the data and frame rates once a second, zooms, and passes taps on (a tap to
 * the motion-click listener, a double tap as a pan/tilt target to the jump listener).
 */
public class AntsVideoPlayer3 extends PhotoView {
    /**
     * When a frame arrives and 30 are already waiting, the whole backlog is dropped rather than
     * just the oldest frame, so the picture jumps ahead, and onFrameBufferIsFull is posted.
     */
    private static final int MAX_QUEUED_FRAMES = 30;
    /**
     * Only decode resets lastDataMs, and checkNoData resets it again after each report, so a
     * silent stream reports about once every ten seconds, not on every 500 ms poll.
     */
    private static final long NO_DATA_MS = 10000;
    /**
     * The upper bound for requestZoom; its lower bound is initScale.
     */
    private static final float MAX_SCALE = 4f;

    public interface OnDataRateChangedListener {
        /** Bytes per second received and frames per second shown over the last second. */
        void onDataRateChanged(int dataRate, int frameRate);

        default void onLongTimeNoDataHappened() {
        }

        default void onLongTimeDecodeErrorHappened() {
        }

        default void onScreenScaleChanged(float scale) {
        }

        default void onFrameBufferIsFull() {
        }

        default void onAutoTimeChanged(boolean enabled) {
        }

        default void onFrameRateCalculate(int frameRate) {
        }

        default void onScreenWindowChanged(boolean isFinger, int width, int height, int screenStartX,
                                           int screenStartY, int screenWidth, int screenHeight) {
        }
    }

    public interface OnMotionClickListener {
        void onMotionClick(View view, MotionEvent motionEvent);
    }

    public interface OnPizJumpListener {
        /** A point on the picture, in percent of its width and height. */
        void jumpToPosition(int x, int y);
    }

    public interface OnScaleChangeListener {
        default void onScaleChanged(float scale) {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The queue itself has no bound; addAvFrame alone keeps it near MAX_QUEUED_FRAMES.
     */
    private final LinkedBlockingQueue<AVFrame> frames = new LinkedBlockingQueue<>();
    private final VideoDecoder decoder = new VideoDecoder();
    private GestureDetector gestures;
    private HardDecodeExceptionCallback decodeExceptionCallback;
    private DecodeOneVideoFrameCallback frameCallback;
    private OnDataRateChangedListener dataRateListener;
    private OnMotionClickListener motionClickListener;
    private OnPizJumpListener pizJumpListener;
    private OnScaleChangeListener scaleChangeListener;
    private Thread decodeThread;
    /**
     * paused drops incoming frames and holds back drawing and no-data reports, but the decode
     * thread keeps polling.
     */
    private volatile boolean paused;
    /**
     * running keeps the decode loop alive, and draws that were posted check it before they run.
     */
    private volatile boolean running;
    private boolean hardDecode;
    private String model;
    private int frameFlowPattern = 1;
    private float surfaceScale = 1f;
    private float initScale = 1f;
    private boolean motionMagnification;
    private boolean hasSensorScrolled;
    /**
     * Counts failures in a row; a good decode resets it to zero. The listener fires only when it
     * equals exactly 10, so once per run of failures.
     */
    private int decodeErrors;
    private long lastDataMs;
    /**
     * The rate window fields are reset in startDecoding and then changed only by the decode
     * thread.
     */
    private long rateWindowStart;
    private int rateBytes;
    private int rateFrames;

    public AntsVideoPlayer3(Context context) {
        super(context);
    }

    public AntsVideoPlayer3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gets the player ready for a camera; call again after release or a decoder failure. */
    public void init(Context context, boolean hardDecode, String model, HardDecodeExceptionCallback exceptionCallback,
                     DecodeOneVideoFrameCallback frameCallback) {
        this.hardDecode = hardDecode;
        this.model = model;
        this.decodeExceptionCallback = exceptionCallback;
        this.frameCallback = frameCallback;
        // Until init runs, gestures is null and onTouchEvent leaves every touch to PhotoView.
        this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector follow the rest of the gesture, so it
                // can recognize taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (motionClickListener != null) {
                    motionClickListener.onMotionClick(AntsVideoPlayer3.this, e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (pizJumpListener != null && getWidth() > 0 && getHeight() > 0) {
                    // The tap point becomes a percent of the view. For example, x = 540 on a
                    // 1080-wide view gives 50. The size check avoids dividing by zero before
                    // layout.
                    pizJumpListener.jumpToPosition((int) (e.getX() * 100 / getWidth()), (int) (e.getY() * 100 / getHeight()));
                }
                return true;
            }
        });
        // If the thread is already running, calling init again only swaps the callbacks and the
        // gesture detector.
        startDecoding();
    }

    private synchronized void startDecoding() {
        if (running) {
            return;
        }
        running = true;
        // The no-data timer and the rate window start when decoding starts, so the first report
        // does not count time spent idle before that.
        lastDataMs = System.currentTimeMillis();
        rateWindowStart = lastDataMs;
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    AVFrame frame;
                    try {
                        // The timeout wakes the loop every 500 ms, so it can see running go false
                        // and check for silence even when no frames arrive.
                        frame = frames.poll(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // release interrupts the thread, and an interrupt during the poll ends the
                        // loop.
                        return;
                    }
                    if (frame == null) {
                        checkNoData();
                    } else {
                        decode(frame);
                    }
                }
            }
        }, "AntsVideoPlayer3-decode");
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    private void checkNoData() {
        if (!paused && System.currentTimeMillis() - lastDataMs > NO_DATA_MS) {
            lastDataMs = System.currentTimeMillis();
            final OnDataRateChangedListener l = dataRateListener;
            if (l != null) {
                mainHandler.post(l::onLongTimeNoDataHappened);
            }
        }
    }

    private void decode(AVFrame frame) {
        long start = System.currentTimeMillis();
        lastDataMs = start;
        // Bytes are counted before decoding, so the data rate includes frames that then fail to
        // decode.
        rateBytes += frame.getFrmSize();
        final Bitmap bitmap;
        try {
            bitmap = decoder.decode(frame.frmData);
        } catch (Exception e) {
            decodeErrors++;
            if (decodeExceptionCallback != null) {
                if (hardDecode) {
                    // The decodeExceptionCallback chosen here depends on the hardDecode flag from
                    // init, not on the exception.
                    decodeExceptionCallback.onHardDecodeException(e);
                } else {
                    decodeExceptionCallback.onOtherException(e);
                }
            }
            if (decodeErrors == 10 && dataRateListener != null) {
                final OnDataRateChangedListener l = dataRateListener;
                mainHandler.post(l::onLongTimeDecodeErrorHappened);
            }
            return;
        }
        decodeErrors = 0;
        rateFrames++;
        if (decodeExceptionCallback != null) {
            decodeExceptionCallback.onDecodePerformance(System.currentTimeMillis() - start);
        }
        if (frameCallback != null) {
            VideoFrame videoFrame = new VideoFrame(frame.getTimeStamp(), frame.getFrmNo(), bitmap);
            frameCallback.onDecodeOneVideoFrameFinish(videoFrame);
        }
        // Pause or release can happen between the post and the run, so running and paused are
        // checked again on the main thread.
        mainHandler.post(() -> {
            if (running && !paused) {
                drawPicture(bitmap);
            }
        });
        // Only a decoded frame can close the window; a failed decode returns early, so during
        // errors reports wait for the next good frame.
        reportRates(start);
    }

    private void reportRates(long now) {
        if (now - rateWindowStart < 1000) {
            return;
        }
        // For a 2500 ms window with 90000 bytes and 50 frames: seconds = 2, giving 45000 bytes/s
        // and 25 fps; the extra 500 ms is averaged in, not carried over.
        final int seconds = (int) Math.max(1, (now - rateWindowStart) / 1000);
        final int bytesPerSecond = rateBytes / seconds;
        final int framesPerSecond = rateFrames / seconds;
        rateBytes = 0;
        rateFrames = 0;
        rateWindowStart = now;
        final OnDataRateChangedListener l = dataRateListener;
        if (l != null) {
            mainHandler.post(() -> {
                l.onDataRateChanged(bytesPerSecond, framesPerSecond);
                l.onFrameRateCalculate(framesPerSecond);
            });
        }
    }

    /** Queues a frame for decoding; while paused frames are dropped. */
    public void addAvFrame(AVFrame frame) {
        // Frames with no data never reach the queue, so decode can read frmData without a null
        // check.
        if (paused || frame == null || frame.frmData == null) {
            return;
        }
        // When the queue is full, clearing it before offering means the newest frame is still
        // kept.
        if (frames.size() >= MAX_QUEUED_FRAMES) {
            frames.clear();
            final OnDataRateChangedListener l = dataRateListener;
            if (l != null) {
                mainHandler.post(l::onFrameBufferIsFull);
            }
        }
        frames.offer(frame);
    }

    /** Shows a picture that is already decoded (e.g. the last snapshot while connecting). */
    public void addBitmap(Bitmap bitmap) {
        // Skips the queue and the decoder and draws on the caller's thread, even while paused.
        drawPicture(bitmap);
    }

    public void clearView() {
        frames.clear();
        clearPicture();
    }

    public void pause() {
        paused = true;
        // Only the queue is cleared; whatever picture is on screen stays.
        frames.clear();
    }

    public void resume() {
        // The timer is reset before unpausing, so time spent paused is not reported as a long
        // stretch without data.
        lastDataMs = System.currentTimeMillis();
        paused = false;
        // This restarts the decode thread if release stopped it; otherwise nothing changes.
        startDecoding();
    }

    public synchronized void release() {
        // Setting running to false ends the loop even if the interrupt arrives while a frame is
        // being decoded.
        running = false;
        frames.clear();
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
    }

    public void setFrameFlowPattern(int pattern) {
        frameFlowPattern = pattern;
    }

    public void setSurfaceScale(float scale) {
        surfaceScale = scale;
        // surfaceScale changes the height only when layOutPortrait() is next called.
        requestLayout();
    }

    public void setMotionMagnification(boolean enabled) {
        motionMagnification = enabled;
    }

    public boolean getHasSensorScrolled() {
        return hasSensorScrolled;
    }

    public void setInitScale(float scale) {
        initScale = scale;
        // The initial scale is applied as given, without clamping, and becomes the lower bound for
        // requestZoom.
        setZoom(scale);
    }

    /** Zooms to a factor between the initial scale and 4. */
    public void requestZoom(float scale) {
        // With initScale 1: a request for 6 gives 4, and a request for 0.5 gives 1.
        setZoom(Math.max(initScale, Math.min(MAX_SCALE, scale)));
    }

    private void setZoom(float value) {
        this.scale = value;
        invalidate();
        // Unlike the other listener calls, these run right away on the caller's thread.
        if (dataRateListener != null) {
            dataRateListener.onScreenScaleChanged(value);
        }
        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChanged(value);
        }
    }

    public float getmScaleFactor() {
        return scale;
    }

    public void layOutLandscape() {
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Full width, 16:9 (stretched by the surface scale). */
    public void layOutPortrait() {
        int width = getResources().getDisplayMetrics().widthPixels;
        // For a 1080-pixel-wide screen with surfaceScale 1: 1080 * 9 / 16 = 607.5, which becomes
        // 607. With 1.2 the height is 729.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) (width * 9 / 16f * surfaceScale));
    }

    public void layOutPortrait(int width, int height) {
        setSize(width, height);
    }

    private void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view not yet given layout params gets new ones of the requested size.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    public void setOnDataRateChangedListener(OnDataRateChangedListener listener) {
        dataRateListener = listener;
    }

    public void setOnMotionClickListener(OnMotionClickListener listener) {
        motionClickListener = listener;
    }

    public void setOnPizJumpListener(OnPizJumpListener listener) {
        pizJumpListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        scaleChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector handles the event, PhotoView does not see it; otherwise PhotoView
        // handles it, for example for panning.
        if (gestures != null && gestures.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
