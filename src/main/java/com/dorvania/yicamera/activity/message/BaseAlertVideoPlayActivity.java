/*
 * Plays back one camera alert: an optional video clip as the first page of a ViewPager, followed
 * by still images. It also offers save, share, edit and delete actions, an ad banner, and jumps to
 * cloud playback or live view. onCreate inflates the video page and the progress bar on their own
 * and calls initData to fill videoPath and the image lists. It then builds the adapter and player
 * and asks the camera for device info, which can refresh the ad. A 100 ms polling runnable on
 * progressHandler keeps videoCurrentTime and the seek bar in step, and pause, page, seek and
 * lifecycle paths stop and restart it. Each time orientation is applied, the progress bar moves
 * between the portrait control area and the video container.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.VideoClipActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.AdAlertManager;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.dorvania.yicamera.view.SlideLockView;
import com.syvolin.babycam.view.TouchImageView;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.decoder.util.DateUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * T is only the type of alertItem, which this class stores but never reads; subclasses give it
 * meaning and supply the data and actions through the abstract methods.
 */
public abstract class BaseAlertVideoPlayActivity<T> extends SimpleBarRootActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "MessageAlertVideoPlayActivity";
    protected boolean isResumable;
    /**
     * Set once the user taps cancel or buy on the cloud reminder. From then on, completion shows
     * the replay view instead of the reminder again.
     */
    private boolean isBuyCloudClicked;
    public ViewPager viewPager;
    protected TextView subtitleView;
    protected LinearLayout faceListLayout;
    protected LinearLayout dotsLayout;
    protected List<ImageView> dotViews;
    protected String videoPath;
    protected List<Pair<String, String>> imageList;
    protected int pageIndex = 0;
    protected View personView;
    protected List<TouchImageView> touchImageViews;
    protected LinearLayout replayLayout;
    protected LinearLayout fullVideoLayout;
    protected ImageView replayButton;
    protected ImageView fullVideoButton;
    protected TextView cancelButton;
    protected TextView buyCloudButton;
    public AlertPagerAdapter pagerAdapter;
    public DeviceInfo deviceInfo;
    protected ImageView voiceButton;
    protected ImageView editButton;
    protected ImageView deleteButton;
    protected SlideLockView slideLock;
    protected TextView e911Tip;
    protected TextView e911RegisterTip;
    protected TextView e911SuccessTip;
    protected T alertItem;
    private View cloudRemindView;
    private boolean isLandscape;
    private boolean isProgressShown;
    private ViewGroup videoControlLayout;
    private IjkVideoView videoView;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageView playButton;
    private ImageView fullScreenButton;
    private RelativeLayout adLayout;
    private AntsCamera camera;
    /**
     * Starts true and is kept in step with the voice icon by openSpeaker and closeSpeaker. Every
     * resume path (page select, play, replay) reopens the speaker when it is false.
     */
    private boolean isMuted = true;
    /**
     * Set true in onCreate so only the first onPrepared mutes the player; any later prepare keeps
     * whatever the user chose.
     */
    private boolean isFirstPrepare = false;
    private View videoRelative;
    private View controlLayout;
    private View marginTopView;
    private View completeView;
    private View progressView;
    private View alertVideoView;
    /**
     * Both values are player milliseconds. A total of 0 or less means the duration has not been
     * read yet.
     */
    private int videoTotalLength;
    /**
     * Only moves forward while polling or pausing, because it takes the player position only when
     * that position is at least its current value. Seek, replay and the play-after-end case set it
     * directly instead.
     */
    private int videoCurrentTime;
    private boolean isCompleted = false;
    /**
     * Created with the no-argument Handler at field initialisation, so it posts to the looper of
     * the thread that builds the activity. Message 1000 shows the saved-video toast from the album
     * callback, and the same handler also runs progressUpdater.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                getHelper().showToast(R.string.profile_album_save_video);
            }
        }
    };
    /**
     * Reposts itself every 100 ms until a removeCallbacks call stops it. Each tick it reads the
     * duration while none is known yet, so the label and seek bar max appear once the player
     * reports one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoTotalLength <= 0){
                videoTotalLength = videoView.getDuration();
                // The seek bar works in whole seconds: a duration of 15 500 ms gives a max of 15
                // and a total label of 00:15.
                seekBar.setMax(videoTotalLength / 1000);
                totalTimeView.setText(length2time(videoTotalLength / 1000));
            }

            if (videoView.getCurrentPosition() >= videoCurrentTime) {
                videoCurrentTime = videoView.getCurrentPosition();
            }
            int second = videoCurrentTime / 1000;
            // Reposting happens before setProgress, so the loop keeps going even though the call
            // below fires the seek listener.
            progressHandler.postDelayed(progressUpdater, 100);
            // setProgress triggers ProgressSeekListener.onProgressChanged, which updates the
            // elapsed-time label, so the label follows the bar without extra code here.
            seekBar.setProgress(second);
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Highlights the dot whose index equals the new page position, then starts or pauses the video
     * depending on which page is showing.
     */
    @Override
    public void onPageSelected(int position) {
        AntsLog.d(TAG, "onPageSelected is called, position=" + position);
        if (imageList != null && imageList.size() > 0) {
            for (int i = 0; i < dotViews.size(); i++) {
                if (i == position) {
                    dotViews.get(i).setImageResource(R.drawable.alert_navigation_dot_highlight);
                } else {
                    dotViews.get(i).setImageResource(R.drawable.alert_navigation_dot_normal);
                }
            }
        }

        if (videoView != null && progressView != null) {
            // Page 0 is the video only when videoPath is set; with no video every page is an
            // image, so this branch never runs.
            if (position == 0 && !TextUtils.isEmpty(videoPath)) {
                marginTopView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                completeView.setVisibility(View.INVISIBLE);
                cloudRemindView.setVisibility(View.GONE);
                videoView.start();
                progressHandler.post(progressUpdater);
                playButton.setImageResource(R.drawable.video_pause);
                setVoiceEnabled(true);
                // Plays with sound only if the user had unmuted, and openSpeaker also prepares
                // audio again.
                if (!isMuted) {
                    openSpeaker();
                }
            } else {
                // Leaving the video page disables the voice button, pauses the player, saves the
                // position and stops polling so the seek bar freezes.
                setVoiceEnabled(false);
                marginTopView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                videoView.pause();
                if (videoView.getCurrentPosition() >= videoCurrentTime) {
                    videoCurrentTime = videoView.getCurrentPosition();
                }
                playButton.setImageResource(R.drawable.video_play);
                progressHandler.removeCallbacks(progressUpdater);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * In landscape, Back first returns to portrait; only a Back in portrait leaves the activity.
     */
    @Override
    public void onBackPressed() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Mutes the player and shows the muted icon; the flag lets play paths know not to reopen the
     * speaker.
     */
    private void closeSpeaker() {
        videoView.setMute(true);
        voiceButton.setImageResource(R.drawable.alert_voice_off);
        isMuted = true;
    }

    private void setVoiceEnabled(boolean enabled) {
        voiceButton.setEnabled(enabled);
    }

    /**
     * Asks the helper to prepare audio before unmuting the player, then updates the icon and flag.
     */
    private void openSpeaker() {
        getHelper().prepareAudio(this, true);
        videoView.setMute(false);
        voiceButton.setImageResource(R.drawable.alert_voice_on);
        isMuted = false;
    }

    /**
     * Only works in landscape, where the progress bar overlays the video. Landscape setup sets
     * isProgressShown to true, so the first tap slides the bar down by its own height and the next
     * tap brings it back to 0.
     */
    private void showSeekProgressAnimation() {
        if (!isLandscape) {
            return;
        }
        if (isProgressShown) {
            progressView.animate().setStartDelay(0).translationY(progressView.getHeight()).setInterpolator
                    (new DecelerateInterpolator(3f)).setDuration(500).start();
        } else {
            progressView.animate().setStartDelay(0).translationY(0).setInterpolator(new DecelerateInterpolator(3f)).setDuration(300).start();
        }
        isProgressShown = !isProgressShown;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The video view's id is reset to R.id.videoView in onCreate, so
        // taps on the video land in the first case.
        switch (v.getId()) {
            case R.id.videoView:
                showSeekProgressAnimation();
                break;
            case R.id.alertSave:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageDownloadClick);
                // The current pager index lets the subclass choose between the video and an image.
                downloadVideo(viewPager.getCurrentItem());
                break;
            case R.id.alertShare:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageShareClick);
                shareVideo(viewPager.getCurrentItem());
                break;
            case com.syvolin.cloud.R.id.albumFullScreen:
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageFullScreenClick);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case com.syvolin.cloud.R.id.albumPlay:
                // Toggles play and pause. Pausing saves the position and stops polling; playing
                // clears the end state and both end-of-video overlays.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    if (videoView.getCurrentPosition() >= videoCurrentTime) {
                        videoCurrentTime = videoView.getCurrentPosition();
                    }
                    progressHandler.removeCallbacks(progressUpdater);
                    playButton.setImageResource(R.drawable.video_play);
                } else {
                    isCompleted = false;
                    completeView.setVisibility(View.INVISIBLE);
                    cloudRemindView.setVisibility(View.GONE);
                    // After completion videoCurrentTime equals the total. Because polling only
                    // moves forward, it must reset to 0 here or the bar would stay pinned at the
                    // end.
                    if (videoCurrentTime == videoTotalLength) {
                        videoCurrentTime = 0;
                    }
                    videoView.start();
                    progressHandler.post(progressUpdater);
                    playButton.setImageResource(R.drawable.video_pause);
                    if (!isMuted) {
                        openSpeaker();
                    }
                }
                break;

            case R.id.alertVoice:
                if (isMuted) {
                    openSpeaker();
                } else {
                    closeSpeaker();
                }
                StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageVoiceClick);
                break;

            case R.id.alertEdit:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.TimesLapseEditClick);
                // Reuses the intent this activity was started with, so its extras go to
                // VideoClipActivity along with the new videoInfo.
                Intent intent = getIntent();
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.filePath = videoPath;
                intent.putExtra("videoInfo", videoInfo);
                intent.setClass(this, VideoClipActivity.class);
                startActivity(intent);
                break;

            case R.id.alertDelete:
                deleteVideo();
                break;

            case R.id.ivAdClose:
                // Turns off the alert ad for this device through AdAlertManager and hides the
                // banner at once.
                AdAlertManager.getInstance().disableAlert(DeviceManager.getDeviceManager().getDeviceByUid(getDeviceUid()));
                adLayout.setVisibility(View.INVISIBLE);
                break;

            case R.id.rlAd:
                StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.ALERT_AD_BAR);
                break;

            case R.id.tvCancel:
                // Either button on the cloud reminder marks it as handled, so later completions go
                // straight to the replay view.
                isBuyCloudClicked = true;
                cloudRemindView.setVisibility(View.GONE);
                completeView.setVisibility(View.VISIBLE);
                break;
            case R.id.tvBuyCloud:
                isBuyCloudClicked = true;
                CloudManager.getInstance().openDefaultPurchase();
                StatisticHelper.reportYiEventSuccess(this, YiEvent.DiscoverMessageCloudAdervertise);
                // Hides the reminder after 500 ms on the activity's handler, once the purchase
                // screen has been requested.
                getHandler().postDelayed(() -> {
                    cloudRemindView.setVisibility(View.GONE);
                    completeView.setVisibility(View.VISIBLE);
                }, 500);
                break;
            case R.id.ivAlertFullVideo:
                StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageAllVideosClick);
                // Opens the full recording around this alert's time, either in the cloud or on the
                // live camera.
                jumpToCloudOrCamera(getAlertTime());
                break;

            case R.id.ivAlertReplay:
                // Replay rewinds to 0 and seeks there explicitly before starting, then restarts
                // polling.
                isCompleted = false;
                completeView.setVisibility(View.INVISIBLE);
                videoCurrentTime = 0;
                videoView.seekTo(videoCurrentTime);
                videoView.start();
                progressHandler.post(progressUpdater);
                playButton.setImageResource(R.drawable.video_pause);
                if (!isMuted) {
                    openSpeaker();
                }
                StatisticHelper.reportYiEventSuccess(this, YiEvent.MessageReplayClick);
                break;

            default:
                break;
        }
    }

    /**
     * Re-lays out the screen for the new orientation without recreating the views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    private void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        } else {
            setupViewInPortraitLayout();
        }
    }

    /**
     * Returns 0 when there is no device or the alert time is 0 or less. Otherwise it moves the
     * time earlier by 3000 for isHtwo1 devices and 6000 for isV1 devices, and leaves others
     * unchanged; for example an alert time of 10000 becomes 7000 on an isV1 device.
     */
    private long calcSeekTime(DeviceInfo deviceInfo, long alertTime) {
        if (deviceInfo == null || alertTime <= 0) {
            return 0;
        }
        long seekTime = alertTime;
        if (deviceInfo.isHtwo1()) {
            seekTime = alertTime - 3000;
        } else if (deviceInfo.isV1()) {
            seekTime = alertTime - 6000;
        }
        return seekTime;
    }

    /**
     * Pauses the video while the dialog is up. The left button resumes playback unless it had
     * already completed, and the right button hands off to the subclass's onDialogConfirm.
     */
    protected void showConfirmDialog(int contentResId) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        getHelper().showConfirmDialog(contentResId, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                if (!videoView.isPlaying() && !isCompleted) {
                    videoView.start();
                }
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                onDialogConfirm();
            }
        });
    }

    /**
     * Copies videoPath into the DCIM folder under a name built from the alert time, so the same
     * alert always maps to the same file. If AlbumManager already reports that path as saved, it
     * only shows the saved toast and does not copy.
     */
    protected void saveAlertVideo(long alertTime) {
        String saveLocalDirPath = FileUtils.getDcimPath() + "/";
        File saveLocalDir = new File(saveLocalDirPath);
        if (!saveLocalDir.exists()) {
            saveLocalDir.mkdirs();
        }
        String newPath = saveLocalDirPath + TimeUtils.formatCompactTimestamp(alertTime) + ".mp4";
        if (!AlbumManager.getInstance().isVideoSaved(newPath, false)) {
            boolean result = FileUtils.copyFile(videoPath, newPath);
            if (result) {
                AlbumManager.getInstance().scanMediaFile(getApplicationContext(),
                        newPath);
                AlbumManager.getInstance().deliverPath(newPath, true,
                        new AlbumManager.PathCallback() {

                            @Override
                            public void onPath(String path) {
                                // The path callback sends message 1000 rather than showing the
                                // toast directly, so the toast runs on progressHandler's thread.
                                progressHandler.sendEmptyMessage(1000);
                            }

                        });
                AntsLog.d(TAG, "saveAlertVideo newPath=" + newPath);
                AlbumManager.getInstance().scanMediaFile(getApplicationContext(), newPath);
            } else {
                // A failed copy shows the failure toast and skips both media scans.
                getHelper().showToast(R.string.save_failed);
            }
            AntsLog.d(TAG, "newPath : " + newPath);
        } else {
            getHelper().showToast(R.string.profile_album_save_video);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the first prepare mute the player; see PreparedListener.
        isFirstPrepare = true;
        needTransparent = false;
        MediaUtil.openMediaView(this, 1);
        setContentView(R.layout.activity_alert_video_player);
        setNavigationIcon(R.drawable.ic_back_player);
        setTitleTextColor(getResources().getColor(R.color.white));
        setTitle(getResources().getString(R.string.tab_message));
        setBaseLineTitleBarColor(getResources().getColor(R.color.black));
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        // Keeps the screen on while this activity is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The video page and progress bar are inflated detached. The adapter adds the video page,
        // and the orientation setup attaches the progress bar.
        alertVideoView = getLayoutInflater().inflate(R.layout.alert_ants_video, null);
        progressView = getLayoutInflater().inflate(R.layout.video_progress, null);

        subtitleView = findView(R.id.tvSubtitle);
        viewPager = findViewById(R.id.vpAlertVideoImages);
        voiceButton = findView(R.id.alertVoice);
        ImageView shareButton = findView(R.id.alertShare);
        ImageView saveButton = findView(R.id.alertSave);
        videoRelative = findView(R.id.videoRelative);
        personView = findView(R.id.rlAlertPerson);

        controlLayout = findView(R.id.alertControllLayout);
        videoControlLayout = findView(R.id.videoControllLayout);
        replayLayout = alertVideoView.findViewById(R.id.llAlertReplay);
        fullVideoLayout = alertVideoView.findViewById(R.id.llAlertFullVideo);
        replayButton = alertVideoView.findViewById(R.id.ivAlertReplay);
        fullVideoButton = alertVideoView.findViewById(R.id.ivAlertFullVideo);
        cloudRemindView = alertVideoView.findViewById(R.id.rlCloudRemind);
        cancelButton = alertVideoView.findViewById(R.id.tvCancel);
        buyCloudButton = alertVideoView.findViewById(R.id.tvBuyCloud);
        cancelButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.getPaint().setAntiAlias(true);
        buyCloudButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        buyCloudButton.getPaint().setAntiAlias(true);
        playButton = progressView.findViewById(com.syvolin.cloud.R.id.albumPlay);
        fullScreenButton = progressView.findViewById(com.syvolin.cloud.R.id.albumFullScreen);
        ImageView closeAdButton = findViewById(R.id.ivAdClose);
        Button understandButton = findViewById(R.id.btUnderstandProduct);
        playTimeView = progressView.findViewById(com.syvolin.cloud.R.id.videoPlayTime);
        totalTimeView = progressView.findViewById(com.syvolin.cloud.R.id.videoTotalTime);
        seekBar = progressView.findViewById(com.syvolin.cloud.R.id.videoSeekBar);

        marginTopView = findView(R.id.vMarginTop);
        editButton = findView(R.id.alertEdit);
        deleteButton = findView(R.id.alertDelete);

        dotsLayout = findView(R.id.llNavigationDots);
        completeView = alertVideoView.findViewById(R.id.rlAlertVideoComplete);
        adLayout = findViewById(R.id.rlAd);
        videoView = alertVideoView.findViewById(R.id.antsVideoView);
        // Gives the video view the id that onClick switches on, so taps on the video toggle the
        // landscape progress bar.
        videoView.setId(R.id.videoView);
        videoView.setOnClickListener(this);
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());
        adLayout.setOnClickListener(this);
        understandButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        fullVideoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        buyCloudButton.setOnClickListener(this);
        closeAdButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener());
        buyCloudButton = alertVideoView.findViewById(R.id.tvBuyCloud);
        buyCloudButton.setOnClickListener(this);

        faceListLayout = findView(R.id.facelist);

        slideLock = findView(R.id.slideLock);
        e911Tip = findView(R.id.tvE911Tip);
        e911RegisterTip = findView(R.id.tvE911RegisterTip);
        e911SuccessTip = findView(R.id.tvE911SuccessTip);

        // Must set videoPath, imageList and touchImageViews before the adapter below reads them in
        // getCount and instantiateItem.
        initData();

        pagerAdapter = new AlertPagerAdapter();
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(0);
        // With no video path the player is never given a source and the voice button is hidden.
        if (!TextUtils.isEmpty(videoPath)) {
            videoView.setVideoPath(videoPath);
            videoView.requestFocus();
        } else {
            voiceButton.setVisibility(View.GONE);
        }
        // Polling starts before the player is prepared, so the duration is picked up lazily on a
        // later tick.
        progressHandler.post(progressUpdater);
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(getDeviceUid());
        // Without a known device there is nothing to jump to or refresh, so the screen closes
        // right after setup.
        if (deviceInfo == null) {
            finish();
            return;
        }
        // Connects to the device's camera and requests its device info. A success stores the
        // signal level and may refresh the ad banner; an error is only logged.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        camera.getCommandHelper()
                .getDeviceInfo(new CameraCommandHelper
                        .OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp tSMsgAVIoctrlDeviceInfoResp) {
                        AntsLog.d(TAG, "get device info return success.");
                        onDeviceInfoResp(tSMsgAVIoctrlDeviceInfoResp);
                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d(TAG, "get device info return error:" + error);
                    }
                });
        StatisticHelper.reportClickEvent(this, StatisticHelper.ClickEvent.WATCH_ALERT_VIDEO);
        // Styles the emergency tip with a rounded border, centred text and uneven side padding in
        // dp.
        e911Tip.setText(R.string.smart_service_connect_noonlight);
        e911Tip.setBackgroundResource(R.drawable.bg_round_corners_stroke);
        e911Tip.setGravity(Gravity.CENTER);
        e911Tip.setPadding(ScreenUtils.dpToPx(20.0F), 0, ScreenUtils.dpToPx(50.0F), 0);
    }

    /**
     * Chooses where the full recording opens. With an active cloud plan it opens
     * CloudVideoActivity at the shifted seek time. With an online camera it goes to live view, and
     * with an offline camera it shows a no-connection message.
     */
    private void jumpToCloudOrCamera(long alertTime) {
        OrderInfo2 cloudServicesInfo = CloudManager.getInstance().getDeviceCloudInfo(this.deviceInfo.uid);
        // A missing order info counts as no cloud service.
        boolean cloudServicesState = cloudServicesInfo != null && cloudServicesInfo.isInService();
        AntsLog.d(TAG, "cloudServicesState=" + cloudServicesState);
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            if (cloudServicesState) {
                final long seekTime = calcSeekTime(this.deviceInfo, alertTime);
                Intent intent = new Intent(this, CloudVideoActivity.class);
                intent.putExtra("uid", this.deviceInfo.uid);
                intent.putExtra("chooseDeviceNickname", this.deviceInfo.nickName);
                intent.putExtra("CLOUD_SEEK_TIME", seekTime);
                intent.putExtra("is_need_pin_code", true);
                AntsLog.d(TAG, "seekTime = " + seekTime);
                startActivity(intent);
                StatisticHelper.reportResultEventText(this, "EnterCloud", "UserpageCloud");
            } else {
                if (this.deviceInfo.isOnline) {
                    // jump to live streaming
                    boolean fromPlayer = getIntent().getBooleanExtra("fromPlayer", false);
                    long seekTime = calcSeekTime(this.deviceInfo, alertTime);
                    // When the screen was opened from the player, it returns the uid and shifted
                    // time as a result and closes instead of stacking a new PlayerActivity.
                    if (fromPlayer) {
                        Intent intent = new Intent();
                        intent.putExtra("uid", this.deviceInfo.uid);
                        intent.putExtra("alert_time", seekTime);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        AntsLog.d(TAG, "Jump  to camera:" + getDeviceUid() + ", at time:"
                                + DateUtil.formatToNormalStyle(alertTime));
                        Intent intent = new Intent(this, PlayerActivity.class);
                        intent.putExtra("uid", this.deviceInfo.uid);
                        intent.putExtra("alert_time", seekTime);
                        startActivity(intent);
                    }
                } else {
                    AntsLog.d(TAG, "device is offline");
                    getHelper().showMessage(R.string.camera_hint_noConnection);
                }
            }
        } else {
            getHelper().showToast(R.string.others_noDevice);
        }
    }

    protected void shareFile(String path) {
        Uri uri = FileUriUtil.getFileUri(this, new File(path));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        startActivity(intent);
    }

    /**
     * Switches to fullscreen black, hides the ads, title and bottom controls, and sizes the video
     * box to 16:9. Here screenWidth is used as the vertical extent and screenHeight as the
     * horizontal one.
     */
    protected void setupViewInLandscapeLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.black);
        isLandscape = true;
        isProgressShown = true;
        adLayout.setVisibility(View.GONE);
        hideTitleBar(true);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen2);
        controlLayout.setVisibility(View.GONE);

        // For example, with screenWidth 1080 and screenHeight 2340, the height is min(1316, 1080)
        // = 1080 and the width is 1920. The top margin is 0 and the left margin is (2340 - 1920) /
        // 2 = 210.
        int videoViewHeight = Math.min(ScreenUtils.screenHeight * 9 / 16, ScreenUtils.screenWidth);
        int videoViewWidth = videoViewHeight * 16 / 9;
        int marginTop = (ScreenUtils.screenWidth - videoViewHeight) / 2;
        int marginLeft = (ScreenUtils.screenHeight - videoViewWidth) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoViewWidth, videoViewHeight);
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        videoRelative.setLayoutParams(params);

        // A view can have only one parent, so the progress bar is detached before it is re-added;
        // otherwise addView would throw.
        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
        progressView.setBackgroundResource(R.color.black30);
        dotsLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // In landscape the bar overlays the bottom of the video on a 30% black background.
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) videoRelative).addView(progressView, progressParams);

        // Replay and full-video buttons each take half the video width so they sit side by side.
        replayLayout.setLayoutParams(new LinearLayout.LayoutParams(videoViewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
        fullVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(videoViewWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Restores the window, title and controls and sizes the video to full width at 16:9; for
     * example a width of 1080 gives a height of 607. The landscape margins are cleared.
     */
    protected void setupViewInPortraitLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackground(R.color.videoview_bg);
        isLandscape = false;
        isProgressShown = false;
        hideTitleBar(false);
        controlLayout.setVisibility(View.VISIBLE);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen);
        ViewGroup.LayoutParams layoutParams = videoRelative.getLayoutParams();
        layoutParams.width = ScreenUtils.screenWidth;
        layoutParams.height = ScreenUtils.screenWidth * 9 / 16;
        ((RelativeLayout.LayoutParams) layoutParams).topMargin = 0;
        ((RelativeLayout.LayoutParams) layoutParams).leftMargin = 0;
        videoRelative.setLayoutParams(layoutParams);
        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
        progressView.setBackgroundResource(R.color.transparent);
        dotsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // In portrait the bar sits below the video inside the control area, not over it.
        progressParams.addRule(RelativeLayout.BELOW, videoRelative.getId());
        videoControlLayout.addView(progressView, progressParams);
        // With no video the bar stays hidden even after it is reattached.
        if (TextUtils.isEmpty(videoPath)) {
            progressView.setVisibility(View.GONE);
        }
        replayLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
        fullVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * After 100 ms it seeks to the saved position and starts, then pauses 100 ms later. This shows
     * the frame at the saved position while leaving the player paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        doInUI(new Runnable() {
            @Override
            public void run() {
                videoView.seekTo(videoCurrentTime);
                videoView.start();
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        videoView.pause();
                    }
                }, 100);
            }
        }, 100);
        AntsLog.d(TAG, "onRestart mVideoCurrentTime = " + videoCurrentTime);
    }

    /**
     * Stops polling before releasing the player so no tick reads a released view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeCallbacks(progressUpdater);
        videoView.releasePlayer();
    }

    /**
     * Only acts when playing. It saves the position, shows the play icon and stops polling, so
     * onRestart can seek back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            if (videoView.getCurrentPosition() >= videoCurrentTime) {
                videoCurrentTime = videoView.getCurrentPosition();
            }
            playButton.setImageResource(R.drawable.video_play);
            progressHandler.removeCallbacks(progressUpdater);
        }
        AntsLog.d(TAG, "onPause mVideoCurrentTime = " + videoCurrentTime);
    }

    /**
     * Called once from onCreate before the adapter is built; it must fill the video path and image
     * views.
     */
    protected abstract void initData();

    /**
     * Index is the current pager item at the moment of the tap.
     */
    protected abstract void shareVideo(int index);

    protected abstract void downloadVideo(int index);

    protected abstract void deleteVideo();

    protected abstract void onDialogConfirm();

    /**
     * Used to look up the device in onCreate and when the ad is closed; if no device matches,
     * onCreate finishes the activity.
     */
    protected abstract String getDeviceUid();

    /**
     * Time passed to jumpToCloudOrCamera when the full-video button is tapped.
     */
    protected abstract long getAlertTime();

    /**
     * Shows the banner only when AdAlertManager allows it for this device and the configured
     * picture path is non-empty and points to an existing regular file; otherwise the banner is
     * hidden.
     */
    private void refreshAdBanner() {
        boolean showAd = AdAlertManager.getInstance().shouldShowAlert(deviceInfo);
        File file = new File(ConfigStore.getAdsAlertPic());
        boolean isFileReady = !TextUtils.isEmpty(ConfigStore.getAdsAlertPic()) && file.exists() && file.isFile();
        AntsLog.d(TAG, "getAdsAlertPicPath=" + ConfigStore.getAdsAlertPic());
        if (showAd && isFileReady) {
            adLayout.setBackgroundDrawable(Drawable.createFromPath(ConfigStore.getAdsAlertPic()));
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onCreate never applies an orientation itself, so the first layout comes from here and is
     * redone on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyOrientation(getResources().getConfiguration());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
    }

    /**
     * Re-applies the current orientation's layout whenever the system UI visibility changes,
     * whatever the navigation flag is.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            applyOrientation(getResources().getConfiguration());
        } else {
            applyOrientation(getResources().getConfiguration());
        }
    }

    /**
     * Copies the card status from the camera response into the device's signal level. The ad
     * banner is refreshed only in the China region.
     */
    private void onDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp devInfo) {
        deviceInfo.signalLevel = devInfo.tfstat;
        if (RegionManager.isChina()) {
            refreshAdBanner();
        }
    }

    // Formats a length in seconds as mm:ss
    private String length2time(long seconds) {
        long minute = seconds / 60;
        long second = seconds % 60;
        // Minutes wrap at 60, so 3725 seconds gives 62 minutes and prints as 02:05.
        return String.format("%02d:%02d", minute % 60, second);
    }

    /**
     * When videoPath is set, page 0 is the video page and page n is image n - 1. Without a video,
     * pages map straight onto touchImageViews.
     */
    private final class AlertPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object rootView) {
            container.removeView((View) rootView);
        }

        @Override
        public int getCount() {
            int count = 0;
            if (!TextUtils.isEmpty(videoPath)) {
                count = 1;
            }
            if (imageList != null && imageList.size() > 0) {
                count += imageList.size();
            }
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AntsLog.d(TAG, "position=" + position);
            if (TextUtils.isEmpty(videoPath)) {
                // The same view objects are reused across instantiations, so a view is added only
                // when it has no parent yet.
                if (touchImageViews.get(position).getParent() == null) {
                    container.addView(touchImageViews.get(position));
                }
                return touchImageViews.get(position);
            }
            if (position == 0) {
                if (alertVideoView.getParent() == null) {
                    container.addView(alertVideoView);
                }
                return alertVideoView;
            }
            position--;
            if (touchImageViews.get(position).getParent() == null) {
                container.addView(touchImageViews.get(position));
            }
            return touchImageViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * On completion it stops polling and pins the position at the total, which the play button
     * checks to restart from 0. It then shows either the replay view or the cloud reminder.
     */
    private final class CompletionListener implements IMediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            isCompleted = true;
            playButton.setImageResource(R.drawable.video_play);
            progressHandler.removeCallbacks(progressUpdater);
            if (videoTotalLength > 0) {
                videoCurrentTime = videoTotalLength;
                seekBar.setProgress(videoTotalLength / 1000);
            }
            OrderInfo2 cloudServicesInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
            boolean cloudServicesState = cloudServicesInfo != null && cloudServicesInfo.isInService();
            // The reminder appears only when the device has no active cloud plan and the user has
            // not yet answered it.
            if (cloudServicesState || isBuyCloudClicked) {
                completeView.setVisibility(View.VISIBLE);
                cloudRemindView.setVisibility(View.GONE);
            } else {
                cloudRemindView.setVisibility(View.VISIBLE);
                completeView.setVisibility(View.GONE);
            }
            AntsLog.d(TAG, "video play completion mVideoTotalLength : " + videoTotalLength);
        }
    }

    /**
     * Picks the error text from the file's state. With no path, or a path whose file exists, it
     * reports that the video cannot play. With a path whose file is gone, it reports the video as
     * deleted and removes it from the album.
     */
    private final class ErrorListener implements IMediaPlayer.OnErrorListener {

        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            int msgId;
            if (TextUtils.isEmpty(videoPath) || (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists())) {
                msgId = R.string.timelapse_hint_cannotPlay;
            } else {
                msgId = R.string.cloud_videoDeleted;
                AlbumManager.getInstance().deleteVideos(videoPath, false);
            }
            getHelper().showAlertDialog(msgId, new OnDialogButtonClickListener() {
                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    finish();
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }
            });
            // Returning true marks the error as handled. The right dialog button closes the
            // activity, and the left one does nothing.
            return true;
        }
    }

    /**
     * Mutes on the first prepare only, then always starts playback, so the video plays on its own
     * once ready.
     */
    private final class PreparedListener implements IMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (isFirstPrepare) {
                isFirstPrepare = false;
                closeSpeaker();
            }
            videoView.start();
        }
    }

    /**
     * Seek bar progress is in seconds while the player works in milliseconds.
     */
    private final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            playTimeView.setText(length2time(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops polling while the user drags so the ticks don't move the thumb under their
            // finger.
            progressHandler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts seconds to milliseconds, for example progress 12 seeks to 12000. Progress 0
            // seeks to 1 instead of 0.
            videoCurrentTime = seekBar.getProgress() * 1000;
            if (seekBar.getProgress() == 0) {
                videoCurrentTime = 1;
            }
            videoView.seekTo(videoCurrentTime);
            // Polling restarts only if the player is still playing; a paused video stays paused at
            // the new position.
            if (videoView.isPlaying()) {
                videoView.start();
                progressHandler.post(progressUpdater);
            }
        }
    }
}
