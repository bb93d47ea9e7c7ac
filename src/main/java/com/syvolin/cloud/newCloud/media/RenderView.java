package com.syvolin.cloud.newCloud.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that CloudVideoView draws the player's picture on: it is sized from the video and tells
 * its callbacks when its surface comes and goes.
 */
public interface RenderView {
    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    /** The surface of one render view, which a player can draw on. */
    interface SurfaceHolder {
        void bindDisplay(IMediaPlayer mediaPlayer);

        RenderView getRenderView();
    }

    interface RenderCallback {
        void surfaceCreated(SurfaceHolder holder, int width, int height);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceDestroyed(SurfaceHolder holder);
    }
}
