package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.smartservice.ServiceManager;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.dorvania.yicamera.view.WhiteLightControlView;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.cloud.e911.E911Manager;
import com.syvolin.cloud.newCloud.bean.E911Info;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.uber.autodispose.AutoDispose;
import jni.AecRecorder;

public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener
        , AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener,
        CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener{

    private PopupWindow landscapeSpeedPopup;
    private TextView speedText;
    protected RelativeLayout contentLayout;
    protected boolean isLandscape;
    private ImageButton voiceButton;
    private LinearLayout batteryHintLayout;
    private TextView batteryHintText;
    protected ImageView cameraIcon;
    private View overlayView;
    private View networkErrorView;
    private Runnable batteryHintRunnable;
    private PopupWindow morePopup;
    protected ImageButton landscapeVoiceButton;
    private View fasterTipView;
    private int displayMode;
    private ImageButton fullscreenButton;
    private ImageButton btnPtzDown;
    private WhiteLightControlView whiteLightControl;
    private PopupWindow guidePopup;
    protected AVFrame currentFrame;
    private PopupWindow photoPopup;
    private AecRecorder audioRecorder;
    private long recordStartMillis;
    public boolean isResumed;
    private AntsAudioPlayer audioPlayer;
    private View recordIndicator;
    protected AntsCamera camera;
    private TextView recordTimeText;
    protected RelativeLayout layoutGuide;
    private PopupWindow portraitTipPopup;
    private RelativeLayout playerLayout;
    private TextView resolutionText;
    private PopupWindow landscapeTipPopup;
    private AntsVideoPlayer3 secondaryPlayer;
    private CameraProgressDialog loadingView;
    private View autoResolutionView;
    private View guideView;
    private RelativeLayout errorLayout;
    private View normalResolutionView;
    private View autoOptionRow;
    private View errorView;
    private PopupWindow qualityPopup;
    private String connectedText;
    private String connectingPrefix;
    private View speed1xView;
    protected String uid;
    private View speed2xView;
    protected DeviceInfo deviceInfo;
    private View speed4xView;
    protected AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp;
    private View speed8xView;
    private View landscapeSpeed1xView;
    private ImageView snapshotImage;
    private View landscapeSpeed2xView;
    private View landscapeSpeed4xView;
    private View landscapeSpeed8xView;
    private PopupWindow speedPopup;

    private int playState = 0;
    private boolean isListening = false;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private boolean isFirstPlay = true;
    private boolean isPlayerReady = false;
    protected boolean isLive = true;
    private int playSpeed = 1;
    private int resolution = 0;
    private boolean isPaused = false;
    private double zoomFactor = 0;
    boolean isAutoSelected = false;
    private boolean isRelayMode = false;
    private boolean batteryHintEnabled = true;
    private boolean isFirstLaunch = true;
    private boolean[] cameraFlags = {false, false, false};
    protected boolean isInitialized = false;

    private Runnable showFasterTipRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };
    private long lastActionMillis = 0;
    /**
     * Self-rescheduling timeout loop. Posting it twice creates two parallel loops, and both stop
     * only at state 6.
     */
    private Runnable timeoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            // Playback state 6 ends the 5 s polling loop. Any other state, including states set
            // while a check runs, keeps it going.
            if (playState != 6) {
                uiHandler.postDelayed(timeoutCheckRunnable, 5000L);
            }
        }
    };
    private Runnable removeFasterTipRunnable = new Runnable() {
        @Override
        public void run() {
            removeHintView();
        }
    };
    private int frameCounter = 0;
    private AVFrame lastFrame = null;
    private boolean hasShownLowPerfWarning = false;
    /**
     * -1 means the timer is off, as checkTimeouts reads it.
     */
    private long loadingStartMilliSeconds = -1;
    private int connectRetryCount = 0;
    private long videoStartMilliSeconds = -1;
    private int videoRetryCount = 0;
    Runnable autoRefreshRunnable;
    private Runnable frameCheckRunnable;

    /**
     * A null path skips loading. The callback falls back to the original path when no file is
     * returned. The cover is posted as message 10000 only while resumed, and the album manager is
     * released after every callback.
     */
    private void loadThumbnail(String path) {
        if (path != null) {
            showLoadingView(getContext(), path, true);
            //加载封面图片
            AlbumManager.getInstance().loadCover(path, false, true,
                    new AlbumManager.PathCallback() {
                        @Override
                        public void onResult(String filePath) {
                            String finalPath = path;
                            if (!TextUtils.isEmpty(filePath)) {
                                finalPath = filePath;
                            }
                            AntsLog.d("CameraPlayerFragment", "thumbnailPath=" + filePath);
                            if (isResumed) {

                                uiHandler.sendMessage(uiHandler.obtainMessage(10000, finalPath));
                            }
                            AlbumManager.getInstance().release();
                        }
                    });
        }
    }

    /**
     * Mirrors startCamera for a paused player, but it always reconnects and calls resumePlay
     * instead of startPlay. For camera type 2, the resolution type goes to the camera directly,
     * and auto selection forces type 2. Other types go through applyResolution.
     */
    private void resumeCamera() {
        if (this.isPlayerReady) {
            this.camera.connect();
            applyVideoQuality(this.resolution, false);

            if (camera.getCameraType() == 2) {
                if (isAutoSelected) {
                    camera.setResolutionType(2);
                } else {
                    camera.setResolutionType(resolution);
                }
            } else {
                applyResolution(resolution, true);
            }

            camera.resumePlay();
            onPlayStarted();
            removeTipViews();
            showProgressBar();
            refreshViews();

            errorLayout.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            setControlsDisabled(false);

            AntsLog.D("innerResumeCamera");
            setCameraState(2);

        }
    }

    private void showQualityPopup(View anchorView, int position) {
        if (this.qualityPopup.isShowing()) {
            this.qualityPopup.dismiss();
        } else {
            // The visible rows depend on the current resolution. Values other than 0, 1 and 2
            // leave the rows as they were last set.
            if (this.resolution == 0) {
                autoResolutionView.setVisibility(View.GONE);
                normalResolutionView.setVisibility(View.VISIBLE);
                autoOptionRow.setVisibility(View.VISIBLE);

            } else if (this.resolution == 2) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.GONE);
                autoOptionRow.setVisibility(View.VISIBLE);

            } else if (this.resolution == 1) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.VISIBLE);
                autoOptionRow.setVisibility(View.GONE);

            }
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);
            View contentView = this.qualityPopup.getContentView();
            // The popup has not been laid out yet, so it is measured unconstrained to learn its
            // height for placement above the anchor.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int x = location[0];
            // Position 1 places the popup above the anchor; any other value places it directly
            // below.
            int y = position == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
            this.qualityPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Tip type 0 is ignored. Earlier tip views are cleared first. The shared error view is
     * attached only when it has no parent, so repeated calls reuse it instead of adding it twice.
     * A type outside 1 to 6 keeps the previous text.
     */
    private void showNetworkTip(int tipType) {
        if (tipType == 0) {
            return;
        }
        removeTipViews();
        if (this.networkErrorView.getParent() == null) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (isLandscape) {
                params.setMargins(ScreenUtils.dpToPx(100.0F), 0, ScreenUtils.dpToPx(100.0F), ScreenUtils.dpToPx(80.0F));
            }
            this.layoutGuide.addView(this.networkErrorView, params);
        }
        int duration = 5000;
        TextView textView = (TextView) networkErrorView.findViewById(R.id.net_text);
        if (tipType == 1) {
            textView.setText(R.string.network_3g);
        } else if (tipType == 2) {
            textView.setText(R.string.network_unstable_recordQualitu);
        } else if (tipType == 3) {
            // The not-smooth hint shows on every call until this preference flag is true.
            if (!PreferenceManager.getInstance().getBoolean("FRIST_SET_CAMERA_PLAYER_NOT_SMOOTH")) {
                showHintPopup(resolutionText, getString(R.string.camera_player_not_smooth), true, "");
            }
            textView.setText(R.string.network_unstable_changeVision);
        } else if (tipType == 4) {
            // The cover hint stays 10 s; every other tip stays 5 s.
            duration = 10000;
            textView.setText(R.string.camera_hint_cover_tips);
        } else if (tipType == 5) {
            textView.setText(R.string.network_hint_busy);
        } else if (tipType == 6) {
            // Without a device info response, the text from the previous tip is left in place.
            if (deviceInfoResp != null) {
                if (deviceInfoResp.mic_mode == 100) {
                    textView.setText(R.string.camera_mic_on_msg);
                } else {
                    textView.setText(R.string.camera_mic_off_msg);
                }
            }
        }
        ImageView deleteImage = (ImageView) networkErrorView.findViewById(R.id.noNetworkDeleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutGuide.removeView(networkErrorView);
                displayMode = 0;
            }
        });
        doInUI(new Runnable() {
            @Override
            public void run() {
                // The close button may already have removed the view. Both paths reset displayMode
                // to 0, so the next mode starts clean.
                if (networkErrorView.getParent() != null) {
                    layoutGuide.removeView(networkErrorView);
                    displayMode = 0;
                }
            }
        }, duration);

    }

    /**
     * Does nothing until the player is ready. Connecting is optional so that an already connected
     * camera is not reconnected. Resolution and quality are applied before startPlay, so the
     * stream starts with them.
     */
    private void startCamera(boolean shouldConnect) {
        if (!isPlayerReady) {
            return;
        }
        if (shouldConnect) {
            camera.connect();
        }
        AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
        // isRelayMode latches true the first time a Relay or TCP session is seen. This check
        // therefore acts at most once per fragment. The constant-first equals tolerates a null
        // modeDes.
        if (!isRelayMode) {
            if ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes)) {
                resolution = 2;
                isRelayMode = true;
            }

        }
        // -1 means no stored preference; in that case resolution 2 is used. Otherwise the stored
        // value is used as is.
        int resolutionSetting = PreferenceManager.getInstance().getInt("CAMERA_PLAYER_HD", -1);
        if (resolutionSetting == -1) {
            resolution = 2;
        } else {
            resolution = resolutionSetting;

        }
        applyResolution(resolution, true);
        applyVideoQuality(resolution, false);
        camera.startPlay();
        onPlayStarted();
        if (camera.isConnected()) {
            loadingView.setMessage(connectedText);
        } else {
            loadingView.setMessage(connectingPrefix + camera.getConnectingProgress() + "%");
        }

        removeTipViews();
        showProgressBar();
        refreshViews();

        errorLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        AntsLog.D("innerStartCamera");
        setCameraState(2);
        scheduleRefresh();
    }

    /**
     * Only one tip popup is visible at a time, and it auto-dismisses after 2 s. In landscape, an
     * error anchors on the PTZ-down button and anything else anchors on the fullscreen button.
     */
    private void showTipPopup(final String message, boolean isError) {
        int[] location = new int[2];
        dismissTipPopups();
        if (isLandscape) {
            this.landscapeTipPopup = this.getPhotoSnapPopup(message, isError);
            if (isError) {
                btnPtzDown.getLocationOnScreen(location);

            } else {
                this.fullscreenButton.getLocationOnScreen(location);
            }
            // The popup starts 110 dp left of the anchor. If the anchor is at x=400 px on a 2x
            // screen, x = 400 - 220 = 180.
            int xOffset = location[0] - ScreenUtils.dpToPx(110.0F);
            // The vertical centre always uses the PTZ-down button height, whichever anchor was
            // chosen. The 25 dp offset lifts the popup above that centre.
            int yOffset = location[1] + btnPtzDown.getHeight() / 2 - ScreenUtils.dpToPx(25.0F);
            this.landscapeTipPopup.showAtLocation(this.layoutGuide, Gravity.NO_GRAVITY, xOffset, yOffset);

        } else {
            this.portraitTipPopup = this.getPhotoPopup(message, isError);
            this.contentLayout.getLocationOnScreen(location);
            this.portraitTipPopup.showAtLocation(this.contentLayout, Gravity.NO_GRAVITY, 0, location[1] - ScreenUtils.dpToPx(60.0F));
        }
        doInUI(new Runnable() {
            @Override
            public void run() {
                dismissTipPopups();
            }
        }, 2000L);
    }

    /**
     * Playback is stopped and reset before the state becomes 5. The session is disconnected only
     * while no current frame is held, so a held frame keeps the connection open.
     */
    private void stopCamera() {
        camera.stopPlay();
        camera.reset();

        AntsLog.D("innerStopCamera");
        setCameraState(5);
        if (camera != null && currentFrame == null) {
            camera.disconnect(null);
        }

    }

    /**
     * Orientation 1 uses the portrait popup; any other value uses the landscape one. The current
     * speed is hidden, and 1x is always offered otherwise. 2x appears only on low-speed-only
     * devices, and 4x and 8x only on the others. A speed other than 1, 2, 4 or 8 leaves the rows
     * as they were last set.
     */
    private void showMenuPopup(View anchorView, int orientation) {
        int fullVisible = deviceInfo.isLowSpeedPlaybackOnly() ? View.VISIBLE : View.GONE;
        int partialVisible = deviceInfo.isLowSpeedPlaybackOnly() ? View.GONE : View.VISIBLE;
        if (orientation == 1) {
            if (this.speedPopup.isShowing()) {
                this.speedPopup.dismiss();
            } else {
                if (this.playSpeed == 1) {
                    this.speed1xView.setVisibility(View.GONE);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 4) {
                    this.speed4xView.setVisibility(View.GONE);
                    this.speed1xView.setVisibility(View.VISIBLE);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 2) {
                    this.speed2xView.setVisibility(View.GONE);
                    this.speed1xView.setVisibility(View.VISIBLE);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 8) {
                    this.speed8xView.setVisibility(View.GONE);
                    this.speed4xView.setVisibility(partialVisible);
                    this.speed2xView.setVisibility(fullVisible);
                    this.speed1xView.setVisibility(View.VISIBLE);

                }
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                View contentView = this.speedPopup.getContentView();
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int x = location[0];
                // This branch only runs when orientation is 1, so the popup always opens above the
                // anchor by its measured height.
                int y = orientation == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
                this.speedPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            }
        } else {
            if (this.landscapeSpeedPopup.isShowing()) {
                this.landscapeSpeedPopup.dismiss();
            } else {
                if (this.playSpeed == 1) {
                    this.landscapeSpeed1xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 4) {
                    this.landscapeSpeed4xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 2) {
                    this.landscapeSpeed2xView.setVisibility(View.GONE);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed8xView.setVisibility(partialVisible);

                } else if (this.playSpeed == 8) {
                    this.landscapeSpeed8xView.setVisibility(View.GONE);
                    this.landscapeSpeed2xView.setVisibility(fullVisible);
                    this.landscapeSpeed4xView.setVisibility(partialVisible);
                    this.landscapeSpeed1xView.setVisibility(View.VISIBLE);

                }

                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                View contentView = this.landscapeSpeedPopup.getContentView();
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int x = location[0];
                // This branch only runs when orientation is not 1, so the popup always opens below
                // the anchor.
                int y = orientation == 1 ? location[1] - contentView.getMeasuredHeight() : location[1] + anchorView.getHeight();
                this.landscapeSpeedPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            }
        }
    }

    /**
     * Only one floating window is created. Popups are dismissed first because they are tied to
     * this screen.
     */
    private void showSuspendWindow() {
        if (!SuspendPlayerWindow.isShowing()) {
            dismissPopups();
            SuspendPlayerWindow.show(getActivity().getApplicationContext(), uid);
            secondaryPlayer = SuspendPlayerWindow.getPlayer();
            View suspendView = SuspendPlayerWindow.getView();
            View closeButton = suspendView.findViewById(R.id.imageCloseSuspend);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopListening();
                    if (getActivity() != null) {
                        SuspendPlayerWindow.dismiss(getActivity().getApplicationContext());
                    }
                }
            });

            int decodeType = PhoneModelChecker.getInstance().getDecodeType();
            // The stored "isHardDecode" preference wins. With no stored value, hardware decode
            // defaults on only when the decode type is 1.
            boolean decoderEnabled = PreferenceManager.getInstance().getBooleanWithDefault("isHardDecode", decodeType == 1 ? true : false);

            boolean isHardwareDecode = PhoneModelChecker.getInstance().isHardDecode(decodeType, decoderEnabled);
            secondaryPlayer.init(this.getContext(), isHardwareDecode, this.deviceInfo.model, null, null);
            // The floating player is 214 x 121 dp, close to 16:9.
            secondaryPlayer.layOutPortrait(ScreenUtils.dpToPx(214.0F), ScreenUtils.dpToPx(121.0F));
            try {
                // Sends the user to the home screen so that the floating window is what stays
                // visible. Failure to launch is only logged.
                Intent launchHome = new Intent();
                launchHome.setAction(Intent.ACTION_MAIN);
                launchHome.addCategory(Intent.CATEGORY_HOME);
                startActivity(launchHome);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * The only place playState changes, so every transition is logged. Known values here: 2 after
     * start or resume, 5 after stop, 6 ends the timeout loop.
     */
    private void setCameraState(int state) {
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        this.playState = state;
    }

    /**
     * The guide counts as shown while it is attached to a parent.
     */
    private boolean isTipViewShown() {
        if (guideView == null) {
            return false;
        } else {
            return guideView.getParent() != null;
        }
    }

    /**
     * Inflates a new tip on each call. The view is removed 5 s later through
     * removeFasterTipRunnable, or on tap before opening the service page.
     */
    private void showFasterTip() {
        fasterTipView = View.inflate(getContext(), R.layout.layout_video_faster_tip, null);
        fasterTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeHintView();
                ServiceManager.getInstance().openService(getContext());
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(67.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (isLandscape) {
            params.setMargins(ScreenUtils.dpToPx(100.0F), 0, ScreenUtils.dpToPx(100.0F), ScreenUtils.dpToPx(80.0F));
        }
        layoutGuide.addView(fasterTipView, params);
        doInUI(removeFasterTipRunnable, 5000L);

    }

    /**
     * Blinks the indicator once per call, 400 ms later. The elapsed time is taken before posting,
     * so the label shows the time of the call.
     */
    private void updateRecordTime() {
        long elapsedTime = System.currentTimeMillis() - recordStartMillis;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recordIndicator.getVisibility() == View.INVISIBLE) {
                    recordIndicator.setVisibility(View.VISIBLE);
                } else {
                    recordIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }, 400L);
        recordTimeText.setText(TimeUtils.formatDurationHms(elapsedTime));
    }

    /**
     * Failure leaves a dialog that must be closed by hand and offers cancel; success
     * auto-dismisses. Both hide the activity's loading indicator.
     */
    private void showE911Dialog() {
        E911Manager.INSTANCE.onE911Clicked((BaseActivity) getActivity(), uid, new E911Manager.AlertCallback() {
            @Override
            public void onFailure() {
                SimpleDialog dialog = SimpleDialog.newInstance();
                dialog.setMessage(getString(R.string.e911_send_fail));
                dialog.setMessageStyle(0);
                dialog.setPositiveText(getString(R.string.ok));
                dialog.setNegativeText(getString(R.string.cancel));
                dialog.setAutoDismiss(false);
                dialog.show(getFragmentManager());
                ((BaseActivity) getActivity()).dismissLoading();
            }
            @Override
            public void onSuccess() {

                SimpleDialog dialog = SimpleDialog.newInstance();
                dialog.setMessage(getString(R.string.e911_send_success));
                dialog.setMessageStyle(0);
                dialog.setPositiveText(getString(R.string.ok));
                dialog.hideNegativeButton();
                dialog.setAutoDismiss(true);
                dialog.show(getFragmentManager());
                ((BaseActivity) getActivity()).dismissLoading();
            }
        }, 2);
    }

    /**
     * translationX and translationY set an absolute target, not an offset added to the current
     * one. The start delay is reset because the view's animator is reused. Runs for 500 ms,
     * decelerating with factor 3.
     */
    private void animateSlide(View view, boolean isHorizontal, float distance) {
        ViewPropertyAnimator animator = view.animate().setStartDelay(0L);
        if (isHorizontal) {
            animator.translationX(distance);
        } else {
            animator.translationY(distance);
        }
        animator.setInterpolator(new DecelerateInterpolator(3.0F)).setDuration(500L).start();

    }

    /**
     * Runs every 5 s from timeoutCheckRunnable. A timer with the value -1 is off and is skipped.
     * Each counter climbs on every expiry and wraps to 0 once past its limit. The connect counter
     * goes 0, 1, 2, 3, then back to 0. The video counter goes 0 through 4, then back to 0. Either
     * way the same error is reported; the connect check uses -9999 and the video check uses -9998.
     */
    private void checkTimeouts() {
        AntsLog.d("CameraPlayerFragment", "checkConnectTimeout, loadingStartMilliSeconds:" + loadingStartMilliSeconds + ", videoStartMilliSeconds:" + videoStartMilliSeconds);

        //连接超时：加载超过30秒
        if (loadingStartMilliSeconds != -1 && System.currentTimeMillis() - loadingStartMilliSeconds > 30 * 1000) {
            if (connectRetryCount <= 2) {
                AntsLog.d("CameraPlayerFragment", "checkConnectTimeout UI auto reconnect after 30 seconds");
                connectRetryCount++;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            } else {
                AntsLog.d("CameraPlayerFragment", "checkConnectTimeout UI show error after 30 seconds");
                connectRetryCount = 0;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            }
        }
        //视频流：超过60秒
        if (videoStartMilliSeconds != -1 && System.currentTimeMillis() - videoStartMilliSeconds > 60 * 1000) {
            if (videoRetryCount <= 3) {
                AntsLog.d("CameraPlayerFragment", "checkVideoFlowTimeout UI auto reconnect after 60 seconds");
                videoRetryCount++;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            } else {
                AntsLog.d("CameraPlayerFragment", "checkVideoFlowTimeout UI show error after 60 seconds");
                videoRetryCount = 0;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            }
        }
    }

    /**
     * Posted immediately, with no delay, when the device enables auto refresh. autoRefreshRunnable
     * must be set before this runs.
     */
    private void scheduleRefresh() {
        if (deviceInfo.isAutoRefreshEnabled()) {
            uiHandler.post(autoRefreshRunnable);
        }
    }

    /**
     * E911 info is fetched only when none is cached. The result is delivered on the main thread
     * and bound to this fragment's scope, so the dialog is not shown after the scope ends. A
     * failed fetch shows no dialog.
     */
    private void requestE911() {
        if (E911Manager.INSTANCE.getE911Info() == null) {
            E911Manager.INSTANCE.fetchE911Info()
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new BaseObserver<E911Info>() {
                        @Override
                        public void onNext(E911Info e911) {
                            showE911Dialog();
                        }
                    });
        } else {
            showE911Dialog();
        }
    }

    /**
     * Guarded so that repeated taps do not restart audio. Audio focus is taken before playback
     * starts. The buffer is cleared so that stale audio is not played. The camera still starts
     * listening when there is no local player.
     */
    private void startListening() {
        if (isListening) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "start listening");
        isListening = true;
        getHelper().setAudioFocus(getContext(), true);
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
            audioPlayer.startPlay();
        }
        camera.startListening();
        voiceButton.setImageResource(R.drawable.ic_voice_on);
        landscapeVoiceButton.setBackgroundResource(R.drawable.ic_h_voice_on);


    }

    /**
     * displayMode 1 marks the mobile-network tip; closing the tip resets it to 0.
     */
    private void checkThreeGNetwork() {
        if (getHelper().isMobileNetwork()) {
            displayMode = 1;
            showNetworkTip(1);
        }
    }

    /**
     * Scheduled at most once per fragment while enabled, firing after 300000 ms (5 minutes).
     * Battery, solar and outdoor-battery devices get their own wording.
     */
    private void showBatteryHint() {
        if (batteryHintEnabled && batteryHintRunnable == null) {
            batteryHintRunnable = new Runnable() {
                @Override
                public void run() {
                    batteryHintLayout.setVisibility(View.VISIBLE);
                    if (deviceInfo.isBatteryCamera() || deviceInfo.isBatteryDoorbell() || deviceInfo.isSolarCamera() || deviceInfo.isOutdoorBatteryCamera()) {
                        batteryHintText.setText(getString(R.string.notification_battery_power_wastingHint03));
                    } else {
                        batteryHintText.setText(getString(R.string.notification_w10_wastingPowerHint03));
                    }

                }
            };
            uiHandler.postDelayed(batteryHintRunnable, 300000L);

        }

    }

}
