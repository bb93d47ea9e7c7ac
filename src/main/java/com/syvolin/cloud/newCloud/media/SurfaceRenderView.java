/*
 * Wraps a SurfaceView as a RenderView. Surface events from the platform holder are fanned out to
 * the registered RenderCallbacks with one shared Holder, and that holder lets a player draw on
 * this view's surface. Video size, sample aspect ratio and scale mode go to VideoMeasurer, whose
 * result onMeasure reports, while the video size is also fixed on the surface buffer.
 */
package com.syvolin.cloud.newCloud.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Render view on a SurfaceView. Its size follows the video through VideoMeasurer; it waits for
 * the surface to take the video's size before playing.
 */
public class SurfaceRenderView extends SurfaceView implements RenderView {
    private final VideoMeasurer measurer = new VideoMeasurer(this);
    /**
     * Copy-on-write, so a callback can add or remove itself while events are dispatched; each
     * dispatch walks a snapshot.
     */
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Holder holder = new Holder();
    /**
     * True from surfaceCreated until surfaceDestroyed. It decides whether a newly added callback
     * is told at once and whether bindDisplay hands over a surface.
     */
    private boolean surfaceExists;
    private int surfaceWidth;
    private int surfaceHeight;

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(android.view.SurfaceHolder surfaceHolder) {
                surfaceExists = true;
                for (RenderCallback callback : callbacks) {
                    // The size is not known at creation, so 0 by 0 is passed; the platform's
                    // surfaceChanged that follows brings the real size.
                    callback.surfaceCreated(holder, 0, 0);
                }
            }

            @Override
            public void surfaceChanged(android.view.SurfaceHolder surfaceHolder, int format, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                for (RenderCallback callback : callbacks) {
                    callback.surfaceChanged(holder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(android.view.SurfaceHolder surfaceHolder) {
                surfaceExists = false;
                for (RenderCallback callback : callbacks) {
                    callback.surfaceDestroyed(holder);
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // True because setVideoSize resizes the surface buffer itself, so the surface size changes
        // only after the video size is known.
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measurer.setVideoSize(videoWidth, videoHeight);
            // The buffer takes the video's pixel size, e.g. 1920x1080, whatever size the view is
            // laid out at; the view's own size still comes from the measurer.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        if (sarNum > 0 && sarDen > 0) {
            measurer.setSampleAspectRatio(sarNum, sarDen);
            requestLayout();
        }
    }

    /** A SurfaceView cannot be rotated; only 0 is honoured. */
    @Override
    public void setVideoRotation(int degree) {
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measurer.setScaleMode(aspectRatio);
        requestLayout();
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        callbacks.add(callback);
        if (surfaceExists) {
            // A callback added late is told of the live surface with the last size reported by
            // surfaceChanged.
            callback.surfaceCreated(holder, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }

    private final class Holder implements RenderView.SurfaceHolder {
        @Override
        public void bindDisplay(IMediaPlayer mediaPlayer) {
            if (mediaPlayer != null) {
                // Without a live surface the player is given null and so is detached from this
                // view.
                mediaPlayer.setDisplay(surfaceExists ? getHolder() : null);
            }
        }

        @Override
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    }
}
