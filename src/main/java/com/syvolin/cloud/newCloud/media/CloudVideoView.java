/*
 * Plays a video through ijkplayer inside a RelativeLayout and implements the MediaController
 * playback controls, with pinch zoom, drag and double-tap fitting on a texture renderer.
 * setVideoURI or setVideoPath stores the URI and calls openVideo, which runs only once both a URI
 * and a surface holder exist; the render callback supplies the holder in surfaceCreated and opens
 * the player there if none exists yet. Player callbacks move the integer currentState, while
 * start, pause and seekTo record targetState or seekWhenPrepared, so requests made too early are
 * replayed when the player is prepared or when the surface size matches. Gestures edit
 * displayMatrix, which is read back from textureRenderView before a change and written to it
 * afterwards; surface callbacks recompute fitScale and minScale from the view and surface sizes.
 */
package com.syvolin.cloud.newCloud.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.syvolin.base.log.AppLogger;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CloudVideoView extends RelativeLayout implements MediaController.MediaPlayerControl {
    /**
     * Only index 1 is read here, as the initial aspectRatio that is handed to every new render
     * view.
     */
    private static final int[] ASPECT_RATIOS = {0, 1, 2, 4, 5};
    private Context appContext;
    /**
     * Passed to each render view in setRenderView and, when a player exists, in setRender.
     */
    private int aspectRatio = ASPECT_RATIOS[1];
    /**
     * No code here assigns these three flags, so MediaController always sees pausing and seeking
     * in both directions as allowed.
     */
    private boolean canPause = true;
    private boolean canSeekBackward = true;
    private boolean canSeekForward = true;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    /**
     * Set by surfaceCreated and cleared by releaseSurface; openVideo does nothing while it is
     * null.
     */
    private RenderView.SurfaceHolder surfaceHolder = null;
    /**
     * Defaults used until a surface callback replaces both with the view's measured size; they
     * bound dragging and centring and feed fitScale and minScale.
     */
    private float viewHeight = 900.0f;
    private float viewWidth = 1080.0f;
    /**
     * Together with seekStartTime this gives the seek duration that is shown on the HUD.
     */
    private long seekEndTime = 0;
    /**
     * The zoom factor tracked alongside displayMatrix. scaleAt clamps it between minScale and
     * maxScale, onScaleBegin resyncs it from the matrix, and applyFitScale sets it to fitScale or
     * minScale.
     */
    private float currentScale = 1.0f;
    /**
     * Lifecycle codes as this class sets them: -1 after an error, 0 when idle or released, 1 while
     * preparing, 2 once prepared, 3 after start, 4 after pause and 5 after completion.
     */
    private int currentState = 0;
    private int bufferPercentage;
    private InfoHud hud;
    private GestureDetector gestureDetector;
    private int videoHeight;
    /**
     * Copies size and sample aspect ratio from the player into the fields on every report. Only
     * when both dimensions are nonzero are they pushed to the render view and a layout requested,
     * so a zero size report leaves the renderer as it was.
     */
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
            CloudVideoView.this.videoWidth = iMediaPlayer.getVideoWidth();
            CloudVideoView.this.videoHeight = iMediaPlayer.getVideoHeight();
            CloudVideoView.this.videoSarNum = iMediaPlayer.getVideoSarNum();
            CloudVideoView.this.videoSarDen = iMediaPlayer.getVideoSarDen();
            if (CloudVideoView.this.videoWidth != 0 && CloudVideoView.this.videoHeight != 0) {
                if (CloudVideoView.this.renderView != null) {
                    CloudVideoView.this.renderView.setVideoSize(CloudVideoView.this.videoWidth, CloudVideoView.this.videoHeight);
                    CloudVideoView.this.renderView.setVideoSampleAspectRatio(CloudVideoView.this.videoSarNum, CloudVideoView.this.videoSarDen);
                }
                CloudVideoView.this.requestLayout();
            }
        }
    };
    /**
     * Drives the touch listener: ACTION_DOWN enters DRAG, a scale gesture enters ZOOM, and moves
     * translate the picture only in DRAG.
     */
    private ViewState viewState;
    /**
     * Seek position stored by seekTo while the player cannot seek, and replayed in onPrepared or
     * surfaceChanged. Zero doubles as nothing pending, so a deferred seek to position 0 cannot be
     * told apart from no seek.
     */
    private int seekWhenPrepared;
    private String tag = CloudVideoView.class.getSimpleName();
    private RenderView renderView;
    /**
     * Old render views that setRenderView has detached but that are still children of this layout;
     * they are removed only when MEDIA_INFO_VIDEO_RENDERING_START arrives, so the previous picture
     * stays on screen until the new view draws.
     */
    private List<View> removedViews = new ArrayList<>();
    private float lastTouchX;
    private int videoWidth;
    private int videoSarDen;
    private int videoSarNum;
    private int videoRotation;
    private Uri uri;
    private float lastTouchY;
    /**
     * Set after a successful openVideo and by start(); cleared on error, pause, release, stop and
     * when video rendering starts.
     */
    private boolean mediaOpened = false;
    /**
     * Minus openStartTime, this is the prepare duration reported to the HUD.
     */
    private long prepareEndTime = 0;
    /**
     * The state callers asked for, using the same codes as currentState: start sets 3, pause 4,
     * and completion and errors overwrite it. onPrepared and surfaceChanged start playback only
     * when it is 3.
     */
    private int targetState = 0;
    private IMediaPlayer.OnInfoListener infoListener;
    /**
     * Forwards every info event to the caller's listener first, then logs it and reacts to
     * rendering start and rotation changes; it returns true in every case.
     */
    private IMediaPlayer.OnInfoListener infoHandler = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            if (CloudVideoView.this.infoListener != null) {
                CloudVideoView.this.infoListener.onInfo(iMediaPlayer, what, extra);
            }
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_VIDEO_RENDERING_START:" + CloudVideoView.this.removedViews.size());
                    CloudVideoView.this.mediaOpened = false;
                    // The new render view has produced a frame, so all views queued by
                    // setRenderView are removed in one pass and the queue is emptied.
                    if (CloudVideoView.this.removedViews != null && CloudVideoView.this.removedViews.size() > 0) {
                        for (View view : CloudVideoView.this.removedViews) {
                            CloudVideoView.this.removeView(view);
                        }
                        CloudVideoView.this.removedViews.clear();
                        break;
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    // Kept in a field so a render view created later gets the same rotation in
                    // setRenderView.
                    CloudVideoView.this.videoRotation = extra;
                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (CloudVideoView.this.renderView != null) {
                        CloudVideoView.this.renderView.setVideoRotation(extra);
                        break;
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
                default:
                    // Codes that match none of the nested switches fall through with no action
                    // beyond the forwarding done above.
                    switch (what) {
                        case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_BUFFERING_START:");
                            break;
                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_BUFFERING_END:");
                            break;
                        case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                            AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                            break;
                        default:
                            switch (what) {
                                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_BAD_INTERLEAVING:");
                                    break;
                                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_NOT_SEEKABLE:");
                                    break;
                                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                                    AppLogger.errorWithTag(CloudVideoView.this.tag, "MEDIA_INFO_METADATA_UPDATE:");
                                    break;
                            }
                            break;
                    }
            }
            return true;
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    /**
     * Order matters: timestamp and HUD first, then state 2, then the caller's listener, then the
     * pending seek, then a start if one was requested.
     */
    private IMediaPlayer.OnPreparedListener preparedHandler = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            CloudVideoView.this.prepareEndTime = System.currentTimeMillis();
            if (CloudVideoView.this.hud != null) {
                CloudVideoView.this.hud.setPrepareDuration(CloudVideoView.this.prepareEndTime - CloudVideoView.this.openStartTime);
            }
            CloudVideoView.this.currentState = 2;
            if (CloudVideoView.this.preparedListener != null) {
                CloudVideoView.this.preparedListener.onPrepared(CloudVideoView.this.mediaPlayer);
            }
            CloudVideoView.this.videoWidth = iMediaPlayer.getVideoWidth();
            CloudVideoView.this.videoHeight = iMediaPlayer.getVideoHeight();
            // State 2 already counts as a playback state, so seekTo issues the stored seek right
            // away and zeroes seekWhenPrepared.
            int seekPosition = CloudVideoView.this.seekWhenPrepared;
            if (seekPosition != 0) {
                CloudVideoView.this.seekTo(seekPosition);
            }
            // With no video size, for example audio only or a size not yet reported, playback
            // starts at once if requested, without waiting for a surface resize.
            if (CloudVideoView.this.videoWidth == 0 || CloudVideoView.this.videoHeight == 0) {
                if (CloudVideoView.this.targetState == 3) {
                    CloudVideoView.this.start();
                }
            } else if (CloudVideoView.this.renderView != null) {
                CloudVideoView.this.renderView.setVideoSize(CloudVideoView.this.videoWidth, CloudVideoView.this.videoHeight);
                CloudVideoView.this.renderView.setVideoSampleAspectRatio(CloudVideoView.this.videoSarNum, CloudVideoView.this.videoSarDen);
                // When the renderer waits for resizes, start is deferred unless the surface
                // already equals the video size. Example: video 1280x720 on a 1920x1080 surface
                // starts nothing here; surfaceChanged starts it once a 1280x720 surface is
                // reported.
                if (!CloudVideoView.this.renderView.shouldWaitForResize() || (CloudVideoView.this.surfaceWidth == CloudVideoView.this.videoWidth && CloudVideoView.this.surfaceHeight == CloudVideoView.this.videoHeight)) {
                    if (CloudVideoView.this.targetState == 3) {
                        CloudVideoView.this.start();
                    } else if (!CloudVideoView.this.isPlaying() && seekPosition == 0) {
                        CloudVideoView.this.getCurrentPosition();
                    }
                }
            }
        }
    };
    private IMediaPlayer.OnErrorListener errorListener;
    /**
     * Marks both states as -1 so isInPlaybackState turns false and no pending start is replayed;
     * the caller's listener runs first, and true is returned in both branches.
     */
    private IMediaPlayer.OnErrorListener errorHandler = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            AppLogger.errorWithTag(CloudVideoView.this.tag, "Error: " + what + "," + extra);
            CloudVideoView.this.currentState = -1;
            CloudVideoView.this.targetState = -1;
            CloudVideoView.this.mediaOpened = false;
            if (CloudVideoView.this.errorListener != null && CloudVideoView.this.errorListener.onError(CloudVideoView.this.mediaPlayer, what, extra)) {
                return true;
            }
            CloudVideoView.this.getWindowToken();
            return true;
        }
    };
    private Matrix displayMatrix;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Stores the latest percentage for getBufferPercentage before forwarding it to the caller's
     * listener.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingHandler = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            CloudVideoView.this.bufferPercentage = percent;
            if (CloudVideoView.this.bufferingUpdateListener != null) {
                CloudVideoView.this.bufferingUpdateListener.onBufferingUpdate(CloudVideoView.this.mediaPlayer, percent);
            }
        }
    };
    /**
     * seekStartTime is set by seekTo only when it issues a seek, so the HUD figure measures from
     * that call to this callback.
     */
    private IMediaPlayer.OnSeekCompleteListener seekHandler = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {
            CloudVideoView.this.seekEndTime = System.currentTimeMillis();
            if (CloudVideoView.this.hud != null) {
                CloudVideoView.this.hud.setSeekDuration(CloudVideoView.this.seekEndTime - CloudVideoView.this.seekStartTime);
            }
            if (CloudVideoView.this.seekCompleteListener != null) {
                CloudVideoView.this.seekCompleteListener.onSeekComplete(iMediaPlayer);
            }
        }
    };
    private TextureRenderView textureRenderView;
    private IMediaPlayer.OnCompletionListener completionListener;
    /**
     * State 5 is still a playback state, so start() after completion calls the player again.
     */
    private IMediaPlayer.OnCompletionListener completionHandler = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            CloudVideoView.this.currentState = 5;
            CloudVideoView.this.targetState = 5;
            if (CloudVideoView.this.completionListener != null) {
                CloudVideoView.this.completionListener.onCompletion(CloudVideoView.this.mediaPlayer);
            }
        }
    };
    /**
     * The upper limit in scaleAt; pinching beyond it applies only the factor that reaches this
     * value.
     */
    private float maxScale = 4.0f;

    /**
     * Tests only the horizontal axis: it applies the pending overflow-limited drag to a copy of
     * the matrix and adds the drag to the correction computeOffset would then make. A sum of zero
     * means the move would be undone. Example: view 1080, surface 1920 at scale 1 gives the range
     * [-420, 420]; at x 420 a +30 drag lands on 450, the correction is -30, so the sum is 0 and
     * the drag is refused.
     */
    private boolean isAtBound(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.set(this.displayMatrix);
        float deltaIfOverflow = getDeltaIfOverflow(x - this.lastTouchX, this.viewWidth, ((float) this.surfaceWidth) * this.currentScale);
        matrix.postTranslate(deltaIfOverflow, getDeltaIfOverflow(y - this.lastTouchY, this.viewHeight, ((float) this.surfaceHeight) * this.currentScale));
        float[] values = new float[9];
        matrix.getValues(values);
        return deltaIfOverflow + computeOffset(values[2], this.viewWidth, ((float) this.surfaceWidth) * this.currentScale, (((float) this.surfaceWidth) - this.viewWidth) / 2.0f) == 0.0f;
    }

    /**
     * Shifts the matrix on each axis by whatever computeOffset needs to bring its translation back
     * into range, using the same half-difference lower bound as isAtBound.
     */
    private void keepCentered() {
        PointF translation = getTranslation(this.displayMatrix);
        this.displayMatrix.postTranslate(computeOffset(translation.x, this.viewWidth, ((float) this.surfaceWidth) * this.currentScale, (((float) this.surfaceWidth) - this.viewWidth) / 2.0f), computeOffset(translation.y, this.viewHeight, ((float) this.surfaceHeight) * this.currentScale, (((float) this.surfaceHeight) - this.viewHeight) / 2.0f));
    }

    /**
     * Needs both a URI and a surface holder; otherwise it only logs, and surfaceCreated calls it
     * again later.
     */
    private void openVideo() {
        if (this.uri == null || this.surfaceHolder == null) {
            AppLogger.errorWithTag(this.tag, "openVideo not ready");
            return;
        }
        // false keeps targetState, so a start() requested before this open is still honoured once
        // the new player is prepared.
        releasePlayer(false);
        try {
            this.mediaPlayer = createPlayer(0);
            this.mediaPlayer.setOnPreparedListener(this.preparedHandler);
            this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeChangedListener);
            this.mediaPlayer.setOnCompletionListener(this.completionHandler);
            this.mediaPlayer.setOnErrorListener(this.errorHandler);
            this.mediaPlayer.setOnInfoListener(this.infoHandler);
            this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingHandler);
            this.mediaPlayer.setOnSeekCompleteListener(this.seekHandler);
            this.bufferPercentage = 0;
            // Above Ice Cream Sandwich the context overload carries the stored headers; the string
            // overload passes no headers.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.mediaPlayer.setDataSource(this.appContext, this.uri, this.headers);
            } else {
                this.mediaPlayer.setDataSource(this.uri.toString());
            }
            // Builds a fresh texture render view for each open; the previous view is queued in
            // removedViews until rendering starts.
            setRender(2);
            bindDisplay(this.mediaPlayer, this.surfaceHolder);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            // Start of the prepare interval that onPrepared reports to the HUD.
            this.openStartTime = System.currentTimeMillis();
            this.mediaPlayer.prepareAsync();
            if (this.hud != null) {
                this.hud.setMediaPlayer(this.mediaPlayer);
            }
            // Reached only when every call above returned without an exception.
            this.currentState = 1;
            this.mediaOpened = true;
        } catch (IOException e) {
            AppLogger.errorWithTag(this.tag, "Unable to open content: " + this.uri + "-" + e.getMessage());
            this.currentState = -1;
            this.targetState = -1;
            // Routing open failures through errorHandler lets the caller's error listener see them
            // the same way as runtime errors.
            this.errorHandler.onError(this.mediaPlayer, 1, 0);
            this.mediaOpened = false;
        } catch (IllegalArgumentException e) {
            AppLogger.errorWithTag(this.tag, "Unable to open content: " + this.uri + "-" + e.getMessage());
            this.currentState = -1;
            this.targetState = -1;
            this.errorHandler.onError(this.mediaPlayer, 1, 0);
            this.mediaOpened = false;
        }
    }

    /**
     * Scales the matrix about the surface centre by fitScale divided by its current scale, clears
     * the translation, and then, when keepFitScale is false, scales again to minScale. Example:
     * matrix scale 2.4 with fitScale 1.2 gives a factor of 0.5; with minScale 0.9 the second
     * factor is 0.75 and currentScale ends at 0.9.
     */
    private void applyFitScale(boolean keepFitScale) {
        float targetScale;
        float scale = getScale(this.displayMatrix);
        Matrix matrix = this.displayMatrix;
        float fit = this.fitScale;
        // Integer division, so an odd surface width such as 1081 gives a centre of 540.
        float centerX = (float) (this.surfaceWidth / 2);
        float centerY = (float) (this.surfaceHeight / 2);
        matrix.postScale(fit / scale, fit / scale, centerX, centerY);
        PointF translation = getTranslation(this.displayMatrix);
        // The fit result is anchored at the matrix origin; only the later minScale step, being
        // about the centre, leaves a translation.
        this.displayMatrix.postTranslate(0.0f - translation.x, 0.0f - translation.y);
        this.currentScale = this.fitScale;
        if (!keepFitScale) {
            float min = this.minScale;
            float fitAgain = this.fitScale;
            this.displayMatrix.postScale(min / fitAgain, min / fitAgain, centerX, centerY);
            targetScale = this.minScale;
        } else {
            return;
        }
        this.currentScale = targetScale;
    }

    /**
     * Clears any pending seek before opening, so a seekTo issued before a new URI is set is
     * dropped.
     */
    private void openUri(Uri newUri, Map<String, String> map) {
        this.uri = newUri;
        this.headers = map;
        this.seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Called on every touch so that scrolling parents do not take over a drag or pinch in
     * progress.
     */
    private void requestParentNoIntercept() {
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * A null holder detaches the display; otherwise the holder attaches the player in its own way.
     */
    private void bindDisplay(IMediaPlayer iMediaPlayer, RenderView.SurfaceHolder holder) {
        if (iMediaPlayer != null) {
            if (holder == null) {
                iMediaPlayer.setDisplay(null);
            } else {
                holder.bindDisplay(iMediaPlayer);
            }
        }
    }

    /**
     * Content that fits inside the view on an axis gets no movement on it. Example: view 1080 and
     * content 900 yields 0 for any delta.
     */
    private float getDeltaIfOverflow(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0.0f : delta;
    }

    /**
     * Refused when isAtBound reports a pinned horizontal edge; otherwise it translates by the
     * overflow-limited deltas since the last touch and lets keepCentered clamp the result. The
     * touch listener updates lastTouchX and lastTouchY whatever this returns, so a refused delta
     * is not carried into the next move.
     */
    private boolean dragBy(float x, float y) {
        if (isAtBound(x, y)) {
            return false;
        }
        float deltaIfOverflow = getDeltaIfOverflow(x - this.lastTouchX, this.viewWidth, ((float) this.surfaceWidth) * this.currentScale);
        this.displayMatrix.postTranslate(deltaIfOverflow, getDeltaIfOverflow(y - this.lastTouchY, this.viewHeight, ((float) this.surfaceHeight) * this.currentScale));
        keepCentered();
        return true;
    }

    /**
     * Clamps the requested scale and derives the factor that is actually applied. Example: at 3.5
     * a factor of 1.5 asks for 5.25, which is clamped to 4, so the factor applied is 4 / 3.5,
     * about 1.14.
     */
    private void scaleAt(float focusX, float focusY, float factor) {
        float appliedFactor;
        float oldScale = this.currentScale;
        float newScale = oldScale * factor;
        float max = this.maxScale;
        if (newScale > max) {
            this.currentScale = max;
            appliedFactor = max / oldScale;
        } else {
            float min = this.minScale;
            if (newScale < min) {
                this.currentScale = min;
                appliedFactor = min / oldScale;
            } else {
                this.currentScale = newScale;
                appliedFactor = factor;
            }
        }
        // Below fitScale, zooming pivots on the surface centre; at or above it, the pinch focus
        // becomes the pivot.
        if (this.currentScale < this.fitScale) {
            this.displayMatrix.postScale(appliedFactor, appliedFactor, ((float) this.surfaceWidth) / 2.0f, ((float) this.surfaceHeight) / 2.0f);
        } else {
            this.displayMatrix.postScale(appliedFactor, appliedFactor, focusX, focusY);
        }
        keepCentered();
    }

    // Returns the shift that moves value back between the lower and upper bound.
    private float computeOffset(float value, float viewSize, float contentSize, float lower) {
        float upper;
        // Content that fits may sit between lower and lower plus the slack; overflowing content
        // may sit between lower minus the overflow and lower. Example: view 1080, content 1920,
        // lower 420 gives [-420, 420], so a value of 500 yields -80.
        if (contentSize <= viewSize) {
            upper = (viewSize - contentSize) + lower;
        } else {
            upper = lower;
            lower = (viewSize - contentSize) + lower;
        }
        if (value < lower) {
            return lower - value;
        }
        return value > upper ? upper - value : 0.0f;
    }

    /**
     * Reads MSCALE_X only, which equals the zoom while the matrix holds a uniform scale with no
     * rotation.
     */
    private float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[0];
    }

    /**
     * MTRANS_X and MTRANS_Y, the current pan offset.
     */
    private PointF getTranslation(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[2], values[5]);
    }

    /**
     * Returns 0 regardless of the player.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * The list holds only the texture renderer code 2, and renderIndex 0 selects it; setRender
     * then builds and attaches that view.
     */
    private void initRenders() {
        this.renderIds.clear();
        this.renderIds.add(2);
        this.renderType = this.renderIds.get(this.renderIndex).intValue();
        setRender(this.renderType);
    }

    /**
     * Also run again by initVideoView. initRenders runs before displayMatrix is created, which
     * setRender tolerates because it touches the matrix only when a player exists and checks it
     * for null.
     */
    private void initView(Context context) {
        this.appContext = context.getApplicationContext();
        // Loads ijkplayer's native libraries with its default loader; this must happen before
        // createPlayer builds an IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        initRenders();
        this.videoWidth = 0;
        this.videoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnTouchListener(this.touchListener);
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.currentState = 0;
        this.targetState = 0;
        this.mediaOpened = false;
        this.displayMatrix = new Matrix();
    }

    /**
     * Each scale step updates displayMatrix through scaleAt and pushes it straight to
     * textureRenderView.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            CloudVideoView.this.scaleAt(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), scaleGestureDetector.getScaleFactor());
            CloudVideoView.this.textureRenderView.setTransform(CloudVideoView.this.displayMatrix);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            CloudVideoView.this.viewState = ViewState.ZOOM;
            // Resyncs currentScale with the matrix, which ACTION_DOWN last refreshed from the
            // texture view.
            CloudVideoView.this.currentScale = CloudVideoView.this.getScale(CloudVideoView.this.displayMatrix);
            return super.onScaleBegin(scaleGestureDetector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            // After a pinch, moves do not drag again until the next ACTION_DOWN sets DRAG.
            CloudVideoView.this.viewState = ViewState.INIT;
            super.onScaleEnd(scaleGestureDetector);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Toggles the HUD panel between VISIBLE and GONE, but only when a HUD with a panel has
            // been set.
            if (!(CloudVideoView.this.hud == null || CloudVideoView.this.hud.getHudViewHolder() == null || CloudVideoView.this.hud.getHudViewHolder().panel == null)) {
                if (CloudVideoView.this.hud.getHudViewHolder().panel.getVisibility() == View.VISIBLE) {
                    CloudVideoView.this.hud.getHudViewHolder().panel.setVisibility(View.GONE);
                } else {
                    CloudVideoView.this.hud.getHudViewHolder().panel.setVisibility(View.VISIBLE);
                }
            }
            // Cycles the zoom: above fit goes to fit, exactly at fit goes to minScale, and
            // anything below fit returns to fit. Example: with fit 1.2 and min 0.9, taps alternate
            // between 1.2 and 0.9. Exact float equality works because applyFitScale assigns
            // fitScale itself.
            CloudVideoView.this.displayMatrix = CloudVideoView.this.textureRenderView.getTransform(CloudVideoView.this.displayMatrix);
            if (CloudVideoView.this.currentScale > CloudVideoView.this.fitScale) {
                CloudVideoView.this.applyFitScale(true);
            } else if (CloudVideoView.this.currentScale == CloudVideoView.this.fitScale) {
                CloudVideoView.this.applyFitScale(false);
            } else if (CloudVideoView.this.currentScale == CloudVideoView.this.minScale) {
                CloudVideoView.this.applyFitScale(true);
            } else {
                CloudVideoView.this.applyFitScale(true);
            }
            CloudVideoView.this.textureRenderView.setTransform(CloudVideoView.this.displayMatrix);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Single taps reach the listener stored by setOnClickListener, since that override
            // never hands it to View.
            if (CloudVideoView.this.onClickListener != null) {
                CloudVideoView.this.onClickListener.onClick(CloudVideoView.this);
            }
            return super.onSingleTapConfirmed(motionEvent);
        }
    }

    public CloudVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * True only with a player in states 2 to 5 (prepared, started, paused or completed); -1, 0 and
     * 1 reject seek, start and position queries.
     */
    private boolean isInPlaybackState() {
        int state;
        return (this.mediaPlayer == null || (state = this.currentState) == -1 || state == 0 || state == 1) ? false : true;
    }

    /**
     * Resets and then releases the player. If either call throws, the exception is printed and
     * swallowed, and the field assignments after it are skipped, leaving mediaPlayer set.
     */
    public void releasePlayer(boolean clearTargetState) {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.release();
                }
                this.mediaPlayer = null;
                this.currentState = 0;
                this.mediaOpened = false;
                if (clearTargetState) {
                    this.targetState = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the holder so the next openVideo waits for a new surfaceCreated, and detaches the
     * display while keeping the player.
     */
    public void releaseSurface() {
        this.surfaceHolder = null;
        IMediaPlayer iMediaPlayer = this.mediaPlayer;
        if (iMediaPlayer != null) {
            iMediaPlayer.setDisplay(null);
        }
    }

    /** True while the player is opened and preparing (state 1). */
    public boolean isPreparing() {
        return this.mediaPlayer != null && this.currentState == 1;
    }

    /**
     * Sets the view up again (renderer, gestures, player state), as the constructor does.
     */
    public void initVideoView() {
        initView(getContext());
    }

    /**
     * Reopens the stored URI and headers, keeping seekWhenPrepared and targetState, unlike
     * openUri.
     */
    public void reopenVideo() {
        openVideo();
    }

    /**
     * Forwarded only to IjkMediaPlayer instances; without a player nothing happens.
     */
    public void setClickType(int type, int extra) {
        IMediaPlayer iMediaPlayer = this.mediaPlayer;
        if (iMediaPlayer != null && (iMediaPlayer instanceof IjkMediaPlayer)) {
            ((IjkMediaPlayer) iMediaPlayer).setClickType(type, extra);
        }
    }

    /**
     * Unlike releasePlayer, this clears targetState, so no later callback restarts playback. The
     * states are reset before stop(), so if stop or release throws they stay reset while
     * mediaPlayer keeps its reference.
     */
    public void stopPlayback() {
        try {
            if (this.mediaPlayer != null) {
                if (this.hud != null) {
                    this.hud.setMediaPlayer(null);
                }
                this.currentState = 0;
                this.targetState = 0;
                this.mediaOpened = false;
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canPause() {
        return this.canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return this.canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return this.canSeekForward;
    }

    /**
     * The last value from the buffering callback, which may be stale; 0 without a player.
     */
    @Override
    public int getBufferPercentage() {
        if (this.mediaPlayer != null) {
            return this.bufferPercentage;
        }
        return 0;
    }

    /**
     * 0 outside playback states.
     */
    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) this.mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getCurrentState() {
        return this.currentState;
    }

    /**
     * -1 outside playback states.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) this.mediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Only a TextureRenderView can supply a bitmap; any other renderer, or none, yields null.
     */
    public Bitmap getSnapshot() {
        RenderView currentRenderView = this.renderView;
        if (currentRenderView == null || !(currentRenderView instanceof TextureRenderView)) {
            return null;
        }
        return ((TextureRenderView) currentRenderView).getBitmap();
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && this.mediaPlayer.isPlaying();
    }

    /**
     * Returns null without a URI; otherwise a new IjkMediaPlayer configured through setOption
     * before openVideo attaches the data source.
     */
    public IMediaPlayer createPlayer(int playerType) {
        IjkMediaPlayer ijkMediaPlayer;
        if (this.uri == null) {
            ijkMediaPlayer = null;
        } else {
            ijkMediaPlayer = new IjkMediaPlayer();
            IjkMediaPlayer.native_setLogLevel(6);
            // hardware decoding only when the device check returns 1
            boolean useMediaCodec = PhoneModelChecker.getInstance().checkWhiteBlackList() == 1;
            ijkMediaPlayer.setOption(4, "mediacodec", (long) (useMediaCodec ? 1 : 0));
            ijkMediaPlayer.setOption(4, "opensles", 0);
            ijkMediaPlayer.setOption(4, "overlay-format", 842225234);
            ijkMediaPlayer.setOption(4, "framedrop", 1);
            ijkMediaPlayer.setOption(4, "start-on-prepared", 0);
            ijkMediaPlayer.setOption(1, "http-detect-range-support", 0);
            ijkMediaPlayer.setOption(2, "skip_loop_filter", 0);
            ijkMediaPlayer.setOption(2, "no_time_adjust", 1);
        }
        return ijkMediaPlayer;
    }

    /**
     * Pauses only a player that is actually playing, but always records 4 as the target so later
     * prepare or surface callbacks do not start playback.
     */
    @Override
    public void pause() {
        if (isInPlaybackState() && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.currentState = 4;
            this.mediaOpened = false;
        }
        this.targetState = 4;
    }

    /**
     * From now on surfaceChanged scales to minScale even in portrait; no method here sets it back.
     */
    public void disableFitToScreen() {
        this.fitToScreen = false;
    }

    /**
     * Issues the seek at once in a playback state; otherwise stores it for onPrepared or
     * surfaceChanged.
     */
    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            this.seekStartTime = System.currentTimeMillis();
            this.mediaPlayer.seekTo((long) position);
            this.seekWhenPrepared = 0;
            return;
        }
        this.seekWhenPrepared = position;
    }

    /**
     * Builds a new InfoHud on each call; it is given the player only at the next openVideo.
     */
    public void setHudView(TableLayout tableLayout) {
        this.hud = new InfoHud(getContext(), tableLayout);
    }

    /**
     * No effect without a player, and not remembered for a player created later.
     */
    public void setMute(boolean mute) {
        IMediaPlayer iMediaPlayer = this.mediaPlayer;
        if (iMediaPlayer != null) {
            if (mute) {
                iMediaPlayer.setVolume(0.0f, 0.0f);
            } else {
                iMediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        this.bufferingUpdateListener = onBufferingUpdateListener;
    }

    /**
     * Keeps the listener for onSingleTapConfirmed instead of passing it to View, while still
     * marking the view clickable.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        setClickable(true);
        this.onClickListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener onCompletionListener) {
        this.completionListener = onCompletionListener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        this.seekCompleteListener = onSeekCompleteListener;
    }

    /**
     * Code 0 passes null, which setRenderView ignores; codes other than 0, 1 and 2 are only
     * logged.
     */
    public void setRender(int render) {
        if (render == 0) {
            AppLogger.errorWithTag(this.tag, "RENDER_NONE");
            setRenderView(null);
        } else if (render == 1) {
            AppLogger.errorWithTag(this.tag, "RENDER_SURFACE_VIEW");
            setRenderView(new SurfaceRenderView(getContext()));
        } else if (render != 2) {
            AppLogger.debugWithTag(this.tag, String.format(Locale.getDefault(), "invalid render %d\n", Integer.valueOf(render)));
        } else {
            AppLogger.errorWithTag(this.tag, "RENDER_TEXTURE_VIEW");
            // A new texture view on each call; with a live player it is bound and given size,
            // transform, sample ratio and aspect before it replaces the current renderer.
            this.textureRenderView = new TextureRenderView(getContext());
            if (this.mediaPlayer != null) {
                this.textureRenderView.getSurfaceHolder().bindDisplay(this.mediaPlayer);
                this.textureRenderView.setVideoSize(this.mediaPlayer.getVideoWidth(), this.mediaPlayer.getVideoHeight());
                Matrix matrix = this.displayMatrix;
                if (matrix != null) {
                    TextureRenderView currentTextureView = this.textureRenderView;
                    if (currentTextureView != null) {
                        currentTextureView.setTransform(matrix);
                    }
                }
                this.textureRenderView.setVideoSampleAspectRatio(this.mediaPlayer.getVideoSarNum(), this.mediaPlayer.getVideoSarDen());
                this.textureRenderView.setAspectRatio(this.aspectRatio);
            }
            setRenderView(this.textureRenderView);
        }
    }

    /**
     * A null argument is ignored. The outgoing view is detached from the player and callbacks but
     * queued rather than removed, and size and sample ratio are copied only when both parts are
     * positive.
     */
    public void setRenderView(RenderView newRenderView) {
        if (newRenderView != null) {
            if (this.renderView != null) {
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.setDisplay(null);
                }
                View view = this.renderView.getView();
                this.renderView.removeRenderCallback(this.renderCallback);
                this.renderView = null;
                this.removedViews.add(view);
            }
            this.renderView = newRenderView;
            newRenderView.setAspectRatio(this.aspectRatio);
            int width = this.videoWidth;
            if (width > 0 && this.videoHeight > 0) {
                newRenderView.setVideoSize(width, this.videoHeight);
            }
            int sarNum = this.videoSarNum;
            if (sarNum > 0 && this.videoSarDen > 0) {
                newRenderView.setVideoSampleAspectRatio(sarNum, this.videoSarDen);
            }
            View renderedView = this.renderView.getView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Wrap-content sizing, centred in the parent.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            renderedView.setLayoutParams(layoutParams);
            addView(renderedView);
            this.renderView.addRenderCallback(this.renderCallback);
            this.renderView.setVideoRotation(this.videoRotation);
        }
    }

    /**
     * Parsed with Uri.parse and opened with no headers.
     */
    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri videoUri) {
        openUri(videoUri, null);
    }

    /**
     * Calls the player only in a playback state, but always records 3 so onPrepared or
     * surfaceChanged can start it later.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            this.mediaPlayer.start();
            this.currentState = 3;
            this.mediaOpened = true;
        }
        this.targetState = 3;
    }

    public boolean isMediaOpened() {
        return this.mediaOpened;
    }

    public CloudVideoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    /**
     * Each callback first compares the holder's view with the current renderView, so events from
     * views already replaced are ignored.
     */
    RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        @Override
        public void surfaceChanged(RenderView.SurfaceHolder holder, int format, int width, int height) {
            if (holder.getRenderView() != CloudVideoView.this.renderView) {
                AppLogger.debugWithTag(CloudVideoView.this.tag, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            AppLogger.debugWithTag(CloudVideoView.this.tag, "onSurfaceChanged: " + width + "-" + height);
            boolean sizeReady = false;
            // Nonzero sizes on a texture renderer set the scale limits. Example: view 1080x1920
            // with surface 1920x1080 gives fitScale 1920/1080, about 1.78, and minScale 1080/1920,
            // or 0.5625.
            if (!(width == 0 || height == 0 || CloudVideoView.this.renderView == null || !(CloudVideoView.this.renderView instanceof TextureRenderView))) {
                CloudVideoView.this.surfaceWidth = width;
                CloudVideoView.this.surfaceHeight = height;
                CloudVideoView.this.viewWidth = CloudVideoView.this.getWidth();
                CloudVideoView.this.viewHeight = CloudVideoView.this.getHeight();
                CloudVideoView.this.fitScale = CloudVideoView.this.viewHeight / ((float) CloudVideoView.this.surfaceHeight);
                CloudVideoView.this.minScale = CloudVideoView.this.viewWidth / ((float) CloudVideoView.this.surfaceWidth);
                CloudVideoView.this.displayMatrix = CloudVideoView.this.textureRenderView.getTransform(CloudVideoView.this.displayMatrix);
                // In portrait with fitToScreen still enabled, the height fit is
                // kept. Otherwise the picture is scaled down to minScale.
                CloudVideoView.this.applyFitScale((CloudVideoView.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && CloudVideoView.this.fitToScreen);
                CloudVideoView.this.textureRenderView.setTransform(CloudVideoView.this.displayMatrix);
            }
            boolean wantsPlaying = CloudVideoView.this.targetState == 3;
            // The size is ready when the renderer does not wait for resizes or the surface already
            // matches the video; a pending seek is issued before start.
            if (!CloudVideoView.this.renderView.shouldWaitForResize() || (CloudVideoView.this.videoWidth == width && CloudVideoView.this.videoHeight == height)) {
                sizeReady = true;
            }
            if (CloudVideoView.this.mediaPlayer != null && wantsPlaying && sizeReady) {
                if (CloudVideoView.this.seekWhenPrepared != 0) {
                    CloudVideoView.this.seekTo(CloudVideoView.this.seekWhenPrepared);
                }
                CloudVideoView.this.start();
            }
        }

        @Override
        public void surfaceCreated(RenderView.SurfaceHolder holder, int width, int height) {
            if (holder.getRenderView() != CloudVideoView.this.renderView) {
                AppLogger.debugWithTag(CloudVideoView.this.tag, "onSurfaceCreated: unmatched render callback\n");
                return;
            }
            AppLogger.debugWithTag(CloudVideoView.this.tag, "onSurfaceCreated: " + width + "-" + height);
            if (!(width == 0 || height == 0 || CloudVideoView.this.renderView == null || !(CloudVideoView.this.renderView instanceof TextureRenderView))) {
                CloudVideoView.this.surfaceWidth = width;
                CloudVideoView.this.surfaceHeight = height;
                CloudVideoView.this.viewWidth = CloudVideoView.this.getWidth();
                CloudVideoView.this.viewHeight = CloudVideoView.this.getHeight();
                CloudVideoView.this.fitScale = CloudVideoView.this.viewHeight / ((float) CloudVideoView.this.surfaceHeight);
                CloudVideoView.this.minScale = CloudVideoView.this.viewWidth / ((float) CloudVideoView.this.surfaceWidth);
            }
            CloudVideoView.this.surfaceHolder = holder;
            if (CloudVideoView.this.mediaPlayer != null) {
                CloudVideoView.this.bindDisplay(CloudVideoView.this.mediaPlayer, holder);
                return;
            }
            CloudVideoView.this.openVideo();
        }

        // Only logs; surfaceHolder stays set until releaseSurface clears it.
        @Override
        public void surfaceDestroyed(RenderView.SurfaceHolder holder) {
            if (holder.getRenderView() != CloudVideoView.this.renderView) {
                AppLogger.errorWithTag(CloudVideoView.this.tag, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            AppLogger.debugWithTag(CloudVideoView.this.tag, "onSurfaceDestroyed: ");
        }
    };
    /**
     * Renderer codes chosen from by renderIndex in initRenders.
     */
    private List<Integer> renderIds = new ArrayList<>();
    private int renderIndex = 0;
    private float minScale = 0.675f;
    private float fitScale = 1.0f;
    /**
     * Holds the renderer code that initRenders picked.
     */
    private int renderType = 0;
    private Map<String, String> headers;
    private View.OnClickListener onClickListener;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer mediaPlayer = null;
    private long openStartTime = 0;
    private long seekStartTime = 0;
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Read by surfaceChanged; disableFitToScreen clears it.
     */
    private boolean fitToScreen = true;
    /**
     * For every event this blocks parent interception, feeds both detectors, runs the drag state
     * machine, writes the matrix to the texture view and consumes the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            CloudVideoView.this.requestParentNoIntercept();
            CloudVideoView.this.gestureDetector.onTouchEvent(motionEvent);
            CloudVideoView.this.scaleGestureDetector.onTouchEvent(motionEvent);
            AppLogger.errorWithTag(CloudVideoView.this.tag, "current position:" + CloudVideoView.this.getCurrentPosition());
            // Down starts a drag from the touch point. Move drags only in DRAG. Up and secondary
            // pointer up return to INIT.
            int action = motionEvent.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        if (action == MotionEvent.ACTION_POINTER_UP) {
                            CloudVideoView.this.viewState = ViewState.INIT;
                        }
                    } else if (CloudVideoView.this.viewState == ViewState.DRAG) {
                        CloudVideoView.this.dragBy(motionEvent.getX(), motionEvent.getY());
                        CloudVideoView.this.lastTouchX = motionEvent.getX();
                        CloudVideoView.this.lastTouchY = motionEvent.getY();
                    }
                } else {
                    CloudVideoView.this.viewState = ViewState.INIT;
                }
            } else {
                CloudVideoView.this.lastTouchX = motionEvent.getX();
                CloudVideoView.this.lastTouchY = motionEvent.getY();
                CloudVideoView.this.viewState = ViewState.DRAG;
                CloudVideoView cloudVideoView = CloudVideoView.this;
                // Each gesture starts from the transform the texture view currently holds, picking
                // up changes made by double tap or surface callbacks.
                cloudVideoView.displayMatrix = cloudVideoView.textureRenderView.getTransform(CloudVideoView.this.displayMatrix);
            }
            // Written back after every event, even when nothing moved.
            CloudVideoView.this.textureRenderView.setTransform(CloudVideoView.this.displayMatrix);
            return true;
        }
    };

    /**
     * INIT is idle, DRAG follows a finger down, and ZOOM lasts through a pinch.
     */
    private enum ViewState {
        INIT,
        DRAG,
        ZOOM
    }
}
