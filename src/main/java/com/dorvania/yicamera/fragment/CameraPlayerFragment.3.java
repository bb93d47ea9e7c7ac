package com.dorvania.yicamera.fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.alertsupport.bitmap.BitmapSaveBuilder;
import com.dorvania.yicamera.alertsupport.bitmap.BitmapSaveCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendPlayerWindow;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.P2pResolutionJson;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.tutk.IOTC.AVFrame;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.RxBus;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.Checkpoint;
import com.syvolin.base.model.PositionHolder;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * Fragment for live and recorded camera playback, with two-way talk, recording, snapshots and
 * reconnects. It implements the player, seek bar and sensor listeners itself, so those callbacks
 * arrive here.
 */
public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {
    private PopupWindow bottomMenuPopup;
    private Disposable positionEventDisposable;
    protected RelativeLayout contentLayout;
    private Disposable checkpointEventDisposable;
    private CameraHistorySeekBarOrigin historySeekBar;
    private ScreenOffReceiver screenOffReceiver;
    protected boolean isLandscape;
    private AVFrame lastFrame;
    private ImageButton voiceButton;
    private ImageButton recordButton;
    protected ImageView previewImage;
    private Runnable batteryHintRunnable;
    protected ImageButton btnLight;
    private int displayMode;
    private ImageButton fullscreenButton;
    private ImageButton btnPtzDown;
    private ImageButton btnPlaybackPause;
    private ImageButton btnPlaybackStop;
    private TextView liveLabel;
    private TextView hintText2;
    private PopupWindow speakPopup;
    private jni.AecRecorder audioRecorder;
    private View recordIndicator;
    protected AntsVideoPlayer3 videoPlayer;
    public boolean isResumed;
    private AntsAudioPlayer audioPlayer;
    protected AntsCamera camera;
    private PopupWindow photoPopup;
    protected RelativeLayout bottomControls;
    private PopupWindow landscapeTipPopup;
    private AntsVideoPlayer3 suspendVideoPlayer;
    private CameraProgressDialog loadingView;
    private View guideView;
    private RelativeLayout controlLayout;
    private long lastCheckMillis;
    private View networkMonitorLayout;
    private PopupWindow configPopup;
    private String progressText;
    private boolean isFirstPlay;
    protected String cameraUid;
    protected DeviceInfo deviceInfo;
    private int retryCount;
    private PopupWindow fullscreenPopup;
    private boolean isListening = false;
    private boolean isLocked2 = false;
    private boolean isDestroyed = false;
    private boolean isActive2 = true;
    private boolean isScaling = false;
    private boolean isDragging = false;
    private boolean hasLastFrame = false;
    private boolean isLocked = false;
    private int resolution = 0;
    private boolean allowLandscape = false;
    private boolean isPrivacyMode = false;
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    private double zoomScale = 0.0;
    boolean isAutoSelected = false;
    private boolean isRelayMode = false;
    private boolean isErrorShown = false;
    private boolean isFirstConnect = true;
    private boolean[] cameraFlags = {false, false, false};
    protected boolean isInitialized = false;
    private Runnable hideControlRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.hideControlBar();
        }
    };
    private long mLastActionMillis = 0L;
    private Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.checkTimeouts();
            // Reposts itself every 5000 ms until playState is 6.
            if (CameraPlayerFragment.this.playState != 6) {
                CameraPlayerFragment.this.mUiHandler.postDelayed(this, 5000L);
            }
        }
    };
    private int mReconnectCount = 0;
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.log("CameraPlayerFragment", "connect timed out ");
            // The pending retry is cancelled first so it can't reconnect after this disconnect.
            CameraPlayerFragment.this.getHandler().removeCallbacks(CameraPlayerFragment.this.mRetryTask);
            CameraPlayerFragment.this.camera.disconnect();
            // Reported as error -1000, so the user sees the network failure text with "(-3003)".
            CameraPlayerFragment.this.handleConnectError(-3003, -1000);
        }
    };
    private Runnable mRetryTask = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.refreshPasswordAndConnect(true);
        }
    };
    private int mConnectFailCount = 0;
    private AVFrame pendingFrame = null;
    private boolean isFrozen = false;
    private Runnable mCheckFreezeRunnable = new Runnable() {
        @Override
        public void run() {
            CameraPlayerFragment.this.checkFreezeState();
        }
    };
    private long startTime = new Date().getTime();
    private long progressStartTime = -1L;
    private int frameCount = 0;
    private long lastFrameTime = -1L;
    Runnable scheduledTask;
    private Runnable scheduledUiTask;

    private class ScreenOffReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.action = intent.getAction();
            // Acts only while the floating player is showing.
            if (Intent.ACTION_SCREEN_OFF.equals(this.action) && SuspendPlayerWindow.isShowing()) {
                stopListening();
                SuspendPlayerWindow.hide(getActivity().getApplicationContext());
            }
        }
    }

    private void checkCameraRight() {
        // Only shared devices are checked.
        if (this.deviceInfo.shareStatus == 0) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.getSharePassword(userInfo.getUserName(), this.deviceInfo.uid, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                // Acts only while the fragment is resumed; a late answer after pause is ignored.
                // Request failures are ignored too.
                if (response.optInt("code", -1) == 41407 && CameraPlayerFragment.this.isResumed) {
                    CameraPlayerFragment.this.stopCamera();
                    CameraPlayerFragment.this.getHelper().showConfirmDialog(R.string.share_hint_noCameraRight, new OnDialogButtonClickListener() {

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            CameraPlayerFragment.this.getActivity().finish();
                        }

                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        }
                    });
                }
            }

            @Override
            public void handleFailure(int errorCode, String description) {
            }
        });
    }

    // Shows the last saved snapshot of the device in the player while it connects.
    private void loadSnapshotPreview() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                File file = new File(CameraPlayerFragment.this.deviceInfo.getSnapshotPath());
                try {
                    if (file.exists()) {
                        return ImageLoader.loadBitmap(CameraPlayerFragment.this.deviceInfo.getSnapshotPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A missing file or a failed load yields null and leaves the player as is. The
                // snapshot goes to the floating player when it shows, otherwise to the main one.
                if (bitmap != null) {
                    if (SuspendPlayerWindow.isShowing()) {
                        if (CameraPlayerFragment.this.suspendVideoPlayer != null) {
                            CameraPlayerFragment.this.suspendVideoPlayer.addBitmap(bitmap);
                        }
                    } else if (CameraPlayerFragment.this.videoPlayer != null) {
                        CameraPlayerFragment.this.videoPlayer.addBitmap(bitmap);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    private void checkPinCode() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                // firmwareVersion 1 opens the pincode check (request code 1001). Other devices
                // reset the per-camera freeze counters when either is set: the start time to -1
                // and the tries to 1.
                if (deviceInfo.firmwareVersion == 1) {
                    Intent intent = new Intent(CameraPlayerFragment.this.getActivity(), CameraPincodeSettingActivity.class);
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("pincodeType", "checkPincode");
                    startActivityForResult(intent, 1001);
                } else {
                    AntsLog.d("CameraPlayerFragment", "checkPinCode uid=" + cameraUid);
                    int times = PreferenceManager.getInstance().getInt("freeze_try_times" + cameraUid, 1);
                    if (PreferenceManager.getInstance().getLong("freeze_time_start" + cameraUid, -1L) >= 0L || times > 1) {
                        PreferenceManager.getInstance().putLong("freeze_time_start" + cameraUid, -1L);
                        PreferenceManager.getInstance().putInt("freeze_try_times" + cameraUid, 1);
                    }
                }
            }
        });
    }

    private void registerScreenOffReceiver() {
        if (screenOffReceiver == null) {
            screenOffReceiver = new ScreenOffReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(screenOffReceiver, filter);
    }

    // Randomly lowers the resolution on relayed (Relay/TCP) sessions, using the configured rates.
    private void updateP2pResolution(boolean reduceSize, P2pResolutionJson p2pResolutionJson, boolean connectSuccess) {
        AntsLog.d("CameraPlayerFragment", "p2pResolution isPeak=" + reduceSize + " mUIResolution=" + resolution);
        isAutoSelected = false;
        int ret = new Random().nextInt(100);
        AntsLog.d("CameraPlayerFragment", "p2pResolution val=" + ret + " mP2pResolutionJson.normalRate=" + p2pResolutionJson.normalRate);
        AntsCamera.SessionInfo info = camera.getSessionInfo();
        AntsLog.d("CameraPlayerFragment", "p2pResolution sessionInfo.modeDes = " + info.modeDes);
        if (TextUtils.isEmpty(info.modeDes)) {
            // An empty mode becomes "Unknown", which falls into the not-relayed branch below.
            info.modeDes = "Unknown";
        } else {
            isRelayMode = true;
        }
        if (!info.modeDes.equals("Relay") && !info.modeDes.equals("TCP")) {
            isAutoSelected = false;
        } else if (reduceSize) {
            // ret is 0..99, so the rates act as percentages. With peakRate 30, resolution 1 is
            // lowered on about 30 of 100 connects. Any other resolution is always marked.
            isAutoSelected = resolution == 1 && ret < p2pResolutionJson.peakRate || resolution != 1;
        } else if (ret < p2pResolutionJson.normalRate) {
            isAutoSelected = true;
        }
        // Only resolution 1 on a successful connect is actually switched; otherwise isAutoSelected
        // is only recorded.
        if (resolution == 1 && isAutoSelected && connectSuccess) {
            displayMode = 5;
            setResolution(5);
        }
        AntsLog.d("CameraPlayerFragment", "p2pResolution isReduceResolution=" + isAutoSelected);
    }

    private void stopPlayback() {
        getHandler().removeCallbacks(mConnectTimeoutRunnable);
        getHandler().removeCallbacks(mRetryTask);
        // Marks playback as stopped by the user; resumePlayback sets isActive2 back, but not
        // isPrivacyMode.
        isPrivacyMode = true;
        isActive2 = false;
        historySeekBar.clearEvents();
        hideHorizontalTitleBar();
        camera.pausePlay();
        dismissProgressBar();
        updateCloseView(true);
        mUiHandler.removeCallbacks(mCheckFreezeRunnable);
        setCameraState(7);
        // Removed again at the end so a timeout or retry posted while the steps above ran is also
        // cleared.
        getHandler().removeCallbacks(mConnectTimeoutRunnable);
        getHandler().removeCallbacks(mRetryTask);
    }

    private void takeSnapshot() {
        try {
            videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bmp) {
                    // A failed capture saves nothing. Save failures are also silent.
                    if (bmp == null) {
                        return;
                    }
                    BitmapSaveBuilder b = new BitmapSaveBuilder();
                    b.setBitmap(bmp);
                    b.setPath(FileUtils.getDcimFilePath(".jpg"));
                    b.setCallback(new BitmapSaveCallback() {
                        @Override
                        public void onComplete(String path) {
                            FileUtils.saveToGallery(CameraPlayerFragment.this.requireContext(), path, true);
                            CameraPlayerFragment.this.onSnapshotSaved(path);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                    b.build().execute(new Void[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumePlayback() {
        // Checks the freeze state before playback counts as active again.
        checkFreezeState();
        isActive2 = true;
    }

    private void startTalking() {
        // isLocked2 makes repeated calls a no-op until stopTalking clears it.
        if (isLocked2) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "start speaking");
        isLocked2 = true;
        getHelper().setKeepScreenOn(getContext(), true);
        if (speakPopup == null) {
            speakPopup = createSpeakPopup();
        }
        if (isLandscape) {
            speakPopup.showAtLocation(videoPlayer, Gravity.CENTER, 0, 0);
        } else {
            int[] location = new int[2];
            videoPlayer.getLocationOnScreen(location);
            // Subtracting 50 dp centers a popup 100 dp wide. For example, a 1080 px player at 3x
            // density gives x = 540 - 150 = 390. With no gravity, x and y are screen coordinates;
            // y adds the player's top, x does not add its left.
            int x = (videoPlayer.getWidth() / 2) - ScreenUtils.dpToPx(50.0F);
            int y = (location[1] + (videoPlayer.getHeight() / 2)) - ScreenUtils.dpToPx(50.0F);
            speakPopup.showAtLocation(videoPlayer, 0, x, y);
        }
        if (camera != null) {
            camera.startSpeaking();
            // Speaker output stops while talking; camera.startSpeaking is called first.
            stopListening();
        }
    }

    private void dismissPopups() {
        if (configPopup != null && configPopup.isShowing()) {
            configPopup.dismiss();
        }
        if (fullscreenPopup != null && fullscreenPopup.isShowing()) {
            fullscreenPopup.dismiss();
        }
        if (bottomMenuPopup != null && bottomMenuPopup.isShowing()) {
            bottomMenuPopup.dismiss();
        }
    }

    private void startVoiceTalk() {
        // Runs before the lock check, so a repeated call still turns listening on.
        startListening();
        if (isLocked) {
            return;
        }
        isLocked = true;
        if (camera != null) {
            camera.startSpeaking(1);
        }
        audioPlayer.setTalkMode(1);
        btnPlaybackPause.setImageResource(R.drawable.ic_speaking);
        btnPlaybackStop.setBackgroundResource(R.drawable.ic_h_speaking);
        liveLabel.setVisibility(View.VISIBLE);
        setSeekBarEnabled(false);
        // Full-featured devices hide contentLayout in landscape while talking; stopVoiceTalk
        // restores it.
        if (isLandscape && deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void dismissSettingPopups() {
        // References are dropped only for popups that were showing, so those get rebuilt on next
        // use.
        if (photoPopup != null && photoPopup.isShowing()) {
            photoPopup.dismiss();
            photoPopup = null;
        }
        if (landscapeTipPopup != null && landscapeTipPopup.isShowing()) {
            landscapeTipPopup.dismiss();
            landscapeTipPopup = null;
        }
    }

    private String shortenText(String text) {
        // Null or empty gives "", and longer text keeps its first 10 characters: "ABCDEFGHIJKL"
        // becomes "ABCDEFGHIJ".
        if (!TextUtils.isEmpty(text)) {
            if (text.length() >= 10) {
                text = text.substring(0, 10);
            }
        } else {
            return "";
        }
        return text;
    }

    private void scheduleHeartbeat() {
        // Each call queues another post of mHeartbeat; pending posts of the same Runnable are not
        // merged.
        if (mUiHandler != null) {
            mUiHandler.postDelayed(mHeartbeat, 5000L);
        }
    }

    private void dismissProgressBar() {
        AntsLog.d("CameraPlayerFragment", "dismissProgressBar");
        loadingView.hide();
        // -1 in these fields means no load is being timed.
        progressStartTime = -1L;
        lastFrameTime = -1L;
    }

    private void stopListening() {
        if (!isListening) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "stop listening");
        isListening = false;
        audioPlayer.clearBuffer();
        // The camera audio stream is kept while isSpeaking() is true.
        if (!isSpeaking()) {
            camera.stopListening();
        }
        voiceButton.setImageResource(R.drawable.ic_voice_off);
        btnLight.setBackgroundResource(R.drawable.ic_h_voice_off);
    }

    private void hideHintText() {
        hintText2.setVisibility(View.GONE);
    }

    private void handleConnectError(int paramCode, int errorCode) {
        String sevLightStr;
        switch (errorCode) {
            // Frees the earliest TNP connection before reconnecting.
            case -1007:
                CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
                refreshPasswordAndConnect(true);
                sevLightStr = "";
                break;
            case -1006:
                sevLightStr = getString(R.string.camera_w10_hint_connectMax) + "(" + paramCode + ")";
                break;
            case -1005:
                refreshPasswordAndConnect(true);
                sevLightStr = "";
                break;
            case -1003:
                sevLightStr = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            case -1002:
                // Cameras of type 2 reconnect with false here.
                refreshPasswordAndConnect(camera.getCameraType() != 2);
                sevLightStr = "";
                break;
            case -1001:
                sevLightStr = getString(R.string.camera_hint_offline) + "(" + paramCode + ")";
                break;
            case -1000:
                sevLightStr = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            case -998:
                sevLightStr = getString(R.string.network_connectNetworkFailed) + "(" + paramCode + ")";
                break;
            default:
                sevLightStr = "";
                break;
        }
        if (isSpeaking()) {
            stopRecording(true);
        }
        stopTalking();
        stopVoiceTalk(true);
        // Skipped while innerReconnectCamera is running, and for codes that map to empty text,
        // which include every code that reconnects.
        if (!TextUtils.isEmpty(sevLightStr) && !isDestroyed) {
            onConnectFailed(sevLightStr);
        }
        if (camera != null && camera.getCameraType() == 2) {
            // Only cameras of type 2 get the TNP recovery below.
            if (paramCode == -3001) {
                DeviceManager.initTnpSync(true);
            } else if (paramCode == -3007 || paramCode == -3023) {
                String sevLightStr2 = PreferenceManager.getInstance().getString("TNP_SEV_PREFIX_" + this.cameraUid);
                String sevLightStr3 = PreferenceManager.getInstance().getString("TNP_KEY_PREFIX_" + this.cameraUid);
                // Cached server string and license are used only when both are non-empty;
                // otherwise they are fetched again.
                if (!TextUtils.isEmpty(sevLightStr2) && !TextUtils.isEmpty(sevLightStr3)) {
                    camera.updateTnpConnectInfo(sevLightStr2, sevLightStr3);
                } else {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    new UserApi(userInfo.loadToken(), userInfo.getTokenSecret()).getTnpDeviceInfo(userInfo.getUserName(), this.cameraUid, new SessionCallback() {
                        @Override
                        public void handleSuccess(int aStatusCode, JSONObject jsonObject) {
                            if (jsonObject != null) {
                                int code = jsonObject.optInt("code");
                                JSONObject data = jsonObject.optJSONObject("data");
                                // Only code 20000 with a data object is stored. Empty values are
                                // still cached, and the empty-value check above then forces
                                // another fetch next time.
                                if (code == 20000 && data != null) {
                                    String sDid = data.optString("DID", "");
                                    String sServerName = data.optString("InitString", "");
                                    String sLicense = data.optString("License", "");
                                    PreferenceManager.getInstance().putString("TNP_DID_PREFIX_" + CameraPlayerFragment.this.cameraUid, sDid);
                                    PreferenceManager.getInstance().putString("TNP_SEV_PREFIX_" + CameraPlayerFragment.this.cameraUid, sServerName);
                                    PreferenceManager.getInstance().putString("TNP_KEY_PREFIX_" + CameraPlayerFragment.this.cameraUid, sLicense);
                                    // The camera is updated only when both values are present; it
                                    // may be released by the time this answer arrives.
                                    if (!TextUtils.isEmpty(sServerName) && !TextUtils.isEmpty(sLicense)) {
                                        AntsCamera antsCamera = CameraPlayerFragment.this.camera;
                                        if (antsCamera != null) {
                                            antsCamera.updateTnpConnectInfo(sServerName, sLicense);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void handleFailure(int errorCode, String msg) {
                        }
                    });
                }
            }
        }
    }

    private void cancelPendingTask() {
        // Clears the pending battery hint so it can't run after the state it was posted for.
        Runnable runnable = batteryHintRunnable;
        if (runnable != null) {
            mUiHandler.removeCallbacks(runnable);
            batteryHintRunnable = null;
        }
    }

    private void stopRecording(boolean stopCamera) {
        if (!MP4Recorder.getInstance().isEncoding()) {
            return;
        }
        // Camera audio is stopped here unless the user is listening.
        if (!isListening) {
            camera.stopListening();
        }
        // Resolution 0 restores record mode 0, except on Y31 devices.
        if (resolution == 0 && !deviceInfo.isY31()) {
            applyRecordMode(0, false);
        }
        MP4Recorder.getInstance().stopVideo();
        FileUtils.saveToGallery(requireContext(), MP4Recorder.getInstance().getFilename(), false);
        setSeekBarEnabled(true);
        recordButton.setImageResource(R.drawable.ic_record_start);
        btnPtzDown.setBackgroundResource(R.drawable.ic_h_record_start);
        recordIndicator.setVisibility(View.INVISIBLE);
        AntsLog.d("CameraPlayerFragment", "stopRecording ");
        // contentLayout comes back only when every condition holds; otherwise it stays as talk or
        // recording left it.
        if (allowLandscape && isLandscape && !isLocked && deviceInfo.isFullFeatured() && deviceInfo.isSdcardSupported() && deviceInfo.isStreamingDevice()) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateFrameTimestamp(AVFrame avFrame) {
        // Frame timestamps are in seconds; for example, a stamp of 120 becomes 120000 ms here.
        long frameTime = avFrame.getTimeStamp() * 1000L;
        if (Math.abs(frameTime - startTime) >= 1000L && !isDragging && !hasLastFrame) {
            startTime = frameTime;
            if (isSpeaking()) {
                updateLoadingTime();
            }
        }
        // Saves a frame time at most once per 60 timestamp units, counted from the last frame kept
        // in lastFrame. While lastFrame is null, or only untrusted frames arrive, every frame
        // passes this check.
        if (!isDragging && !hasLastFrame && (lastFrame == null || avFrame.getTimeStamp() - lastFrame.getTimeStamp() >= 60)) {
            long now = new Date().getTime();
            // This overwrites the startTime set just above with the wall clock, whether or not the
            // frame time is kept.
            startTime = now;
            // Frame times more than 30 days behind the clock are not trusted.
            if (now - frameTime < 2592000000L) {
                saveLastFrameTimestamp(frameTime);
                lastFrame = avFrame;
            } else {
                // For example, a frame stamped 45 days behind the clock stores the current time
                // instead, and lastFrame keeps its old value.
                saveLastFrameTimestamp(now);
            }
        }
    }

    private void onOrientationChange(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else {
            setPortraitLayout();
        }
    }

    private void innerReconnectCamera() {
        mReconnectCount++;
        if (!isDestroyed) {
            // isDestroyed marks a reconnect in progress, so overlapping calls don't disconnect
            // twice. mReconnectCount still counts them. While it is set, handleConnectError shows
            // no failure text.
            isDestroyed = true;
            dismissPopups();
            showProgressBar();
            hideHorizontalTitleBar();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            AntsLog.d("CameraPlayerFragment", "innerReconnectCamera");
            camera.disconnect(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String result) {
                    // Cleared on both the result and the error path; otherwise later reconnects
                    // would be skipped for good.
                    CameraPlayerFragment.this.isDestroyed = false;
                    CameraPlayerFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraPlayerFragment.this.startCamera(true);
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    CameraPlayerFragment.this.isDestroyed = false;
                    CameraPlayerFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraPlayerFragment.this.startCamera(true);
                        }
                    });
                }
            });
        }
    }

    private void stopTalking() {
        if (!isLocked2) {
            return;
        }
        AntsLog.d("CameraPlayerFragment", "stop speaking");
        isLocked2 = false;
        if (speakPopup != null) {
            speakPopup.dismiss();
        }
        if (camera != null) {
            camera.stopSpeaking();
        }
    }

    private void doGoLive() {
        AntsLog.d("CameraPlayerFragment", "doGolive");
        dismissPopups();
        loadingView.show(progressText);
        showProgressBar();
        hideHorizontalTitleBar();
        controlLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        if (camera != null) {
            // Recorded playback is stopped before switching to live.
            camera.stopRecordPlay();
            camera.goLive();
        }
        StatisticHelper.reportGoLive(getContext(), isLandscape);
    }

    private void subscribeEvents() {
        // AutoDispose ends both subscriptions with the fragment's scope, and events arrive on the
        // main thread. Any Checkpoint refreshes the player.
        positionEventDisposable = ((ObservableSubscribeProxy<PositionHolder>) RxBus.getInstance().toObservable(PositionHolder.class)
                .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(event -> onPositionEvent(event.position));
        checkpointEventDisposable = ((ObservableSubscribeProxy<Checkpoint>) RxBus.getInstance().toObservable(Checkpoint.class)
                .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(event -> refreshPlayer(true));
    }

    private void stopVoiceTalk(boolean force) {
        // The recorder is released whenever talk is supported and no error is shown, even if talk
        // was never started.
        if (deviceInfo.isTalkSupported() && !isErrorShown) {
            audioPlayer.stopMstarAudioWrite();
            if (audioRecorder != null) {
                audioRecorder.close2();
            }
            audioRecorder = null;
        }
        if (force) {
            stopListening();
        }
        // The UI and talk mode are reset only if startVoiceTalk had set isLocked.
        if (!isLocked) {
            return;
        }
        isLocked = false;
        if (camera != null) {
            camera.stopSpeaking();
        }
        audioPlayer.setTalkMode(0);
        btnPlaybackPause.setImageResource(R.drawable.ic_speak);
        btnPlaybackStop.setBackgroundResource(R.drawable.ic_h_speak);
        liveLabel.setVisibility(View.INVISIBLE);
        // The seek bar stays disabled while isSpeaking() is true.
        setSeekBarEnabled(!isSpeaking());
        if (allowLandscape && isLandscape && !isSpeaking() && deviceInfo.isFullFeatured()) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }
}
