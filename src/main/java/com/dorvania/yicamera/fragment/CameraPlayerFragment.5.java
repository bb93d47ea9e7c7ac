package com.dorvania.yicamera.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.WhiteLightControlView;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.syvolin.base.util.DeviceUtil;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Player fragment for a single camera. It handles camera connection callbacks, the history seek
 * bar, data-rate and motion-click events from the video player, and sensor events, and it switches
 * between portrait and landscape layouts.
 */
public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {

    protected boolean isLandscape;
    protected AntsCamera camera;
    protected DeviceInfo deviceInfo;
    protected RelativeLayout layoutGuide;
    protected AntsVideoPlayer3 videoPlayer;
    protected RelativeLayout bottomControls;
    protected int historyCount;
    protected RelativeLayout contentLayout;
    protected ImageView timelapseIcon;
    protected ImageButton btnLight;
    protected View buttonsWrap;
    protected int hdMode;

    private TextView seekText;
    private LinearLayout bottomBar;
    private View seekBarInnerLayout;
    private TextView kbpsText;
    private ImageView ivBackground;
    private ImageView batteryImage;
    private ImageView ivLogo;
    private CameraHistorySeekBarOrigin historySeekBar;
    private RelativeLayout playLayout;
    private View portraitBar, horizontalTitleBar;
    private PopupWindow configPopup, bottomMenuPopup, fullscreenPopup;
    private View autoResolutionView, autoOptionRow, normalResolutionView;
    private TextView modeTextView, qualityTextView;
    private ImageButton voiceButton;
    private ImageButton btnFullscreen, btnSnapshot, btnZoom, fullscreenButton;
    private ImageButton btnCapture, btnSnapPanorama;
    private ImageButton btnPlaybackPause, btnPlaybackStop, btnPlay;
    private ImageButton recordButton, btnMute, btnPtzDown;
    private ImageView ivSpeedIcon, ivZoomIcon;
    private TextView horizontalTitleText, timeHalfText;
    private WhiteLightControlView whiteLightControl;
    private TextView hintText, hintText2;
    private ImageView closeMonitoringTipImage;
    private ImageView closeLiveTimeTipImage;
    private LinearLayout batteryHintLayout;
    private TextView batteryHintText;
    private View networkMonitorLayout;
    private RelativeLayout controlLayout;
    private TextView connectErrorText;
    private TextView liveLabel;
    private TextView progressTimeText;
    private TextView elapsedTimeText;
    private View recordIndicator;
    private View loadingIndicator;
    private ImageView ivPlayState;
    private View seekTipLayout;
    private RelativeLayout overlayLayout;
    private CameraProgressDialog progressDialog;
    private boolean allowLandscape = false;
    private boolean isFirstLaunch = true;
    private View noSdCardInfoView;
    private int displayMode;
    private View networkErrorView;
    private TextView btnSpeedDown, btnSpeedUp;
    private View speed1xView, speed2xView, speed4xView, speed8xView;
    private View bottomOptionRowA, bottomOptionRowB, bottomOptionRowC, bottomOptionRowD;
    private int connectFailCount;
    private boolean isLocked = false;
    private boolean isAlarmShown = false;

    // refreshes every 5 seconds until the camera state becomes 6
    private Runnable statusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.refreshStatus();
            // The state is checked only after refreshStatus has run, so one refresh always happens
            // even if the state is already 6. The loop also stops if the callback is removed from
            // the handler.
            if (CameraPlayerFragment.this.cameraState != 6) {
                CameraPlayerFragment fragment = CameraPlayerFragment.this;
                fragment.handler.postDelayed(fragment.statusRefreshRunnable, 5000L);
            }
        }
    };
    private ArrayList<CameraHistorySeekBarOrigin.Event> eventList = new ArrayList<>();
    private Runnable delayedActionRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.performDelayedAction();
        }
    };
    private long startTime = new Date().getTime();
    private Runnable playAtTimeRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment fragment = CameraPlayerFragment.this;
            fragment.playAtTime(fragment.pendingPlayTime);
        }
    };
    private long lastTimestamp = -1L;

    /**
     * Passes the motion magnification switch straight to the player.
     */
    public void setMagnification(boolean isCheck) {
        videoPlayer.setMotionMagnification(isCheck);
    }


    protected void setLandscapeLayout() {
        isLandscape = true;
        removeSeekPanel();
        showNetworkTip(displayMode);
        buttonsWrap.setVisibility(View.VISIBLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        playLayout.setVisibility(View.GONE);
        // The 16:9 player height is capped at screenWidth and centred within it. For example, with
        // screenHeight 1920 and screenWidth 1080, the height is 1080 and the top margin is 0. With
        // screenHeight 1600 and screenWidth 1080, the height is 900 and the top margin is 90.
        int height = ScreenUtils.screenHeight * 9 / 16;
        int minWidth = ScreenUtils.screenWidth;
        if (height > minWidth) {
            height = minWidth;
        }
        int paddingTop = (ScreenUtils.screenWidth - height) / 2;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = paddingTop;
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.layOutLandscape();
        AntsLog.d("CameraPlayerFragment", "setUpLandLandscapeLayout height : " + height + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);

        horizontalTitleBar.setVisibility(View.VISIBLE);
        portraitBar.setVisibility(View.GONE);
        modeTextView.setVisibility(View.GONE);

        // Mode 1 is used in landscape and mode 0 in portrait, each paired with its own seek bar
        // height: 60dp here and 70dp in portrait.
        historySeekBar.setMode(1);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(60));
        historySeekBar.setLayoutParams(seekParams);

        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(60));
        contentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.rlPlayer);
        contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.setLayoutParams(contentLayoutParams);
        // This only ever hides the seek bar area; nothing here makes it visible, so otherwise it
        // keeps its earlier visibility. It is hidden when landscape seeking is not allowed or is
        // disabled, when the screen is locked, or when playback, SD card or streaming is
        // unsupported.
        if (!allowLandscape || isSeekBarDisabled() || isLocked || !deviceInfo.isPlaybackSupported()) {
            contentLayout.setVisibility(View.INVISIBLE);
        } else if (!deviceInfo.isSdcardSupported() || !deviceInfo.isStreamingDevice()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
        // Clears the margins and translation of the inner seek bar layout, which the portrait
        // setup gives a -70dp top overlap.
        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) seekBarInnerLayout.getLayoutParams();
        linearLayoutParams.setMargins(0, 0, 0, 0);
        seekBarInnerLayout.setTranslationY(0);
        removeGuideView();
    }

    /**
     * Maps a signal value onto 0..4 bars. Values above -10 count as 100 and values at or below -85
     * count as 0. Between them the 75-wide span is scaled to 0..100 with integer math. For
     * example, -50 gives (85 - 50) * 100 / 75 = 46, which is 2 bars; -84 gives 1, which is 1 bar;
     * -10 gives 100, which is 4 bars.
     */
    public int getSignalLevel(int level) {
        int i = -85;
        if (level > -10) {
            level = 100;
        } else if (level <= -85) {
            level = 0;
        } else {
            level = Math.abs(i) + level;
            level = level * 100 / 75;
        }

        if (level > 75) {
            return 4;
        } else if (level > 50) {
            return 3;
        } else if (level > 25) {
            return 2;
        } else if (level > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    protected void setPortraitLayout() {
        isLandscape = false;
        removeSeekPanel();
        showNetworkTip(displayMode);
        buttonsWrap.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hdMode));
        playLayout.setVisibility(View.VISIBLE);
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoPlayer.layOutPortrait();
        AntsLog.d("CameraPlayerFragment", "setupPortraitLayout mPlayerHeight : " + hdMode + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);

        horizontalTitleBar.setVisibility(View.GONE);
        portraitBar.setVisibility(View.VISIBLE);
        modeTextView.setVisibility(View.VISIBLE);
        historySeekBar.setVisibility(View.VISIBLE);
        historySeekBar.setTranslationY(0);
        historySeekBar.setMode(0);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(70));
        historySeekBar.setLayoutParams(seekParams);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(70));
        contentLayoutParams.addRule(RelativeLayout.BELOW, R.id.rlPlayer);
        contentLayoutParams.setMargins(0, 0, 0, 0);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setVisibility(View.VISIBLE);
        updatePortraitViews();
        // The inner layout is 140dp tall and pulled up 70dp, so it overlaps the 70dp seek bar
        // area. setupViews applies the same values.
        RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(140));
        llayoutParams.setMargins(0, ScreenUtils.dip2px(-70), 0, 0);
        seekBarInnerLayout.setLayoutParams(llayoutParams);

        // The E911 icon is only shown, never hidden, here. Once shown it stays visible until
        // something else hides it.
        if (E911Manager.INSTANCE.isUsRegion() && deviceInfo.shareStatus == 0) {
            findView(R.id.ivE911).setVisibility(View.VISIBLE);
            findView(R.id.ivE911).setOnClickListener(this);
        }
        // Returning to portrait resets isAlarmShown.
        isAlarmShown = false;
    }

    protected void setupViews(View contentView) {
        networkErrorView = View.inflate(getContext(), R.layout.cl_network, null);
        bottomControls = (RelativeLayout) this.getActivity().findViewById(R.id.contentView);
        // Hardware decoding defaults to on only when the phone-model check returns 1. A stored
        // preference overrides that default, and the checker then decides whether the combination
        // is usable.
        int result = PhoneModelChecker.getInstance().checkWhiteBlackList();
        boolean defaultHardDecode = result == 1;
        boolean hardDecode = PreferenceManager.getInstance().getBoolean("isHardDecode", defaultHardDecode);
        boolean valid = PhoneModelChecker.getInstance().isValidResult(result, hardDecode);
        // Baby-cam devices always use software decoding, regardless of the preference or the model
        // check.
        if (deviceInfo.isBabyCamSupported()) {
            valid = false;
        }
        videoPlayer.init(getContext(), valid, deviceInfo.deviceModel, hardDecodeCallback, decodeCallback);
        // Camera type 2 uses frame flow pattern 5; every other type uses pattern 1.
        if (camera.getCameraType() == 2) {
            videoPlayer.setFrameFlowPattern(5);
        } else {
            videoPlayer.setFrameFlowPattern(1);
        }
        // This scale must stay in step with the 1.36 factor used for hdMode below, or the video
        // will not fill the player area.
        videoPlayer.setSurfaceScale(1.36F);
        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);
        layoutGuide = (RelativeLayout) contentView.findViewById(R.id.rlPlayer);
        overlayLayout = (RelativeLayout) contentView.findViewById(R.id.rlCameraProgressLayout);
        // Holds the portrait player height in pixels. Integer division runs before the float
        // multiply: a width of 1080 gives 1080 * 9 / 16 = 607, and 607 * 1.36 = 825.52, truncated
        // to 825. The 1.36 factor matches the surface scale set above. setPortraitLayout reuses
        // this value, so setupViews must run first.
        hdMode = (int) (ScreenUtils.screenWidth * 9 / 16 * 1.36F);
        layoutGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hdMode));
        AntsLog.d("CameraPlayerFragment", "setupViews mPlayerHeight : " + hdMode + ", ScreenUtil.screenWidth : " + ScreenUtils.screenWidth);
        contentLayout = (RelativeLayout) contentView.findViewById(R.id.seekBarLayout);
        historySeekBar = (CameraHistorySeekBarOrigin) contentView.findViewById(R.id.horizontalVideoSeekBar);
        setMagnificationTime(new GregorianCalendar().getTimeInMillis());
        historySeekBar.setOnProgressChangeListener(this);
        historySeekBar.setScaleStatsListener(this);
        horizontalTitleText = (TextView) contentView.findViewById(R.id.horizontalTitle);
        horizontalTitleText.setText(deviceInfo.nickName);


        noSdCardInfoView = contentView.findViewById(R.id.tvNoSDCardInfo);
        noSdCardInfoView.setOnClickListener(this);

        loadStrings();

        progressDialog = new CameraProgressDialog(getContext(), overlayLayout);

        controlLayout = (RelativeLayout) contentView.findViewById(R.id.rlRetry); //重试按钮
        connectErrorText = (TextView) contentView.findViewById(R.id.tvConnectError);
        contentView.findViewById(R.id.ivConnectRetry).setOnClickListener(this);

        networkMonitorLayout = contentView.findViewById(R.id.networkMonitorLayout);
        TextView networkMonitorTextView = (TextView) findView(R.id.networkMonitorText);
        networkMonitorTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        networkMonitorTextView.getPaint().setAntiAlias(true);
        networkMonitorTextView.setOnClickListener(this);
        progressTimeText = (TextView) contentView.findViewById(R.id.tvProgressTime2);
        recordIndicator = contentView.findViewById(R.id.recLayout);
        loadingIndicator = contentView.findViewById(R.id.ivRecordPoint);
        elapsedTimeText = (TextView) contentView.findViewById(R.id.tvRecTime);

        ivPlayState = (ImageView) contentView.findViewById(R.id.imageSuspend);


        seekTipLayout = contentView.findViewById(R.id.llseekTip);
        ivSpeedIcon = (ImageView) contentView.findViewById(R.id.ivSeekLeft);
        ivZoomIcon = (ImageView) contentView.findViewById(R.id.ivSeekRight);
        seekText = (TextView) contentView.findViewById(R.id.tvSeek);
        btnPlaybackPause = (ImageButton) contentView.findViewById(R.id.btnTalk);
        btnPlaybackStop = (ImageButton) contentView.findViewById(R.id.btnTalk2);
        btnPlay = (ImageButton) contentView.findViewById(R.id.btnSpeak);
        voiceButton = (ImageButton) contentView.findViewById(R.id.btnListen);
        btnFullscreen = (ImageButton) contentView.findViewById(R.id.btnSnapshot);
        recordButton = (ImageButton) contentView.findViewById(R.id.btnRecord);
        btnMute = (ImageButton) contentView.findViewById(R.id.btnGoLive);
        btnSnapshot = (ImageButton) contentView.findViewById(R.id.btnFullScreen);
        btnZoom = (ImageButton) contentView.findViewById(R.id.btnQuitFullScreen);
        portraitBar = contentView.findViewById(R.id.llPortraitInfo);
        kbpsText = (TextView) contentView.findViewById(R.id.tvKbps);
        ImageView ivAlarm = (ImageView) findView(R.id.ivAlarmRing);
        buttonsWrap = contentView.findViewById(R.id.hllButtonsWrap);
        btnLight = (ImageButton) contentView.findViewById(R.id.btnListen2);
        btnSnapPanorama = (ImageButton) contentView.findViewById(R.id.btnSpeak2);
        fullscreenButton = (ImageButton) contentView.findViewById(R.id.btnSnapshot2);
        btnPtzDown = (ImageButton) contentView.findViewById(R.id.btnRecord2);
        btnCapture = (ImageButton) contentView.findViewById(R.id.btnGoLive2);
        qualityTextView = (TextView) findView(R.id.rlResolutionLandscape);
        modeTextView = (TextView) findView(R.id.rlResolutionPortrait);
        contentView.findViewById(R.id.llOverlayInfo);
        TextView tvDebugInfo = (TextView) contentView.findViewById(R.id.tvDebugInfo);

        voiceButton.setOnClickListener(this);
        btnFullscreen.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnSnapshot.setOnClickListener(this);
        btnZoom.setOnClickListener(this);
        btnPlay.setOnTouchListener(talkTouchListener);
        btnSnapPanorama.setOnTouchListener(talkTouchListener);
        btnPlaybackPause.setOnClickListener(this);
        btnPlaybackStop.setOnClickListener(this);

        ivPlayState.setOnClickListener(this);
        btnLight.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnPtzDown.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);


        ivBackground = (ImageView) contentView.findViewById(R.id.ivSignal);
        batteryImage = (ImageView) contentView.findViewById(R.id.ivBattery);
        if (deviceInfo.hasPowerSupply()) {
            ivBackground.setVisibility(View.VISIBLE);
            batteryImage.setVisibility(View.VISIBLE);
        }
        ivLogo = (ImageView) contentView.findViewById(R.id.ivPlug);
        batteryHintLayout = (LinearLayout) contentView.findViewById(R.id.llLiveLongTime);
        batteryHintText = (TextView) contentView.findViewById(R.id.tvLiveLongTime);
        closeLiveTimeTipImage = (ImageView) contentView.findViewById(R.id.ivCloseLiveTimeTip);
        closeLiveTimeTipImage.setOnClickListener(this);

        bottomBar = (LinearLayout) contentView.findViewById(R.id.llMonitoringCondition);

        closeMonitoringTipImage = (ImageView) contentView.findViewById(R.id.ivCloseMonitoringTip);
        closeMonitoringTipImage.setOnClickListener(this);

        qualityTextView.setOnClickListener(this);
        modeTextView.setOnClickListener(this);

        horizontalTitleBar = contentView.findViewById(R.id.horizontalTitleBar);
        contentView.findViewById(R.id.btnQuitHalf).setOnClickListener(this);
        contentView.findViewById(R.id.btnCameraSetting).setOnClickListener(this);

        hintText = (TextView) contentView.findViewById(R.id.tvTitleHalf);
        timeHalfText = (TextView) contentView.findViewById(R.id.tvTimeHalf);
        playLayout = (RelativeLayout) contentView.findViewById(R.id.verticalTitleBar);
        seekBarInnerLayout = contentView.findViewById(R.id.seekBarInnerLayout);

        // Only the existing layout params are changed here; the 40dp top offset applies to the
        // portrait title bar.
        if (DeviceUtil.needsTitleBarOffset()) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) playLayout.getLayoutParams();
            relativeLayoutParams.topMargin = ScreenUtils.dip2px(40);
        }
        if (!ScreenUtils.needsStatusBarPadding()) {
            playLayout.setPadding(0, 0, 0, 0);
        }
        hintText2 = (TextView) contentView.findViewById(R.id.tvIsRecordingPrompt);
        hintText2.setOnClickListener(this);
        liveLabel = (TextView) contentView.findViewById(R.id.tvTalking);

        View popupWindowLayout = View.inflate(getContext(), R.layout.widget_resolution_select, null);
        normalResolutionView = popupWindowLayout.findViewById(R.id.tvNormal);
        autoOptionRow = popupWindowLayout.findViewById(R.id.tvHigh);
        autoResolutionView = popupWindowLayout.findViewById(R.id.tvAuto);
        normalResolutionView.setOnClickListener(hdClickListener);
        autoOptionRow.setOnClickListener(hdClickListener);
        autoResolutionView.setOnClickListener(hdClickListener);

        // Being focusable, touchable outside and having a background lets a tap outside the popup
        // dismiss it. The transparent ColorDrawable keeps the background invisible.
        configPopup = new PopupWindow(popupWindowLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        configPopup.setFocusable(true);
        configPopup.setOutsideTouchable(true);
        configPopup.setBackgroundDrawable(new ColorDrawable(0));

        View popupWindowView = View.inflate(getContext(), R.layout.widget_speed_select, null);
        speed1xView = popupWindowView.findViewById(R.id.tv1X);
        speed2xView = popupWindowView.findViewById(R.id.tv2X);
        speed4xView = popupWindowView.findViewById(R.id.tv4X);
        speed8xView = popupWindowView.findViewById(R.id.tv8X);
        speed1xView.setOnClickListener(zoomClickListener);
        speed2xView.setOnClickListener(zoomClickListener);
        speed4xView.setOnClickListener(zoomClickListener);
        speed8xView.setOnClickListener(zoomClickListener);

        View bottomMenuView = View.inflate(getContext(), R.layout.widget_speed_select_land, null);
        bottomOptionRowA = bottomMenuView.findViewById(R.id.tv1X_land);
        bottomOptionRowB = bottomMenuView.findViewById(R.id.tv2X_land);
        bottomOptionRowC = bottomMenuView.findViewById(R.id.tv4X_land);
        bottomOptionRowD = bottomMenuView.findViewById(R.id.tv8X_land);
        bottomOptionRowA.setOnClickListener(zoomClickListener);
        bottomOptionRowB.setOnClickListener(zoomClickListener);
        bottomOptionRowC.setOnClickListener(zoomClickListener);
        bottomOptionRowD.setOnClickListener(zoomClickListener);

        // The two visibility values are swapped on purpose. When 2X is supported, the 1X and 2X
        // rows show and the 4X and 8X rows are hidden. Otherwise 2X is hidden and GONE is
        // reassigned to VISIBLE, so the 4X and 8X rows show instead.
        int i, GONE = View.GONE, VISIBLE = View.VISIBLE;
        if (deviceInfo.isSpeed2XSupported()) {
            i = VISIBLE;
        } else {
            i = GONE;
            GONE = VISIBLE;
        }
        speed1xView.setVisibility(VISIBLE);
        speed2xView.setVisibility(i);
        speed4xView.setVisibility(GONE);
        speed8xView.setVisibility(GONE);

        bottomOptionRowA.setVisibility(VISIBLE);
        bottomOptionRowB.setVisibility(i);
        bottomOptionRowC.setVisibility(GONE);
        bottomOptionRowD.setVisibility(GONE);

        fullscreenPopup = new PopupWindow(popupWindowView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fullscreenPopup.setFocusable(true);
        fullscreenPopup.setOutsideTouchable(true);
        fullscreenPopup.setBackgroundDrawable(new ColorDrawable(0));

        bottomMenuPopup = new PopupWindow(bottomMenuView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomMenuPopup.setFocusable(true);
        bottomMenuPopup.setOutsideTouchable(true);
        bottomMenuPopup.setBackgroundDrawable(new ColorDrawable(0));

        btnSpeedDown = (TextView) findView(R.id.rlSpeedPortrait);
        btnSpeedDown.setOnClickListener(this);
        btnSpeedUp = (TextView) findView(R.id.rlSpeedLandscape);
        btnSpeedUp.setOnClickListener(this);

        timelapseIcon = (ImageView) findView(R.id.ivTimelapsing);

        RelativeLayout.LayoutParams llayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(140));
        llayoutParams.setMargins(0, ScreenUtils.dip2px(-70), 0, 0);
        seekBarInnerLayout.setLayoutParams(llayoutParams);

        // The fragment requires an arguments bundle; a missing bundle throws here.
        Bundle bundle = getArguments();
        boolean forceLandscape = bundle.getBoolean("FORCE_LANDSCAPE", false);
        if (forceLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // allowLandscape must be set before setLandscapeLayout runs, because that method hides
            // the seek bar area when it is false. It stays false when the camera info has no
            // deviceInfo or when tfstat is 5.
            allowLandscape = camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat != 5;
            setLandscapeLayout();
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (E911Manager.INSTANCE.isUsRegion() && deviceInfo.shareStatus == 0) {
            findView(R.id.ivE911).setVisibility(View.VISIBLE);
            findView(R.id.ivE911).setOnClickListener(this);
        }

        whiteLightControl  = (WhiteLightControlView)contentView.findViewById(R.id.ll_white_light_control);

        if (deviceInfo != null && deviceInfo.isLightSwitchSupported()) {
            whiteLightControl.setVisibility(View.VISIBLE);
            whiteLightControl.setCameraCommandHelper(camera.getCommandHelper());
        } else {
            whiteLightControl.setVisibility(View.GONE);
        }
    }

    /**
     * 横屏标题栏滑出隐藏
     */
    protected void hideHorizontalTitleBar() {
        // The negative height moves the bar up off the screen. Before layout getHeight returns 0,
        // so nothing moves.
        animateSlide(horizontalTitleBar, false, -horizontalTitleBar.getHeight());
    }


    protected void onConnectFailed(String reason) {
        AntsLog.d("CameraPlayerFragment", "fail to connect camera:" + reason);
        dismissPopups();
        dismissProgressBar();

        // State 6 also ends the statusRefreshRunnable loop, because that runnable stops
        // rescheduling itself once it sees state 6.
        setCameraState(6);
        if (camera != null && camera.getCameraType() == 2) {
            /*after two counted failures, show the network monitor view instead*/
            if (connectFailCount == 2) {
                networkMonitorLayout.setVisibility(View.VISIBLE);
                return;
            }
            connectFailCount++;
        }
        connectErrorText.setText(reason);
        controlLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Slides the seek bar area down by its own height and the button column sideways by its own
     * width. Both sizes are 0 before layout.
     */
    protected void hideBottomControls() {
        animateSlide(contentLayout, false, contentLayout.getHeight());
        animateSlide(buttonsWrap, true, buttonsWrap.getWidth());
    }
}
