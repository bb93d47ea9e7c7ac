package com.dorvania.yicamera.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.tutk.IOTC.AVFrame;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.log.AntsLog;
import jni.AecRecorder;

/**
 * Player for one camera, identified by the "uid" argument. It handles live and history playback
 * and receives camera, seek bar, data rate, zoom and accelerometer callbacks.
 */
public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {
    SensorManager sensorManager = null;
    private int playState = 0;
    protected AntsCamera camera;
    private PopupWindow configPopup;
    private AntsAudioPlayer audioPlayer;
    private AntsVideoPlayer3 secondaryPlayer;
    protected RelativeLayout contentLayout;
    protected DeviceInfo deviceInfo;
    protected String cameraUid;
    protected AntsVideoPlayer3 videoPlayer;
    protected RelativeLayout bottomControlsLayout;
    private CameraProgressDialog loadingView;
    private AecRecorder audioRecorder;
    public boolean isResumed;
    private boolean isListening = false;
    private boolean isDestroyed = false;
    private boolean isFirstConnect = true;
    private boolean isConnecting = false;
    protected boolean isLive = true;
    private boolean hasAlertTime = false;
    protected long alertTime;
    protected AVFrame lastFrame;
    private long lastPlayTime;
    private boolean isLocked = false;
    private View guideView;
    private boolean isDeviceMute;
    private int resolution = 0;
    private boolean allowLandscape = false;
    private PopupWindow qualityPopup;
    private PopupWindow orientationPopup;
    private String connectedText;
    private String connectingPrefix;

    private ImageButton voiceButton;
    private ImageButton recordButton;
    private ImageButton btnFullscreen;
    private ImageButton btnPlay;
    private ImageButton btnMute;
    private ImageButton btnPause;
    private ImageButton btnStop;
    private ImageButton btnSnapshot;
    protected ImageButton btnLight;
    private ImageView ivPlayState;
    private ImageButton fullscreenButton;
    private ImageButton btnPtzDown;
    private TextView liveLabel;
    private TextView kbpsText;
    private TextView horizontalTitleText;
    private TextView modeTextView;
    private TextView qualityTextView;
    private TextView timestampText;

    private TextView hintText;
    private View recordIndicator;
    private ImageButton btnCapture;
    private ImageButton btnSnapPanorama;
    private boolean isAlarmShown = false;
    protected ImageView ivLoading;
    private boolean isHighlightShown = false;
    protected PhotoViewController cameraSettingsHelper;
    private int lastStatus = 0;
    private int errorReportCount = 15;
    private long elapsedBaseMillis;
    private double latitude = 0.0d;
    private double zoomScale = 0d;
    private int rateSampleCount = 0;
    private boolean isDeviceUtc = false;
    private boolean isRelayMode = false;
    private boolean isFirstFrame = true;
    private boolean tfChecked;
    public boolean isActive = false;
    protected boolean isInitialized = false;
    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };
    private long lastActionMillis = 0;
    private int reconnectCount = 0;
    /**
     * Retry delay between connecting-progress reports, in ms.
     */
    private long connectTimeoutMs = 20000;
    /**
     * Connect timeout armed on resume and on restart, in ms.
     */
    private long connectTimeoutMs2 = 30000;
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.debugWithTag("CameraPlayerFragment", "connect timed out ");
            // The pending retry is cancelled first so it cannot start a new connection after this
            // timeout has already disconnected and reported the error.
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
    private boolean hasReportedClose;
    private AVFrame lastFrame2 = null;
    private long connectStartTime2;
    private boolean hasShownLowPerfWarning = false;
    private boolean isRecordStarted = false;
    private boolean isFingerTouch = false;
    private Bundle savedState = null;
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // seekTimestamp is read when the task runs, so the latest requested timestamp wins.
            seekToTimestamp(seekTimestamp);
        }
    };
    private long seekTimestamp;
    private boolean isSeeking = false;
    protected boolean isLandscape;
    private boolean configChangedFlag;
    private int connectState = 0;
    private Runnable hideHintRunnable;

    private class ScreenOffReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // This acts only while the floating player window is showing. Listening is stopped
            // before the window is hidden.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (SuspendPlayerWindow.isShowing()) {
                    stopListening();
                    SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In helper state 3, orientation handling, popup dismissal and the report are all skipped,
        // and configChangedFlag keeps its value.
        if (cameraSettingsHelper != null && cameraSettingsHelper.getState() == 3) {
            return;
        }
        onOrientationChange(newConfig);

        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }
        // The flag is reported and then cleared, so it describes only this one change.
        StatisticHelper.reportOrientationChange(getContext(), configChangedFlag);
        configChangedFlag = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscribeEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_player, container, false);
    }

    @Override
    public void onDataRateChanged(int streamSize, int frameSize) {
        runOnUiThread(() -> {
            try {
                tickDataRate();
                // tickDataRate runs in every state, but the statistics only count samples taken
                // while playState is 3.
                if (playState != 3) {
                    return;
                }
                double streamKb = 1.0D * frameSize;

                // This accumulates frameSize / 1048576 per sample. For example, a frameSize of
                // 524288 adds 0.5.
                latitude += streamKb / (1024 * 1024);

                // Integer-truncated eighth of streamSize. For example, 800 shows as "100KB/s" and
                // 7 shows as "0KB/s".
                int kbps = (int) (streamSize / 8d);
                String sizeWithUnit = kbps + "KB/s";
                kbpsText.setText(sizeWithUnit);

                // zoomScale sums the shown rates and rateSampleCount counts them, so zoomScale /
                // rateSampleCount is the mean rate over the playing period.
                zoomScale += kbps;
                rateSampleCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopListening();
        if (deviceInfo.isMstarDevice()) {
            audioPlayer.stopMstarAudioWrite();
            if (audioRecorder != null) {
                audioRecorder.release();
            }
            audioRecorder = null;
        }

        if (secondaryPlayer != null) {
            secondaryPlayer = null;
        }
        isConnecting = false;
        // Rate statistics are saved only if at least some data was counted.
        if (latitude > 0.0D) {
            saveRateStats();
        }
        // hasReportedClose limits the close report to one per view.
        if (!hasReportedClose && camera != null) {
            StatisticHelper.reportCameraViewEvent(getContext(),
                    StatisticHelper.CameraViewEvent.BAD_CLOSEWINDOE, deviceInfo.deviceModel, camera.getCameraTypeDes(), camera.getUID());
            hasReportedClose = true;
        }

        // The camera is stopped only when this fragment's listener was actually registered and
        // removed.
        if (camera != null && camera.removeAntsCameraListener(this)) {
            stopCamera();
        }

        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }

        // The resolution is written back to the database only when it differs from the stored
        // connectionMode.
        if (deviceInfo != null && resolution != deviceInfo.connectionMode) {
            AntsLog.d("CameraPlayerFragment", "save resolution:" + resolution);
            deviceInfo.connectionMode = resolution;
            AppDataBase.getDatabase(getContext()).saveDeviceInfo(deviceInfo);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (videoPlayer != null) {
            // Listeners are detached before release so that no player callback reaches this
            // fragment after the view is gone.
            videoPlayer.setOnMotionClickListener(null);
            videoPlayer.setOnDataRateChangedListener(null);
            videoPlayer.setOnPizJumpListener(null);
            videoPlayer.release();
            videoPlayer = null;
        }
        releaseHandlers();
        uiHandler.removeCallbacksAndMessages(null);
        getHandler().removeCallbacksAndMessages(null);
        // A received frame counts this view as a successful connection in the
        // COUNT_OF_SUCCESS_CONNECT counter.
        if (lastFrame != null) {
            int countOfSuccess = PreferenceManager.getInstance().getInt(
                    "COUNT_OF_SUCCESS_CONNECT",
                    0
            );
            PreferenceManager.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", ++countOfSuccess);
            AntsLog.d("CameraPlayerFragment", "receiveConnectSuccess-->countOfSuccessConnect:" + countOfSuccess);
        }

        isActive = false;
        releaseCameraResources();

        // The queue is cleared again so that hideHintRunnable is the only task left on the
        // handler.
        getHandler().removeCallbacksAndMessages(null);
        getHandler().post(hideHintRunnable);
    }

    @Override
    public void onFrameBufferIsFull() {
        AntsLog.d("CameraPlayerFragment", "onFrameBufferIsFull");
        // The warning is shown at most once per fragment, and only for isHtwo1 devices.
        if (!hasShownLowPerfWarning && deviceInfo.isHtwo1()) {
            getHelper().showWarning(R.string.others_lowPerformance);
            hasShownLowPerfWarning = true;
        }
    }

    @Override
    public void onLongTimeDecodeErrorHappened() {
        AntsLog.d("CameraPlayerFragment", "onLongTimeDecodeErrorHappened");
    }

    @Override
    public void onLongTimeNoDataHappened() {
        AntsLog.d("CameraPlayerFragment", "onLongTimeNoDataHappened");
    }

    @Override
    public void onMotionClick(View view, MotionEvent event) {
        // Portrait taps toggle the alarm panel when allowed. Landscape taps toggle the highlight.
        if (!isLandscape) {
            if (allowLandscape && (!isLocked) && !isPlaybackActive() && deviceInfo.isMotionDetectSupported() && deviceInfo.isSdcardSupported()) {
                setAlarmVisible(!isAlarmShown);
            }
        } else {
            if (isHighlightShown) {
                clearHighlight();
            } else {
                drawHighlight();
            }
            isHighlightShown = !isHighlightShown;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        suspendPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All pending handler tasks are dropped. The 30000 ms connect timeout is armed before
        // playback starts, and only when cameraSettingsHelper exists.
        getHandler().removeCallbacksAndMessages(null);
        if (cameraSettingsHelper != null) {
            getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs2);
            startPlayback();
        }
    }

    @Override
    public void onScreenScaleChanged(float scale) {
        // Truncates to one decimal: 0.67 becomes 0.6 and 0.99 becomes 0.9. Only scales that
        // truncate to 0.6 or less pass the 0.65 test, and the flag is never cleared here.
        float roundedScale = (float) ((int) (scale * 10) * 1.0 / 10);
        AntsLog.d("CameraPlayerFragment", "onScreenScaleChanged factor:" + roundedScale);
        if (roundedScale <= 0.65 && !isRecordStarted) {
            isRecordStarted = true;
        }
    }

    @Override
    public void onScreenWindowChanged(boolean isMoving, int startX, int startY, int endX, int endY, int touchX, int touchY) {
        AntsLog.d("CameraPlayerFragment", "onScreenWindowChanged:" + startX + "," + startY + ", (" + endX + "," + endY + "," + touchX + "," + touchY + "), isFinger:" + isMoving + ", isLive:" + isLive + ", state:" + playState);
        if (deviceInfo.isHtwo1() && isLive && playState == 3) {
            // Non-finger events are dropped unless the previous one was a finger gesture. The
            // first non-finger event after a gesture therefore still passes and clears
            // isFingerTouch.
            if (!(isMoving) && !this.isFingerTouch) {
                return;
            }
            Bundle options = new Bundle();
            options.putBoolean("isFinger", isMoving);
            options.putInt("width", startX);
            options.putInt("height", startY);
            options.putInt("x1", endX);
            options.putInt("y1", endY);
            options.putInt("x2", touchX);
            options.putInt("y2", touchY);
            this.savedState = options;
            this.isFingerTouch = isMoving;
            // Debounced: only the last window change within 1000 ms reaches roiRunnable.
            this.uiHandler.removeCallbacks(roiRunnable);
            this.uiHandler.postDelayed(roiRunnable, 1000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AntsLog.d("CameraPlayerFragment", "------------------- = onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraUid = getArguments().getString("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(cameraUid);
        // An unknown uid still gets a placeholder DeviceInfo before the activity finishes, because
        // onDestroyView calls deviceInfo.isMstarDevice() without a null check.
        if(deviceInfo == null) {
            deviceInfo = new DeviceInfo();

            getActivity().finish();
            return;
        }
        isInitialized = deviceInfo.isPrimaryModel()||deviceInfo.isSecondaryModel();

        resolution = deviceInfo.connectionMode;
        isDeviceUtc = deviceInfo.isStopped;

        // -1 means no alert time was passed. Otherwise the device time is converted using the
        // device's UTC flag, and the player starts in history mode at that time.
        long alertTimeFromIntent = getActivity().getIntent().getLongExtra("alert_time", -1);
        if (alertTimeFromIntent != -1) {
            long localAlertTime = DateTimeUtil.fromDeviceTime(alertTimeFromIntent, isDeviceUtc);
            hasAlertTime = true;
            alertTime = localAlertTime;
            isLive = false;
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        videoPlayer = (AntsVideoPlayer3) view.findViewById(R.id.videoPlayer);

        innerInitCamera();
        setupViews(view);
        checkThreeGNetwork();

        // The pin code is checked unless the arguments explicitly set is_need_pin_code to false,
        // because a missing key defaults to true.
        if (getArguments() != null && !getArguments().getBoolean("is_need_pin_code", true)) {
            AntsLog.D("ignore pincode");
        } else {
            checkPinCode();
        }

        checkCameraRight();
        initPlaybackState();
        lastPlayTime = -1;
        hasReportedClose = false;
        connectStartTime2 = System.currentTimeMillis();

        // This is a separate 15000 ms timeout on uiHandler, independent of connectTimeoutTask on
        // getHandler().
        this.uiHandler.postDelayed(connectTimeoutRunnable, 15000L);
        needTransparent = false;

        // Shared devices report a visit record. The result is only logged.
        if (deviceInfo.shareStatus != 0) {
            DeviceShareManager.getInstance().uploadVisitRecordByInvitee(cameraUid, new DeviceShareManager.ResultCallback<Boolean>() {
                @Override
                public void onResult(boolean isSuccess, int code, Boolean isShared) {
                    if (isSuccess) {//上传访问记录成功
                        AntsLog.d("CameraPlayerFragment", " upload visit record success");
                    }
                }
            });
        }

        MP4Recorder.getInstance().setRecordListener(new MP4Recorder.RecordListener() {
            @Override
            public void onRecordError(int errorCode, String filePath) {
                // Nothing is posted once the fragment is detached from its activity.
                if (getActivity() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Handler handler = uiHandler;
                            handler.sendMessage(handler.obtainMessage(
                                    10002,
                                    Integer.valueOf(R.string.camera_record_fail)
                            ));
                            // On failure, camera audio is stopped unless the user has listening
                            // on. Resolution 0 is re-applied unless the device has a fixed
                            // resolution, and the record controls are restored.
                            if (!isListening) {
                                camera.stopListening();
                            }
                            if (resolution == 0 && !deviceInfo.isFixedResolution()) {
                                switchResolution(0, false);
                            }
                            setSeekBarEnabled(true);
                            recordButton.setImageResource(R.drawable.ic_record_start);
                            btnPtzDown.setBackgroundResource(R.drawable.ic_h_record_start);
                            recordIndicator.setVisibility(View.INVISIBLE);
                            if (allowLandscape) {
                                if (isLandscape && !isLocked) {
                                    if (deviceInfo.isMotionDetectSupported() && deviceInfo.isSdcardSupported()) {
                                        contentLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onRecordInfo(int code, String filePath) {
                AntsLog.d("CameraPlayerFragment", "CameraPlayerFragment onRecordInfo code=" + code + ",filePath=" + filePath);
                // Recordings finishing within 2000 ms of elapsedBaseMillis are deleted and
                // reported as too short. An empty path is treated as a failure.
                if (System.currentTimeMillis() - elapsedBaseMillis < 2000) {
                    MP4Recorder.getInstance().deleteTrashFile(filePath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getHelper().showToast(R.string.camera_record_too_short);
                        }
                    });
                } else {
                    if (!TextUtils.isEmpty(filePath)) {
                        // Both branches load the thumbnail. The pre-Q branch only adds a log line.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            loadThumbnail(filePath);
                        } else {
                            AntsLog.d("CameraPlayerFragment", "走了showRecordEnd");
                            loadThumbnail(filePath);
                        }
                    } else {
                        Handler handler = uiHandler;
                        handler.sendMessage(handler.obtainMessage(
                                10002,
                                Integer.valueOf(R.string.camera_record_fail)
                        ));
                    }
                }
            }
        });

        isActive = true;
    }

    public int requestSeek(long timestamp) {
        if (playState == 3) {
            // Returns 1 when the seek is queued, -2 when there is no device info or tfstat is 5,
            // and -1 when playState is not 3. A newer request replaces a pending one.
            if (camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.tfstat != 5) {
                seekTimestamp = timestamp;
                isSeeking = true;
                uiHandler.removeCallbacks(seekRunnable);
                uiHandler.post(seekRunnable);
                return 1;
            }
            return -2;
        }
        return -1;
    }

    public void startPlayback() {
        resetSensors();
        // The accelerometer is registered at UI rate each time playback starts, after the sensors
        // are reset.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
        ), SensorManager.SENSOR_DELAY_UI);
        isResumed = true;
        hintText.setText(deviceInfo.nickName);
        horizontalTitleText.setText(deviceInfo.nickName);
        doInUI(new Runnable() {
            @Override
            public void run() {
                videoPlayer.resume();
            }
        });

        loadPreviewBitmap();
        scheduleHeartbeat();
        if (isConnecting) {
            // States 0 and 1 start a new connection and state 4 resumes, each with a freshly armed
            // connect timeout. State 3 and any other state leave the connection untouched.
            switch (playState) {
                case 0:
                case 1:
                    getHandler().removeCallbacks(connectTimeoutTask);
                    getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs2);
                    startCamera(true);
                    break;
                case 3:
                    break;
                case 4:
                    getHandler().removeCallbacks(connectTimeoutTask);
                    getHandler().postDelayed(connectTimeoutTask, connectTimeoutMs2);
                    resumeCamera();
                    break;
            }
        }

        // In history mode the helper is positioned at alertTime.
        if (!isLive && cameraSettingsHelper != null) {
            cameraSettingsHelper.setTime(alertTime);
        }
        updateControlsVisibility(isLive);
    }

    protected void enableControls() {
        voiceButton.setEnabled(true);
        btnFullscreen.setEnabled(true);
        recordButton.setEnabled(true);
        btnMute.setEnabled(true);
        btnPlay.setEnabled(true);
        btnPause.setEnabled(true);
        btnStop.setEnabled(true);
        btnSnapshot.setEnabled(true);
        btnLight.setEnabled(true);
        fullscreenButton.setEnabled(true);
        btnPtzDown.setEnabled(true);
        btnCapture.setEnabled(true);
        btnSnapPanorama.setEnabled(true);
        qualityTextView.setEnabled(true);
        modeTextView.setEnabled(true);
        ivPlayState.setEnabled(true);
        // The seek bar stays disabled while recording or while the player is locked.
        if (MP4Recorder.getInstance().isEncoding() || isLocked) {
            setSeekBarEnabled(false);
        } else {
            setSeekBarEnabled(true);
        }
    }

    @Override
    public void receiveAudioFrameData(AVFrame audioFrame) {
        // Playback and recording are independent: frames go to the player only while listening,
        // and to the recorder whenever it is encoding.
        if (audioPlayer != null && isListening) {
            audioPlayer.addAvFrame(audioFrame);
        }
        if (MP4Recorder.getInstance().isEncoding()) {
            MP4Recorder.getInstance().writeAudioFrame(audioFrame);
        }
    }

    @Override
    public void receiveConnectingProgress(int progress) {
        AntsLog.D("receiveConnectProgress:" + progress);
        getHandler().removeCallbacks(connectTimeoutTask);
        // Any progress report cancels the connect timeout. Below 100 the retry is re-armed for
        // connectTimeoutMs (20000 ms), so it fires only if progress stalls for that long.
        if (progress != 100) {
            getHandler().removeCallbacks(retryTask);
            // Once reconnectCount exceeds 2, the count is reset and the connection is abandoned
            // with the same error codes as the connect timeout.
            if (reconnectCount > 2) {
                AppLogger.debugWithTag("CameraPlayerFragment", "reconnect time out " + reconnectCount);
                reconnectCount = 0;
                camera.disconnect();
                handleConnectError(-3003, -1000);
                return;
            }
            getHandler().postDelayed(retryTask, connectTimeoutMs);
            loadingView.setMessage(connectingPrefix + progress + "%");
            // The isRelayMode guard makes this check run once, at the first report of 25% or more.
            // A Relay or TCP session switches to the resolution stored under CAMERA_PLAYER_HD.
            if (!isRelayMode && progress >= 25) {
                isRelayMode = true;
                AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
                if ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes)) {
                    resolution = PreferenceManager.getInstance().getIntValue("CAMERA_PLAYER_HD");
                    applyResolution(resolution, false);
                    switchResolution(resolution, false);
                }
            }
        } else {
            loadingView.setMessage(connectedText);
            getHandler().removeCallbacks(retryTask);
        }
    }

    @Override
    public void receiveErrorState(String action, int state, int code) {
        AntsLog.D("receiveErrorState, step:" + action + ", state:" + state + ", reason:" + code);
        // errorReportCount is a shared budget of 15 reports across connect and password errors.
        // Errors are still handled after the budget is spent.
        if (errorReportCount > 0) {
            StatisticHelper.reportConnectError(getContext(), deviceInfo.deviceModel, action, "" + state, camera.getUID());
            errorReportCount--;
        }
        resetConnectTimer();
        // Errors are acted on only while resumed and when playState is neither 6 nor 7.
        if (isResumed && playState != 6 && playState != 7) {
            handleConnectError(state, code);
        }
    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int connectedState) {
        CameraManagerProxy.recordP2pInfo(getActivity().getApplicationContext(), cameraUid, p2pType, connectedState);
    }

    @Override
    public void receivePasswordError(int errorCode, int retryId) {
        if (errorReportCount > 0) {
            StatisticHelper.reportPasswordError(getContext(), deviceInfo.deviceModel, "" + errorCode, "" + retryId);
            errorReportCount--;
        }
        resetConnectTimer();
        if (isResumed && playState != 6 && playState != 7) {
            // retryId is passed in the state position and errorCode in the code position.
            handleConnectError(retryId, errorCode);
        }
    }

    @Override
    public void receiveStopSpeakingStatus(int isSpeaking) {
        AntsLog.d("CameraPlayerFragment", "receiveStopSpeakingStatus=" + isSpeaking);
        // Any nonzero status sets isFirstFrame.
        isFirstFrame = isSpeaking != 0;
    }

}
