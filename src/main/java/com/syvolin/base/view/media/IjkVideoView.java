/*
 * Plays a local file, a stream or a packaged asset through an IjkMediaPlayer drawn on a
 * SurfaceView child of this frame. Each setVideoPath releases the previous player, creates a new
 * one wired to the private listeners and prepares it asynchronously. currentState follows the
 * player while targetState holds what the caller asked for, so start, pause and seekTo called
 * before preparation are kept and applied in the prepared callback. The surface holder is shared
 * between the surface callbacks and openVideo, so whichever happens second attaches the display.
 * Once the video size is known, onMeasure shrinks the surface to the video's aspect.
 */
package com.syvolin.base.view.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A video view over an ijkplayer IMediaPlayer: a surface centred in the frame at the video's
 * aspect, a player opened for each path, and the listeners handed on to the player. What was
 * asked for (play or pause) is kept as the target state and applied once the player is prepared.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";
    /**
     * Values of currentState and targetState; isInPlaybackState accepts PREPARED, PLAYING, PAUSED
     * and COMPLETED and rejects the other three.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final SurfaceView surfaceView;
    /**
     * Null until the surface is created and again after it is destroyed; whichever of openVideo
     * and surfaceCreated runs last attaches it to the player.
     */
    private SurfaceHolder surfaceHolder;
    private IMediaPlayer mediaPlayer;
    private String path;
    /**
     * What the player is doing now, while targetState is what the caller last asked for; the two
     * differ while the player prepares.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * A seek in milliseconds requested before the player was ready; 0 stands for no pending seek.
     */
    private int seekWhenPrepared;
    private boolean mute;
    /**
     * The width and height stay 0 until the player reports them, and onMeasure leaves the surface
     * at full size while either is 0.
     */
    private int videoWidth;
    private int videoHeight;
    /** The path is a file on this device rather than a stream (see setLocalMode). */
    private boolean localMode;
    private int playerType;
    /** ijkplayer's option category for player options (IjkMediaPlayer.OPT_CATEGORY_PLAYER). */
    private static final int OPT_CATEGORY_PLAYER = 4;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // The surface can appear after the player was opened, so the display is attached
                // here in that case.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detaches the display so the player stops drawing into a surface that is gone;
                // surfaceCreated attaches the next one.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        // The surface fills the frame until onMeasure narrows it, and centring keeps the bars on
        // both sides equal.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Marks the paths set from now on as files on this device (true) or streams (false).
     */
    public void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    /**
     * The kind of player to open (1 for the platform's decoder in ijkplayer's numbering); this
     * build has ijkplayer's player only, which opens every kind.
     */
    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    /**
     * Plays a packaged asset: its bytes are copied to the cache once and played from there as a
     * local file.
     */
    public void setVideoDataSource(AssetFileDescriptor fd) {
        // Names the cache copy by the asset's offset and length, so the same asset maps to the
        // same file on later calls; offset 1024 and length 500000 give asset-1024-500000.mp4.
        File file = new File(getContext().getCacheDir(), "asset-" + fd.getStartOffset() + "-" + fd.getLength() + ".mp4");
        // A missing file or one of the wrong size, such as a copy cut short, is copied again.
        if (!file.exists() || file.length() != fd.getLength()) {
            try (InputStream in = fd.createInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                AntsLog.e(TAG, "Unable to read the asset: " + e);
                // Deletes the partial copy so the size check does not accept it on the next call.
                file.delete();
                release(false);
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                errorListener.onError(mediaPlayer, 1, 0);
                return;
            }
        }
        // Forces local mode for this one path, then restores the caller's setting for later paths.
        boolean wasLocalMode = localMode;
        localMode = true;
        setVideoPath(file.getPath());
        localMode = wasLocalMode;
    }

    /** Lays the surface out again at the video's aspect. */
    public void refreshVideoLayout() {
        requestLayout();
        invalidate();
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A new path drops any seek requested for the previous one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // false keeps targetState, so a start called before this path was set still plays once the
        // new player is prepared.
        release(false);
        try {
            IjkMediaPlayer player = new IjkMediaPlayer();
            // Stored before the setup calls, so a later release frees this player even when
            // setDataSource throws.
            mediaPlayer = player;
            player.setOnPreparedListener(preparedListener);
            player.setOnVideoSizeChangedListener(sizeChangedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            player.setOnSeekCompleteListener(seekCompleteListener);
            player.setOnInfoListener(infoListener);
            if (localMode) {
                // A local file needs no network read-ahead before playback starts.
                player.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            }
            player.setDataSource(path);
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.setScreenOnWhilePlaying(true);
            // Applies the stored mute setting to the new player.
            applyVolume();
            // Returns at once; preparedListener continues the work when the player is ready.
            player.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            AntsLog.e(TAG, "Unable to open " + path + ": " + e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, 1, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Set first, so that seekTo and start below pass isInPlaybackState.
            currentState = STATE_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // Applies a seek that was asked for while the player was still preparing.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            // Starts only if start was called before preparation finished; otherwise the player
            // waits prepared.
            if (targetState == STATE_PLAYING) {
                start();
            }
            requestLayout();
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // The size can change mid-stream, so the surface is measured again.
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            AntsLog.d(TAG, "Error: " + what + "," + extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Returns true only when the caller's listener exists and handled the error; with no
            // listener it returns false.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns true only when the caller's listener exists and handled the info.
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass measures the frame, whose size bounds the surface.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Skips the aspect fit while any size is 0, which also avoids dividing by zero.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // The surface keeps the video's aspect inside the frame.
            int surfaceWidth = width;
            // Fits to the frame's width first; the long cast keeps the product from overflowing. A
            // 1080x1920 frame with 1280x720 video gives 1080*720/1280 = 607, so the surface is
            // 1080x607.
            int surfaceHeight = (int) ((long) width * videoHeight / videoWidth);
            // Too tall for the frame, so it fits to the height instead: a 1920x1080 frame with
            // 720x1280 video gives 3413, above 1080, so the surface becomes 1080*720/1280 = 607
            // wide by 1080 high.
            if (surfaceHeight > height) {
                surfaceHeight = height;
                surfaceWidth = (int) ((long) height * videoWidth / videoHeight);
            }
            LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
            // Changes the layout only when the size differs, so repeated measuring does not keep
            // requesting layout.
            if (lp.width != surfaceWidth || lp.height != surfaceHeight) {
                lp.width = surfaceWidth;
                lp.height = surfaceHeight;
                surfaceView.setLayoutParams(lp);
                // Measures again so the surface child gets its new size within this pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    /**
     * Before preparation this only records the target, and preparedListener calls start again once
     * the player is ready.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // When nothing is playing, only the target is recorded, so a player that is still
        // preparing will not start.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    /** Plays (true) or keeps paused (false): at once when prepared, else once the player is. */
    public void continuePlay(boolean play) {
        if (play) {
            start();
        } else {
            pause();
        }
    }

    public void setPlaybackPaused(boolean paused) {
        continuePlay(!paused);
    }

    public void seekTo(int msec) {
        // Before preparation the position is stored, and onPrepared applies it.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        // Returns 0 for the position and -1 for the duration while the player is not in a playback
        // state.
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Mute sets both channels to 0; otherwise both are at full volume.
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Unlike release(false), this clears targetState as well, so a later prepare does not
            // start playback.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /** Releases the player; true also forgets whether play was asked for. */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // The player is reset, then released, and the field is cleared so later calls see no
            // player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // targetState is kept unless the caller asks to clear it, so a pending play carries
            // over to the next openVideo.
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    public void releasePlayer() {
        release(true);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }
}
