package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.alert.api.ApiCallback;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.TrafficInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.P2pResolutionJson;
import com.dorvania.yicamera.db.TrafficReportManager;
import com.dorvania.yicamera.image.task.SnapshotTaskBuilder;
import com.dorvania.yicamera.image.task.SnapshotTaskCallback;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.BitmapHelper;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.decoder.util.DateUtil;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.AppEventBus;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.Sentinel;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import io.reactivex.disposables.Disposable;

import jni.AecRecorder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {

    protected RelativeLayout contentLayout;
    private View horizontalTitleBar;
    private CameraHistorySeekBarOrigin historySeekBar;
    private ImageButton fullscreenButton;
    protected AntsCamera camera;
    protected View buttonsWrap;
    protected ImageButton btnMute;
    private ImageButton recordButton;
    private ImageButton talkButton;
    private ImageButton landscapeRecordButton;
    protected int viewMode;
    protected boolean isFullscreen;
    private TextView titleText;
    private View recordingLayout;
    protected AntsVideoPlayer3 videoPlayer;
    private long recordStartMillis;
    private AntsAudioPlayer audioPlayer;
    private TextView recordTimeText;
    private TextView resolutionText;
    private TextView landscapeResolutionText;
    private CameraProgressDialog loadingView;
    private RelativeLayout controlLayout;
    private View networkMonitorLayout;
    private String connectedText;
    private TextView speedText;
    private TextView landscapeSpeedText;
    private ImageView ivBackground;
    private ImageView batteryImage;
    private ImageView ivLogo;
    private boolean isSeeking;

    private int playState = 0;

    private boolean isListening = false;
    private boolean isLocked = false;
    private boolean isDestroyed = false;
    private boolean isActive = true;
    protected boolean isLive = true;
    private boolean isDragging = false;
    private int playSpeed = 1;
    private int resolution = 0;
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    private double sessionTraffic = 0.0;
    private boolean isDeviceUtc = false;

    boolean isHdSelected = false;
    boolean isReduceResolution = false;

    private boolean[] cameraFlags = {false, false, false};
    protected boolean isInitialized = false;
    protected DeviceInfo deviceInfo;

    private long lastActionMillis = 0;
    /**
     * Measures stream health from frame numbers. The rate is frameCounter divided by how far the
     * frame number advanced since the last check. For example, 40 frames counted while the number
     * went from 100 to 150 gives 0.8. The rate is capped at 1.
     */
    private void checkNetworkRate() {
        // While the network tip is showing, measuring is suspended. isCounting is cleared so that
        // the next valid sample starts from a fresh baseline.
        if (isLoadingVideo) {
            isCounting = false;
            return;
        }
        float rate = 0f;
        // Only playState 3 is measured. Any other state wipes the history so that samples from an
        // earlier session never mix into a new window.
        if(playState == 3) {
            // The first call in state 3 only records a baseline frame, so no sample is added until
            // a second call.
            if (isCounting) {
                if (lastCheckedFrame != null && lastAvFrame != null && lastCheckedFrame.getFrmNo() < lastAvFrame.getFrmNo()) {
                    rate = (float) frameCounter / (lastAvFrame.getFrmNo() - lastCheckedFrame.getFrmNo());
                    if (rate > 1) {
                        rate = 1;
                    }
                } else {
                    rate = 0;
                }
                AntsLog.d("CameraPlayerFragment", "network check rate:" + String.format("%.3f", rate));
                // Keeps a sliding window of at most 8 samples, oldest dropped first.
                if (rateHistory.size() >= 8) {
                    rateHistory.remove(0);
                }
                rateHistory.add(rate);
            }
            AntsLog.d("CameraPlayerFragment", "network check rate_rates:" + rateHistory.toString());
            // Nothing is judged until the window is full. Dropping the lowest sample means a
            // single stall cannot trigger the tip. For example, seven samples of 0.6 and one of
            // 0.0 average 4.2 / 7 = 0.6, so no tip is shown.
            if (rateHistory.size() >= 8) {
                float checkRate = averageRate(rateHistory, true);
                AntsLog.d("CameraPlayerFragment", "network check rate_average:" + String.format("%.3f", checkRate));
                if (checkRate < 0.5f && !isLoadingVideo) {
                    displayMode = 3;
                    showNetworkTip(3);
                    // Setting this makes later calls return at the top until the flag is cleared
                    // again.
                    isLoadingVideo = true;
                }
            }
            // Resets the counter and moves the baseline to the newest frame, so each sample covers
            // only the interval since the previous check.
            isCounting = true;
            frameCounter = 0;
            lastCheckedFrame = lastAvFrame;
        } else {
            isCounting = false;
            frameCounter = 0;
            lastCheckedFrame = null;
            rateHistory.clear();
        }
    }

    private void resetViewOffsets() {
        horizontalTitleBar.setTranslationY(0);
        contentLayout.setTranslationY(0);
        buttonsWrap.setTranslationX(0);
    }

    /**
     * Checks timeouts every 5 s and stops rescheduling itself once playState is 6.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            if (playState != 6) {
                uiHandler.postDelayed(heartbeatTask, 5000L);
            }

        }
    };

    private void removeHeartbeat() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(heartbeatTask);
        }
    }
    private int reconnectCount = 0;
    private long connectTimeoutMs = 20 * 1000L;
    /**
     * Runs after connectTimeoutMs (20 s by default). The pending retry is removed first, so a
     * retry cannot reconnect after the timeout has been reported as error -3003/-1000.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.debugWithTag("CameraPlayerFragment", "connect timed out ");
            getHandler().removeCallbacks(retryTask);
            camera.disconnect();
            handleConnectError(-3003, -1000);
        }
    };

    private boolean seekPlayback(long startTime) {

        dismissPopups();
        loadingView.setMessage(connectedText);
        showProgressBar();
        resetPlayer();
        controlLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);

        // Targets within the last 10 seconds are treated as live. Returns false for live and true
        // for a seek. A seek also returns true when camera is null.
        if (startTime > new Date().getTime() - 10 * 1000)  {
            AntsLog.d("CameraPlayerFragment", "go live");
            if (camera != null) {
                isLive = true;
                camera.stopRecordPlay();
                camera.goLive();
            }
            return false;
        } else {
            AntsLog.d("CameraPlayerFragment", "seek to:" + DateUtil.formatToNormalStyle(startTime));
            if (camera != null) {
                isLive = false;
                long deviceTime = startTime;
                // The seek bar works in local time, so the target is converted into the device
                // clock, which depends on isDeviceUtc.
                deviceTime = DateTimeUtil.fromDeviceTime(deviceTime, isDeviceUtc);

                camera.seekTo(deviceTime);
            }
        }
        return true;
    }
    private int frameCounter = 0;
    private AVFrame lastCheckedFrame = null;
    private boolean isCounting = false;

    // Average of the rates, optionally leaving out the lowest one.
    private float averageRate(LinkedList<Float> rates, boolean isRemoveMin) {
        if (rates == null || rates.size() == 0) {
            return 0;
        }
        float average = 0;
        int len = rates.size();
        float min = rates.get(0);
        for (float rate : rates) {
            average += rate;
            if (min > rate) {
                min = rate;
            }
        }
        if (isRemoveMin) {
            average -= min;
            len--;
        }
        average /= len;

        return average;
    }

    private LinkedList<Float> rateHistory = new LinkedList<>();

    protected AVFrame lastAvFrame;
    private boolean isLoadingVideo = false;
    /**
     * Skipped once a firmware version is known. The reply fills currentVersion and then starts the
     * update check. Errors are ignored.
     */
    private void requestFirmwareVersion() {

        if (!TextUtils.isEmpty(camera.getCameraInfo().firmwareVersion)) {
            return;
        }
        updateInfo.serverName = CommonUtils.getFirmwareTag(deviceInfo, camera.getCameraInfo().deviceInfo);
        updateInfo.protocol = CommonUtils.getRegionCode();
        camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(final String value) {
                AntsLog.d("firmware", value);
                updateInfo.currentVersion = value;
                checkFirmwareUpdate();
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private boolean isFingerTouch = false;
    private AecRecorder audioRecorder;
    private Bundle savedState = null;
    /**
     * Runs only while the fragment is active. The frame is scaled to 640x360 and the full-size
     * bitmap recycled after scaling.
     */
    private void saveLastSnapshot() {
        if (getHelper().isFragmentActive()) {
            File dir = new File(FileUtils.getExternalCacheRoot(AntsApplication.getAppContext()) + "/.ants/home/device_last_snapshot/");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (videoPlayer != null) {
                try {
                    AntsLog.d("CameraPlayerFragment", "saveLastSnapshot()");
                    videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                        @Override
                        public void onSnap(Bitmap bitmap) {
                            AntsLog.d("CameraPlayerFragment", "start save bitmap !");
                            if (bitmap == null) {
                                return;
                            }
                            AntsLog.d("CameraPlayerFragment", "start save bitmap !");
                            Bitmap snapshot = BitmapHelper.scaleBitmap(bitmap, 640, 360);
                            bitmap.recycle();
                            SnapshotTaskBuilder builder = new SnapshotTaskBuilder();
                            builder.setBitmap(snapshot);

                            builder.setPath(deviceInfo.getLastSnapshotPath());
                            builder.setCallback(new SnapshotTaskCallback() {
                                @Override
                                public void onFailure() {
                                }

                                @Override
                                public void onComplete(String path) {
                                    AppEventBus.getInstance().post(new Sentinel());
                                }
                            });
                            builder.build().execute();
                            // The same builder is reused for a blurred copy (radius 40), only when
                            // firmwareVersion is 1. The first task has already been built and
                            // started by then.
                            if (deviceInfo.firmwareVersion == 1) {
                                builder.setBitmap(FileUtils.blurBitmap(snapshot, 40));
                                builder.setPath(deviceInfo.getBlurredSnapshotPath());
                                builder.setCallback(new SnapshotTaskCallback() {
                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public void onComplete(String path) {
                                        AppEventBus.getInstance().post(new Sentinel());
                                    }
                                });
                                builder.build().execute();
                            }
                        }
                    });
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Disposable eventSubscription;

    /**
     * Each subscription is disposed only if still live.
     */
    private void cancelDisposables() {
        if (eventSubscription != null && !eventSubscription.isDisposed())
        {
            eventSubscription.dispose();
        }
        if (hdDisposable != null && !hdDisposable.isDisposed())
        {
            hdDisposable.dispose();
        }
    }

    private void recordTraffic() {
        TrafficInfo trafficInfo = new TrafficInfo();
        trafficInfo.userId = UserManager.getInstance().getUserInfo().getUserId();
        trafficInfo.deviceUid = deviceInfo.uid;
        trafficInfo.date = DateTimeUtil.getTodayStartMillis();
        if (getHelper().isMobileNetwork()) {
            trafficInfo.networkType = 1;
        } else {
            trafficInfo.networkType = 0;
        }
        // Because date is a long and userId a String, this is string concatenation, not addition.
        // For example, 86400000, "abc" and 1 give "86400000abc1", one key per day, user and
        // network type.
        trafficInfo.key = trafficInfo.date + trafficInfo.userId + trafficInfo.networkType;
        double todayTraffic = TrafficReportManager.getInstance().getTraffic(trafficInfo);
        // Adds this session's traffic to the amount already stored for the key, so the saved total
        // accumulates across sessions in a day.
        trafficInfo.total = sessionTraffic + todayTraffic;
        TrafficReportManager.getInstance().saveTraffic(trafficInfo);
    }

    private void unregisterScreenOffReceiver() {

        // Nulled after unregistering, because Android throws when a receiver is unregistered
        // twice.
        if (screenOffReceiver != null) {
            getActivity().unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * Does nothing when context is null. Videos are also passed to AlbumManager after the
     * media-scan broadcast.
     */
    private void scanAndNotify(Context context, String path, boolean isVideo) {
        if (context != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
            if (isVideo) {
                AlbumManager.getInstance().scanMediaFile(getActivity().getApplicationContext(), path);
            }
        }
    }

    private void refreshPasswordAndConnect() {
        // For firmwareVersion 0 the owner id is sent empty.
        if (deviceInfo.firmwareVersion == 0) {
            deviceInfo.ownerId = "";
        }
        CloudApi cloudApi = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer());

        String uid = UserManager.getInstance().getUserInfo().getUserId();
        cloudApi.getStatusInfo(uid, deviceInfo.did, deviceInfo.ownerId, new ApiCallback<String>() {
            @Override
            public void onSuccess(int code, String result) {
                // Only code 20000 is a success. The response body is applied as the camera's new
                // password, and every other outcome is only logged.
                if (code == 20000) {
                    AntsLog.d("CameraPlayerFragment", "onRefreshPasswordSuccess-from server:" + result);

                    camera.updatePasswordOnly(result);

                } else {
                    AntsLog.e("CameraPlayerFragment", "refresh password error code = " + code);
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle info) {
                AntsLog.d("CameraPlayerFragment", "doRefreshPasswordAndConnectCamera onFailure " + errorCode);
            }
        });
    }

    private void startRecording() {
        if (MP4Recorder.getInstance().isEncoding()) {
            return;
        }
        if (!isListening) {
            camera.startListening();
        }
        // In auto mode (0) on an unlocked device, the stream is pinned to the resolution it is
        // delivering before recording starts. A frame 1280 or more wide pins high (1); for
        // example, 640 pins normal (2).
        if (lastAvFrame != null && resolution == 0 && !deviceInfo.isResolutionLocked()) {
            setCameraResolutionP2P(lastAvFrame.getVideoWidth() >= 1280 ? 1 : 2, false);
        }
        String fileName = FileUtils.createMediaFilePath(".mp4");
        AntsLog.d("CameraPlayerFragment", "startRecording fileName=" + fileName);
        MP4Recorder.getInstance().startRecord(fileName, isLive);
        recordStartMillis = System.currentTimeMillis();
        setLoadingVisible(false);
        recordTimeText.setText(DateTimeUtil.formatDuration(0L));
        recordButton.setImageResource(com.dorvania.yicamera.R.drawable.ic_record_stop);
        landscapeRecordButton.setBackgroundResource(com.dorvania.yicamera.R.drawable.ic_h_record_stop);
        recordingLayout.setVisibility(View.VISIBLE);
        StatisticHelper.onClickEvent(getContext(), StatisticHelper.ClickEvent.RECORD);
        if (isFullscreen && deviceInfo.shouldHideControlsOnRecord()) {
            contentLayout.setVisibility(View.INVISIBLE);
        }
        // Checked after startRecord, because the recorder may fail to start encoding.
        if (!MP4Recorder.getInstance().isEncoding()) {
            getHelper().showToast(com.dorvania.yicamera.R.string.camera_record_fail);
        }
    }

    private void setCameraResolutionP2P(int type, boolean isReconnect) {
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionP2P, type:" + type + " isReduceResolution:" + isReduceResolution);
        // Reduced-resolution mode overrides any requested type with normal (2).
        if (isReduceResolution) {
            type = 2;
        }
        if (camera != null) {
            // Only reconnecting requests show the progress dialog. The player is reset and
            // controls hidden in every case before the command is sent.
            if (isReconnect) {
                dismissPopups();
                loadingView.setMessage(connectedText);
                showProgressBar();
            }
            resetPlayer();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            camera.getCommandHelper().setResolution(type, new CameraCommandHelper.OnCommandResponse<Integer>() {
                @Override
                public void onResult(Integer result) {
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    private void setCameraResolutionUI(int type, boolean isManual) {
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionUI:" + type + ", isManual:" + isManual);
        // 0 is auto, 1 is high and 2 is normal. Any other type leaves the labels unchanged but is
        // still stored.
        if (type == 0) {
            resolutionText.setText(com.dorvania.yicamera.R.string.resolution_auto);
            landscapeResolutionText.setText(com.dorvania.yicamera.R.string.resolution_auto);
        } else if (type == 1) {
            resolutionText.setText(com.dorvania.yicamera.R.string.system_resolution_high);
            landscapeResolutionText.setText(com.dorvania.yicamera.R.string.system_resolution_high);
        } else if (type == 2) {
            resolutionText.setText(com.dorvania.yicamera.R.string.system_resolution_normal);
            landscapeResolutionText.setText(com.dorvania.yicamera.R.string.system_resolution_normal);
        }
        // The statistic is sent before resolution is overwritten, so it receives the old and the
        // new value.
        if (isManual) {
            StatisticHelper.onResolutionChanged(getContext(), resolution, type);
        }
        resolution = type;
        // HD with a speed limit forces 1x playback. This does not loop back through
        // setPlaySpeedUI's downgrade, because speed 1 never triggers it.
        if (deviceInfo != null && deviceInfo.isSpeedLimitedInHd() && type == 1 && playSpeed != 1) {
            setPlaySpeedUI(1);
            setVideoPlayMode(1, false);
        }
    }

    private void setVideoPlayMode(int speed, boolean isReconnect) {
        AntsLog.d("CameraPlayerFragment", "p2pResolution setCameraResolutionP2P, type:" + speed + " isReduceResolution:" + isReduceResolution);
        if (camera != null) {
            if (isReconnect) {
                dismissPopups();
                loadingView.setMessage(connectedText);
                showProgressBar();
            }
            resetPlayer();
            controlLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            camera.getCommandHelper().setVideoPlayMode(speed, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp resp) {
                    AntsLog.d("CameraPlayerFragment", " obj: speed " + resp.getSpeed());
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    /**
     * Only 1, 2, 4 and 8 have labels. Any other value is still stored in playSpeed.
     */
    private void setPlaySpeedUI(int speed) {
        if (speed == 1) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_1X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_1X);
        } else if (speed == 2) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_2X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_2X);
        } else if (speed == 4) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_4X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_4X);
        } else if (speed == 8) {
            speedText.setText(com.dorvania.yicamera.R.string.system_play_8X);
            landscapeSpeedText.setText(com.dorvania.yicamera.R.string.system_play_8X);
        }
        playSpeed = speed;
        // Playback faster than 1x cannot stay at high resolution, so it drops to normal (2).
        // Calling back with type 2 cannot reach the HD speed rule, so the two methods never
        // recurse.
        if (resolution == 1 && speed != 1) {
            setCameraResolutionUI(2, false);
            setCameraResolutionP2P(2, false);
        }
    }

    private int displayMode;
    private ScreenOffReceiver screenOffReceiver;

    private long elapsedBaseMillis;

    private Runnable fetchEventsTask = new Runnable() {
        @Override
        public void run() {
            fetchEvents();
        }
    };
    private P2pResolutionJson deviceSettings;
    private Disposable hdDisposable;

    /**
     * isHdSelected becomes true when the current HH:mm lies inside any peak period, bounds
     * included. For example, 20:30 matches 19:00 to 22:00. All three times are parsed with the
     * same formatter, so they share one calendar day. A period that fails to parse is skipped.
     */
    private void loadP2pResolution() {
        deviceSettings = ConfigStore.getP2pResolutionJson();
        AntsLog.d("CameraPlayerFragment", "p2pResolution peakRate=" + deviceSettings.peakRate + " normalRate=" + deviceSettings.normalRate);
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String currTime = formatter.format(currentDate);// 当前时间

        isHdSelected = false;

        AntsLog.d("CameraPlayerFragment", "p2pResolution currTime="+ currTime + "  mP2pResolutionJson.peakPeriods.size()=" + deviceSettings.peakPeriods.size());
        for (int i = 0; i < deviceSettings.peakPeriods.size(); i++) {
            AntsLog.d("CameraPlayerFragment", "p2pResolution StartTime=" + deviceSettings.peakPeriods.get(i).getStartTime() + " EndTime=" + deviceSettings.peakPeriods.get(i).getEndTime());
            try {
                Date start = formatter.parse(deviceSettings.peakPeriods.get(i).getStartTime());
                Date end = formatter.parse(deviceSettings.peakPeriods.get(i).getEndTime());
                Date current =formatter.parse(currTime);
                AntsLog.d("CameraPlayerFragment", "current.getTime()=" + current.getTime() + " start.getTime()=" + start.getTime() + " end.getTime()=" + end.getTime());

                if(current.getTime() >= start.getTime() && current.getTime() <= end.getTime()){
                    isHdSelected = true;
                    return;
                }

            }catch(ParseException e){
                e.printStackTrace();
            }
        }
    }
    private ArrayList<CameraHistorySeekBarOrigin.Event> historyEvents = new ArrayList<>();
    private int eventIndex = 0;

    // Loads the events of the last 720 hours into the history bar and refreshes them every minute.
    private void fetchEvents() {
        // The list is cleared before the request, so parts from an earlier refresh are not counted
        // toward total.
        historyEvents.clear();
        eventIndex = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, -720);
        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();
        camera.getCommandHelper().getEvents(startTime, endTime, new CameraCommandHelper.OnGetEventsCommandResponse() {
            @Override
            public void onError(int errorCode) {
                AntsLog.d("CameraPlayerFragment", "getEvents onError");
                historySeekBar.setEvents(null);
            }

            @Override
            public void onEvents(List<EventInfo> list, int total) {
                AntsLog.d("CameraPlayerFragment", "getEvents onEvents, part:" + (list != null ? list.size() : 0) + ", total:" + total);
                if (list != null) {
                    for (EventInfo info : list) {
                        eventIndex++;
                        CameraHistorySeekBarOrigin.Event event = new CameraHistorySeekBarOrigin.Event();
                        event.endTime = (event.startTime = DateTimeUtil.toLocalTime(info.sTimeDay.getTimeInMillis(), isDeviceUtc)) + info.length * 1000;
                        historyEvents.add(event);
                    }
                }
                if (eventIndex == total) {
                    historySeekBar.setEvents(historyEvents);
                }
            }
        });
        // Removing before posting keeps at most one pending refresh.
        uiHandler.removeCallbacks(fetchEventsTask);
        uiHandler.postDelayed(fetchEventsTask, 60000L);
    }

    private void toggleRecording() {
        if (!MP4Recorder.getInstance().isEncoding()) {
            startRecording();
        } else {
            stopRecording(true);
        }
    }

    /**
     * Ignored while the user is still dragging. A live request shows loading at once if no stream
     * is running. A seek hands its check to doInUI with 10000 and skips it when the camera reports
     * close_camera == 1.
     */
    private void handleSeekResult(long seekTime) {
        if (isDragging) {
            return;
        }
        if (!seekPlayback(seekTime)) {
            if (!isLiveStreaming()) {
                setLoadingVisible(true);
            }
        } else {
            doInUI(new Runnable() {
                @Override
                public void run() {
                    if (camera == null
                            || camera.getCameraInfo().deviceInfo == null
                            || camera.getCameraInfo().deviceInfo.close_camera != 1) {
                        if (!isLiveStreaming()) {
                            setLoadingVisible(true);
                        }

                    }
                }
            }, 10000);
        }
    }
    /**
     * Applies only to devices with a power supply. isSeeking holds the charger state here. The
     * low-battery tip shows only when not charging and at 20 percent or less.
     */
    private void updateRealtimeState(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp mobileRsp) {
        AntsLog.D("getDeviceInfo battery: " + mobileRsp.battery_precent + "  charge: " + mobileRsp.charger_plugin + " signal: " + mobileRsp.signal_quality);

        if (!deviceInfo.hasPowerSupply()) {
            AntsLog.D("not w10, return ");
            return;
        }
        boolean charge = mobileRsp.charger_plugin == 1;
        isSeeking = charge;
        ivLogo.setVisibility(charge ? View.VISIBLE : View.GONE);
        if (!isSeeking && mobileRsp.battery_precent <= 20 && getActivity() != null && getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).showLowBatteryTip();
        } else if (getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).hideLowBatteryTip();
        }

        int batteryCapacity = mobileRsp.battery_precent;

        batteryImage.getDrawable().setLevel(getBatteryLevel(batteryCapacity));

        ivBackground.getDrawable().setLevel(getSignalLevel(mobileRsp.signal_quality));

        if (isSeeking) {
            cancelPendingTask();
        } else {
            if (!deviceInfo.isD201()) {
                deviceInfo.isCloudOnly = false;
            }
            showBatteryHint();
        }
        updateControlsVisibility(isLive);
        // Marks the realtime state as received before the record state is refreshed.
        cameraFlags[1] = true;
        updateRecordState();
    }

    private void updateProgressBar(long timeStampMs) {
        if (historySeekBar != null) {
            historySeekBar.setProgress(timeStampMs);
        }
    }

}
