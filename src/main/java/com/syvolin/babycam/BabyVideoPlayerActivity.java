/*
 * Plays one VideoInfo received under the "videoInfo" extra in an IjkVideoView, with a seek bar,
 * play/pause, mute, a full-screen mode driven by screen orientation, and share, download and
 * delete actions. The static Hls2Mp4 converter, its listener, filePath and downloadingPath are
 * shared by every instance of the screen. This lets a download keep running after the screen that
 * started it closes, and lets a later screen show its progress: onResume reattaches the listener
 * and onPause detaches it. onCreate must read the video and compute filePath before onResume,
 * whose initAndStart plays the local mp4 when one is complete and the remote path otherwise.
 */
package com.syvolin.babycam;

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
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uber.autodispose.AutoDispose;
import com.syvolin.babycam.util.FileProvider7;
import com.syvolin.babycam.util.VideoInfo;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.media.IjkVideoView;
import com.syvolin.log.AntsLog;
import com.syvolin.media.Hls2Mp4;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class BabyVideoPlayerActivity extends SimpleBarRootActivity implements View.OnClickListener {

    private static final String TAG = "BabyVideoPlayerActivity";
    private View videoRelative;
    private View videoProgressRelative;
    private ViewGroup videoControlLayout;
    private View alertControlLayout;
    private SeekBar videoSeekBar;
    private ImageView albumPlay;
    private ImageView albumFullScreen;
    private TextView videoPlayTime;
    private TextView videoTotalTime;
    private IjkVideoView videoView;
    private ImageView albumMute;
    private ImageView albumShare;
    private ImageView albumEdit;
    private ImageView albumDownload;

    /**
     * True while the landscape layout is applied. The full-screen button uses it to pick the
     * orientation to request, and showSeekProgressAnimation uses it to ignore taps outside full
     * screen.
     */
    private boolean isFullScreen;
    /**
     * Whether the progress bar is slid into view in full screen. The landscape setup resets it to
     * true, so the first tap on the video hides the bar.
     */
    private boolean isShowProgress;
    /**
     * Total length in milliseconds, read from the player only on the first prepare after onCreate.
     * It stays 0 until then.
     */
    private int mVideoDuration = 0;
    /**
     * Playback position in milliseconds to restore on the next start. Pausing only moves it
     * forward, a seek sets it directly, and completion sets it to mVideoDuration so the next start
     * rewinds to 0.
     */
    private int mCurrentDuration = 0;
    /**
     * Limits the start-and-read-duration block in VideoPreparedListener to the first prepare after
     * onCreate.
     */
    private boolean isOnCreate = false;

    /**
     * Starts true, so a video opens muted. The value is reapplied on every prepare because each
     * prepare belongs to a new player.
     */
    private boolean isAlbumMute = true;

    private VideoInfo info;
    private Handler mHandler = new Handler();
    private boolean isTimelapsed;
    private TextView downloadingProgress;
    /**
     * True when the local mp4 exists and is not the file still being written. It chooses the
     * playback source and lets share skip the download.
     */
    private boolean downloaded = false;
    /**
     * Local mp4 path of the video on screen. Being static, it is overwritten by whichever screen
     * last ran checkVideoIfDownloaded or downloadVideo.
     */
    private static String filePath;
    /**
     * Path the converter is writing to. onError and onComplete clear it, and every "is this our
     * download" check compares it with filePath.
     */
    private static String downloadingPath;
    private static VideoInfo latestDownloadVideo;
    /**
     * Set when share is pressed before the video is local, so onComplete shares the finished file.
     */
    private boolean needShare = false;
    /**
     * Recreated in each onCreate and cleared in onDestroy. It is attached to the converter
     * whenever this screen starts a download or resumes during one.
     */
    private static Hls2Mp4.InfoListener listener;
    /**
     * One converter for the whole process, so downloadVideo refuses a second download while any
     * download is running.
     */
    private static Hls2Mp4 hls2Mp4 = new Hls2Mp4();

    /**
     * Creates the pictures directory if needed and sets filePath to where this video's mp4 would
     * be. It marks the video downloaded only if that file exists and is not the current download
     * target.
     */
    private void checkVideoIfDownloaded() {
        String videoDir = ImageUtils.getPicturesDirPath() + "/";
        File dir = new File(videoDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the formatted creation time. Under the 12-digit short patterns the
        // video's id follows it, so two videos created in the same minute get names of their own.
        filePath = videoDir + getVideoLocalPath(info) + ".mp4";
        File file = new File(filePath);
        if (file.exists()) {
            // A file that is still the download target is left not downloaded, so playback keeps
            // using the remote path.
            if (downloadingPath != null && filePath.equals(downloadingPath)) {
                //is downloading
            } else {
                downloaded = true;
            }
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing instance of this screen in the task
     * rather than stacking another one.
     */
    public static void startVideoPlayActivity(Activity activity, VideoInfo info) {
        Intent intent = new Intent(activity, BabyVideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("videoInfo", info);
        activity.startActivity(intent);
    }

    /**
     * Same launch as above, but with a result. A successful delete returns RESULT_CANCELED.
     */
    public static void startVideoPlayActivityForResult(Activity activity, VideoInfo info, int requestCode) {
        Intent intent = new Intent(activity, BabyVideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("videoInfo", info);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the video, works out its local file, looks up views, applies the layout for the
     * current orientation and wires up every listener. Playback itself starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnCreate = true;
        needTransparent = false;
        setContentView(R.layout.activity_video_play_baby);
        addMenu(R.id.baby_delete, R.drawable.album_video_delete);
        setNavigationIcon(R.drawable.ic_back_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int statusBarColor = getResources().getColor(R.color.activity_title_bar_text_color);
        setBaseLineTitleBarColor(statusBarColor);
        Intent intent = getIntent();
        info = intent.getParcelableExtra("videoInfo");
        if (info == null) {
            finish();
        }

        // Must run after info is read, because both the file name and the downloaded flag depend
        // on it.
        checkVideoIfDownloaded();
        // Inflated with no parent, so the portrait and landscape setups can move it between the
        // control layout and the video container.
        videoProgressRelative = getLayoutInflater().inflate(R.layout.video_progress, null);
        videoRelative = findView(R.id.videoRelative);
        alertControlLayout = findView(R.id.alertControllLayout);
        videoControlLayout = findView(R.id.videoControllLayout);
        videoSeekBar = videoProgressRelative.findViewById(R.id.videoSeekBar);
        videoPlayTime = videoProgressRelative.findViewById(R.id.videoPlayTime);
        videoTotalTime = videoProgressRelative.findViewById(R.id.videoTotalTime);
        albumFullScreen = videoProgressRelative.findViewById(R.id.albumFullScreen);
        albumPlay = videoProgressRelative.findViewById(R.id.albumPlay);
        albumMute = findView(R.id.albumMute);
        albumShare = findView(R.id.albumShare);
        albumEdit = findView(R.id.albumEdit);
        videoView = findView(R.id.videoView);
        albumDownload = findView(R.id.albumDownload);
        downloadingProgress = findView(R.id.download_progress);
        // Only the initial layout is chosen here; onConfigurationChanged repeats the same choice
        // on later rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else {
            setupViewInPortraitLayout();
        }

        setTitleTextColor(getResources().getColor(R.color.white));
        // Only the genre "timelapsed" gets the timelapse title and a visible edit button.
        if ("timelapsed".equals(info.genre)) {
            isTimelapsed = true;
            setTitle(R.string.timelapse_title01);
            albumEdit.setVisibility(View.VISIBLE);
        } else {
            isTimelapsed = false;
            setTitle("   " + getResources().getString(R.string.album_video));
            albumEdit.setVisibility(View.GONE);
        }
        albumMute.setOnClickListener(this);
        albumShare.setOnClickListener(this);
        albumPlay.setOnClickListener(this);
        albumEdit.setOnClickListener(this);
        albumFullScreen.setOnClickListener(this);
        albumDownload.setOnClickListener(this);
        videoView.setOnClickListener(this);

        videoView.setOnCompletionListener(new VideoCompletionListener());
        videoView.setOnErrorListener(new VideoErrorListener());
        videoView.setOnPreparedListener(new VideoPreparedListener());
        videoSeekBar.setOnSeekBarChangeListener(new SeekBarChangedListener());
        // Converter callbacks may arrive off the main thread, so every view change is posted to
        // the view or run through runOnUiThread. Progress text is only made visible when the
        // running download is this screen's filePath.
        listener = new Hls2Mp4.InfoListener() {
            @Override
            public void onStart() {
                AntsLog.d(TAG, "onStart");
                downloadingProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadingPath != null && downloadingPath.equals(filePath)) {
                            downloadingProgress.setVisibility(View.VISIBLE);
                        }
                        downloadingProgress.setText(getString(R.string.cloud_videoDownloadinig) + ": 0%");
                    }
                });
            }

            @Override
            public void onProgress(final int progress) {
                AntsLog.d(TAG, " onProgress  progress: " + progress);
                if (downloadingPath != null && downloadingPath.equals(filePath)) {
                    downloadingProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadingProgress.setVisibility(View.VISIBLE);
                            downloadingProgress.setText(getString(R.string.cloud_videoDownloadinig) + ": " + progress + "%");
                        }
                    });
                }
            }

            @Override
            public void onInfo(int progress) {
                AntsLog.d(TAG, " onInfo  " + progress);
            }

            @Override
            public void onError(int error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadingProgress.setVisibility(View.GONE);
                        Toast.makeText(BabyVideoPlayerActivity.this, R.string.timelapse_hint_downloadFailed, Toast.LENGTH_LONG).show();
                    }
                });
                // Clearing the target lets checkVideoIfDownloaded and the error handler stop
                // treating the file as in progress.
                downloadingPath = null;
                AntsLog.d(TAG, " onError   " + error);
            }

            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BabyVideoPlayerActivity.this, R.string.cloud_videoDownloadSuccessful, Toast.LENGTH_LONG).show();
                        // The path is captured before it is cleared because it is needed for the
                        // media scan and for the match against this screen's filePath.
                        String completedPath = downloadingPath;
                        downloadingPath = null;
                        boolean isThisVideo = filePath != null && filePath.equals(completedPath);
                        if (isThisVideo) {
                            downloaded = true;
                        }
                        // Asks the media scanner to index the new mp4 so gallery apps can find it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(completedPath));
                        intent.setData(uri);
                        sendBroadcast(intent);
                        // Shares only when the user asked to share and the finished file is the
                        // video on this screen.
                        if (needShare && isThisVideo) {
                            shareAlbum(filePath);
                        }
                        downloadingProgress.setVisibility(View.GONE);
                    }
                });
                AntsLog.d(TAG, "onComplete");
            }

            @Override
            public void onCancelled() {
                AntsLog.d(TAG, " onCancelled: ");
                downloadingProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadingProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSize(int size) {

            }
        };
    }

    /**
     * Rebuilds and starts the player on every resume. If a download is still running, possibly one
     * started by an earlier screen, this screen's listener takes over its callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initAndStart();
        if (hls2Mp4.isRunning()) {
            hls2Mp4.setInfoListener(listener);
        }
    }

    /**
     * Releases any old player, then opens the local file if it is complete and the remote path
     * otherwise, restoring mCurrentDuration. The freshly released view is expected not to be
     * playing, so playOrPause takes its start branch.
     */
    private void initAndStart() {
        videoView.release(true);
        if (downloaded) {
            videoView.setVideoPath(filePath);
        } else {
            videoView.setVideoPath(info.filePath);
        }
        videoView.seekTo(mCurrentDuration);
        videoView.requestFocus();
        // Starts the seek-bar ticker; playOrPause posts it again when it starts playback.
        mHandler.post(runnable);

        showLoading();
        playOrPause();
    }

    /**
     * Stops the ticker and playback. The position was already saved by onPause, which always runs
     * before onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(runnable);
        videoView.stopPlayback();
    }

    /**
     * Saves the position only while the video is playing and only if it moved forward, then
     * detaches the converter listener so callbacks stop touching this screen's views.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (videoView.isPlaying()) {
            videoView.pause();
            if (videoView.getCurrentPosition() >= mCurrentDuration) {
                mCurrentDuration = videoView.getCurrentPosition();
            }
            albumPlay.setImageResource(R.drawable.video_play);
            mHandler.removeCallbacks(runnable);
        }

        dismissLoading();
        hls2Mp4.removeInfoListener();
        AntsLog.d(TAG, "onPause mCurrentDuration = " + mCurrentDuration);
    }

    // Moves the seek bar along with playback, repeating every 100 ms
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Converts to whole seconds because the seek bar's max is set in seconds. For example,
            // 42750 ms shows as 42.
            int curVideoTime = videoView.getCurrentPosition() / 1000;
            // Reposts itself before updating, so it keeps running until removeCallbacks is called.
            mHandler.postDelayed(runnable, 100);
            videoSeekBar.setProgress(curVideoTime);
        }
    };

    /**
     * Clears the static listener so the converter object no longer holds onto this screen's
     * callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.release(true);
        listener = null;
    }

    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
        int id = view.getId();

        if (id == R.id.baby_delete) {
            deleteVideo();
        }
    }

    /**
     * In landscape, back returns to portrait; it only leaves the screen from portrait.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After confirmation, deletes the local mp4 at filePath if present, then asks BabyInfoManager
     * to delete the video by vId. The local file is removed before the remote request, whatever
     * its result. The result is observed on the main thread and disposed with the screen's scope.
     * Only a true result finishes the screen with RESULT_CANCELED and shows a toast; false does
     * nothing further.
     */
    private void deleteVideo() {
        String message = getString(R.string.album_delete_video);
        getHelper().showConfirmDialog(message, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                BabyInfoManager.instance().deleteNightVideo(info.vId).observeOn(AndroidSchedulers.mainThread())
                        .as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isSuccess) throws Exception {
                        if (isSuccess) {
                            setResult(RESULT_CANCELED);
                            finish();
                            getHelper().showToast(R.string.album_delete_success);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends plain text to a share chooser, but only when the text is non-empty and the screen is
     * in the foreground.
     */
    private void doThirdPartyShare(String text) {
        if (!TextUtils.isEmpty(text) && isForegroundRunning) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            startActivity(intent);
        }
    }

    /**
     * The full-screen button only requests an orientation; the layout switch happens in
     * onConfigurationChanged. Share sends the local file at once when it exists, and otherwise
     * starts a download and shares on completion.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.albumPlay) {//play video
            playOrPause();
        } else if (id == R.id.albumFullScreen) {//full screen
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (id == R.id.albumMute) {
            if (isAlbumMute) {
                openSpeaker();
            } else {
                closeSpeaker();
            }
        } else if (id == R.id.albumShare) {
            if (downloaded) {
                shareAlbum(filePath);
            } else {
                needShare = true;
                downloadVideo();
            }
        } else if (id == R.id.videoView) {
            showSeekProgressAnimation();
        } else if (id == R.id.albumDownload) {
            downloadVideo();
        }
    }

    private void shareAlbum(String file) {
        Uri uri = FileProvider7.getUriForFile(BabyVideoPlayerActivity.this, new File(file));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        startActivity(intent);
    }

    /**
     * Refuses if this video is already local or any download is running. Otherwise it recomputes
     * filePath the same way checkVideoIfDownloaded does and sets downloadingPath before starting
     * the converter from the remote path. Setting it first means the listener's match against
     * filePath already holds when the first callbacks arrive.
     */
    private void downloadVideo() {
        if (downloaded) {
            getHelper().showToast(R.string.cloud_videoDownloadSuccessful);
            return;
        }
        if (hls2Mp4.isRunning()) {
            getHelper().showToast(R.string.timelapse_hint_downloading);
            return;
        }
        downloadingProgress.setVisibility(View.VISIBLE);

        String videoDir = ImageUtils.getPicturesDirPath() + "/";
        File dir = new File(videoDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filePath = videoDir + getVideoLocalPath(info) + ".mp4";
        downloadingPath = filePath;
        AntsLog.d(TAG, "download file path is " + filePath);
        latestDownloadVideo = info;

        hls2Mp4.start(info.filePath, filePath, "unknown");
        hls2Mp4.setInfoListener(listener);
    }

    /**
     * createDate must parse as epoch milliseconds; otherwise Long.parseLong throws. The name is
     * formatted with the device's default locale and time zone.
     */
    private String getVideoLocalPath(VideoInfo info) {
        final SimpleDateFormat format;
        // The short pattern has day or year first depending on the app config. Both short patterns
        // give 12 digits, the long one gives 17. The id after a short one tells apart videos of one
        // minute.
        String region = BaseApplication.getApplication().appComponent.getAppConfig().useShortTimestampName()
                ? BaseApplication.getApplication().appComponent.getAppConfig().useYearFirstDate() ? "yyyyMMddHHmm" : "ddMMyyyyHHmm" : "yyyyMMddHHmmssSSS";
        format = new SimpleDateFormat(region);
        String name = format.format(new java.util.Date(Long.parseLong(info.createDate)));
        // Only the short patterns are 12 characters long ("yyyyMMddHHmm" and "ddMMyyyyHHmm"),
        // while "yyyyMMddHHmmssSSS" is 17, so only short names get "_" plus vId appended.
        return region.length() == 12 ? name + "_" + info.vId : name;
    }

    private void closeSpeaker() {
        videoView.setMute(true);
        albumMute.setImageResource(R.drawable.alert_switch_voice_off);
        isAlbumMute = true;
    }

    /**
     * Enables the speaker through the helper each time, so the audio route is set again whenever
     * sound is turned on.
     */
    private void openSpeaker() {
        getHelper().setSpeakerEnabled(BabyVideoPlayerActivity.this, true);
        videoView.setMute(false);
        albumMute.setImageResource(R.drawable.alert_switch_voice_on_nor);
        isAlbumMute = false;
    }

    /**
     * Pausing saves the position and stops the ticker. Starting first rewinds when the saved
     * position equals the duration, which covers the state after completion and the fresh state
     * where both are 0, then restarts the ticker. Sound is turned on again when the screen is
     * unmuted.
     */
    private void playOrPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (videoView.getCurrentPosition() >= mCurrentDuration) {
                mCurrentDuration = videoView.getCurrentPosition();
            }

            mHandler.removeCallbacks(runnable);
            albumPlay.setImageResource(R.drawable.video_play);
        } else {
            if (mCurrentDuration == mVideoDuration) {
                mCurrentDuration = 0;
                videoView.seekTo(0);
            }
            videoView.start();
            mHandler.post(runnable);
            albumPlay.setImageResource(R.drawable.video_pause);
            if (!isAlbumMute) {
                openSpeaker();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else {
            setupViewInPortraitLayout();
        }
    }

    /**
     * Sets the video box height to 9/16 of the short screen side; for example, 1080 px gives 9720
     * / 16 = 607. It then moves the progress bar below the video inside videoControlLayout.
     */
    private void setupViewInPortraitLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.activity_title_bar_text_color);
        isFullScreen = false;
        isShowProgress = false;
        hideTitleBar(false);
        albumFullScreen.setImageResource(R.drawable.album_video_fullscreen);
        alertControlLayout.setVisibility(View.VISIBLE);

        int height = (ScreenUtils.getScreenShortSide(this) * 9) / 16;
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        videoParams.topMargin = ScreenUtils.dpToPxInt(100, this);
        videoRelative.setLayoutParams(videoParams);
        // A view may have only one parent; addView would throw if the bar were still attached to
        // the video container.
        if (videoProgressRelative != null && videoProgressRelative.getParent() != null) {
            ((ViewGroup) videoProgressRelative.getParent()).removeView(videoProgressRelative);
        }
        // Undoes any slide-away left over from full screen, so the bar is visible in portrait.
        videoProgressRelative.setTranslationY(0);
        videoProgressRelative.setBackgroundResource(R.color.transparent);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.BELOW, videoRelative.getId());
        videoControlLayout.addView(videoProgressRelative, progressParams);
    }

    /**
     * Makes the video box 9/16 of the long side, capped at the short side. On a 2340x1080 screen,
     * 1316 is capped to 1080; on 1280x800 it is 720. The progress bar overlays the bottom of the
     * video on a translucent background.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.black);
        isFullScreen = true;
        isShowProgress = true;
        hideTitleBar(true);
        albumFullScreen.setImageResource(R.drawable.album_video_fullscreen2);
        alertControlLayout.setVisibility(View.GONE);
        int heightA = (ScreenUtils.getScreenLongSide(this) * 9) / 16;
        int heightB = ScreenUtils.getScreenShortSide(BabyVideoPlayerActivity.this);
        int height = Math.min(heightA, heightB);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        videoRelative.setLayoutParams(videoParams);

        if (videoProgressRelative != null && videoProgressRelative.getParent() != null) {
            ((ViewGroup) videoProgressRelative.getParent()).removeView(videoProgressRelative);
        }
        videoProgressRelative.setBackgroundResource(R.color.black30);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) videoRelative).addView(videoProgressRelative, progressParams);
    }


    /**
     * Does nothing outside full screen. Hiding slides the bar down by its own height over 500 ms;
     * showing slides it back to 0 over 300 ms.
     */
    private void showSeekProgressAnimation() {
        if (!isFullScreen) {
            return;
        }
        if (isShowProgress) {
            videoProgressRelative.animate().setStartDelay(0).translationY(videoProgressRelative.getHeight())
                    .setInterpolator(new DecelerateInterpolator(3.f)).setDuration(500).start();
        } else {
            videoProgressRelative.animate().setStartDelay(0).translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f)).setDuration(300).start();
        }
        isShowProgress = !isShowProgress;
    }

    /**
     * The argument is a count of seconds. After the first division, second holds minutes, and ms
     * keeps the leftover seconds. For example, 3725 gives 62 minutes, 1 hour and 5 seconds, so
     * "01:02:05"; 125 gives "02:05".
     */
    private String length2time(long ms) {
        StringBuilder time = new StringBuilder();

        final String TIME_FORMAT_STRING = "%02d:%02d";
        final String TIME_FORMAT_STRING_WITH_HOURS = "%02d:%02d:%02d";

        long second = ms / 60;
        long hour = second / 60;
        ms %= 60;
        second %= 60;
        if (hour > 0) {
            time.append(String.format(TIME_FORMAT_STRING_WITH_HOURS, hour, second, ms));
        } else {
            time.append(String.format(TIME_FORMAT_STRING, second, ms));
        }
        return time.toString();
    }

    /**
     * Progress is counted in whole seconds. It changes both from user drags and from the ticker,
     * so the played-time label follows either one.
     */
    private final class SeekBarChangedListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            videoPlayTime.setText(length2time(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the ticker so it does not pull the thumb back during a drag.
            mHandler.removeCallbacks(runnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts seconds back to milliseconds, for example 42 to 42000. Unlike pausing, a
            // seek may move the saved position backwards.
            mCurrentDuration = seekBar.getProgress() * 1000;
            videoView.seekTo(mCurrentDuration);
            // The ticker restarts only while playing. A seek during a pause just stores the
            // position for the next start.
            if (videoView.isPlaying()) {
                videoView.start();
                mHandler.post(runnable);
            }
        }
    }

    /**
     * On the first prepare after onCreate, starts playback and reads the duration, then sizes the
     * seek bar and total label in seconds. For example, 95500 ms gives a max of 95 and "01:35".
     * The mute state is applied on every prepare.
     */
    private final class VideoPreparedListener implements IMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            dismissLoading();

            if (isOnCreate) {
                isOnCreate = false;
                videoView.start();
                mVideoDuration = videoView.getDuration();
                videoSeekBar.setMax(mVideoDuration / 1000);
                videoTotalTime.setText(length2time(mVideoDuration / 1000));
                AntsLog.d(TAG, "onPrepared mVideoDuration = " + mVideoDuration);
                albumPlay.setImageResource(R.drawable.video_pause);
            }

            if (isAlbumMute) {
                closeSpeaker();
            } else {
                openSpeaker();
            }
        }
    }

    /**
     * Parks the position at the end so the next play rewinds to 0, and moves the bar to the end.
     * Both steps are skipped while the duration is still unknown (0).
     */
    private final class VideoCompletionListener implements IMediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            albumPlay.setImageResource(R.drawable.video_play);
            mHandler.removeCallbacks(runnable);

            if (mVideoDuration > 0) {
                mCurrentDuration = mVideoDuration;
                videoSeekBar.setProgress(mVideoDuration / 1000);
            }
            AntsLog.d(TAG, "video play completion mVideoTotalLength : " + mVideoDuration);
        }
    }

    /**
     * If a complete local file exists, it is treated as unplayable: it is deleted and playback
     * restarts from the remote path. The restart is posted so it runs after this callback returns.
     * Otherwise, including while the file is still downloading, a dialog reports the video as
     * deleted and its right button closes the screen. Returns true to mark the error handled.
     */
    private final class VideoErrorListener implements IMediaPlayer.OnErrorListener {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            dismissLoading();
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists() && !filePath.equals(downloadingPath)) {
                    file.delete();
                    downloaded = false;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            initAndStart();
                        }
                    });
                } else {
                    getHelper().showAlertDialog(R.string.cloud_videoDeleted, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            finish();
                        }

                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {

                        }
                    });
                }
            }
            return true;
        }
    }
}
