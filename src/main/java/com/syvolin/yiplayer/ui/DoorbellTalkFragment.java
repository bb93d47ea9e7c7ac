/*
 * Shows a doorbell camera's live video and handles talk and listen audio for one device, chosen by
 * the "uid" argument. When the view is created it builds a P2P camera and an audio player, starts
 * connecting, and sets up the video player and its layout. Camera callbacks for progress, frames
 * and errors come back through the listener methods. These update the loading overlay and cancel
 * or re-arm the connect-timeout and reconnect runnables posted on getHandler(). An integer
 * cameraState decides which start path resume takes and whether errors are still acted on. Talk
 * and listen toggles keep the flags, the audio player and, for bound devices, an AecRecorder
 * processor in step.
 */
package com.syvolin.yiplayer.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.VideoFrame;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.util.BitmapUtil2;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.newCloud.download.PhoneModelChecker;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.PlayerHolder;
import com.syvolin.yiplayer.view.LoadingProgressHelper;

import java.io.File;
import java.util.LinkedList;

import jni.AecRecorder;

/**
 * 视频预览
 */
public class DoorbellTalkFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener,
        AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener {
    /**
     * Created in connectCamera; its uid also builds the preference keys read in
     * handleConnectError.
     */
    private P2PDevice p2pDevice;
    protected AntsCamera camera;
    protected AntsVideoPlayer3 videoPlayer;
    private AntsAudioPlayer audioPlayer;
    private RelativeLayout cameraProgressLayout;
    private RelativeLayout retryLayout;
    private TextView errorText;
    protected String uid;
    private String bufferingText;
    private String initingText;

    /**
     * Last video frame received. It must be non-null before the fullscreen button does anything,
     * it marks a successful session in onDestroyView, and it is the end point of each network-rate
     * sample.
     */
    private AVFrame latestFrame;
    /**
     * Values set in this class: 0 initially, 1 after connect, 2 when started or resumed, 4 when
     * paused, 5 when stopped, 6 when an error is shown, 7 when the camera is closed. States 6 and
     * 7 make the error callbacks ignore new errors, and state 6 ends the timeout-check loop.
     */
    private int cameraState = 0;
    private boolean listening = false;  // 监听声音（对讲已经隐含对listening的监听）
    private boolean speaking = false;   // 按键说话
    /**
     * True between startTalking and stopTalking. It is separate from speaking, which tracks
     * push-to-talk.
     */
    private boolean talking = false;
    /**
     * Portrait player height, computed in setupViews and passed to the player by
     * applyPortraitLayout.
     */
    public int playerHeight = 0;

    /**
     * 竖屏时播放器高度相对16:9的系数
     */
    private float aspectRatio = 1.26f;
    /**
     * Set by the two layout methods; onClick reads it to decide which orientation to request next.
     */
    protected boolean fullscreen;

    private PermissionHelper permissionHelper;

    private AecRecorder audioProcessor;
    /**
     * True while the AecRecorder check is pending. stopTalking leaves the processor alone while it
     * is set, so the check's callbacks still have a processor to use.
     */
    private boolean aecVerifying = false;

    /**
     * Microphone permission checked and requested by toggleTalk.
     */
    private String[] permissions = new String[]{android.Manifest.permission.RECORD_AUDIO};

    /**
     * Device speak mode from the last device-info reply. pausePlayback sends it back to the camera
     * to undo the mode 2 that fetchDeviceInfo sets.
     */
    private int speakMode = 1;

    private DeviceInfoListener deviceInfoListener;

    /**
     * 刷新上一帧时间
     */
    private long lastFrameTimestamp = 0;
    /**
     * Carries only timeoutCheckTask. Connect and reconnect timers use getHandler(), so each
     * handler must be cleared separately.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Called after each decoded frame; it records the frame time on the UI thread, so
     * lastFrameTimestamp is only touched there.
     */
    private DecodeOneVideoFrameCallback frameCallback = new DecodeOneVideoFrameCallback() {
        @Override
        public void onDecodeOneVideoFrameFinish(VideoFrame videoFrame) {
            // Multiplying by 1000L makes the product a long. Example: timeStamp 3 gives 3000; if
            // lastFrameTimestamp is 2500 the gap is 500, under 1000, so the stored value stays.
            final long timestamp = videoFrame.timeStamp * 1000L;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Math.abs(timestamp - lastFrameTimestamp) >= 1000L) {
                        lastFrameTimestamp = timestamp;
                    }
                }
            });
        }
    };
    DeviceManager deviceStore;
    protected DeviceInfo2 deviceBean;
    /**
     * On a hardware decode failure, clears and pauses the player, then re-inits it with hard
     * decoding off (false), passing this same callback so later failures take the same path, and
     * resumes it.
     */
    private HardDecodeExceptionCallback decodeErrorCallback = new HardDecodeExceptionCallback() {
        @Override
        public void onHardDecodeException(Exception e) {
            doInUI(new Runnable() {
                @Override
                public void run() {
                    videoPlayer.clearView();
                    videoPlayer.pause();
                    videoPlayer.init(getActivity(), false, deviceBean.getMacAddress(), decodeErrorCallback, frameCallback);
                    videoPlayer.resume();
                }
            });
        }

        @Override
        public void onOtherException(final Throwable throwable) {
            doInUI(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onDecodePerformance(long decodeTime) {
        }
    };


    /**
     * Runs every 5 s on handler once scheduleTimeoutCheck posts it. It stops re-posting itself
     * once cameraState is 6, and cancelTimeoutCheck removes it on pause.
     */
    private Runnable timeoutCheckTask = new Runnable() {
        @Override
        public void run() {
            checkConnectTimeout();
            if (cameraState != 6) {
                handler.postDelayed(this, 5000L);
            }
        }
    };
    private int frameCount = 0;
    private AVFrame previousFrame = null;
    private boolean hasPreviousFrame = false;
    /**
     * Up to the 8 most recent receive-rate samples used by updateNetworkRate.
     */
    private LinkedList<Float> rateHistory = new LinkedList<>();
    /**
     * Only ever set to true in this class; once set, updateNetworkRate stops sampling.
     */
    private boolean networkPoor = false;
    private boolean frameBufferFull = false;
    private boolean lowScale = false;

    public DoorbellTalkFragment() {
    }

    /**
     * The loading window is the time since showProgressBar. Past 30 s, a -1005 message id is sent
     * through receiveErrorState, and handleConnectError turns that into reconnectCamera(true). The
     * counters only choose the log text and wrap back to 0 after the limit. Example: loading began
     * at t and the check runs at t+35000 ms, so uiReconnectCount goes from 0 to 1 and a reconnect
     * starts. That reconnect calls showProgressBar, which restarts the 30 s window. When
     * loadingStartMillis is -1 (overlay hidden), nothing happens.
     */
    private void checkConnectTimeout() {
        AntsLog.d("DoorbellTalkFragment", "checkConnectTimeout, loadingStartMilliSeconds:" + loadingStartMillis + ", videoStartMilliSeconds:" + videoStartMillis);
        if (loadingStartMillis != -1) {
            if (System.currentTimeMillis() - loadingStartMillis > 30 * 1000) {
                if (uiReconnectCount <= 2) {
                    AntsLog.d("DoorbellTalkFragment", "checkConnectTimeout UI auto reconnect after 30 seconds");
                    uiReconnectCount++;
                    receiveErrorState("ui_connect_timeout", -9999, -1005);
                } else {
                    AntsLog.d("DoorbellTalkFragment", "checkConnectTimeout UI show error after 30 seconds");
                    uiReconnectCount = 0;
                    receiveErrorState("ui_connect_timeout", -9999, -1005);
                }
            }
        }
        if (videoStartMillis != -1) {
            if (System.currentTimeMillis() - videoStartMillis > 60 * 1000) {
                if (videoReconnectCount <= 3) {
                    AntsLog.d("DoorbellTalkFragment", "checkVideoFlowTimeout UI auto reconnect after 60 seconds");
                    videoReconnectCount++;
                    receiveErrorState("ui_connect_timeout", -9998, -1005);
                } else {
                    AntsLog.d("DoorbellTalkFragment", "checkVideoFlowTimeout UI show error after 60 seconds");
                    videoReconnectCount = 0;
                    receiveErrorState("ui_connect_timeout", -9998, -1005);
                }
            }
        }
    }

    /**
     * 是否为实时画面
     */
    protected boolean live = true;

    /**
     * Receives the raw device-info reply before this fragment acts on it.
     */
    interface DeviceInfoListener {
        void onDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo);
    }

    /**
     * Component injection runs before super.onCreate. The permission helper is bound to the host
     * activity so toggleTalk can check and request the microphone permission.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        PlayerHolder.playerComponent.injectToolbar(this);
        super.onCreate(savedInstanceState);
        permissionHelper = PermissionHelper.forActivity(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doorbell_player, container, false);
    }

    /**
     * Stops talk, pauses the camera and player, and cancels every timer, so nothing reconnects
     * while the fragment is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Clearing all pending getHandler() callbacks first stops a reconnect or timeout left from
     * before the pause from firing. Then a fresh 30 s (connectTimeoutMillis) connect timeout is
     * armed before playback resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getHandler().removeCallbacksAndMessages(null);
        getHandler().postDelayed(connectTimeoutTask, connectTimeoutMillis);
        // 视频连接
        resumePlayback();
    }

    public void setDeviceInfoListener(DeviceInfoListener deviceInfoListener) {
        this.deviceInfoListener = deviceInfoListener;
    }

    /**
     * Posted 100 ms later on the UI thread. On success it notifies the listener, stores the speak
     * mode, and then either closes the view when the lens is off or sets audio mode 2. On error it
     * only logs.
     */
    public void fetchDeviceInfo() {
        AntsLog.d("DoorbellTalkFragment", "start to getDeviceInfo!");
        doInUI(new Runnable() {
            @Override
            public void run() {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {

                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
                        AntsLog.d("DoorbellTalkFragment", "getDeviceInfo onResult!");
                        AntsLog.d("DoorbellTalkFragment", "getDeviceInfo onResult!    deviceInfo.speak_mode = " + (int) deviceInfo.speak_mode);
                        if (deviceInfoListener != null) {
                            deviceInfoListener.onDeviceInfo(deviceInfo);
                        }
                        // Saved so pausePlayback can restore the device's own mode after the
                        // switch to mode 2 below.
                        speakMode = deviceInfo.speak_mode;
                        // 镜头已关闭
                        if (deviceInfo.close_camera == 1) {
                            closeCameraView();
                        } else {
                            onPlaybackReady();
                            camera.getCommandHelper().setAudioMode(2);
                        }
                    }

                    @Override
                    public void onError(int errCode) {
                        AntsLog.d("DoorbellTalkFragment", "getDeviceInfo onError!");
                    }
                });
            }
        }, 100L);
    }

    private void onPlaybackReady() {
    }

    /**
     * connectCamera must run before setupViews, because setupViews reads the camera type to pick
     * the frame flow pattern.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs a "uid" argument. If no device matches it, the host activity finishes and no
        // camera is created.
        uid = getArguments().getString("uid");
        deviceBean = deviceStore.findDevice(uid);
        if (deviceBean == null) {
            getActivity().finish();
            return;
        }
        videoPlayer = view.findViewById(R.id.videoPlayer);
        connectCamera();
        setupViews(view);
    }

    /**
     * Used as the disconnect callback in reconnectCamera. Whether the disconnect succeeds or
     * fails, it waits 1 s on the UI thread, clears reconnecting and restarts the camera. The
     * fragment field only supplies doInUI; reconnecting and startCamera refer to the enclosing
     * instance.
     */
    private class ReconnectDisconnectCallback implements CameraCommandHelper.OnCommandResponse<String> {

        final DoorbellTalkFragment fragment;
        final boolean connect;

        ReconnectDisconnectCallback(DoorbellTalkFragment fragment, boolean connect) {
            this.fragment = fragment;
            this.connect = connect;
        }

        @Override
        public void onResult(String result) {
            AntsLog.d("DoorbellTalkFragment", "innerReconnectCamera disconnect callback onResult s = " + result);
            fragment.doInUI(new Runnable() {
                @Override
                public void run() {
                    reconnecting = false;
                    startCamera(connect);
                }
            }, 1000L);
        }

        @Override
        public void onError(int code) {
            AntsLog.d("DoorbellTalkFragment", "innerReconnectCamera disconnect callback onResult i = " + code);
            fragment.doInUI(new Runnable() {
                @Override
                public void run() {
                    reconnecting = false;
                    startCamera(connect);
                }
            }, 1000L);
        }
    }

    /**
     * Blocks overlapping reconnect attempts, and also hides the error panel in handleConnectError
     * while a reconnect is under way.
     */
    boolean reconnecting = false;

    /**
     * True from connectCamera until onDestroyView. startCamera, resumeCamera and resumePlayback do
     * nothing while it is false.
     */
    private boolean cameraStarted = false;


    /**
     * Builds the device and camera, registers this fragment for callbacks, clears the cached file
     * for TNP cameras, and starts the audio player. It then connects with listening disabled and
     * moves to state 1. The first log line shortens ids with trimUid.
     */
    private void connectCamera() {
        // 创建AntsCamera
        p2pDevice = PlayerHolder.cameraInterface.createP2PDevice(deviceBean);
        camera = PlayerHolder.cameraInterface.createCamera(p2pDevice);
        camera.setAntsCameraListener(this);
        if (camera instanceof AntsCameraTnp) {
            PlayerHolder.cameraInterface.removeFile(camera.getUID());
        }
        audioPlayer = new AntsAudioPlayer(p2pDevice.model);
        audioPlayer.startPlay();
        String uidLog = trimUid(p2pDevice.uid);
        String p2pidLog = trimUid(p2pDevice.p2pid);
        AntsLog.D("AntsCamera connect, uid:" + uidLog + ", p2pid:" + p2pidLog + ", type:" + p2pDevice.getTypeDes());
        AntsLog.d("DoorbellTalkFragment", "AntsCamera connect, uid:" + p2pDevice.uid + ", p2pid:" + p2pDevice.p2pid + ", type:" + p2pDevice.getTypeDes() +
                ", model:" + p2pDevice.model + ", tnpSeverString:" + p2pDevice.tnpServerString);
        cameraStarted = true;
        camera.connect();
        camera.reset();
        camera.setEnableListening(false);
        AntsLog.D("innerInitCamera");
        setCameraState(1);
        AntsLog.d("DoorbellTalkFragment", "------------------------ mAntsCamera.getDeviceModel() = " + camera.getDeviceModel());
    }


    /**
     * State 4 makes the next resumePlayback take resumeCamera instead of a full start.
     */
    private void pauseCamera() {
        camera.pausePlay();
        stopSpeaking();
        AntsLog.D("innerPauseCamera");
        setCameraState(4);
    }

    /**
     * Hard decoding defaults to whether the phone-model check returned 1. A stored "isHardDecode"
     * preference overrides that default, and isValidResult has the final say. The loading overlay
     * must exist before anything calls showProgressBar.
     */
    protected void setupViews(View view) {
        RelativeLayout contentLayout = getActivity().findViewById(R.id.contentView);
        int result = PhoneModelChecker.getInstance().checkWhiteBlackList();
        boolean useHardDecode = PreferenceManager.getInstance().getBoolean(
                "isHardDecode", result == 1);
        useHardDecode = PhoneModelChecker.getInstance().isValidResult(result, useHardDecode);
        videoPlayer.init(getContext(), useHardDecode, deviceBean.getMacAddress(), decodeErrorCallback, frameCallback);
        // TNP cameras use frame flow pattern 5 and all others use 1.
        if (camera.getCameraType() == P2PDevice.TYPE_TNP) {
            videoPlayer.setFrameFlowPattern(5);
        } else {
            videoPlayer.setFrameFlowPattern(1);
        }
        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);
        RelativeLayout playerLayout = view.findViewById(R.id.rlPlayer);
        cameraProgressLayout = view.findViewById(R.id.rlCameraProgressLayout);

        // The 16:9 height of the short side is scaled by aspectRatio, with integer division first.
        // Example: short side 1080 gives 1080*9/16 = 607, then 607*1.26 = 764.82, cast to 764.
        playerHeight = (int) ((ScreenUtils.getScreenShortSide(getActivity()) * 9 / 16) * aspectRatio);
        AntsLog.d("DoorbellTalkFragment", "setupViews mPlayerHeight : " + playerHeight + ", ScreenUtil.screenWidth : " + ScreenUtils.getScreenShortSide(getActivity()));

        loadStatusTexts();
        loadingOverlay = new LoadingProgressHelper(getContext(), cameraProgressLayout);

        retryLayout = view.findViewById(R.id.rlRetry);
        errorText = view.findViewById(R.id.tvConnectError);
        view.findViewById(R.id.ivConnectRetry).setOnClickListener(this);
        view.findViewById(R.id.ivFullscreen).setOnClickListener(this);

        // 默认竖屏布局
        applyPortraitLayout();
    }


    private void loadStatusTexts() {
        bufferingText = getString(R.string.camera_buffing);
        initingText = getString(R.string.camera_initing);
    }


    /**
     * Runs only after connectCamera. It can reconnect, requests resolution 2 and starts play. The
     * overlay shows buffering text once connected, otherwise init text plus progress, for example
     * initingText+"40%". showProgressBar starts the 30 s loading window, state becomes 2, and
     * device info is fetched.
     */
    final void startCamera(boolean connect) {
        if (cameraStarted) {
            if (connect) {
                camera.connect();
            }
            setResolution(2);

            camera.startPlay();
            if (camera.isConnected()) {
                loadingOverlay.setMessage(bufferingText);
            } else {
                loadingOverlay.setMessage(initingText + camera.getConnectingProgress() + "%");
            }
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            AntsLog.D("innerStartCamera");
            setCameraState(2);
            fetchDeviceInfo();
        }
    }

    /**
     * Both the result and any error of the resolution request are ignored.
     */
    private void setResolution(int res) {
        camera.getCommandHelper().setResolution(res, new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer result) {

            }

            @Override
            public void onError(int code) {

            }
        });
    }

    /**
     * Used after a pause (state 4). It always calls connect, continues with resumePlay, skips the
     * resolution request and re-fetches device info.
     */
    private void resumeCamera() {
        if (cameraStarted) {
            camera.connect();
            camera.resumePlay();
            fetchDeviceInfo();
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            AntsLog.D("innerResumeCamera");
            setCameraState(2);
        }
    }

    /**
     * State 7 makes both error callbacks ignore further errors. Removing both timers stops a
     * reconnect from bringing the closed view back. hideProgressBar also sets loadingStartMillis
     * to -1, so the timeout check stays idle.
     */
    private void closeCameraView() {
        camera.pausePlay();
        hideProgressBar();
        setCameraState(7);
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    /**
     * Fires connectTimeoutMillis after onResume unless progress, a video frame or video info
     * cancels it first. It disconnects and reports -3003 with ERROR_NETWORK, which shows the
     * network-failed message.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.e("DoorbellTalkFragment", "connect timed out ");
            if (camera != null) {
                camera.disconnect();
            }
            handleConnectError(-3003, AntsCamera.ERROR_NETWORK);
        }
    };
    /**
     * Delay before reconnectTask runs. It is re-armed after each reconnect attempt and after each
     * progress update below 100.
     */
    private long reconnectDelayMillis = 20000L;
    private long connectTimeoutMillis = 30000L;
    /**
     * Each run counts one attempt. receiveConnectingProgress gives up once the count is over 2,
     * and frames, video info or a retry click set it back to 0.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            AntsLog.e("DoorbellTalkFragment", "enter reconnnect runnable");
            reconnectCamera(true);
            reconnectCount++;
        }
    };
    private int reconnectCount = 0;

    /**
     * With connect true, the camera is disconnected first and ReconnectDisconnectCallback restarts
     * it. With connect false, it restarts after 1 s without disconnecting. Either way one
     * reconnectTask is left pending 20 s later as a watchdog; removing first keeps only one
     * queued.
     */
    private void reconnectCamera(final boolean connect) {
        if (!reconnecting) {
            reconnecting = true;
            showProgressBar();
            retryLayout.setVisibility(View.GONE);
            if (connect) {
                camera.disconnect(new ReconnectDisconnectCallback(this, connect));
            } else {
                AntsLog.d("DoorbellTalkFragment", "innerReconnectCamera");
                doInUI(new Runnable() {
                    @Override
                    public void run() {
                        reconnecting = false;
                        startCamera(connect);
                    }
                }, 1000L);
            }
            getHandler().removeCallbacks(reconnectTask);
            getHandler().postDelayed(reconnectTask, reconnectDelayMillis);
        }
    }

    /**
     * State 5; disconnect(null) passes no completion callback.
     */
    private void stopCamera() {
        camera.stopPlay();
        camera.reset();
        AntsLog.D("innerStopCamera");
        setCameraState(5);
        if (camera != null) {
            camera.disconnect(null);
        }
    }

    /**
     * State 6 stops timeoutCheckTask from re-posting and makes later errors ignored until
     * startCamera or resumeCamera sets state 2 again.
     */
    protected void showConnectError(String error) {
        AntsLog.d("DoorbellTalkFragment", "fail to connect camera:" + error);
        hideProgressBar();
        setCameraState(6);
        errorText.setText(error);
        retryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Treats deviceBean.getNickname() as a file path and decodes it off the UI thread. A missing
     * file or a decode exception leaves the bitmap null, and nothing is drawn.
     */
    private void loadSnapshot() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                File file = new File(deviceBean.getNickname());
                Bitmap bitmap = null;
                try {
                    if (file.exists()) {
                        bitmap = BitmapUtil2.decodeFile(deviceBean.getNickname());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (null != bitmap) {
                    videoPlayer.addBitmap(bitmap);
                }
            }
        }.execute();
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /**
     * Null or empty gives "", and 10 or more characters gives the first 10. Example:
     * "ABCDEFGHIJKL" gives "ABCDEFGHIJ".
     */
    private String trimUid(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            if (text.length() >= 10) {
                return text.substring(0, 10);
            } else {
                return text;
            }
        }
    }

    /**
     * state is the message id or reason from the camera. Ids -1007, -1005 and session-lost trigger
     * a reconnect; the others build a message with errorCode appended, for example "...(-3003)".
     * Session-lost reconnects with a fresh connect only for non-TNP cameras. Unknown ids do
     * neither.
     */
    private void handleConnectError(int errorCode, int state) {
        String errorMsg = "";
        switch (state) {
            case -1007:
                PlayerHolder.cameraInterface.removeFile(camera.getUID());
                reconnectCamera(true);
                break;
            case AntsCamera.ERROR_CONNECT_MAX:
                errorMsg = getString(R.string.camera_w10_hint_connectMax) + "(" + errorCode + ")";
                break;
            case -1005:
                reconnectCamera(true);
                break;
            case -1003:
                errorMsg = getString(R.string.network_connectNetworkFailed) + "(" + errorCode + ")";
                break;
            case AntsCamera.ERROR_SESSION_LOST:
                reconnectCamera(camera.getCameraType() != P2PDevice.TYPE_TNP);
                break;
            case AntsCamera.ERROR_OFFLINE:
                errorMsg = getString(R.string.camera_hint_offline) + "(" + errorCode + ")";
                break;
            case AntsCamera.ERROR_NETWORK:
                errorMsg = getString(R.string.network_connectNetworkFailed) + "(" + errorCode + ")";
                break;
            case AntsCamera.ERROR_PASSWORD:
                errorMsg = getString(R.string.network_connectNetworkFailed) + "(" + errorCode + ")";
                break;
            default:
                break;
        }
        // Audio is stopped on every error, including ones that only lead to a reconnect.
        stopSpeaking();
        stopTalking(true);
        // An error text is shown only when no reconnect is in progress; during one, the overlay
        // stays up.
        if (!TextUtils.isEmpty(errorMsg)) {
            if (!reconnecting) {
                showConnectError(errorMsg);
            }
        }
        // TNP-only recovery depends on errorCode, not state: -3001 calls setLandscape(true), and
        // -3007 or -3023 refresh the connection info.
        boolean isTnpCamera = camera != null && camera.getCameraType() == P2PDevice.TYPE_TNP;
        if (isTnpCamera) {
            if (errorCode == -3001) {
                PlayerHolder.cameraInterface.setLandscape(true);
            } else if (errorCode == -3007 || errorCode == -3023) {
                // Stored server and key values are looked up under per-uid keys. If either is
                // empty they are requested again with no callback; otherwise both are pushed to
                // the camera.
                String tnpServerInfo = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + p2pDevice.uid);
                String tnpLicenseDeviceKey = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + p2pDevice.uid);
                if (TextUtils.isEmpty(tnpServerInfo) || TextUtils.isEmpty(tnpLicenseDeviceKey)) {
                    PlayerHolder.cameraInterface.requestDeviceInfo(camera, p2pDevice.uid, null);
                } else {
                    camera.updateTnpConnectInfo(tnpServerInfo, tnpLicenseDeviceKey);
                }
            }
        }
    }

    /**
     * Ignored in states 6 and 7, so an error already shown or a closed camera is not acted on
     * again. code becomes handleConnectError's errorCode and messageId its state.
     */
    @Override
    public void receiveErrorState(String step, int code, int messageId) {
        AntsLog.D("receiveErrorState, step:" + step + ", state:" + code + ", reason:" + messageId);
        if (cameraState != 6 && cameraState != 7) {
            handleConnectError(code, messageId);
        }
    }

    @Override
    public void receiveSpeakEnableInfo(boolean enableSpeaker) {
    }

    /**
     * -1 means no loading window is open; showProgressBar sets it and hideProgressBar clears it.
     */
    private long loadingStartMillis = -1;
    private int uiReconnectCount = 0;
    private long videoStartMillis = -1;
    private int videoReconnectCount = 0;

    /**
     * Any progress report cancels the initial connect timeout. Below 100, the reconnect watchdog
     * is re-armed, unless more than 2 reconnect runs have happened; then it disconnects and
     * reports a network error. Example: reconnectCount at 3 gives up and resets to 0. At 100,
     * buffering text is shown and the watchdog is removed.
     */
    @Override
    public void receiveConnectingProgress(int progress) {
        AntsLog.D("receiveConnectProgress:" + progress);
        getHandler().removeCallbacks(connectTimeoutTask);
        if (progress != 100) {
            getHandler().removeCallbacks(reconnectTask);
            if (reconnectCount > 2) {
                AppLogger.debugWithTag("DoorbellTalkFragment", "reconnect time out $reconnectCount");
                reconnectCount = 0;
                camera.disconnect();
                handleConnectError(-3003, AntsCamera.ERROR_NETWORK);
            } else {
                getHandler().postDelayed(reconnectTask, reconnectDelayMillis);
            }
            loadingOverlay.setMessage(initingText + progress + "%");
        } else {
            loadingOverlay.setMessage(bufferingText);
            getHandler().removeCallbacks(reconnectTask);
        }
    }

    @Override
    public void receiveConnectSuccess() {
    }

    /**
     * A retry click resets the reconnect budget before reconnecting. The fullscreen button does
     * nothing until at least one video frame has arrived.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.ivConnectRetry) {
            reconnectCount = 0;
            reconnectCamera(true);
        } else if (v.getId() == R.id.ivFullscreen) {
            if (null != latestFrame) {
                if (fullscreen) {
                    requestPortrait();
                } else {
                    requestLandscape();
                }
            }
        }
    }

    /**
     * Ignored while push-to-talk is active.
     */
    public void requestLandscape() {
        if (!speaking) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Ignored while push-to-talk is active.
     */
    public void requestPortrait() {
        if (!speaking) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Orientation changes are passed straight to the matching layout method.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    private void applyOrientation(Configuration config) {
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
    }

    /**
     * Fits a 16:9 box into the screen. Example: long side 2340, short side 1080 gives height 1316,
     * which is too tall, so height becomes 1080 and width 1920. The margins (210 and 0) are only
     * logged; CENTER_IN_PARENT does the centering.
     */
    protected void applyLandscapeLayout() {
        fullscreen = true;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int videoWidth = ScreenUtils.getScreenLongSide(getActivity());
        int videoHeight = videoWidth * 9 / 16;
        if (videoHeight > ScreenUtils.getScreenShortSide(getActivity())) {
            videoHeight = ScreenUtils.getScreenShortSide(getActivity());
            videoWidth = videoHeight * 16 / 9;
        }
        int leftMargin = (ScreenUtils.getScreenLongSide(getActivity()) - videoWidth) / 2;
        int topMargin = (ScreenUtils.getScreenShortSide(getActivity()) - videoHeight) / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        AntsLog.d("onConfigurationChanged", "---2--- leftMargin = " + leftMargin);
        AntsLog.d("onConfigurationChanged", "---2--- topMargin = " + topMargin);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.layOutLandscape();

        AntsLog.d("DoorbellTalkFragment", "setUpLandLandscapeLayout height : " + videoHeight + ", ScreenUtil.screenWidth : " + ScreenUtils.getScreenShortSide(getActivity()));
    }

    /**
     * The player fills its parent, and the player lays itself out at the short-side width and
     * playerHeight.
     */
    protected void applyPortraitLayout() {
        fullscreen = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(layoutParams);
        int screenWidth = ScreenUtils.getScreenShortSide(getActivity());
        videoPlayer.layOutPortrait(screenWidth, playerHeight);
        AntsLog.d("DoorbellTalkFragment", "setupPortraitLayout mPlayerHeight : " + playerHeight + ", ScreenUtil.screenWidth : " + ScreenUtils.getScreenShortSide(getActivity()));
    }

    /**
     * The first video info proves the stream works. Hiding the overlay closes the loading window,
     * and the reconnect budget and both timers are cleared.
     */
    @Override
    public void receiveVideoInfoChanged(AVFrame videoInfo) {
        hideProgressBar();
        AntsLog.d("DoorbellTalkFragment", " liveFlag: " + Integer.toBinaryString(videoInfo.liveFlag));
        live = videoInfo.isLive();
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    /**
     * Hands the P2P type details to the camera interface with the application context, which stays
     * valid after the activity goes away.
     */
    @Override
    public void receiveP2pTypeInfo(String p2pType, int p2pModeInfo) {
        PlayerHolder.cameraInterface.saveSnapshot(getActivity().getApplicationContext(), uid, p2pType, p2pModeInfo);
    }

    /**
     * Calls startListening first so incoming audio plays during talk. The talking check stops
     * startSpeaking(1) from being sent twice, and talk mode 1 is set on the audio player.
     */
    private void startTalking() {
        startListening();
        if (talking) return;
        talking = true;
        if (null != camera) {
            camera.startSpeaking(1);
        }
        if (audioPlayer != null) {
            audioPlayer.setTalkMode(1);
        }
        if (listening) return;
        listening = true;
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
            audioPlayer.startPlay();
        }
        camera.startListening();
    }

    /**
     * Clearing the buffer first keeps audio queued before the mute from playing.
     */
    public void startListening() {
        if (listening) return;
        AntsLog.d("DoorbellTalkFragment", "start listening");
        listening = true;
        getHelper().prepareAudio(getContext(), true);
        if (audioPlayer != null) {
            audioPlayer.clearBuffer();
            audioPlayer.startPlay();
        }
        camera.startListening();
    }

    /**
     * The parameter is a mute flag: true clears the buffer, calls pause on the camera interface
     * and stops camera listening; false restarts playback and listening. toggleTalk relies on this
     * inverse mapping.
     */
    public void setListening(boolean muted) {
        listening = !muted;
        if (muted) {
            if (audioPlayer != null) {
                audioPlayer.clearBuffer();
            }
            PlayerHolder.cameraInterface.pause();
            camera.stopListening();
        } else {
            if (audioPlayer != null) {
                audioPlayer.clearBuffer();
                audioPlayer.startPlay();
            }
            camera.startListening();
        }
    }

    /**
     * Does nothing while already talking. Unbound devices start talking at once. Bound devices
     * build an AecRecorder, attach it to the player and camera, and start talking only if the
     * camera confirms it. The cast requires the camera to be an AntsCameraTnp. If the player or
     * camera is null, nothing starts.
     */
    private void setupAudioProcessing() {
        if (!talking) {
            if (deviceBean.isBound()) {
                if (audioPlayer != null && camera != null) {
                    audioProcessor = new AecRecorder();
                    audioProcessor.open(8000, 1, 0, 2000, 15);
                    audioProcessor.start3();
                    audioPlayer.setAudioProcess(audioProcessor);
                    ((AntsCameraTnp) camera).setAudioProcess(audioProcessor);
                    aecVerifying = true;
                    camera.getCommandHelper().doVerityMstarAec(audioProcessor, new CameraCommandHelper.OnCommandResponse<Integer>() {
                        @Override
                        public void onResult(Integer result) {
                            // Talking starts before the verifying flag clears. A stopTalking in
                            // between still skips processor teardown.
                            startTalking();
                            aecVerifying = false;
                            audioPlayer.startMstarAudioWrite(new AntsAudioPlayer.OnCommandResponse<Integer>() {
                                @Override
                                public void onResult(Integer result) {
                                }

                                @Override
                                public void onError(int errorCode) {
                                    aecVerifying = false;
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode) {
                            // On a failed check, talking never starts; a toast is shown and the
                            // processor is left open until stopTalking or onDestroyView closes it.
                            aecVerifying = false;
                            getHelper().showToast(R.string.cameraSetting_basic_audioMode_certificatingFailed);
                        }
                    });
                }
            }
            if (!deviceBean.isBound()) {
                startTalking();
            }
        }
    }

    /**
     * No-op when already stopped; otherwise the queued audio is dropped.
     */
    private void stopListeningAudio() {
        if (!listening) {
            return;
        }
        AntsLog.d("DoorbellTalkFragment", "stop listening");
        listening = false;
        audioPlayer.clearBuffer();
        camera.stopListening();
    }

    // 按钮说话
    public void startSpeaking() {
        if (speaking) {
            return;
        }
        AntsLog.d("DoorbellTalkFragment", "start speaking");
        speaking = true;
        getHelper().prepareAudio(getContext(), true);
        // Push-to-talk mutes incoming audio: the camera starts speaking and listening stops.
        // stopSpeaking does not restart listening.
        if (camera != null) {
            camera.startSpeaking();
            stopListeningAudio();
        }
    }

    public void stopSpeaking() {
        if (!speaking) {
            return;
        }
        AntsLog.d("DoorbellTalkFragment", "stop speaking");
        speaking = false;
        if (camera != null) {
            camera.stopSpeaking();
        }
    }

    /**
     * For bound devices the processor is closed even when talking is false, unless its check is
     * still pending. The talking guard then makes repeated calls harmless.
     */
    private void stopTalking(boolean success) {
        if (deviceBean != null && deviceBean.isBound() && !aecVerifying) {
            audioPlayer.stopMstarAudioWrite();
            if (audioProcessor != null) {
                audioProcessor.close2();
            }
            audioProcessor = null;
        }
        if (!talking) return;
        talking = false;
        if (camera != null) {
            camera.stopSpeaking();
        }
        if (audioPlayer != null) {
            audioPlayer.setTalkMode(0);
        }
    }

    /**
     * Returns the listening state afterwards, or false after requesting the permission with
     * request code 108. While listening it stops talking and mutes; otherwise it unmutes
     * (listening becomes true) and sets up talk, so it returns true.
     */
    public boolean toggleTalk() {
        if (permissionHelper.hasAll(permissions)) {
            if (listening) {
                stopTalking(true);
                setListening(true);
            } else {
                setListening(false);
                setupAudioProcessing();
            }

        } else {
            permissionHelper.requestPermissions(getActivity(),
                    108, null, permissions);
            return false;
        }
        return listening;
    }

    @Override
    public void receiveStopSpeakingStatus(int state) {
        AntsLog.d("DoorbellTalkFragment", "receiveStopSpeakingStatus=" + state);
    }

    @Override
    public void receiveSendIOError(int state, int errorCode) {
    }

    /**
     * Each frame is passed to the player and kept as latestFrame. It also resets the reconnect
     * budget and cancels both timers, so a live stream is never torn down by them.
     */
    @Override
    public void receiveVideoFrameData(AVFrame videoFrameInfo) {
        AntsLog.d("DoorbellTalkFragment", " receiveVideoFrameData getFrmNo=" + (int) videoFrameInfo.getFrmNo()
                + " avFrame.isIFrame=" + videoFrameInfo.isIFrame());
        if (videoPlayer != null) {
            videoPlayer.addAvFrame(videoFrameInfo);
        }
        latestFrame = videoFrameInfo;
        reconnectCount = 0;
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
    }

    /**
     * Audio frames are dropped while not listening.
     */
    @Override
    public void receiveAudioFrameData(AVFrame audioFrameInfo) {
        if (audioPlayer != null && listening) {
            audioPlayer.addAvFrame(audioFrameInfo);
        }
    }

    /**
     * Talk stops before the camera pauses. The player pause runs on the UI thread. Both handlers'
     * timers are cancelled, and the device's saved speak mode is restored last.
     */
    public void pausePlayback() {
        stopTalking(true);
        pauseCamera();
        doInUI(new Runnable() {
            @Override
            public void run() {
                videoPlayer.pause();
            }
        });
        cancelTimeoutCheck();
        getHandler().removeCallbacks(connectTimeoutTask);
        getHandler().removeCallbacks(reconnectTask);
        if (camera != null) {
            camera.stopSpeaking();
            camera.getCommandHelper().setAudioMode(speakMode);
        }
    }

    private void cancelTimeoutCheck() {
        if (handler != null) {
            handler.removeCallbacks(timeoutCheckTask);
        }
    }

    /**
     * States 0 and 1 get a full start with connect, and state 4 resumes. Other states, such as 6
     * and 7, only resume the player, reload the snapshot and restart the timeout loop.
     */
    public void resumePlayback() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                videoPlayer.resume();
            }
        });
        loadSnapshot();
        scheduleTimeoutCheck();
        if (cameraStarted) {
            if (cameraState == 0
                    || cameraState == 1) {
                startCamera(true);
            } else if (cameraState == 4) {
                resumeCamera();
            }
        }
    }

    /**
     * First check runs 5 s after resume; after that the task re-posts itself.
     */
    private void scheduleTimeoutCheck() {
        if (handler != null) {
            handler.postDelayed(timeoutCheckTask, 5000L);
        }
    }

    /**
     * 根据收帧比率更新网络状态
     */
    private void updateNetworkRate() {
        // Counts samples only in state 3; any other state discards the baseline and history. Once
        // the network is marked poor, sampling stops.
        if (networkPoor) {
            hasPreviousFrame = false;
            return;
        }
        if (cameraState != 3) {
            hasPreviousFrame = false;
            frameCount = 0;
            previousFrame = null;
            rateHistory.clear();
            return;
        }
        // 计算收帧比率
        if (hasPreviousFrame) {
            float rate;
            if (previousFrame == null || latestFrame == null
                    || previousFrame.getFrmNo() >= latestFrame.getFrmNo()) {
                // 上个帧为null,或者上个帧的帧号不小于最新帧的帧号时,比率记为0
                rate = 0;
            } else {
                // Received-frame count over the frame-number gap, capped at 1. Example: 12 frames
                // counted while numbers went from 100 to 120 gives 0.6.
                rate = ((float) frameCount) / (latestFrame.getFrmNo() - previousFrame.getFrmNo());
                if (rate > 1) {
                    rate = 1;
                }
            }
            AntsLog.d("DoorbellTalkFragment", "network check rate:" + String.format("%.3f", rate));
            // Drops the oldest sample so at most 8 are kept.
            if (rateHistory.size() >= 8) {
                rateHistory.remove(0);
            }
            rateHistory.add(rate);
        }
        AntsLog.d("DoorbellTalkFragment", "network check rate_rates:" + rateHistory.toString());
        if (rateHistory.size() >= 8) {
            // 保持最近8个采样
            float rateAverage = averageRate(rateHistory, true);  // 去掉最小值后取平均
            AntsLog.d("DoorbellTalkFragment", "network check rate_average:" + String.format("%.3f", rateAverage));
            // Example: eight samples summing to 3.2 with a minimum of 0.1 average (3.2-0.1)/7 ≈
            // 0.443, below 0.5, so the network is marked poor.
            if (rateAverage < 0.5f && !networkPoor) {
                // 平均比率低于一定值,则认为网络较差
                networkPoor = true;
            }
        }
        // The first call only sets this baseline; rates start with the next call.
        hasPreviousFrame = true;
        frameCount = 0;
        previousFrame = latestFrame;
    }


    /**
     * Null or empty gives 0. removeMin subtracts the smallest value once and divides by one fewer.
     * Example: [0.8, 0.2, 0.6] gives (1.6-0.2)/2 = 0.7. A single element with removeMin gives 0/0,
     * which is NaN in float arithmetic.
     */
    private float averageRate(LinkedList<Float> rates, boolean removeMin) {
        float result = 0;
        if (rates == null || rates.size() == 0) {
            return result;
        }
        float min = rates.get(0);
        int size = rates.size();
        for (float rate : rates) {
            result += rate;
            if (min > rate) {
                min = rate;
            }
        }
        if (removeMin) {
            result = result - min;
            size -= 1;
        }
        result /= size;
        return result;
    }
    private LoadingProgressHelper loadingOverlay;

    /**
     * Opens the 30 s loading window that checkConnectTimeout watches.
     */
    private void showProgressBar() {
        AntsLog.d("DoorbellTalkFragment", "showProgressBar");
        loadingOverlay.show();
        loadingStartMillis = System.currentTimeMillis();
        videoStartMillis = -1;
    }

    /**
     * Closes the loading window, so checkConnectTimeout stops acting.
     */
    private void hideProgressBar() {
        AntsLog.d("DoorbellTalkFragment", "dismissProgressBar");
        loadingOverlay.hide();
        loadingStartMillis = -1;
        videoStartMillis = -1;
    }

    /**
     * Audio and the bound-device processor are torn down first. cameraStarted is cleared so
     * pending starts do nothing. stopCamera runs only if this fragment was still a registered
     * listener. Players are released, both handlers cleared, and a session that got a frame is
     * counted before the final disconnect.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopListeningAudio();
        stopTalking(true);

        if (deviceBean != null && deviceBean.isBound()) {
            audioPlayer.stopMstarAudioWrite();
            if (audioProcessor != null) {
                audioProcessor.close2();
            }
            audioProcessor = null;
        }

        cameraStarted = false;
        if (camera != null) {
            if (camera.removeAntsCameraListener(this)) {
                stopCamera();
            }
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (videoPlayer != null) {
            videoPlayer.setOnMotionClickListener(null);
            videoPlayer.setOnDataRateChangedListener(null);
            videoPlayer.setOnPizJumpListener(null);
            videoPlayer.release();
            videoPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
        getHandler().removeCallbacksAndMessages(null);
        if (latestFrame != null) {
            // Counts sessions that received at least one frame. Example: a stored 4 becomes 5.
            int count = PreferenceManager.getInstance().getInt("COUNT_OF_SUCCESS_CONNECT", 0);
            PreferenceManager.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", ++count);
            AntsLog.d("DoorbellTalkFragment", "receiveConnectSuccess-->countOfSuccessConnect:" + count);
        }
        getHandler().removeCallbacksAndMessages(null);
        if (null != camera) {
            camera.disconnect();
        }
    }

    @Override
    public void onScreenScaleChanged(float scale) {
        // Truncates to one decimal. Example: 0.67 becomes 6.7, then int 6, then 0.6, which is at
        // most 0.65 and sets lowScale; 0.71 gives 0.7 and does not.
        scale = (float) ((int) (scale * 10) * 1.0 / 10);
        AntsLog.d("DoorbellTalkFragment", "onScreenScaleChanged factor:" + scale);
        if (scale <= 0.65 && !lowScale) {
            lowScale = true;
        }
    }

    @Override
    public void onScreenWindowChanged(boolean fingerChanged, final int screenWidth, final int x, final int y, final int newW, final int newH, int newDegree) {
        AntsLog.d("DoorbellTalkFragment", "onScreenWindowChanged:" + screenWidth + "," + x + ", (" + y + "," + newW + "," + newH + "," + newDegree + "), isFinger:" + fingerChanged + ", isLive:" + live + ", state:" + cameraState);
    }

    @Override
    public void onMotionClick(final View view, final MotionEvent me) {
    }

    @Override
    public void onFrameRateCalculate(int frameRate) {
    }

    @Override
    public void onDataRateChanged(int dataRate, int frameRate) {
        // Each data-rate report from the player takes one network-rate sample.
        updateNetworkRate();
        if (cameraState != 3) {
        }
    }

    @Override
    public void onLongTimeDecodeErrorHappened() {
        AntsLog.d("DoorbellTalkFragment", "onLongTimeDecodeErrorHappened");
    }

    @Override
    public void onLongTimeNoDataHappened() {
        AntsLog.d("DoorbellTalkFragment", "onLongTimeNoDataHappened");
    }

    @Override
    public void onFrameBufferIsFull() {
        AntsLog.d("DoorbellTalkFragment", "onFrameBufferIsFull");
        // Latches once and is never cleared in this class.
        if (!frameBufferFull) {
            frameBufferFull = true;
        }
    }

    @Override
    public void receivePasswordError(int reason, int errorCode) {
        // Same guard as receiveErrorState; reason is used as the state, so password and other
        // reasons go through the same switch.
        if (cameraState != 6 && cameraState != 7) {
            handleConnectError(errorCode, reason);
        }
    }

    /**
     * Every state change goes through here so it is logged.
     */
    private void setCameraState(int state) {
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        cameraState = state;
    }
}
