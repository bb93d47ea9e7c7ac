/*
 * Lets the user pick a time-lapse shoot duration (days, hours, minutes) and a video length in
 * seconds for one device, stores both per uid in preferences, and starts or stops the time-lapse
 * on the camera. onCreate resolves the camera from the "uid" argument and builds the wheel option
 * arrays; onCreateView then reloads saved durations and rebuilds the selections from them. Picker
 * callbacks recompute the allowed video-length range from the shoot duration and pull the video
 * length back into it. Starting checks the pan-tilt state and current left time, sends the end
 * time and video length through the device manager, then sends state 2. While recording, a Handler
 * chain polls left time every 5 s and mirrors it into the views and an optional listener.
 */
package com.syvolin.devicefunction.timelapse.iot;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.devicefunction.R;
import com.syvolin.devicefunction.timelapse.iot.widget.WheelView;
import com.syvolin.log.AntsLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TimelapsedSettingFragment extends BaseUiFragment
        implements View.OnClickListener,
        WheelPickerDialog.OnPositionsSelectedListener,
        WheelPickerDialog.OnWheelsChosenListener {

    private static final String TAG = "TimelapsedSettingFragment";

    /**
     * Labels and value views that updateRecordingView disables while a time-lapse runs and enables
     * again at left time 0.
     */
    private TextView shootDurationLabel;
    private TextView shootDurationView;
    private TextView timelapsedLabel;
    private TextView videoDurationView;
    private TextView remainingTimeView;
    private TextView enableButton;

    /**
     * Shoot duration in seconds, persisted under "TIMELAPSED_SHOOT_DURATION" + uid; 0 means not
     * yet chosen, which blocks starting.
     */
    private int shootDuration;
    /**
     * Video length in seconds, one of the secondOptions values, persisted under
     * "TIMELAPSED_VIDEO_DURATION" + uid; 0 means not yet chosen.
     */
    private int videoDuration;

    protected String uid;
    protected DeviceInfo2 deviceBean;
    /**
     * Mirrors the recording state shown on screen; while true, the duration rows show a toast
     * instead of opening their pickers.
     */
    private boolean recording;
    protected AntsCamera camera;
    /**
     * The last dialog instance of each kind is kept so the shared picker callbacks can tell by
     * identity which dialog fired.
     */
    private WheelPickerDialog shootDurationDialog;
    private WheelPickerDialog videoDurationDialog;
    /**
     * Wheel indices, not values: the shoot selection has one index per day/hour/minute wheel, the
     * video selection one index into secondOptions.
     */
    private List<Integer> shootDurationSelection;
    private List<Integer> videoDurationSelection;
    private String[] dayOptions;
    private String[] hourOptions;
    private String[] minuteOptions;
    private String[] secondOptions;
    /**
     * Three wheels (days, hours, minutes) for the shoot picker and one wheel (secondOptions) for
     * the video picker.
     */
    private List<String[]> wheelOptions;
    private List<String[]> videoOptions;
    /**
     * Guards against two polling chains: startPolling does nothing while it is true, and the poll
     * reschedules itself only while it stays true.
     */
    private boolean polling;
    /**
     * Shared by every delayed poll, so stopPolling can drop all pending polls at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            queryProgress();
        }
    };
    private TimelapseLeftTimeListener leftTimeListener;
    /**
     * Highest hour on the hour wheel; initOptions sets 23 for devices supporting "lapse_video",
     * otherwise 12.
     */
    private int maxHour = 12;
    /**
     * Listener for dialogs that only inform the user; both buttons do nothing beyond closing.
     */
    private OnDialogButtonClickListener dialogCallback = new OnDialogButtonClickListener() {
        @Override
        public void onDialogRightBtnClick(SimpleDialog dialog) {
        }

        @Override
        public void onDialogLeftBtnClick(SimpleDialog dialog) {
        }
    };


    /**
     * Converts wheel indices to seconds by parsing the option strings they point at. Three indices
     * read day, hour and minute, so [1, 2, 30] gives (1440 + 120 + 30) * 60 = 95400. A single
     * index reads secondOptions directly, so index 18 of the 5..30 list gives 23. The shape of the
     * selection must match the wheel list it came from, or the result is 0.
     */
    private int calculateSeconds(List<Integer> selections) {
        int ret = 0;
        if (selections != null && selections.size() == 3 && wheelOptions != null && wheelOptions.size() == 3) {
            int day = Integer.parseInt(dayOptions[selections.get(0)]);
            int hour = Integer.parseInt(hourOptions[selections.get(1)]);
            int minute = Integer.parseInt(minuteOptions[selections.get(2)]);
            ret = (day * 24 * 60 + hour * 60 + minute) * 60;
        } else if (selections != null && selections.size() == 2 && wheelOptions != null && wheelOptions.size() == 2) {
            int hour = Integer.parseInt(hourOptions[selections.get(0)]);
            int minute = Integer.parseInt(minuteOptions[selections.get(1)]);
            ret = (hour * 60 + minute) * 60;
        } else if (selections != null && selections.size() == 1 && videoOptions != null && videoOptions.size() == 1) {
            ret = Integer.parseInt(secondOptions[selections.get(0)]);
        }

        AntsLog.d(TAG, " secondsStr: " + ret);

        return ret;

    }

    /**
     * One poll of the device's time-lapse left time. While polling, a nonzero value or an error
     * schedules the next poll in 5 s, so the chain runs until the device reports 0 or stopPolling
     * ends it.
     */
    private void queryProgress() {
        AntsLog.d(TAG, "getTimelapsedProgress  ");
        AntsLog.d("getDeviceInfo", "----------------- 7 ");
        // The device is resolved again when the camera is missing or has lost its connection.
        if (camera == null || !camera.isConnected()) {
            initDevice();
        }

        AntsLog.d("getDeviceInfo", "----------------- 8 ");
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {


                AntsLog.d("getDeviceInfo", "----------------- 9 ");
                if (deviceInfo != null) {
                    AntsLog.d("getDeviceInfo", "----------------- 10 ");
                    AntsLog.d(TAG, "v1_lapse_left_time: " + deviceInfo.v1_lapse_left_time);
                    if (deviceInfo.v1_lapse_left_time == 0) {
                        // Besides ending the chain, stopPolling also resets the views to the idle
                        // state via updateRecordingView(0).
                        stopPolling();
                        // This flag is written true when a start through setTimelapsedState
                        // succeeds.
                        if (PreferenceManager.getInstance().getBoolean("pref_key_timelapsed" + uid, false)) {
                            resetTimelapseState();
                        }

                    } else {
                        AntsLog.d("getDeviceInfo", "----------------- 11 ");
                        if (polling) {
                            handler.postDelayed(pollingTask, 5 * 1000);
                        }
                    }

                    // The views and the listener get every reported value, including 0, so the
                    // screen leaves the recording state when the device finishes.
                    updateRecordingView(deviceInfo.v1_lapse_left_time);

                    if (leftTimeListener != null) {
                        leftTimeListener.onLeftTime(deviceInfo.v1_lapse_left_time);
                    }

                }
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.d(TAG, "onError: " + errorCode);
                if (polling) {
                    handler.postDelayed(pollingTask, 5 * 1000);
                }
            }
        });
    }

    /**
     * Linear search for an exact string match; returns -1 when the value is absent, e.g. "23" in
     * the 5..30 list gives 18.
     */
    private int indexOfValue(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads uid from the arguments set by newInstance and asks the device manager for the device;
     * if none is found, camera and deviceBean keep their previous values. connect starts the
     * connection that later commands use.
     */
    private void initDevice() {

        uid = getArguments().getString("uid");
        deviceBean = BaseApplication.Companion.getInstance().appComponent.deviceManager().findDevice(uid);
        if (deviceBean != null) {
            P2PDevice device = BaseApplication.Companion.getInstance().appComponent.deviceManager().toP2PDevice(deviceBean);
            camera = BaseApplication.Companion.getInstance().appComponent.deviceManager().toAntsCamera(device);
            camera.connect();
        }
    }

    /**
     * Runs after onCreate, so the option arrays already exist when restoreSelections and the text
     * formatting use them.
     */
    private void initViews(View root) {
        root.findViewById(R.id.tvTimeLapsedTips).setOnClickListener(this);
        root.findViewById(R.id.ivTimeLapsedEnable).setOnClickListener(this);
        root.findViewById(R.id.llTimelapsedShootDuration).setOnClickListener(this);
        root.findViewById(R.id.llTimelapsedVideoDuration).setOnClickListener(this);
        remainingTimeView = root.findViewById(R.id.tvTimelapsedRemindedTime);
        shootDurationView = root.findViewById(R.id.tvShootTimeSelect);
        videoDurationView = root.findViewById(R.id.tvTimelapsedSelect);
        enableButton = root.findViewById(R.id.ivTimeLapsedEnable);
        shootDurationLabel = root.findViewById(R.id.tvShootTimeLabel);
        timelapsedLabel = root.findViewById(R.id.tvTimelapsedLabel);
        root.findViewById(R.id.btnTimelapsedPhotos).setOnClickListener(this);

        // Saved durations are per device, since the keys end with the uid; 0 is the default when
        // nothing was saved.
        shootDuration = PreferenceManager.getInstance().getInt("TIMELAPSED_SHOOT_DURATION" + uid, 0);
        videoDuration = PreferenceManager.getInstance().getInt("TIMELAPSED_VIDEO_DURATION" + uid, 0);
        // Selections are only rebuilt when both values are saved; otherwise the defaults from
        // initOptions remain.
        if (shootDuration != 0 && videoDuration != 0) {
            //存在数值，则初始化选取、限制区间
            restoreSelections();
        }
        if (shootDuration != 0) {
            shootDurationView.setText(formatDuration(shootDuration));
        }
        if (videoDuration != 0) {
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.system_time_second)));
        }
    }

    /**
     * The uid put here is what initDevice reads back in onCreate.
     */
    public static TimelapsedSettingFragment newInstance(String uid) {
        TimelapsedSettingFragment fragment = new TimelapsedSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void resetTimelapseState() {
    }

    /**
     * Sends the time-lapse state to the camera: option 2 starts recording, and any other value (1
     * from the stop dialog) ends it. Does nothing when there is no camera, so no loading indicator
     * is left showing.
     */
    private void setTimelapsedState(int option) {
        if (camera != null) {
            showLoading();
            camera.getCommandHelper().setTimelapsedState(option, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {

                    AntsLog.d(TAG, " sMsgAVIoctrlDeviceInfoResp: " + deviceInfo.v1_lapse_left_time);
                    AntsLog.d("getDeviceInfo", " sMsgAVIoctrlDeviceInfoResp: " + deviceInfo.v1_lapse_left_time);
                    // On start, polling begins after 500 ms and the per-uid flag is set, which
                    // queryProgress later checks when left time reaches 0.
                    if (option == 2) {
                        recording = true;
                        startPolling(500L);
                        PreferenceManager.getInstance().putBoolean("pref_key_timelapsed" + uid, true);
                    } else {
                        recording = false;
                        //结束时
                        stopPolling();
                        resetTimelapseState();
                        //关闭云延时服务
                        BaseApplication.getApplication().appComponent.deviceManager().setDeviceName(uid, "5", new BaseObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean success) {
                                AntsLog.d(TAG, " stopTimelapsedPhotographyByUID: " + success);
                                dismissLoading();
                            }

                        });
                    }
                    dismissLoading();
                    // Both paths apply the left time carried in the reply to the views and the
                    // listener right away, without waiting for the first poll.
                    updateRecordingView(deviceInfo.v1_lapse_left_time);
                    if (leftTimeListener != null) {
                        leftTimeListener.onLeftTime(deviceInfo.v1_lapse_left_time);
                    }
                }


                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, " failed");

                }
            });
        }
    }

    /**
     * Each call builds a new picker starting from the current shoot selection; the wheels listener
     * is attached so onWheelsChosen can warn and adjust while the user scrolls.
     */
    private void showShootDurationDialog() {
        WheelPickerDialog dialog = new WheelPickerDialog();
        dialog.withWheelItems(wheelOptions);
        dialog.withInitialPositions(shootDurationSelection);
        dialog.withLabels(Arrays.asList(getString(R.string.system_time_day), getString(R.string.system_time_hour), getString(R.string.system_time_minute)));
        dialog.withPositionsListener(this);
        dialog.withShowRepeatDay(false);
        dialog.withWheelsListener(this);
        dialog.withCyclic(false);
        dialog.withBottomButton(false);
        shootDurationDialog = dialog;
        shootDurationDialog.show(getFragmentManager(), "shootDurationDialog");
    }

    /**
     * Single-wheel picker over secondOptions; no wheels listener is attached, so only
     * onPositionsSelected reacts to it.
     */
    private void showVideoDurationDialog() {
        WheelPickerDialog dialog = new WheelPickerDialog();
        dialog.withWheelItems(videoOptions);
        dialog.withInitialPositions(videoDurationSelection);
        dialog.withLabels(Collections.singletonList(getString(R.string.system_time_second)));
        dialog.withPositionsListener(this);
        dialog.withShowRepeatDay(false);
        dialog.withCyclic(false);
        dialog.withBottomButton(false);
        videoDurationDialog = dialog;
        videoDurationDialog.show(getFragmentManager(), "timelapsedDurationDialog");
    }

    /**
     * The delay applies only to the first poll; later polls are spaced 5 s by queryProgress
     * itself. The flag is set after posting, and a second call while polling is ignored.
     */
    private void startPolling(long delay) {

        AntsLog.d(TAG, "startPollingRunnable isPolling： " + polling);
        if (polling) {
            return;
        }
        handler.postDelayed(pollingTask, delay);
        polling = true;
    }

    /**
     * Removes every pending message on the handler, not only the poll, and resets the views before
     * the flag is cleared.
     */
    private void stopPolling() {
        AntsLog.d(TAG, "stopPollingRunnable isPolling： " + polling);
        if (!polling) {
            return;
        }
        updateRecordingView(0);
        handler.removeCallbacksAndMessages(null);
        polling = false;
    }

    /**
     * Views are only touched while the fragment is attached, since device replies can arrive after
     * it is gone. Zero shows the idle state with a record button; any other value shows the stop
     * button and locks the duration rows. The remaining time is shown only when the value is
     * positive.
     */
    private void updateRecordingView(int leftTime) {
        if (!isAdded() || isDetached()) {
            AntsLog.d(TAG, " fragment is detached");
            return;
        }

        if (leftTime == 0) {
            recording = false;
            remainingTimeView.setVisibility(View.GONE);
            remainingTimeView.setText("");
            enableButton.setSelected(false);
            enableButton.setText(R.string.system_camera_record);
            shootDurationLabel.setEnabled(true);
            shootDurationView.setEnabled(true);
            timelapsedLabel.setEnabled(true);
            videoDurationView.setEnabled(true);
        } else {
            enableButton.setSelected(true);
            enableButton.setText(R.string.system_stop);
            shootDurationLabel.setEnabled(false);
            shootDurationView.setEnabled(false);
            timelapsedLabel.setEnabled(false);
            videoDurationView.setEnabled(false);

            if (leftTime > 0) {
                remainingTimeView.setText(formatRemainingTime(leftTime));
                remainingTimeView.setVisibility(View.VISIBLE);
            } else {
                remainingTimeView.setVisibility(View.GONE);
            }

            recording = true;
        }
    }

    /**
     * Entry point of the record button when it is not selected.
     */
    private void startTimelapse() {


        if (camera == null) {
            return;
        }

        AntsLog.d("TimeLapsed", "----------------- 4");
        // A device counts as having cloud service only if its cloud info exists, is in service and
        // is bound.
        DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(deviceBean.getName());
        boolean hasCloud = false;
        if (info != null && info.isInService() && info.hasBind()) {
            hasCloud = true;
        }

        // Without cloud service a "lapse_video" device may not shoot longer than 12 hours (43200
        // s); a longer saved duration reopens the shoot picker instead of starting.
        if (deviceBean.supportsOption("lapse_video") && !hasCloud) {
            if (shootDuration > 60 * 720) {
                showShootDurationDialog();
                return;
            }
        }


        AntsLog.d("TimeLapsed", "----------------- 5");
        showLoading();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.
                SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {

                AntsLog.d("TimeLapsed", "----------------- 6");
                // End time in epoch seconds: now plus the shoot duration, so 7200 s ends two hours
                // from the moment the reply arrives.
                long endTime = (System.currentTimeMillis() + shootDuration * 1000) / 1000;
                int timelapsedTime = videoDuration;
                AntsLog.d(TAG, "obj: " + deviceInfo.v1_lapse_left_time + " endTime: " + endTime + " timelapsedTime: " + timelapsedTime);
                dismissLoading();

                AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp pizInfo = deviceInfo.pizInfo;


                // An active cruise or motion-tracking mode blocks the start; each combination
                // names the blocking mode in the same failure hint.
                if (pizInfo != null) {
                    if (pizInfo.curiseState == 1 && pizInfo.motionTrackState == 1) {

                        String hint = String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_motionTrack_tyoe));
                        getHelper().showSingleButtonDialog(hint, R.string.system_got, dialogCallback);
                        return;
                    } else if (pizInfo.curiseState == 1) {
                        String hint = String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_autoCruise_auto));
                        getHelper().showSingleButtonDialog(hint, R.string.system_got, dialogCallback);
                        return;
                    } else if (pizInfo.motionTrackState == 1) {
                        String hint = String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_motionTrack_tag));
                        getHelper().showSingleButtonDialog(hint, R.string.system_got, dialogCallback);
                        return;
                    }
                }

                // Durations are checked only after the device reply, so the hint appears after a
                // round trip.
                if (shootDuration == 0 || videoDuration == 0) {
                    getHelper().showResMessageDialog(R.string.timelapse_hint_settingDurationFirst, R.string.ok, dialogCallback);
                    return;
                }

                // A nonzero left time means the device is already recording, so only a toast is
                // shown.
                if (deviceInfo.v1_lapse_left_time == 0) {
                    showLoading();
                    // End time and video length are sent as strings; the state-2 command goes out
                    // only after this call reports success.
                    BaseApplication.getApplication().appComponent.deviceManager().setDeviceSecret(uid, String.valueOf(endTime), String.valueOf(timelapsedTime), new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean success) {
                            dismissLoading();
                            if (success) {
                                setTimelapsedState(2);
                            } else {

                                getHelper().showToast(R.string.timelapse_hint_startFailed);
                            }

                        }
                    });
                } else {
                    getHelper().showToast(R.string.timelapse_hint_recording);
                }
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.d(TAG, "onError: " + errorCode);
                dismissLoading();
                getHelper().showToast(R.string.timelapse_hint_startFailed);
            }
        });
    }


    /**
     * Runs after updateDurationOptions has rebuilt secondOptions for a new shoot duration. A video
     * length outside the first..last range is replaced by the first option, and its index,
     * preference and label are updated to match.
     */
    private void clampVideoDuration() {
        if (videoDuration < Integer.parseInt(secondOptions[0]) || videoDuration > Integer.parseInt(secondOptions[secondOptions.length - 1])) {
            videoDuration = Integer.parseInt(secondOptions[0]);
            videoDurationSelection = Collections.singletonList(indexOfValue("" + videoDuration, secondOptions));
            PreferenceManager.getInstance().putInt("TIMELAPSED_VIDEO_DURATION" + uid, videoDuration);
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.system_time_second)));
        }
    }

    /**
     * Needs deviceBean, so onCreate calls it after initDevice. At that point durations are not
     * loaded yet, so the video options are first built for a shoot duration of 0.
     */
    private void initOptions() {
        if (deviceBean.supportsOption("lapse_video")) {
            maxHour = 23;
        } else {
            maxHour = 12;
        }
        // day hours minutes options
        dayOptions = new String[7 + 1];
        // Days run 0..7 (8 entries) and minutes 0..59; because every list starts at 0 in steps of
        // 1, a wheel index equals its value.
        for (int i = 0; i <= 7; i++) {
            dayOptions[i] = String.valueOf(i);
        }
        hourOptions = new String[maxHour + 1];
        for (int i = 0; i <= maxHour; i++) {
            hourOptions[i] = String.valueOf(i);
        }
        minuteOptions = new String[60];
        for (int i = 0; i < 60; i++) {
            minuteOptions[i] = String.valueOf(i);
        }

        wheelOptions = Arrays.asList(dayOptions, hourOptions, minuteOptions);
        // Default shoot selection is 0 days, 2 hours, 0 minutes; the video selection set here is
        // replaced by updateDurationOptions right after.
        shootDurationSelection = Arrays.asList(0 /*day*/, 2/*hour*/, 0/*min*/);
        videoDurationSelection = Collections.singletonList(18);

        //init secondOptions according to shootDuration
        updateDurationOptions();
    }

    /**
     * From 12 hours up, the range runs from minutes/144 to minutes/24 seconds: 43200 s (720 min)
     * gives 5..30, and 86400 s (1440 min) gives 10..60. Below 12 hours the range is fixed at 5..30
     * (26 entries). The video selection is reset to the current video length's index, or -1 if it
     * falls outside the new range.
     */
    private void updateDurationOptions() {
        if (shootDuration >= 43200) {
            int i = (shootDuration / 60) / 144;
            int j = (shootDuration / 60) / 24;

            secondOptions = new String[j - i + 1];
            for (int k = 0; k < secondOptions.length; k++) {
                secondOptions[k] = String.valueOf(k + i);
            }
        } else {
            secondOptions = new String[26];
            for (int i = 0; i < secondOptions.length; i++) {
                secondOptions[i] = String.valueOf(i + 5);
            }
        }
        videoOptions = Collections.singletonList(secondOptions);
        videoDurationSelection = Collections.singletonList(indexOfValue("" + videoDuration, secondOptions));
    }

    /**
     * Shows the two largest nonzero units without seconds once a minute or more is left, e.g. 3725
     * s gives 1 hour 2 minutes, and 45 s gives 45 seconds; the remaining-time label is then
     * appended after a space.
     */
    private String formatRemainingTime(int seconds) {
        int d = seconds / (24 * 60 * 60);
        int h = seconds % (24 * 60 * 60) / (60 * 60);
        int m = seconds % (60 * 60) / 60;
        int s = seconds % 60;

        String ret;
        if (d > 0) {
            ret = String.format(Locale.getDefault(), "%d%s%d%s%d%s", d, getString(R.string.system_time_day), h, getString(R.string.system_time_hour), m, getString(R.string.system_time_minute));
        } else if (h > 0) {
            ret = String.format(Locale.getDefault(), "%d%s%d%s", h, getString(R.string.system_time_hour), m, getString(R.string.system_time_minute));
        } else if (m > 0) {
            ret = String.format(Locale.getDefault(), "%d%s", m, getString(R.string.system_time_minute));
        } else {
            ret = String.format(Locale.getDefault(), "%d%s", s, getString(R.string.system_time_second));
        }


        ret += " ";
        ret += getString(R.string.camera_player_timelapsed_reminded_time);
        return ret;
    }

    /**
     * Splits shootDuration back into wheel indices; 95400 s gives day 1, hour 2, minute 30. A
     * value outside its wheel maps to -1. The selection always covers the three picker wheels.
     */
    private void restoreSelections() {
        int day = shootDuration / (24 * 60 * 60);
        int hour = shootDuration % (24 * 60 * 60) / (60 * 60);
        int minute = shootDuration % (60 * 60) / 60;
        day = indexOfValue("" + day, dayOptions);
        hour = indexOfValue("" + hour, hourOptions);
        minute = indexOfValue("" + minute, minuteOptions);


        shootDurationSelection = Arrays.asList(day, hour, minute);
        updateDurationOptions();
    }

    /**
     * Same split as formatRemainingTime without seconds or suffix; anything under a minute shows
     * as 0 minutes, and 90 s shows as 1 minute.
     */
    private String formatDuration(int seconds) {
        int d = seconds / (24 * 60 * 60);
        int h = seconds % (24 * 60 * 60) / (60 * 60);
        int m = seconds % (60 * 60) / 60;
        if (d > 0) {
            return String.format(Locale.getDefault(), "%d%s%d%s%d%s", d, getString(R.string.system_time_day), h, getString(R.string.system_time_hour), m, getString(R.string.system_time_minute));
        } else if (h > 0) {
            return String.format(Locale.getDefault(), "%d%s%d%s", h, getString(R.string.system_time_hour), m, getString(R.string.system_time_minute));
        }
        return String.format(Locale.getDefault(), "%d%s", m, getString(R.string.system_time_minute));
    }

    /**
     * Lets the host resume the polling chain when a freshly connected device reports a time-lapse
     * still running; a null reply or left time 0 does nothing.
     */
    public void onDeviceConnected(AVIOCTRLDEFs.
                                          SMsgAVIoctrlDeviceInfoResp response) {
        if (response != null && response.v1_lapse_left_time != 0) {
            AntsLog.d(TAG, " onDeviceConnected: .. " + isAdded() + " leftTime: " + response.v1_lapse_left_time);
            startPolling(500L);
        }
    }

    /**
     * The listener receives the device's left time in seconds after each poll and after each start
     * or stop reply.
     */
    public void setLeftTimeListener(TimelapseLeftTimeListener leftTimeListener) {
        this.leftTimeListener = leftTimeListener;
    }

    @Override
    public void onPositionsSelected(WheelPickerDialog dialog, List<Integer> positions, String tag) {
        if (dialog == shootDurationDialog) {

            // When the picker's right button shows the subscribe text, it opens the cloud purchase
            // flow and the selection is not saved.
            if (getString(R.string.do_subcribe).equals(dialog.getRightButtonText())) {
                //  订阅云服务
                //跳转云服务界面，不允许拍摄
                CloudManager.getInstance().openDefaultPurchase();
                return;
            }
            // shootDurationSelection is the same list object as positions, so the caps below also
            // change what calculateSeconds reads.
            shootDurationSelection = positions;

            // Without a bound cloud service the shoot duration is capped at 12 hours
            DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(deviceBean.getName());
            boolean hasCloud = false;
            if (info != null && info.isInService() && info.hasBind()) {
                hasCloud = true;
            }

            if (deviceBean.supportsOption("lapse_video") && !hasCloud) {
                if (positions != null && positions.size() == 3 && wheelOptions != null && wheelOptions.size() == 3) {
                    // Any day, or more than 12 hours, or 12 hours with extra minutes, is forced to
                    // exactly 12:00; picking [1, 3, 0] is saved as [0, 12, 0], which is 43200 s.
                    if (positions.get(0) != 0 || positions.get(1) > 12 || (positions.get(1) == 12 && positions.get(2) != 0)) {
                        shootDurationSelection.set(0, 0);
                        shootDurationSelection.set(1, 12);
                        shootDurationSelection.set(2, 0);
                    }
                } else if (positions != null && positions.size() == 2 && wheelOptions != null && wheelOptions.size() == 2) {
                    // Two-wheel form of the same cap, applied when the hour index is the last one
                    // and minutes are nonzero.
                    if (positions.get(0) == hourOptions.length - 1 && positions.get(1) != 0) {
                        shootDurationSelection.set(0, 12);
                        shootDurationSelection.set(1, 0);
                    }
                }
            }


            shootDuration = calculateSeconds(positions);
            PreferenceManager.getInstance().putInt("TIMELAPSED_SHOOT_DURATION" + uid, shootDuration);
            shootDurationView.setText(formatDuration(shootDuration));
            // The video range must be rebuilt before the clamp, since clampVideoDuration reads the
            // new secondOptions.
            updateDurationOptions();
            clampVideoDuration();
        } else if (dialog == videoDurationDialog) {
            // The single index points into secondOptions, so calculateSeconds returns that
            // option's value in seconds.
            videoDurationSelection = positions;
            videoDuration = calculateSeconds(positions);
            PreferenceManager.getInstance().putInt("TIMELAPSED_VIDEO_DURATION" + uid, videoDuration);
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.system_time_second)));
        }
    }

    @Override
    public void onWheelsChosen(WheelPickerDialog dialog, List<WheelView> wheelViews) {

        if (!isAdded()) {
            return;
        }

        if (dialog == shootDurationDialog) {

            DeviceCloudInfo info = CloudManager.getInstance().getDeviceCloudInfo(deviceBean.getName());
            boolean hasCloud = false;
            if (info != null && info.isInService() && info.hasBind()) {
                hasCloud = true;
            }

            // The warning uses the same over-12-hours test as the cap in onPositionsSelected, but
            // only for an online device.
            if (deviceBean.isOnline() && deviceBean.supportsOption("lapse_video") && !hasCloud &&
                    (wheelViews.get(0).getCurrentItem() > 0 || wheelViews.get(1).getCurrentItem() > 12 || (wheelViews.get(1).getCurrentItem() == 12 && wheelViews.get(2).getCurrentItem() != 0))) {

                String msg;
                msg = getString(R.string.timelapsed_ex_unsubcribe_warn);

                dialog.setCenterText2(msg);
                dialog.setCenterTextColor2(Color.parseColor("#ffe42749"));
                dialog.setCenterTextVisibility(View.VISIBLE);
            } else {
                dialog.setCenterTextVisibility(View.GONE);
            }


            // Seven days is the top of the range, so selecting day 7 scrolls the hour and minute
            // wheels back to 0.
            if (wheelViews.get(0).getCurrentItem() == 7) {
                wheelViews.get(1).scroll(-wheelViews.get(1).getCurrentItem(), 10);
                wheelViews.get(2).scroll(-wheelViews.get(2).getCurrentItem(), 10);
            }

            // With day and hour at 0 and minutes at 9 or below, the minute wheel is scrolled up to
            // 10 minutes.
            if (wheelViews.get(0).getCurrentItem() == 0 && wheelViews.get(1).getCurrentItem() == 0 && wheelViews.get(2).getCurrentItem() <= 9) {
                wheelViews.get(2).scroll((10 - wheelViews.get(2).getCurrentItem()), 10);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvTimeLapsedTips) {
            if (getActivity() != null) {
                TimelapsedSampleDialog.newInstance().show(getFragmentManager());
            }
        } else if (v.getId() == R.id.ivTimeLapsedEnable) {
            AntsLog.d("TimeLapsed", "----------------- 1");
            // The button's selected state, set by updateRecordingView, decides whether a tap
            // starts or stops.
            if (!enableButton.isSelected()) {
                AntsLog.d("TimeLapsed", "----------------- 2");
                startTimelapse();
            } else {
                AntsLog.d("TimeLapsed", "----------------- 3");

                getHelper().showConfirmDialog(R.string.timelapse_hint_confirmEnd,
                        R.string.cloud_PCS_setGuide, R.string.timelapse_stopNow, new OnDialogButtonClickListener() {
                            @Override
                            public void onDialogRightBtnClick(SimpleDialog dialog) {
                                // Only the confirm dialog's right button sends the stop state (1).
                                setTimelapsedState(1);
                            }

                            @Override
                            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                            }
                        });

            }
        } else if (v.getId() == R.id.llTimelapsedShootDuration) {
            if (!recording) {
                showShootDurationDialog();
            } else {
                getHelper().showToast(R.string.timelapse_hint_setDisable);
            }
        } else if (v.getId() == R.id.llTimelapsedVideoDuration) {
            if (!recording) {
                showVideoDurationDialog();
            } else {
                getHelper().showToast(R.string.timelapse_hint_setDisable);
            }
        } else if (v.getId() == R.id.btnTimelapsedPhotos) {
            // Opens the time-lapse album route with page type 2 and back navigation allowed.
            ARouter.getInstance().build("/system/album/timelapsed")
                    .withInt("alertPageType", 2)
                    .withBoolean("canReturn", true).navigation();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initOptions, which reads deviceBean to choose the hour range.
        initDevice();
        AntsLog.d(TAG, "---------------------TimelapsedSettingFragment------ onCreate");
        initOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.devfun_fragment_timelapsed_setting, container, false);

        initViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the chain so no delayed poll runs on a destroyed fragment.
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Polling also stops when state is saved and restarts only through a later startPolling
        // call, such as from onDeviceConnected.
        stopPolling();
    }

    /**
     * Callback for hosts that show the left time elsewhere; 0 means no time-lapse is running.
     */
    public interface TimelapseLeftTimeListener {
        void onLeftTime(int seconds);
    }
}
