package com.dorvania.yicamera.fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.WhiteLightControlView;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.ffmuxer.FFMuxing;

import java.util.LinkedList;

public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, SensorEventListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener {
    private final static String TAG = "CameraPlayerFragment";

    protected DeviceInfo deviceInfo;
    protected AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp;

    protected AntsVideoPlayer3 videoPlayer;
    private AntsAudioPlayer audioPlayer;

    private boolean hasAlertTime = false;
    private boolean isDragging = false;
    private boolean hasLastFrame = false;
    private boolean allowLandscape = false;

    protected ImageButton btnLight;
    protected AntsCamera camera;

    //版本信息
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();

    private boolean isDeviceUtc = false;

    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            showFasterTip();
        }
    };
    private AVFrame lastFrame;

    private class ScreenOffReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen-off only matters while the floating window is showing; listening stops
                // before the window is hidden.
                if (SuspendPlayerWindow.isShowing()) {
                    stopListening();
                    SuspendPlayerWindow.hide(getActivity().getApplicationContext());
                }
            }
        }
    }

    // previous frame, used to detect timestamp gaps while recording
    protected AVFrame lastAvFrame;

    private Runnable heartbeatTask = new Runnable() {
        public void run() {
            checkTimeouts();
            // Checks repeat every 5000 ms and stop rescheduling once playState equals 6.
            if (playState != 6) {
                uiHandler.postDelayed(heartbeatTask, 5000L);
            }
        }
    };

    private int reconnectCount = 0;

    protected void handleMessage2(Message msg) {

    }


    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.debugWithTag(TAG, "connect timed out ");
            // The retry is removed before disconnecting so a queued reconnect cannot run after the
            // timeout has already been reported as an error.
            getHandler().removeCallbacks(retryTask);
            camera.disconnect();
            handleConnectError(-3003, -1000);
        }
    };
    /**
     * Stays -1 until the first video frame arrives.
     */
    private long lastFrameTime = -1L;
    private boolean hasReportedClose;

    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            refreshPasswordAndConnect(true);
        }
    };


    private int frameCounter = 0;
    private AVFrame lastFrame2 = null;
    private boolean isCounting = false;
    private boolean isClosed;
    /**
     * Volatile so the codec written for each received frame is visible to other threads that read
     * it.
     */
    private volatile short codecId = 0;

    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {
        AntsLog.d(TAG, " receiveVideoFrameData getFrmNo=" + avFrame.getFrmNo() + " avFrame.isIFrame=" + avFrame.isIFrame());
        codecId = avFrame.getCodecId();
        lastFrameTime = System.currentTimeMillis();
        // Any frame proves the link is alive: the retry count resets and pending retry and timeout
        // tasks are dropped so neither can tear down a working stream.
        reconnectCount = 0;
        getHandler().removeCallbacks(retryTask);
        getHandler().removeCallbacks(connectTimeoutTask);
        if (!deviceInfo.isV1()) {
            // Covered-frame detection is skipped for V1 devices and for the first 5000 ms after
            // connectStartTime2, so early frames never raise the covered tip.
            if (System.currentTimeMillis() - connectStartTime2 > 5000) {
                if (avFrame.isCovered()) {
                    if (!isCovered) {
                        displayMode = 4;
                        showNetworkTip(displayMode);
                        coveredFrameCount = 0;
                        isCovered = true;
                    }
                } else if (isCovered) {
                    // clear the covered state only after a run of uncovered frames
                    coveredFrameCount++;
                    // Covered frames seen while already covered do not reset this counter, so the
                    // state clears on the 101st uncovered frame since it was entered, consecutive
                    // or not.
                    if (coveredFrameCount > 100) {
                        coveredFrameCount = 0;
                        isCovered = false;
                    }
                }
            }
        }

        if (!RegionManager.isChina() && deviceInfo.isY30()) {
            AntsLog.d(TAG, " isInPrivacyMode: " + avFrame.isInPrivacyMode());
            if (avFrame.isInPrivacyMode()) {
                // The state flips even when deviceInfoResp is still null; only the tip is held
                // back until device info has arrived.
                if (!isPrivacyMode) {
                    displayMode = 6;
                    if (deviceInfoResp != null) {
                        showNetworkTip(displayMode);
                    }
                    lastStatus = 0;
                    isPrivacyMode = true;
                }
            } else if (isPrivacyMode) {
                lastStatus++;
                // Same hysteresis as the covered state: privacy mode is entered on the first
                // flagged frame and left only after more than 100 unflagged frames.
                if (lastStatus > 100) {
                    lastStatus = 0;
                    isPrivacyMode = false;
                }
            }
        }

        if (isCounting) {
            frameCounter++;
        }

        // While the floating window is showing, frames go only to secondaryPlayer and the main
        // player receives none.
        if (SuspendPlayerWindow.isShowing()) {
            secondaryPlayer.addAvFrame(avFrame);
        } else {
            if (videoPlayer != null) {
                videoPlayer.addAvFrame(avFrame);
            }
        }

        // Codec 81 goes to FFMuxing and every other codec to MP4Recorder; both paths raise tip
        // mode 2 when consecutive timestamps differ by more than 3.
        if (codecId == 81) {
            if (FFMuxing.getInstance().isRecording()) {
                FFMuxing.getInstance().recordVideoFrame(avFrame, deviceInfo);
                if (lastAvFrame != null) {
                    if (((long) avFrame.getTimeStamp() - lastAvFrame.getTimeStamp()) > 3) {
                        displayMode = 2;
                        showNetworkTip(displayMode);
                    }
                }
            }
        } else {
            if (MP4Recorder.getInstance().isEncoding()) {
                MP4Recorder.getInstance().writeVideoFrame(avFrame);
                if (lastAvFrame != null) {
                    if (((long) avFrame.getTimeStamp() - lastAvFrame.getTimeStamp()) > 3) {
                        displayMode = 2;
                        showNetworkTip(displayMode);
                    }
                }
            }
        }

        // Updated on every frame, recording or not, so the first recorded frame is compared with
        // the last frame received before recording began.
        lastAvFrame = avFrame;

        // A byte ranges from -128 to 127, so the upper clamp only acts on 101 to 127; for example
        // -5 becomes 0 and 120 becomes 100.
        byte inloss = avFrame.getInloss();
        byte outloss = avFrame.getOutloss();

        if (inloss < 0) {
            inloss = 0;
        } else if (inloss > 100) {
            inloss = 100;
        }
        if (outloss < 0) {
            outloss = 0;
        } else if (outloss > 100) {
            outloss = 100;
        }

        deviceInfo.pirSensitivity = inloss;
        deviceInfo.motionSensitivity = outloss;

        updateFrameTimestamp(avFrame);
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(retryTask);
    }


    private boolean isFirstLaunch = true;

    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        AntsLog.d(TAG, "receiveVideoInfoChanged isFromAlertVideoPlay=" + hasAlertTime + " mIsHaveSD=" + allowLandscape);
        dismissProgressBar();
        showCameraTips();
        // New video info means a working stream, so failure counters and the cached last frame
        // start over.
        connectFailCount = 0;
        lastFrame = null;
        hasLastFrame = false;
        AntsLog.d(TAG, " liveFlag: " + Integer.toBinaryString(avFrame.liveFlag));
        isLive = avFrame.isLive();
        updateControlsVisibility(isLive);
        updatePlaySpeedControls(isLive);
        enableControls();
        setCameraState(3);
        // Connect time is measured from connectStartTime2 and reported at most once for this
        // fragment, however many times the video info changes.
        if (!hasReportedClose && camera != null) {
            long time = System.currentTimeMillis() - connectStartTime2;
            StatisticHelper.reportCameraViewConnectTime(getContext(), time, deviceInfo.deviceModel, camera.getCameraTypeDes());
            StatisticHelper.reportCameraView(getContext(), StatisticHelper.CameraViewEvent.SUCCESS, deviceInfo.deviceModel, camera.getCameraTypeDes(), camera.getUID());
            hasReportedClose = true;
        }

        // The pending faster-connection tip is cancelled only for legacy regions with a logged-out
        // user.
        if (RegionFlags.isLegacy && !UserManager.getInstance().getUserInfo().isLoggedIn()) {
            getHandler().removeCallbacks(checkStatusRunnable);
        }

        lastPlayTime = System.currentTimeMillis();
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(retryTask);


    }

    private boolean isLocked2 = false;

    public void setLandscape() {
        // Orientation requests are ignored while isLocked2 is set.
        if (!isLocked2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    protected void updateCloseView(boolean isclose) {
        AntsLog.e(TAG, "isclose:" + isclose);
        // The white light control shows only when the device supports it and the camera is open;
        // the command helper is attached only when a camera exists.
        if (deviceInfo != null && (deviceInfo.isLightSwitchSupported() && !isclose)) {
            whiteLightControl.setVisibility(View.VISIBLE);
            if (camera != null) {
                whiteLightControl.setCameraCommandHelper(camera.getCommandHelper());
            }
        } else {
            whiteLightControl.setVisibility(View.GONE);
        }
        if (isclose) {
            findView(R.id.llClose).setVisibility(View.VISIBLE);
            timeHalfText.setVisibility(View.GONE);
            portraitBar.setVisibility(View.GONE);
        } else {
            findView(R.id.llClose).setVisibility(View.GONE);
            timeHalfText.setVisibility(View.VISIBLE);
            // The portrait bar is restored only in portrait orientation; otherwise its visibility
            // is left unchanged.
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                portraitBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void snapshot(final PhotoView.PhotoSnapCallback callback) {
        if (videoPlayer != null) {
            // No snapshot is taken until at least one video frame has arrived; the callback is not
            // invoked in that case.
            if (lastAvFrame != null) {
                videoPlayer.snap(callback);
            }
        }
    }


    private LinkedList<Float> rateHistory = new LinkedList<>();


    @Override
    public void receiveSendIOError(final int avChannelId, final int errorCode) {
        return;
    }

    @Override
    public void onFrameRateCalculate(int rate) {

    }


    public void requestDeviceInfo() {
        AntsLog.d(TAG, "start to getDeviceInfo!");
        // The request runs on the UI thread after a 100 ms delay.
        doInUI(new Runnable() {
            @Override
            public void run() {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                        AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfoResp = resp.pizInfo;
                        if (ptzInfoResp != null) {
                            historyCount = ptzInfoResp.motionTrackState;
                        }
                        AntsLog.d(TAG, "getDeviceInfo onResult!");
                        if (whiteLightControl != null) {
                            whiteLightControl.updateLightState(resp.switch_light);
                        }
                        deviceInfoResp = resp;
                        if (resp == null) {
                            AntsLog.d(TAG, "deviceinfo is null");
                            return;
                        }
                        AntsLog.d(TAG, "getDeviceInfo onResult!    deviceInfo.speak_mode = " + resp.speak_mode);
                        // A speak_mode of 0 leaves isCloudOnly untouched; any positive mode sets
                        // it, true only for mode 2.
                        if (resp.speak_mode > 0) {
                            boolean isCloudOnly = resp.speak_mode == 2;
                            if (deviceInfo.isCloudOnly != isCloudOnly) {
                                deviceInfo.isCloudOnly = isCloudOnly;
                                updateControlsVisibility(isLive);
                                AppDataBase.getDatabase(getContext()).updateDeviceInfo(deviceInfo);
                            }
                        }
                        onDeviceInfoApplied(resp);
                        if (resp.v2_extend_version_rollback > 0) {
                            requestPreVersion();
                            updateInfo.supportRecover = true;
                        }
                        // UTC handling needs is_utc_time of 1 together with either a nonzero
                        // hardware version or an interface version of at least 4; the result is
                        // mirrored into deviceInfo.isStopped.
                        if (resp.is_utc_time == 1 && (resp.hardware_version != 0 || resp.interface_version >= 4)) {
                            isDeviceUtc = true;
                            camera.setDevice2UtcOffsetHour(DateTimeUtil.getTimezoneOffsetHours(isDeviceUtc));
                        } else {
                            isDeviceUtc = false;
                        }

                        // The database is written only when the stored flag differs, so repeated
                        // responses cause no writes.
                        if (deviceInfo.isStopped != isDeviceUtc) {
                            AntsLog.d(TAG, "save isDeviceUtc:" + isDeviceUtc);
                            deviceInfo.isStopped = isDeviceUtc;
                            AppDataBase.getDatabase(getContext()).updateDeviceInfo(deviceInfo);
                        }
                        AntsLog.d(TAG, "getDeviceInfo isDeviceUtc:" + isDeviceUtc);

                        if (deviceInfo.shareStatus == 0) {
                            refreshShareState();
                        }

                        AntsLog.d(TAG, "getDeviceInfo deviceInfo.tfstat=" + resp.tfstat);
                        // tfstat 5 is the only value that clears allowLandscape; every other value
                        // sets it.
                        if (resp.tfstat == 5) {
                            allowLandscape = false;
                            if (isAlarmShown) {
                                updateSdCardState(false);
                            }
                        } else {
                            allowLandscape = true;
                        }

                        // A close_camera of 1 stops playback, and every other value resumes it, so
                        // each response re-applies the device's state.
                        if (resp.close_camera == 1) {
                            stopPlayback();
                        } else {
                            resumePlayback();
                        }
                        deviceInfo.networkType = resp.frame_rate;
                        // The SD card state is reported once per camera UID; the stored flag
                        // suppresses later reports.
                        boolean isHadCheck = getHelper().getBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), false);
                        if (!isHadCheck) {
                            StatisticHelper.reportSdcardState(getActivity(), resp.tfstat, resp.total);
                            getHelper().putBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), true);
                        }

                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d(TAG, "getDeviceInfo onError!");
                    }
                });
            }
        }, 100);
    }

    /**
     * Runs after every successful device info response; the settings helper is reset before the
     * lapse time is applied.
     */
    protected void onDeviceInfoApplied(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
        if (cameraSettingsHelper != null) {
            cameraSettingsHelper.reset();
        }
        setLapseTime(resp.v1_lapse_left_time);
    }


    private boolean isPrivacyMode = false;

    /**
     * Maps a value to a level from 0 to 5 with exclusive lower bounds: 25 gives 1, 26 gives 2, 60
     * gives 3, 101 gives 5, and 0 or any negative gives 0.
     */
    public int getSignalLevel2(int gbValueProperty) {
        int levelSignal = 0;
        if (gbValueProperty > 100) {
            levelSignal = 5;
        } else if (gbValueProperty > 75) {
            levelSignal = 4;
        } else if (gbValueProperty > 50) {
            levelSignal = 3;
        } else if (gbValueProperty > 25) {
            levelSignal = 2;
        } else if (gbValueProperty > 0) {
            levelSignal = 1;
        }

        return levelSignal;
    }

    protected void setSeekBarEnabled(boolean enabled) {
        if (historySeekBar != null) {
            historySeekBar.setEnabled(enabled);
        }
    }


    @Override
    public void receiveConnectSuccess() {

    }

    @Override
    public void onTouchDisabled() {


    }

    public void refreshView() {

    }

    private View mBottomView;

    private boolean isAlarmShown = false;
    protected boolean isLive = true;
    private int lastStatus = 0;

    private TextView timeHalfText;


    @Override
    public void receiveSpeakEnableInfo(boolean isChatSupported) {

    }

    public void requestRealtimeState() {

        camera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp response) {
                applyRealtimeState(response);
                // The next poll is scheduled after 3000 ms on both success and error, so a failed
                // request does not end the refresh loop.
                uiHandler.postDelayed(autoRefreshRunnable, 3000);
            }

            @Override
            public void onError(int code) {
                uiHandler.postDelayed(autoRefreshRunnable, 3000);

            }
        });
    }

    private int connectFailCount = 0;

    private long connectStartTime2;

    private long lastPlayTime;

    protected ImageView imageView;
    protected PhotoViewController cameraSettingsHelper;
    private int coveredFrameCount = 0;
    private boolean isCovered = false;

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    protected int historyCount;

    private int displayMode;

    private TextView elapsedTimeText;

    private ImageButton btnCapture;
    private boolean isLoadingVideo = false;
    private boolean hasShownLowPerfWarning = false;
    private boolean isRecordStarted = false;
    private CameraHistorySeekBarOrigin historySeekBar;


    private View guideView;
    private boolean isLocked = false;
    private TextView liveLabel;
    private View portraitBar;
    private  WhiteLightControlView whiteLightControl;

    Runnable autoRefreshRunnable;

    private AntsVideoPlayer3 secondaryPlayer;


}
