/*
 * Plays one local video with a seek bar, play, mute, full-screen, share, edit and delete controls.
 * The video comes from the launching intent, either as a parcelled VideoInfo or as a path that
 * AlbumManager resolves. Each onResume rebuilds the player through initAndStart at the saved
 * currentPosition, onPause stores where playback stopped, and onStop stops playback. One inflated
 * progress view, holding the seek bar, the time labels and the play and full-screen buttons, is
 * moved between the video container in landscape and the control container in portrait. A handler
 * runnable polls the player every 100 ms to move the seek bar, and the seek bar listener keeps the
 * elapsed-time label current and seeks when a drag ends.
 */
package com.dorvania.yicamera.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.YiHttpManager;
import com.dorvania.yicamera.bean.CloudUploadInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.bean.gson.UploadBean;
import com.dorvania.yicamera.db.TimelapsedVideoDbManager;
import com.dorvania.yicamera.fragment.TextLoadingDialogFragment;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.VideoHolder;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.cloud.beans.CloudLabel;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Registered with ARouter under this path, so it can be opened by route as well as through the
 * static start helpers below.
 */
@Route(path = "/app/video_player")
public class VideoPlayActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private ImageView editButton;
    private ImageView fullScreenButton;
    private ImageView playButton;
    private ImageView muteButton;
    private ImageView shareButton;
    private ImageView deleteButton;

    private View controlLayout;
    private View videoContainer;
    private ViewGroup controlContainer;
    private View progressView;

    private SeekBar seekBar;
    private TextView playTimeText;
    private TextView totalTimeText;
    private IjkVideoView videoView;

    /**
     * The video being shown; loadVideoInfo sets it and replaces it on onNewIntent.
     */
    private VideoInfo videoInfo;
    // positions are kept in milliseconds, the seek bar works in seconds
    private int videoDuration = 0;
    /**
     * Saved position in ms used by initAndStart. It is set on pause, when a drag ends, and to
     * videoDuration on completion, which playOrPause reads as "restart from zero".
     */
    private int currentPosition = 0;
    /**
     * True from onCreate until the first onPrepared, which then starts playback itself; later
     * preparations leave starting to playOrPause.
     */
    private boolean autoStartPending = false;
    /**
     * Starts true, so playback is silent until the mute button is pressed; onPrepared reapplies
     * this to every new player.
     */
    private boolean isMuted = true;
    private boolean isLandscape;
    /**
     * Used only in landscape: when true the next tap slides the bar down by its own height, and
     * when false the next tap slides it back.
     */
    private boolean progressHidden;
    private boolean isTimelapse;
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Milliseconds become whole seconds to match the seek bar's range, e.g. 12,750 ms
            // gives 12.
            int curPosition = videoView.getCurrentPosition() / 1000;
            // The runnable reposts itself before updating, so it loops every 100 ms until
            // removeCallbacks drops the pending post, as pause, completion, a seek touch and
            // onStop do.
            handler.postDelayed(progressUpdater, 100);
            // setProgress fires onProgressChanged, which refreshes the elapsed-time label.
            seekBar.setProgress(curPosition);
        }
    };

    /**
     * CLEAR_TOP with SINGLE_TOP lets an instance already on top receive the new video through
     * onNewIntent instead of opening another one.
     */
    static public void start(Activity activity, VideoInfo info) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("videoInfo", info);
        activity.startActivity(intent);
    }

    /**
     * Same launch as start, but the caller gets a result; deleteVideo sets RESULT_CANCELED.
     */
    static public void startForResult(Activity activity, VideoInfo info, int requestCode) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("videoInfo", info);
        activity.startActivityForResult(intent, requestCode);
    }
    /**
     * Tries a parcelled VideoInfo first, then reads the same key as a path string and asks
     * AlbumManager for the first matching video. If neither yields one, it toasts and calls
     * finish, which does not return early, so callers must check videoInfo for null afterwards.
     */
    private void loadVideoInfo(Intent intent){
        videoInfo = intent.getParcelableExtra("videoInfo");
        if(videoInfo == null){
            String path = intent.getStringExtra("videoInfo");
            videoInfo = AlbumManager.getInstance().getFirstVideo(path,false);
            if(videoInfo == null){
                getHelper().showToast(R.string.cloud_videoDeleted);
                finish();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoStartPending = true;
        needTransparent = false;
        setContentView(R.layout.activity_video_play);

        setNavigationIcon(R.drawable.ic_back_player);

        Window window = getWindow();
        // Keeps the screen from turning off while this window is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setBaseLineTitleBarColor(getResources().getColor(R.color.black));

        // Inflated without a parent so that setupView*Layout can attach it to either container.
        progressView = getLayoutInflater().inflate(R.layout.video_progress, null);
        loadVideoInfo(getIntent());
        // Setup stops here when no video was found; loadVideoInfo has already called finish.
        if (videoInfo == null) {
            return;
        }

        videoContainer = findView(R.id.videoRelative);
        controlLayout = findView(R.id.alertControllLayout);
        controlContainer = findView(R.id.videoControllLayout);

        // These views are looked up in the detached progress view, by ids from the cloud module's
        // R class; the rest come from the activity layout.
        seekBar = progressView.findViewById(com.syvolin.cloud.R.id.videoSeekBar);
        playTimeText = progressView.findViewById(com.syvolin.cloud.R.id.videoPlayTime);
        totalTimeText = progressView.findViewById(com.syvolin.cloud.R.id.videoTotalTime);
        fullScreenButton = progressView.findViewById(com.syvolin.cloud.R.id.albumFullScreen);
        playButton = progressView.findViewById(com.syvolin.cloud.R.id.albumPlay);
        muteButton = findView(R.id.albumMute);
        shareButton = findView(R.id.albumShare);
        editButton = findView(R.id.albumEdit);
        videoView = findView(R.id.videoView);
        deleteButton = findView(R.id.alertDelete);
        // The activity can be created while already in landscape, so the layout follows the
        // current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else {
            setupViewInPortraitLayout();
        }

        setTitleTextColor(getResources().getColor(R.color.white));
        // Must run after editButton is bound, because it sets that button's visibility.
        showGenre();

        muteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        // A tap on the video toggles the progress bar, and only does so in landscape.
        videoView.setOnClickListener(this);
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());
        seekBar.setOnSeekBarChangeListener(new SeekProgressListener());
    }

    /**
     * A time-lapse is shared as a link. A valid link cached in the database for this path is
     * reused. Otherwise the file is uploaded behind a loading dialog, and the returned link is
     * stored and shared. An empty path does nothing.
     */
    private void shareTimelapseVideo(final String path) {
        if (TextUtils.isEmpty(path)){
            return;
        }
        StatisticHelper.reportYiEventSuccess(VideoPlayActivity.this, YiEvent.TimesLapseShareClick);
        CloudUploadInfo info = TimelapsedVideoDbManager.getInstance().queryVideo(path);
        if (info != null && info.isValid()) {
            doThirdPartyShare(info.videoShareUrl);
            return;
        }
        final TextLoadingDialogFragment loadingFragment = TextLoadingDialogFragment
                .newInstance(getString(R.string.timelapse_hint_linkGenerating));
        loadingFragment.show(getSupportFragmentManager());
        YiHttpManager.startUpload(path, "",
                new YiHttpManager.UploadCallback<UploadBean>() {

                    @Override
                    public void onComplete(UploadBean result) {
                        StatisticHelper.reportYiEventSuccess(VideoPlayActivity.this, YiEvent.TimesLapseShareSuccess);
                        AntsLog.d("VideoPlayActivity", " onComplete ");
                        loadingFragment.dismiss();
                        // Stored so that the next share of this path can reuse the link for as
                        // long as isValid holds.
                        CloudUploadInfo info = CloudUploadInfo.fromBean(path,result);
                        TimelapsedVideoDbManager.getInstance().insertVideo(info);
                        // doThirdPartyShare skips this silently if the activity is no longer in
                        // the foreground.
                        doThirdPartyShare(result.videoShareUrl);
                    }

                    @Override
                    public void onProgress(int percent) {
                        AntsLog.d("VideoPlayActivity", " onProgress " + percent);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        AntsLog.d("VideoPlayActivity", " onFailure " + e.getMessage());
                        getHelper().showToast(R.string.network_failed_shareLink);
                        loadingFragment.dismiss();
                    }

                });
    }

    private void closeSpeaker() {
        videoView.setMute(true);
        muteButton.setImageResource(R.drawable.alert_voice_off);
        isMuted = true;
    }
    /**
     * Asks for confirmation, and the left button does nothing. On confirm, the file is removed if
     * present, VideoHolder and CloudLabel events go out on the EventBus, the video is dropped from
     * AlbumManager and from its video list, and the activity finishes with RESULT_CANCELED.
     */
    private void deleteVideo() {
        final String message = getString(R.string.album_delete_video);
        getHelper().showConfirmDialog(message, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                File file = new File(videoInfo.filePath);
                if (file.exists()) {
                    file.delete();
                }
                VideoHolder holder = new VideoHolder(videoInfo);
                EventBus.getInstance().post(holder);
                CloudLabel pattern = new CloudLabel(videoInfo.filePath);
                EventBus.getInstance().post(pattern);
                AlbumManager.getInstance().deleteVideos(videoInfo.filePath, false);
                List<VideoInfo> videoInfos = AlbumManager.getInstance().getVideoList();
                videoInfos.remove(videoInfo);
                setResult(RESULT_CANCELED);
                finish();
                getHelper().showToast(R.string.album_delete_success);
            }
        });
    }
    /**
     * Sends the link as plain text through ACTION_SEND, but only when the link is non-empty and
     * isForegroundRunning, inherited from the base class, is true.
     */
    private void doThirdPartyShare(String url) {
        if (!TextUtils.isEmpty(url) && isForegroundRunning) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        }
    }

    /**
     * Releases any previous player, sets the seek bar range and total time from videoInfo.duration
     * in ms, loads the path, seeks to the saved position and starts. For example, 95,400 ms gives
     * a max of 95 and the label "01:35".
     */
    private void initAndStart() {
        videoView.release(true);
        videoDuration = videoInfo.duration;
        seekBar.setMax(videoDuration / 1000);
        totalTimeText.setText(length2time(videoDuration / 1000));
        videoView.setVideoPath(videoInfo.filePath);
        // Seeking before playback begins lets a resumed activity continue where onPause stopped.
        videoView.seekTo(currentPosition);
        videoView.requestFocus();
        handler.post(progressUpdater);
        // The player has just been released and reloaded, so it is not playing and this takes the
        // start branch.
        playOrPause();
        AntsLog.d("VideoPlayActivity", "onCreate mVideoDuration = " + videoDuration);
    }

    /**
     * Splits whole seconds into h:mm:ss, dropping the hour part when it is zero. For example, 3725
     * gives 1 h, 2 min, 5 s, or "01:02:05", and 95 gives "01:35".
     */
    private String length2time(long second) {
        long min = second / 60;
        long hour = min / 60;
        second = second % 60;
        min = min % 60;
        StringBuilder time = new StringBuilder();
        if (hour > 0) {
            return time.append(String.format("%02d", hour)).append(":").append(String.format("%02d", min)).append(":").append(String.format("%02d", second)).toString();
        } else {
            return time.append(String.format("%02d", min)).append(":").append(String.format("%02d", second)).toString();
        }
    }

    private void openSpeaker() {
        // Audio focus is requested before unmuting.
        getHelper().requestAudioFocus(this, true);
        videoView.setMute(false);
        muteButton.setImageResource(R.drawable.alert_voice_on);
        isMuted = false;
    }

    private void playOrPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            // Only a larger reported position is kept, so the saved position never moves backward
            // here.
            if (videoView.getCurrentPosition() >= currentPosition) {
                currentPosition = videoView.getCurrentPosition();
            }
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(R.drawable.video_play);
        } else {
            // After completion currentPosition equals videoDuration, so pressing play restarts
            // from the beginning.
            if (currentPosition == videoDuration) {
                currentPosition = 0;
                videoView.seekTo(0);
            }
            videoView.start();
            handler.post(progressUpdater);
            playButton.setImageResource(R.drawable.video_pause);
            // Audio focus is requested again on every start while sound is on.
            if (!isMuted) {
                openSpeaker();
            }
        }
    }

    /**
     * Goes full screen and hides the title bar and bottom controls. The video gets a 16:9 height
     * based on screenHeight and is centred vertically. With screenWidth 1080 and screenHeight
     * 1920, it is 1080 tall with a top margin of 0. The progress bar is overlaid at the bottom of
     * the video.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.black);
        isLandscape = true;
        progressHidden = true;
        hideTitleBar(true);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen2);
        controlLayout.setVisibility(View.GONE);

        int videoHeight = ScreenUtils.screenHeight * 9 / 16;
        int topMargin = (ScreenUtils.screenWidth - videoHeight) / 2;

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
        videoParams.topMargin = topMargin;
        videoContainer.setLayoutParams(videoParams);

        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the bar is detached first.
        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
        // A translucent black background keeps the bar readable over the video.
        progressView.setBackgroundResource(R.color.black30);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) videoContainer).addView(progressView, progressParams);
    }

    /**
     * Restores the title bar and bottom controls, sizes the video to 16:9 of the screen width
     * (1080 gives 607) with a top margin of 100 dp, and puts the progress bar below it.
     */
    private void setupViewInPortraitLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.activity_title_bar_text_color);
        isLandscape = false;
        progressHidden = false;
        hideTitleBar(false);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen);
        controlLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.screenWidth * 9 / 16);
        videoParams.topMargin = ScreenUtils.dpToPx(100.0F);
        videoContainer.setLayoutParams(videoParams);

        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
        // Undoes any landscape slide-down so that the bar is visible in portrait.
        progressView.setTranslationY(0);
        progressView.setBackgroundResource(R.color.transparent);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.BELOW, videoContainer.getId());
        controlContainer.addView(progressView, progressParams);
    }

    /**
     * In landscape, Back rotates to portrait instead of leaving, and the requested orientation
     * then stays fixed at portrait.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids come from two R classes: the activity layout and the cloud module's progress layout.
        switch (v.getId()) {
            case R.id.albumShare:
                if (isTimelapse) {
                    shareTimelapseVideo(videoInfo.filePath);
                } else {
                    shareAlbum(videoInfo.filePath);
                }
                break;
            // This only requests an orientation; onConfigurationChanged swaps the layout.
            case com.syvolin.cloud.R.id.albumFullScreen:
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case com.syvolin.cloud.R.id.albumPlay:
                playOrPause();
                break;
            case R.id.albumMute:
                if (isMuted) {
                    openSpeaker();
                } else {
                    closeSpeaker();
                }
                break;
            case R.id.videoView:
                showSeekProgressAnimation();
                break;
            case R.id.albumEdit:
                StatisticHelper.reportYiEventSuccess(VideoPlayActivity.this, YiEvent.TimesLapseEditClick);
                // The launching intent is reused and redirected to VideoClipActivity, carrying its
                // existing extras and flags along with the current videoInfo.
                Intent intent = getIntent();
                intent.putExtra("videoInfo", videoInfo);
                intent.setClass(VideoPlayActivity.this, VideoClipActivity.class);
                startActivity(intent);
                break;
            case R.id.alertDelete:
                deleteVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the resources, which super has already updated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else {
            setupViewInPortraitLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release(true);
        }
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
    }

    /** A time-lapse gets its own title and the edit button; any other video the album's title. */
    private void showGenre() {
        // The isTimelapse flag set here also decides which share path onClick takes.
        if ("timelapsed".equals(videoInfo.genre)) {
            isTimelapse = true;
            setTitle(R.string.timelapse_title01);
            editButton.setVisibility(View.VISIBLE);
        } else {
            isTimelapse = false;
            setTitle(getResources().getString(R.string.album_video));
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * The activity is paused before this call and resumed after it, so onResume's initAndStart
     * loads the new video from position 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AntsLog.D("onNewIntent");
        loadVideoInfo(intent);
        showGenre();
        currentPosition = 0;
        videoView.seekTo(0);
        seekBar.setProgress(currentPosition);
    }

    /**
     * Mirrors the pause branch of playOrPause, so that onResume continues from the saved position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            if (videoView.getCurrentPosition() >= currentPosition) {
                currentPosition = videoView.getCurrentPosition();
            }
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
        }
        AntsLog.d("VideoPlayActivity", "onPause mCurrentDuration = " + currentPosition);
    }

    /**
     * Every resume, including the first, rebuilds the player from videoInfo and currentPosition.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initAndStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(progressUpdater);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void shareAlbum(String path) {
        Uri uri = FileUriUtil.getFileUri(this, new File(path));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        startActivity(shareIntent);
    }

    /**
     * Does nothing in portrait. In landscape it slides the bar down by its height over 500 ms, or
     * back over 300 ms, with a decelerate factor of 3.
     */
    private void showSeekProgressAnimation() {
        if (!isLandscape) {
            return;
        }
        if (progressHidden) {
            progressView.animate().setStartDelay(0).translationY(progressView.getHeight()).setInterpolator(new DecelerateInterpolator(3)).setDuration(500).start();
        } else {
            progressView.animate().setStartDelay(0).translationY(0).setInterpolator(new DecelerateInterpolator(3)).setDuration(300).start();
        }
        progressHidden = !progressHidden;
    }

    /**
     * When playback ends it shows the play icon, stops polling and pins the position at the end,
     * so that the next play restarts from zero. If the duration is zero, the position is left as
     * it is.
     */
    private final class CompletionListener implements IMediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
            if (videoDuration > 0) {
                currentPosition = videoDuration;
                seekBar.setProgress(videoDuration / 1000);
            }
            AntsLog.d("VideoPlayActivity", "video play completion mVideoTotalLength : " + videoDuration);
        }
    }

    /**
     * Shows "cannot play" by default. If a path is set but the file is gone, it shows "deleted"
     * instead and removes the video from AlbumManager. The dialog's right button closes the
     * activity.
     */
    private final class ErrorListener implements IMediaPlayer.OnErrorListener {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            int res = R.string.timelapse_hint_cannotPlay;
            if (!TextUtils.isEmpty(videoInfo.filePath) && !new File(videoInfo.filePath).exists()) {
                res = R.string.cloud_videoDeleted;
                AlbumManager.getInstance().deleteVideos(videoInfo.filePath, false);
            }
            getHelper().showAlertDialog(res,new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {

                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    finish();
                }
            });

            // Returning true marks the error as handled.
            return true;
        }
    }

    /**
     * Called for each newly prepared player, which happens at least once for each initAndStart.
     */
    private final class PreparedListener implements IMediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            if (autoStartPending) {
                autoStartPending = false;
                videoView.start();
                playButton.setImageResource(R.drawable.video_pause);
            }
            // Each new player starts with its own audio state, so the current mute choice is
            // applied again.
            if (isMuted) {
                closeSpeaker();
            } else {
                openSpeaker();
            }
        }
    }

    private final class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is in seconds and is shown as mm:ss or h:mm:ss.
            playTimeText.setText(length2time(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Polling stops during a drag so that the updater does not pull the thumb back.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seconds become ms for the player, e.g. 42 gives 42,000.
            currentPosition = seekBar.getProgress() * 1000;
            videoView.seekTo(currentPosition);
            // Polling resumes only if the player is running; while paused it stays off.
            if (videoView.isPlaying()) {
                videoView.start();
                handler.post(progressUpdater);
            }
        }
    }

}
