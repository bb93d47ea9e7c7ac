package com.dorvania.yicamera.fragment;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkMonitoringActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.FloatWindowUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.tutk.IOTC.AVFrame;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;
import jni.AecRecorder;
import java.util.ArrayList;
import java.util.Date;

/**
 * Player screen for one camera: live view, playback seeking along the history bar, talk, listen,
 * snapshots, recording and the floating window. It implements the camera, seek-bar, player and
 * sensor callbacks itself.
 */
public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener,
        AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {
    private TextView timeHalfText;
    protected RelativeLayout contentLayout;
    private CameraHistorySeekBarOrigin historySeekBar;
    private long seekTimestamp;
    private ImageButton btnSnapshot;
    protected boolean isLandscape;
    private AVFrame frame;
    private View horizontalTitleBar;
    protected PhotoViewController cameraSettingsHelper;
    private ImageButton btnPlay;
    private ImageButton btnMute;
    private TextView progressTimeText;
    private PermissionHelper permissionHelper;
    private ImageButton voiceButton;
    protected View buttonsWrap;
    private View seekBarInnerLayout;
    private ImageButton btnFullscreen;
    private ImageButton recordButton;
    private LinearLayout batteryHintLayout;
    private ImageView ivPlayState;
    protected ImageView loadingImage;
    private View noSdCardInfoView;
    private ImageButton btnSnapPanorama;
    protected ImageButton btnLight;
    private LinearLayout bottomBar;
    private ImageButton btnCapture;
    private int displayMode;
    private ImageButton fullscreenButton;
    private ImageButton btnPtzDown;
    private ImageButton btnPlaybackPause;
    private ImageButton btnPlaybackStop;
    private TextView hintText2;
    private String deviceUid;
    private PopupWindow extraPopup;
    private String cameraName;
    private View seekTipLayout;
    protected AVFrame lastAvFrame;
    private ImageView ivSpeedIcon;
    private TextView seekText;
    private AecRecorder audioRecorder;
    private ImageView ivZoomIcon;
    protected AntsVideoPlayer3 videoPlayer;
    public boolean isResumed;
    private AntsAudioPlayer audioPlayer;
    protected AntsCamera camera;
    private TextView elapsedTimeText;
    private TextView qualityTextView;
    protected RelativeLayout contentLayout2;
    private RelativeLayout overlayLayout;
    private TextView modeTextView;
    private AntsVideoPlayer3 secondaryPlayer;
    private View guideView;
    private View networkMonitorLayout;
    private PopupWindow configPopup;
    private long lastPlayTime;
    private TextView btnSpeedDown;
    private boolean configChangedFlag;
    protected String cameraUid;
    protected DeviceInfo deviceInfo;
    private int connectFailCount;
    private int playState = 0;
    private boolean isListening = false;
    private boolean isLocked2 = false;
    private boolean hasStarted = false;
    private boolean isActive2 = true;
    protected boolean isLive = true;
    private boolean hasAlertTime = false;
    private boolean isDragging = false;
    private boolean hasLastFrame = false;
    private boolean isLocked = false;
    private int playSpeed = 1;
    private boolean allowLandscape = false;
    private boolean isHighlightShown = false;
    private boolean isAlarmShown = false;
    private double zoomScale = 0.0;
    SensorManager sensorManager = null;
    private boolean isDeviceUtc = false;
    private long lastTouchTime = 0;
    private long lastSpeakTime = 0;
    private boolean isFirstFrame = true;
    private boolean isErrorShown = false;
    private String[] recordPermissions = new String[]{
        Manifest.permission.RECORD_AUDIO
    };
    private String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private boolean isAudioOn = true;
    private boolean isFirstLaunch = true;
    protected boolean isBackground = false;
    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };
    private long lastFrameTime = 0;
    private int reconnectCount = 0;
    /**
     * Removes any pending retry before disconnecting, so a queued retry cannot reconnect after the
     * timeout has already reported failure with codes -3003 and -1000.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info("CameraPlayerFragment", "connect timed out ");
            getHandler().removeCallbacks(retryTask);
            camera.disconnect();
            handleConnectError(-3003, -1000);
        }
    };
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            refreshPasswordAndConnect(true);
        }
    };
    private int frameCounter = 0;
    private AVFrame cachedFrame = null;
    private ArrayList<CameraHistorySeekBarOrigin.Event> historyEvents = new ArrayList<>();
    private Runnable freezeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            freezeCheck();
        }
    };
    private long startTime = new Date().getTime();
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            seekPlayback(seekTimestamp);
        }
    };
    /**
     * -1 means no value has been set yet.
     */
    private long connectStartTime = -1;
    Runnable autoRefreshRunnable;

    protected void showHorizontalTitleBar() {
        horizontalTitleBar.animate().translationY(0)
                .setStartDelay(0)
                .setInterpolator(new DecelerateInterpolator(3f)).setDuration(500L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (lastAvFrame != null) {
                    // The frame timestamp is multiplied by 1000 so it is in the same millisecond
                    // units as the seek bar progress, which is compared against Date milliseconds
                    // elsewhere.
                    onProgressChanged(lastAvFrame.getTimeStamp()*1000l, false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    protected void hideAllControls() {
        hideHorizontalTitleBar();
        hideBottomControls();
    }

    protected void showAllControls() {
        showHorizontalTitleBar();
        updateContentVisibility();
    }

    protected void updateContentVisibility() {
        if (deviceInfo.isSdcardSupported()) {
            // The content layout is visible only when every listed condition holds. Otherwise it
            // is INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (allowLandscape && isLandscape && !isLocked && deviceInfo.isOnline() && deviceInfo.isStreamingDevice() && deviceInfo.isSdcardSupported()) {
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.INVISIBLE);
            }
            animateSlide(contentLayout, false, 0);
        }
        animateSlide(buttonsWrap, true, 0);
    }

    protected void setSeekBarInnerShown(boolean shown) {
        if (shown) {
            animateSlide(seekBarInnerLayout, false, ScreenUtils.dpToPx(70));
        } else {
            animateSlide(seekBarInnerLayout, false, 0);
        }
        isAlarmShown = shown;
    }

    public void showHintTextTemporarily() {
        // The hide is scheduled only when the hint was not already visible, so repeated taps
        // within the second do not queue extra hide callbacks.
        if (hintText2.getVisibility() != View.VISIBLE) {
            hintText2.setVisibility(View.VISIBLE);
            doInUI(new Runnable() {
                @Override
                public void run() {
                    hideHintText();
                }
            }, 1000L);
        }
    }

    public void showHintPopup(View anchor, String content, boolean isShow, String key) {
        // The key is stored as shown before the popup appears, so the hint counts as seen even if
        // the popup is dismissed at once. An empty or null key skips this.
        if (!TextUtils.isEmpty(key)) {
            PreferenceManager.getInstance().putBoolean(key, true);
        }

        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_camera_player_hinttext_pop, null);
        TextView text = inflate.findViewById(R.id.textView);
        ImageView close = inflate.findViewById(R.id.iv_close);
        extraPopup = new PopupWindow(inflate);
        extraPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        extraPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setText(content);
        if (isShow) {
            close.setVisibility(View.VISIBLE);
        }

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // The content is measured with UNSPECIFIED specs to get its natural height before it is
        // shown, which the y offset below needs.
        inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // y = anchor top - popup height - anchor height. For example, an anchor at 800 px with a
        // 120 px popup and a 60 px anchor places the popup at y = 620.
        final int y = location[1] - extraPopup.getContentView().getMeasuredHeight() - anchor.getMeasuredHeight();
        extraPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], y);
        extraPopup.setTouchable(true);
        extraPopup.setFocusable(true);
        extraPopup.setOutsideTouchable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extraPopup != null) {
                    extraPopup.dismiss();
                }
                PreferenceManager.getInstance().putBoolean("FRIST_SET_CAMERA_PLAYER_NOT_SMOOTH", true);
            }
        });
        // Auto-dismiss after 5 seconds. Any exception from a late dismiss is caught, so this
        // delayed task cannot crash the UI thread.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (extraPopup != null) {
                        extraPopup.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
    }

    public boolean isPlaybackState() {
        // Only playState 6 counts as playback.
        return playState == 6;
    }

    public boolean isRecording()
    {
        return MP4Recorder.getInstance().isEncoding();
    }

    public void setLoadingVisible(int visible) {
        // The loading image's drawable must be an AnimationDrawable, or this cast throws. A value
        // above 0 shows and starts the animation; 0 or below hides and stops it.
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage.getDrawable();
        if (visible > 0) {
            loadingImage.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            loadingImage.setVisibility(View.GONE);
            frameAnimation.stop();
        }
    }



    @Override
    public void onScaleStats(int scaleStats) {
        StatisticHelper.reportZoomInOut(getContext(), scaleStats);
    }

    @Override
    public void onDragStateChanged(boolean isStartDrag) {
        isDragging = isStartDrag;
    }

    @Override
    public void onProgressStopped(long progress) {
        AntsLog.d("CameraPlayerFragment", "onProgressChanged");
        startTime = new Date().getTime();
        seekTipLayout.setVisibility(View.GONE);
        // 2592000000 ms = 30 × 24 × 3600 × 1000, which is 30 days. A stop point older than that,
        // or an empty history list, resets the label to now instead of seeking.
        if (startTime - progress > 2592000000L || historyEvents.size() == 0) {
            updateProgressLabel(startTime);
            // Only tfstat 5 disables the seek bar and shows the no-card view. Its hint is hidden
            // again after 1.5 seconds.
            if (camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat == 5) {
                noSdCardInfoView.setVisibility(View.VISIBLE);
                historySeekBar.setEnabled(false);
                if (configPopup != null) {
                    configPopup.dismiss();
                }
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        hidePlayerHint();
                    }
                }, 1500L);
            }
        } else {
            seekTimestamp = progress;
            hasLastFrame = true;
            // Debounce: each stop cancels the pending seek and re-posts it, so only the last stop
            // within one second reaches seekPlayback.
            this.uiHandler.removeCallbacks(seekRunnable);
            this.uiHandler.postDelayed(seekRunnable, 1000);
            // cameraSettingsHelper is set only when the host activity implements
            // PhotoViewController, so it may be null here.
            if (cameraSettingsHelper !=null){
                cameraSettingsHelper.seekTo(progress);
            }
        }
    }


    public void exitHalfScreen() {
        // Playback speed is reset to 1 before leaving, so a non-normal speed set on the device
        // does not outlive this screen.
        if (!isLive && playSpeed != 1) {
            setPlaySpeed(1, false);
        }
        // The host's own launch intent is returned as the result with RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
        getActivity().onBackPressed();
    }

    @Override
    public void onProgressChanged(long progress, boolean isSeekProgressNotify) {
        AntsLog.d("CameraPlayerFragment", "onProgressChanging");
        String curCameraName;
        if (isLive) {
            curCameraName = deviceUid;
        } else {
            curCameraName = cameraName;
        }
        String time = TimeUtils.formatTime(progress);
        timeHalfText.setText(curCameraName + " | " + time);
        if (!isHighlightShown) {
            progressTimeText.setText(curCameraName + " | " + time);
        }
        if (isSeekProgressNotify) {
            connectStartTime = progress;
            if (connectStartTime != -1) {
                seekTipLayout.setVisibility(View.VISIBLE);
                seekText.setText(time);
                if (connectStartTime < progress) {
                    ivSpeedIcon.setImageResource(R.drawable.ic_hf_zuo_nor);
                } else if (connectStartTime > progress) {
                    ivZoomIcon.setImageResource(R.drawable.ic_hf_you_nor);
                }
            }
        }
    }


    protected void disableControls() {
        voiceButton.setEnabled(false);
        btnFullscreen.setEnabled(false);
        recordButton.setEnabled(false);
        btnMute.setEnabled(false);
        btnPlay.setEnabled(false);
        btnPlaybackPause.setEnabled(false);
        btnPlaybackStop.setEnabled(false);
        btnSnapshot.setEnabled(false);
        btnLight.setEnabled(false);
        fullscreenButton.setEnabled(false);
        btnPtzDown.setEnabled(false);
        btnCapture.setEnabled(false);
        btnSnapPanorama.setEnabled(false);
        qualityTextView.setEnabled(false);
        modeTextView.setEnabled(false);
        ivPlayState.setEnabled(false);
        setSeekBarEnabled(false);
    }

    protected void saveSnapshot(final String path) {
        showSnapshotTip(getContext(), path, false);
        AlbumManager.getInstance().saveToAlbum(path, false, new AlbumManager.SaveCallback() {
            @Override
            public void onSaved(String savedPath) {
                // fall back to the original file when no new path is returned
                if (TextUtils.isEmpty(savedPath)) {
                    savedPath = path;
                }
                // The result message is sent only while the fragment is resumed. The album manager
                // is released whether or not it is sent.
                if (isResumed) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(10001, savedPath));
                }
                AlbumManager.getInstance().release();
            }
        });
    }

    public void onPauseCamera() {
        if (RegionFlags.isLegacy && !UserManager.getInstance().getUserInfo().isLoggedIn()) {
            getHandler().removeCallbacks(checkStatusRunnable);
        }
        // The order matters. Sensor and recording are stopped first, then pending retry and
        // timeout tasks are removed so that no reconnect starts while the screen is paused.
        sensorManager.unregisterListener(this);
        isResumed = false;
        stopRecording(true);
        dismissSettingPopups();
        getHandler().removeCallbacks(retryTask);
        getHandler().removeCallbacks(connectTimeoutTask);
        if(lastAvFrame != null && isActive2)
        {
            releaseLastFrame();
        }
        // While the floating window is showing, the stream keeps going in the secondary player and
        // only talk is stopped. Otherwise the camera itself is paused.
        if (SuspendPlayerWindow.isShowing()) {
            stopVoiceTalk(false);
            secondaryPlayer.resume();
            loadPreviewBitmap();
        } else {
            stopVoiceTalk(true);
            innerPauseCamera();
        }
        noSdCardInfoView.setVisibility(View.GONE);
        hideHintText();
        doInUI(new Runnable() {
            @Override
            public void run() {
                // The pause is posted to the UI thread instead of being called inline.
                videoPlayer.pause();
            }
        });
        stopAudioPlayback();

        // Watch time is reported only when lastPlayTime holds a real start time, not -1.
        if (lastPlayTime != -1) {
            long playTime = System.currentTimeMillis() - lastPlayTime;
            StatisticHelper.reportCameraWatchDuration(getContext(), deviceInfo.deviceModel, playTime);
            if (videoPlayer != null && videoPlayer.getHasSensorScrolled()) {
                StatisticHelper.reportSensorScrolled(getContext(), (int) playTime);
            }
        }
        if (camera != null) {
            camera.stopSpeaking();
        }
        cancelPendingTask();
    }



    public void handleBackPress() {
        // With FORCE_LANDSCAPE, back leaves the activity. Otherwise back only rotates to portrait,
        // and does nothing while isLocked2 is set.
        if (getArguments().getBoolean("FORCE_LANDSCAPE", false)) {
            getActivity().onBackPressed();
        } else {
            if (!isLocked2) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001: on OK the password is updated only if it differs. Any other result
        // finishes the host activity.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (!camera.isSamePasswrod(deviceInfo.thumbnailUrl)) {
                    camera.updatePassword(deviceInfo.thumbnailUrl);
                }
            } else {
                getActivity().finish();
            }
        } else if (requestCode == 1002) {
            if (data != null) {
                long alertTime = data.getLongExtra("alert_time", -1);
                // -1 is the default used when the extra is absent, and it means no alert time was
                // returned.
                if (alertTime != -1) {
                    long alertTimeMillis = TimeUtils.fromDeviceTime(alertTime, isDeviceUtc);
                    // When landscape is allowed, playback switches to the alert time at once.
                    // Otherwise only hasAlertTime is recorded for later.
                    if (allowLandscape) {
                        isLive = false;
                        camera.setStartPlayTime(alertTimeMillis);
                    } else {
                        hasAlertTime = true;
                    }
                }

            }
        }else if(requestCode == 2021)
        {
            // Request 2021 returns from the overlay permission screen. The permission is checked
            // again because the user may have left it off.
            if(FloatWindowUtil.isFloatWindowAllowed(getContext()))
            {
                if(uiHandler != null) {
                    uiHandler.sendEmptyMessage(10010);
                }
            }else
            {
                getHelper().showToast(R.string.others_authority_suspendWindow_noAuthority);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        permissionHelper = PermissionHelper.forActivity(activity);
        if (activity instanceof PhotoViewController) {
            cameraSettingsHelper = (PhotoViewController) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTalk:
            case R.id.btnTalk2:
                if (permissionHelper.hasAll(recordPermissions)) {
                    StatisticHelper.reportCallMode(getContext(), StatisticHelper.CallMode.PHONE);

                    // isErrorShown blocks further talk taps while Mstar AEC verification is
                    // pending. It is set before the command and cleared in both the result and
                    // error callbacks.
                    if (isErrorShown) {
                        getHelper().showToast(R.string.cameraSetting_basic_audioMode_certificating);
                        break;
                    }
                    if (isLocked == false)
                    {
                        if(deviceInfo.isMstarAecSupported() && audioPlayer != null) {

                            if(camera!=null && isFirstFrame) {
                                audioRecorder = new AecRecorder();
                                audioRecorder.open(8000, 1, 0, 2000, 15);
                                audioRecorder.start3();
                                audioPlayer.setAudioProcess(audioRecorder);
                                ((AntsCameraTnp) camera).setAudioProcess(audioRecorder);
                                isErrorShown = true;

                                camera.getCommandHelper().doVerityMstarAec(audioRecorder, new CameraCommandHelper.OnCommandResponse<Integer>() {
                                    @Override
                                    public void onResult(Integer result) {
                                        // On Mstar devices, talk starts only after verification
                                        // succeeds, not on the tap itself.
                                        startVoiceTalk();
                                        isErrorShown = false;
                                        audioPlayer.startMstarAudioWrite(new AntsAudioPlayer.OnCommandResponse<Integer>() {
                                            @Override
                                            public void onResult(Integer result) {
                                            }

                                            @Override
                                            public void onError(int errCode) {
                                                isErrorShown = false;

                                            }
                                        });
                                        lastTouchTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onError(int errCode) {
                                        isErrorShown = false;
                                        getHelper().showToast(R.string.cameraSetting_basic_audioMode_certificatingFailed);
                                    }
                                });
                            }
                        }
                        // Devices without Mstar AEC start talk immediately.
                        if(!deviceInfo.isMstarAecSupported()) {
                            startVoiceTalk();
                            lastTouchTime = System.currentTimeMillis();
                        }
                    } else
                    {
                        stopVoiceTalk(true);
                        // The reported hands-free duration is stop time minus the time talk
                        // started (lastTouchTime).
                        lastSpeakTime = System.currentTimeMillis();
                        StatisticHelper.reportHandFreeModeTime(getContext(), lastSpeakTime - lastTouchTime);
                    }
                } else {

                    // The permission result comes back with request code 108.
                    permissionHelper.requestPermissions(getContext(), 108, null, recordPermissions);
                }
                break;
            case R.id.btnQuitFullScreen:
                handleBackPress();
                configChangedFlag = true;
                break;
            case R.id.btnSnapshot:
            case R.id.btnSnapshot2:
                // On API 28 and below, snapshots need the storage permissions. From API 29 the
                // snapshot goes ahead without checking them.
                if (Build.VERSION.SDK_INT <= 28) {
                    if (PermissionHelper.checkPermissions(getContext(), storagePermissions)) {
                        takeSnapshot();
                        StatisticHelper.reportClick(getActivity(), StatisticHelper.ClickEvent.PRINT_SCREEN);
                    } else {
                        getHelper().showToast(R.string.others_authority_sd);
                    }
                } else {
                    takeSnapshot();
                    StatisticHelper.reportClick(getActivity(), StatisticHelper.ClickEvent.PRINT_SCREEN);
                }
                break;
            case R.id.btnRecord:
            case R.id.btnRecord2:
                if (Build.VERSION.SDK_INT <= 28) {
                    if (PermissionHelper.checkPermissions(getContext(), storagePermissions)) {
                        startRecording();
                    } else {
                        getHelper().showToast(R.string.others_authority_sd);
                    }
                } else {
                    startRecording();
                }
                break;
            case R.id.btnFullScreen:
                StatisticHelper.reportCameraViewConfigChanged(getActivity());
                setLandscape();
                configChangedFlag = true;
                break;
            case R.id.btnQuitHalf:
                exitHalfScreen();
                break;
            case R.id.btnGoLive:
            case R.id.btnGoLive2:
                // Going live, quality, settings and speed changes are blocked while recording; a
                // short hint is shown instead.
                if (!isRecording()) {
                    goLive();
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.btnListen:
            case R.id.btnListen2:
                if (!isListening) {
                    startListening();
                } else {
                    stopListening();
                }
                break;
            case R.id.rlResolutionPortrait:
            case R.id.rlResolutionLandscape:
                if (!isRecording()) {
                    showQualityPopup(v, v == modeTextView ? 1 : 0);
                } else {
                    showHintTextTemporarily();

                }
                break;
            case R.id.btnCameraSetting:
                if (!isRecording()) {
                    Intent intent = new Intent(getActivity(), CameraSettingActivity.class);
                    intent.putExtra("uid", cameraUid);
                    startActivity(intent);
                    dismissPopups();
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.networkMonitorText:
                // Opening the monitoring screen resets the failure count and hides the prompt. The
                // host's intent is reused, so its extras reach the new activity.
                connectFailCount = 0;
                networkMonitorLayout.setVisibility(View.GONE);
                Intent intent = getActivity().getIntent();
                intent.setClass(getActivity(), CameraNetworkMonitoringActivity.class);
                startActivity(intent);
                break;
            case R.id.tvNoSDCardInfo:
                hidePlayerHint();
                break;
            case R.id.tvIsRecordingPrompt:
                hideHintText();
                break;
            case R.id.rlSpeedLandscape:
            case R.id.rlSpeedPortrait:
                if (!isRecording()) {
                    showMenuPopup(v, v == btnSpeedDown ? 1 : 0);
                } else {
                    showHintTextTemporarily();
                }
                break;
            case R.id.ivConnectRetry:
                // A manual retry restarts the reconnect count from zero.
                reconnectCount = 0;
                refreshPasswordAndConnect(true);
                break;
            case R.id.ivE911:
                requestE911();
                break;
            case R.id.imageSuspend:
                StatisticHelper.reportSuspendClick(getContext());
                if(FloatWindowUtil.isFloatWindowAllowed(getActivity().getApplicationContext()))
                {
                    showSuspendWindow();
                }else {
                    // From API 23, the overlay permission settings screen is opened with request
                    // 2021, which is handled in onActivityResult. Below that, only a toast is
                    // shown.
                    if(Build.VERSION.SDK_INT >= 23) {
                        getHelper().showToast(R.string.others_authority_suspendWindow);
                        try {
                            Intent intentSettings = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            startActivityForResult(intentSettings, 2021);
                        }catch(Exception e){
                            // no overlay permission screen available
                        }
                    }else{
                        getHelper().showToast(R.string.others_authority_suspendWindow_noAuthority);
                    }
                }
                break;
            case R.id.imageCloseSuspend:
                SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                break;
            case R.id.ivCloseLiveTimeTip:
                batteryHintLayout.setVisibility(View.GONE);
                cancelPendingTask();
                // Closing this tip also clears isAudioOn and cancels the pending task.
                isAudioOn = false;
                break;
            case R.id.ivCloseMonitoringTip:
                bottomBar.setVisibility(View.GONE);
                // isFirstLaunch is cleared once the monitoring tip is closed.
                isFirstLaunch = false;
                break;
            default:
                break;
        }
    }
}
