/*
 * Wraps a TextureView as a RenderView. The SurfaceTexture listener keeps the current texture and
 * its size, and fans each change out to the registered RenderCallbacks through one shared Holder.
 * That holder's bindDisplay gives a player a Surface made on the texture. Video size, sample
 * aspect ratio, rotation and scale mode go to VideoMeasurer, whose result onMeasure reports.
 */
package com.syvolin.cloud.newCloud.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Render view on a TextureView, so the picture can be transformed (zoom, pan) and read back as a
 * bitmap. Its size follows the video through VideoMeasurer.
 */
public class TextureRenderView extends TextureView implements RenderView {
    private final VideoMeasurer measurer = new VideoMeasurer(this);
    /**
     * Copy-on-write, so callbacks may add or remove themselves during a dispatch without
     * disturbing it.
     */
    private final CopyOnWriteArrayList<RenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Holder holder = new Holder();
    /**
     * Non-null exactly while the texture is available; it is the test for whether a surface
     * exists.
     */
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surfaceTexture = texture;
                surfaceWidth = width;
                surfaceHeight = height;
                for (RenderCallback callback : callbacks) {
                    callback.surfaceCreated(holder, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                surfaceTexture = texture;
                surfaceWidth = width;
                surfaceHeight = height;
                for (RenderCallback callback : callbacks) {
                    // TextureView reports no pixel format, so 0 is passed as the format.
                    callback.surfaceChanged(holder, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Callbacks run before the texture is cleared, so a bindDisplay made inside one
                // still sees it.
                for (RenderCallback callback : callbacks) {
                    callback.surfaceDestroyed(holder);
                }
                surfaceTexture = null;
                // Returning true lets the TextureView release the texture itself after this call.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public RenderView.SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        // False because the texture is not resized to the video, so there is no resize to wait
        // for; the TextureView scales the picture to its own bounds.
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measurer.setVideoSize(videoWidth, videoHeight);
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

    @Override
    public void setVideoRotation(int degree) {
        // The angle goes both to the measurer and to the view, which is drawn turned by it. Unlike
        // the other setters, no layout is requested here.
        measurer.setRotation(degree);
        setRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measurer.setScaleMode(aspectRatio);
        requestLayout();
    }

    /** A callback added while the surface exists hears about it at once. */
    @Override
    public void addRenderCallback(RenderCallback callback) {
        callbacks.add(callback);
        if (surfaceTexture != null) {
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
                // Each bind wraps the current texture in a new Surface; with no texture the player
                // gets null and is detached.
                mediaPlayer.setSurface(surfaceTexture == null ? null : new Surface(surfaceTexture));
            }
        }

        @Override
        public RenderView getRenderView() {
            return TextureRenderView.this;
        }
    }
}
