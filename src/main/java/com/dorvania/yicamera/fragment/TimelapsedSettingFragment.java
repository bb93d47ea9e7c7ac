/*
 * Runs the timelapse settings screen for one camera. The user picks a shoot duration in hours and
 * minutes and a video length in seconds on wheel pickers, and each choice is saved per device in
 * preferences. The start button checks the camera state, registers the run with a server call and
 * then switches the camera to state 2. While a run is active, a Handler re-posts pollingRunnable
 * every 5 s to read the time left from the camera, and updateTimelapseUi locks or unlocks the
 * setting rows to match. onCreate must run before onCreateView and onResume, because it reads the
 * device uid and builds the option arrays that those later steps use.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSampleDialog;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.smartservice.ServiceManager;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.YiHttpManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.MessageBus;
import com.syvolin.base.model.Checkpoint;
import com.syvolin.base.model.PositionHolder;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

/**
 * 延时拍照设置界面
 */
public class TimelapsedSettingFragment extends BaseUiFragment implements View.OnClickListener, WheelPickerDialog.OnDateSelectListener,WheelPickerDialog.OnWheelChangedListener {

    /**
     * These view references are filled in initViews and read by updateTimelapseUi, so they stay
     * null until onCreateView has run.
     */
    private TextView remindedTimeText;
    private TextView videoDurationText;
    private TextView shootDurationText;
    private TextView enableButton;
    private TextView shootDurationLabel;
    private TextView videoDurationLabel;
    private TextView subscribeText;
    private LinearLayout smartServiceDisableLayout;
    private RelativeLayout smartServiceEnableLayout;

    /**
     * Chosen durations in seconds. 0 means not yet set, and startTimelapse then asks the user to
     * pick both durations first.
     */
    private int shootDurationSeconds;
    private int videoDurationSeconds;
    /**
     * Columns for the shoot-duration picker: hourOptions (0 to 12) followed by minuteOptions (0 to
     * 59).
     */
    private List<String[]> shootDurationOptions;

    private String[] hourOptions;

    private String[] minuteOptions;

    /**
     * Single column for the video-length picker, built from secondOptions (5 to 30).
     */
    private List<String[]> videoDurationOptions;
    private String[] secondOptions;

    /**
     * Wheel indexes into the option arrays, passed to the pickers as their starting positions.
     * restoreSelections rebuilds them from the saved seconds.
     */
    private List<Integer> shootDurationSelection;
    private List<Integer> videoDurationSelection;

    /**
     * Kept so the shared listener callbacks can tell which picker fired, by comparing references.
     */
    private WheelPickerDialog shootDurationDialog;
    private WheelPickerDialog videoDurationDialog;

    /**
     * isPolling stops pollingRunnable from being started twice. retryCount counts polls made while
     * the camera is null or disconnected.
     */
    private boolean isPolling;
    private int retryCount;
    protected String deviceUid;
    protected DeviceInfo deviceInfo;
    protected AntsCamera camera;
    /**
     * Tracks whether the camera reports time left. While it is true, the duration rows refuse to
     * open their pickers.
     */
    private boolean timelapseRunning;
    /**
     * Bound to the looper of the thread that creates the fragment. stopPolling clears every
     * callback and message queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Passed unchanged to createTimelapse. Nothing in this class changes it from 0.
     */
    private int timelapseType = 0;
    /**
     * Id returned by createTimelapse on the new protocol, later sent to updateFlagPairAlt when the
     * run is stopped.
     */
    private String timelapseId;
    /**
     * Set in onCreate. It chooses which server calls start and stop a run.
     */
    private boolean isNewProtocol = false;

    /**
     * Each run performs one poll step. The step reschedules itself through schedulePoll while
     * polling is active.
     */
    private Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            pollTimelapseProgress();
        }
    };


    /**
     * Both buttons do nothing. The listener is passed to dialogs that need one but have no
     * follow-up action.
     */
    private OnDialogButtonClickListener dialogCallback = new OnDialogButtonClickListener() {
        @Override
        public void onDialogLeftBtnClick(SimpleDialog dialog) {

        }

        @Override
        public void onDialogRightBtnClick(SimpleDialog dialog) {

        }
    };

    /**
     * Formats a millisecond count as HH:mm in UTC, so a duration is not shifted by the device time
     * zone; 5400000 ms gives 01:30.
     */
    public static String formatUtcTime(long timeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(timeMillis);
    }

    /**
     * Builds the picker columns as decimal strings and sets the default positions. The shoot
     * duration defaults to indexes 2 and 0, which is 2 hours 0 minutes.
     */
    private void initOptions() {
        hourOptions = new String[13];
        for (int i = 0; i < 13; i++) {
            // Entry i holds the text of i, so for the hour and minute wheels an index equals its
            // value.
            hourOptions[i] = "" + i;
        }

        minuteOptions = new String[60];
        for (int i = 0; i < 60; i++) {
            minuteOptions[i] = "" + i;
        }
        shootDurationOptions = Arrays.asList(hourOptions, minuteOptions);
        shootDurationSelection = Arrays.asList(2, 0);

        // Entry i holds i + 5, so the 26 entries run from 5 to 30 seconds.
        secondOptions = new String[26];
        for (int i = 0; i < 26; i++) {
            secondOptions[i] = "" + (i + 5);
        }
        videoDurationOptions = Collections.singletonList(secondOptions);
        // The default video index 18 holds 18 + 5 = 23 seconds.
        videoDurationSelection = Collections.singletonList(18);
    }

    /**
     * Turns the saved seconds back into wheel indexes by looking up their decimal text. For 5400 s
     * and 15 s, hours 1 and minutes 30 give indexes 1 and 30, and 15 sits at index 10. Seconds
     * below a whole minute are dropped.
     */
    private void restoreSelections() {
        int hours = shootDurationSeconds / 3600;
        int minutes = shootDurationSeconds % 3600 / 60;
        int hoursIndex = indexOf(hours + "", hourOptions);
        int minuteIndex = indexOf(minutes + "", minuteOptions);
        int secondIndex = indexOf(videoDurationSeconds + "", secondOptions);
        shootDurationSelection = Arrays.asList(hoursIndex, minuteIndex);

        videoDurationSelection = Collections.singletonList(secondIndex);
    }

    /**
     * Renders whole hours and minutes with localized unit strings and omits hours when they are
     * zero. 5430 s gives 1 hour 30 minutes, and 600 s gives only 10 minutes.
     */
    private String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d%s%d%s", hours, getString(R.string.system_time_hour), minutes,
                    getString(R.string.system_time_minute));
        } else {
            return String.format(Locale.getDefault(), "%d%s", minutes, getString(R.string.system_time_minute));
        }
    }


    /**
     * Adds 59 seconds so the remaining time rounds up to the next whole minute under HH:mm. 61 s
     * becomes 120 s and shows 00:02, while 60 s becomes 119 s and shows 00:01. Localized text is
     * appended after a space.
     */
    private String formatLeftTime(int seconds) {
        int second = seconds + 59;
        int hours = second / 3600;
        int minutes = second % 3600 / 60;
        int seconds1 = second % 60;
        return formatUtcTime(second * 1000) + " " + getString(R.string.timelapse_finishRecordlater);
    }

    /**
     * Picks the column layout from the selection size. Two indexes are read as hours and minutes,
     * one index as seconds, and null or any other size yields 0.
     */
    private int getSecondsFromSelection(List<Integer> selection) {
        int seconds = 0;
        if (selection != null && selection.size() == 2 && shootDurationOptions != null && shootDurationOptions.size() == 2) {
            int hours = Integer.parseInt(hourOptions[selection.get(0)]);
            int minutes = Integer.parseInt(minuteOptions[selection.get(1)]);
            // For indexes 1 and 30: (1 * 60 + 30) * 60 = 5400 seconds.
            seconds = (hours * 60 + minutes) * 60;
        } else if (selection != null && selection.size() == 1 && videoDurationOptions != null && videoDurationOptions.size() == 1) {
            seconds = Integer.parseInt(secondOptions[selection.get(0)]);
        }
        AntsLog.d("TimelapsedSettingFragment", " secondsStr: " + seconds);
        return seconds;
    }


    /**
     * One poll step: asks the camera for its device info and reschedules while time remains. While
     * the camera is null or disconnected, each call raises retryCount; once it is already past 2
     * (the fourth such call), the count resets and polling stops. A camera that is disconnected
     * but not null is still sent the request.
     */
    private void pollTimelapseProgress() {
        AntsLog.d("TimelapsedSettingFragment", "getTimelapsedProgress  ");
        if (camera == null || !camera.isConnected()) {
            AntsLog.d("TimelapsedSettingFragment", "camera is not connected  ");
            if (retryCount > 2) {
                retryCount = 0;
                stopPolling();
                return;
            } else {
                retryCount++;
            }
        }

        // With no camera, no request is sent and no next poll is scheduled.
        if (camera == null) {
            retryCount = 0;
            return;
        }

        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                // A null response is treated like an error and the device is asked again in 5 s.
                if (sMsgAVIoctrlDeviceInfoResp == null) {
                    schedulePoll();
                    return;
                }
                // Any non-null response resets the disconnection count.
                retryCount = 0;
                AntsLog.d("TimelapsedSettingFragment", "v1_lapse_left_time: " + sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
                // Zero time left means the run has ended. Polling stops and a Checkpoint is posted
                // on MessageBus for other listeners.
                if (sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time == 0) {
                    stopPolling();
                    MessageBus.getInstance().post(new Checkpoint());
                } else {
                    schedulePoll();
                }
                // Runs in both branches. On the zero branch, stopPolling has already reset the
                // controls if polling was active, and this repeats that reset.
                updateTimelapseUi(sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
            }

            @Override
            public void onError(int sdkErrorCode) {
                AntsLog.d("TimelapsedSettingFragment", "onError: " + sdkErrorCode);
                // Errors keep polling at the 5 s interval for as long as isPolling is set.
                schedulePoll();
            }
        });
    }

    /**
     * Re-posts the poll 5 s later, but only while polling is active. Removing any pending copy
     * first keeps at most one pollingRunnable queued.
     */
    private void schedulePoll() {
        if (!isPolling) {
            return;
        }
        handler.removeCallbacks(pollingRunnable);
        handler.postDelayed(pollingRunnable, 5000);
    }


    /**
     * Linear search by string equality. Returns -1 when no entry matches, and value must not be
     * null.
     */
    private int indexOf(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Binds views and click targets, then loads this device's saved durations, which are 0 when
     * never saved. Selections are rebuilt only when both durations are set, so a half-saved pair
     * keeps the initOptions defaults as the picker starting positions.
     */
    private void initViews(View rootView) {
        rootView.findViewById(R.id.tvTimeLapsedTips).setOnClickListener(this);
        rootView.findViewById(R.id.ivTimeLapsedEnable).setOnClickListener(this);
        rootView.findViewById(R.id.llTimelapsedShootDuration).setOnClickListener(this);
        rootView.findViewById(R.id.llTimelapsedVideoDuration).setOnClickListener(this);

        remindedTimeText = rootView.findViewById(R.id.tvTimelapsedRemindedTime);
        shootDurationText = rootView.findViewById(R.id.tvShootTimeSelect);
        videoDurationText = rootView.findViewById(R.id.tvTimelapsedSelect);
        enableButton = rootView.findViewById(R.id.ivTimeLapsedEnable);
        shootDurationLabel = rootView.findViewById(R.id.tvShootTimeLabel);
        videoDurationLabel = rootView.findViewById(R.id.tvTimelapsedLabel);
        rootView.findViewById(R.id.btnTimelapsedPhotos).setOnClickListener(this);

        subscribeText =  rootView.findViewById(R.id.tv_subscribe);
        subscribeText.setOnClickListener(this);

        // Keys end with deviceUid so each camera keeps its own durations. deviceUid is set in
        // onCreate, which runs before this.
        shootDurationSeconds = PreferenceManager.getInstance().getInt("TIMELAPSED_SHOOT_DURATION" + deviceUid, 0);
        videoDurationSeconds = PreferenceManager.getInstance().getInt("TIMELAPSED_VIDEO_DURATION" + deviceUid, 0);

        smartServiceDisableLayout = rootView.findViewById(R.id.llSmartServiceDisable);
        smartServiceEnableLayout = rootView.findViewById(R.id.rlSmartServiceEnable);

        if(shootDurationSeconds !=0 && videoDurationSeconds != 0) {
            restoreSelections();
        }
        if(shootDurationSeconds !=0 ) {
            shootDurationText.setText(formatDuration(shootDurationSeconds));
        }
        if(videoDurationSeconds !=0) {
            videoDurationText.setText(String.format(Locale.getDefault(), "%d%s", videoDurationSeconds,
                    getString(R.string.system_time_second)));
        }
    }

    /**
     * Create the fragment through this method, since onCreate reads the device uid from the "uid"
     * argument stored here.
     */
    public static TimelapsedSettingFragment newInstance(String UID) {
        TimelapsedSettingFragment fragment = new TimelapsedSettingFragment();
        Bundle args = new Bundle();
        args.putString("uid", UID);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Sends a timelapse state to the camera: 2 starts a run and any other value is handled as a
     * stop (onClick passes 1). A start begins polling after 500 ms. A stop halts polling and
     * reports the end to the server, keyed by the timelapse id on the new protocol and by the
     * device uid otherwise.
     */
    private void setTimelapseState(final int state) {
        if (camera == null) {
            return;
        }
        // Every path dismisses this indicator: the start branch, both server callbacks for a stop,
        // and onError.
        showLoading();
        camera.getCommandHelper().setTimelapsedState(state, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                AntsLog.d("TimelapsedSettingFragment"," sMsgAVIoctrlDeviceInfoResp: " + sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
                if (state == 2) {
                    AntsLog.d("TimelapsedSettingFragment", "onResult: COMMAND ON");
                    timelapseRunning = true;
                    startPolling(500);
                    // Records per device, under a key ending with deviceUid, that a run was
                    // started.
                    PreferenceManager.getInstance().putBoolean("pref_key_timelapsed" + deviceUid, true);
                    dismissLoading();
                } else {
                    // Polling stops before the server call, so no poll updates the controls while
                    // the stop is being reported.
                    timelapseRunning = false;
                    stopPolling();

                    if (isNewProtocol) {
                        YiHttpManager.updateFlagPairAlt(timelapseId, "5", new Callback2<Boolean>() {
                            @Override
                            public void onFailure(int errorCode, Bundle data) {
                                dismissLoading();
                                AntsLog.d("TimelapsedSettingFragment"," stopTimelapsedPhotographyByUID: onFailure ");
                            }

                            @Override
                            public void onSuccess(int ret, Boolean o) {
                                AntsLog.d("TimelapsedSettingFragment"," stopTimelapsedPhotographyByUID: " + o);
                                // The Checkpoint is posted only after the server accepts the stop.
                                // On failure, only the loading indicator is cleared.
                                MessageBus.getInstance().post(new Checkpoint());
                                dismissLoading();
                            }
                        });
                    } else {
                        YiHttpManager.updateFlagPair(deviceUid, "5", new Callback2<Boolean>() {
                            @Override
                            public void onFailure(int errorCode, Bundle data) {
                                AntsLog.d("TimelapsedSettingFragment"," stopTimelapsedPhotographyByUID: onFailure ");
                                dismissLoading();
                            }

                            @Override
                            public void onSuccess(int ret, Boolean o) {
                                AntsLog.d("TimelapsedSettingFragment"," stopTimelapsedPhotographyByUID: " + o);
                                MessageBus.getInstance().post(new Checkpoint());
                                dismissLoading();
                            }
                        });
                    }
                }
                // Updates the controls from the time left in this response, without waiting for
                // the first poll.
                updateTimelapseUi(sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
            }

            @Override
            public void onError(int sdkErrorCode) {
                dismissLoading();
                AntsLog.d("TimelapsedSettingFragment", " failed");
            }
        });
    }

    /**
     * Opens a two-column hours and minutes picker, starting at shootDurationSelection. This
     * fragment receives the confirmed choice in onDateSelected, and it is also passed as the
     * constraint listener. The dialog is stored in shootDurationDialog so the callbacks can tell
     * it from the video picker.
     */
    private void showShootDurationDialog() {
        WheelPickerDialog dialog = new WheelPickerDialog();
        dialog.setWheelColumns(shootDurationOptions);
        dialog.setSelectedPositions(shootDurationSelection);
        List<String> labels = Arrays.asList(getString(R.string.system_time_hour), getString(R.string.system_time_minute));
        dialog.setWheelLabels(labels);
        dialog.setSelectListener(this);
        dialog.setShowRepeatDay(false);//不显示同步其他天
        dialog.setConstraintListener(this);
        dialog.setCyclic(false);
        dialog.setShowBottomButton(true);
        shootDurationDialog = dialog;
        dialog.show(getFragmentManager(), "shootDurationDialog");
    }

    /**
     * Works like the shoot picker but has a single seconds column and no constraint listener.
     */
    private void showVideoDurationDialog() {
        WheelPickerDialog dialog = new WheelPickerDialog();
        dialog.setWheelColumns(videoDurationOptions);
        dialog.setSelectedPositions(videoDurationSelection);
        dialog.setWheelLabels(Collections.singletonList(getString(R.string.system_time_second)));
        dialog.setSelectListener(this);
        dialog.setShowRepeatDay(false);//不显示同步其他天
        dialog.setCyclic(false);
        dialog.setShowBottomButton(true);
        videoDurationDialog = dialog;
        dialog.show(getFragmentManager(), "timelapsedDurationDialog");
    }


    /**
     * Reloads the device record, gets its camera and connects it, then reads the time left. It
     * uses cached camera info when present and otherwise queries the camera. Both paths end in
     * onDeviceConnected, which starts polling when a run is underway. If no device record exists,
     * camera keeps its previous value.
     */
    private void refreshDeviceState() {
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        if (deviceInfo != null) {
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            camera.connect();
            if (camera.getCameraInfo() == null || camera.getCameraInfo().deviceInfo == null) {
                // An error from this query is ignored, and the controls stay as they were.
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                        onDeviceConnected(sMsgAVIoctrlDeviceInfoResp);
                    }

                    @Override
                    public void onError(int sdkErrorCode) {

                    }
                });
            } else {
                // The UI is updated from the cached value before polling starts, so the lock state
                // shows at once.
                updateTimelapseUi(camera.getCameraInfo().deviceInfo.v1_lapse_left_time);
                onDeviceConnected(camera.getCameraInfo().deviceInfo);
            }
        }
    }

    /**
     * Schedules the first poll after delay milliseconds. A call made while already polling does
     * nothing, so repeated starts from onResume or setTimelapseState do not queue a second
     * runnable.
     */
    private void startPolling(long delay) {
        AntsLog.d("TimelapsedSettingFragment", "startPollingRunnable isPolling： " + isPolling);
        if (isPolling) {
            return;
        }
        // isPolling is set here, and schedulePoll checks it before re-posting.
        handler.postDelayed(pollingRunnable, delay);
        isPolling = true;
    }

    /**
     * Resets the controls to idle and clears the handler queue. When polling is not active, it
     * does nothing, and the controls are not reset either.
     */
    private void stopPolling() {
        AntsLog.d("TimelapsedSettingFragment", "stopPollingRunnable isPolling： " + isPolling);
        if (!isPolling) {
            return;
        }
        updateTimelapseUi(0);
        // Passing null removes every pending callback and message on this handler, not just
        // pollingRunnable.
        handler.removeCallbacksAndMessages(null);
        isPolling = false;
    }

    /**
     * Sets the controls from the time left in seconds, but only while the fragment is attached.
     * The value is first posted as a PositionHolder on MessageBus. 0 shows the record button and
     * unlocks both duration rows, and any other value shows stop and locks them.
     */
    private void updateTimelapseUi(int lestTime) {
        // Callbacks can arrive after the fragment has left its activity, and view updates are
        // skipped then.
        if (!isAdded() || isDetached()) {
            AntsLog.d("TimelapsedSettingFragment", " fragment is detached");
            return;
        }
        MessageBus.getInstance().post( new PositionHolder(lestTime));
        // Also clears timelapseRunning, so the duration rows open their pickers again.
        if (lestTime == 0) {
            timelapseRunning = false;
            remindedTimeText.setText("");
            remindedTimeText.setVisibility(View.GONE);
            enableButton.setSelected(false);
            enableButton.setText(R.string.system_camera_record);
            shootDurationLabel.setEnabled(true);
            shootDurationText.setEnabled(true);
            videoDurationLabel.setEnabled(true);
            videoDurationText.setEnabled(true);
        } else {
            enableButton.setSelected(true);
            enableButton.setText(R.string.system_stop);
            shootDurationLabel.setEnabled(false);
            shootDurationText.setEnabled(false);
            videoDurationLabel.setEnabled(false);
            videoDurationText.setEnabled(false);
            // A negative value locks the rows without showing a remaining time.
            if (lestTime > 0) {
                remindedTimeText.setVisibility(View.VISIBLE);
                remindedTimeText.setText(formatLeftTime(lestTime));
            }
            timelapseRunning = true;
        }
    }

    /**
     * Starts a run in stages. It reads device info from the camera, refuses when a pan-tilt device
     * is cruising or tracking, and requires both durations to be set with no run in progress. It
     * then registers the run with the server and, on success, calls setTimelapseState(2).
     */
    private void startTimelapse() {
        if (camera == null) {
            return;
        }
        showLoading();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(final AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                // The end time is epoch seconds: now in ms plus the shoot duration in ms, divided
                // by 1000. A 2 hour shoot started at 1000000000000 ms gives 1000007200.
                long endTime = (System.currentTimeMillis() + shootDurationSeconds * 1000) / 1000;
                int timelapsedTime = videoDurationSeconds;
                AntsLog.d("TimelapsedSettingFragment", "obj: " + sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time + " endTime: " + endTime + " timelapsedTime: " + timelapsedTime);
                // deviceInfo is read in the next check, so it must be non-null here.
                final AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp pizInfo = sMsgAVIoctrlDeviceInfoResp.pizInfo;

                //云台可转动设备才检测是否处于巡航或者目标跟踪中，开启延时摄影
                if (pizInfo != null && (deviceInfo.isControlPannelSupported() || deviceInfo.isMotionCruiseSupported())) {
                    // The combined cruise and tracking case is checked first so it produces a
                    // single dialog. Each blocking state shows its own reason text and ends the
                    // attempt.
                    if (pizInfo.curiseState == 1 && pizInfo.motionTrackState == 1) {
                        dismissLoading();
                        getHelper().showFullDialog(null, String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_motionTrack_tyoe)), 0, getString(R.string.system_got), false, dialogCallback);
                        return;
                    } else if (pizInfo.curiseState == 1) {
                        dismissLoading();
                        getHelper().showFullDialog(null, String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_autoCruise_auto)), 0, getString(R.string.system_got), false, dialogCallback);
                        return;
                    } else if (pizInfo.motionTrackState == 1) {
                        dismissLoading();
                        getHelper().showFullDialog(null, String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_motionTrack_tag)), 0, getString(R.string.system_got), false, dialogCallback);
                        return;
                    } else if (pizInfo.motionTrackState == 2) {
                        dismissLoading();
                        getHelper().showFullDialog(null, String.format(getString(R.string.timelapse_hint_openFailedReason), getString(R.string.camera_track_hint_humanTracking)), 0, getString(R.string.system_got), false, dialogCallback);
                        return;
                    }
                }

                // Both durations must be non-zero. Otherwise a hint dialog asks the user to set
                // them first.
                if (shootDurationSeconds != 0 && videoDurationSeconds != 0) {
                    dismissLoading();
                    // A non-zero time left means a run is already in progress, and only a message
                    // is shown.
                    if (sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time == 0) {
                        showLoading();
                        if (isNewProtocol) {
                            // On the new protocol, the server returns an id for the run, which is
                            // stored for the later stop call.
                            YiHttpManager.createTimelapse(timelapseType, deviceUid, String.valueOf(endTime), String.valueOf(timelapsedTime),new Callback2<String>() {
                                @Override
                                public void onFailure(int errorCode, Bundle data) {
                                    AntsLog.d("TimelapsedSettingFragment","onFailure ");
                                    dismissLoading();
                                    getHelper().showMessage(R.string.timelapse_hint_startFailed);
                                }

                                @Override
                                public void onSuccess(int ret, String newTimelapseId) {
                                    AntsLog.d("TimelapsedSettingFragment","onSuccess ");
                                    dismissLoading();
                                    timelapseId = newTimelapseId;
                                    setTimelapseState(2);
                                }
                            });



                        } else {
                            // The older protocol identifies the run by device uid and returns only
                            // a Boolean.
                            YiHttpManager.updateDeviceFlag(deviceUid, String.valueOf(endTime), String.valueOf(timelapsedTime), new Callback2<Boolean>() {
                                @Override
                                public void onFailure(int errorCode, Bundle data) {
                                    AntsLog.d("TimelapsedSettingFragment","onFailure ");
                                    dismissLoading();
                                    getHelper().showMessage(R.string.timelapse_hint_startFailed);
                                }

                                @Override
                                public void onSuccess(int ret, Boolean o) {
                                    AntsLog.d("TimelapsedSettingFragment","onSuccess ");
                                    dismissLoading();
                                    setTimelapseState(2);
                                }
                            });
                        }
                    } else {
                        getHelper().showMessage(R.string.timelapse_hint_recording);
                    }
                } else {
                    dismissLoading();
                    getHelper().showHintDialog(R.string.timelapse_hint_settingDurationFirst, R.string.ok,dialogCallback);
                }
            }

            @Override
            public void onError(int sdkErrorCode) {
                dismissLoading();
                AntsLog.d("TimelapsedSettingFragment", "onError: " + sdkErrorCode);
            }
        });

    }

    /**
     * Enforces a 10-minute minimum on the shoot picker. When hours are at index 0 and minutes at
     * index 9 or lower, the minute wheel scrolls forward by the gap over 500 ms, so index 4 moves
     * 6 steps to 10. Changes from other dialogs are ignored.
     */
    @Override
    public void onWheelChanged(WheelPickerDialog wheelPickerDialog, WheelView hourWheel, WheelView minuteWheel) {
        if(wheelPickerDialog == shootDurationDialog && hourWheel.getCurrentItem() == 0) {//如果小时设置为0,分钟至少设置为10分钟
            if(minuteWheel.getCurrentItem() <=9) {
                minuteWheel.scroll(10 - minuteWheel.getCurrentItem(),500);
            }
        }
    }

    /**
     * Starts polling after 500 ms when the camera reports time left, and a zero leaves polling as
     * it is. The response must not be null, because its field is read directly.
     */
    public void onDeviceConnected(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
        AntsLog.d("TimelapsedSettingFragment", " onDeviceConnected: .. " + isAdded() + " leftTime: " + sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
        if (sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time != 0) {
            startPolling(500);
        }
    }

    /**
     * Routes taps by view id. The enable button's selected state, set by updateTimelapseUi,
     * decides between starting a run and confirming a stop.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTimeLapsedEnable:
                if (!enableButton.isSelected()) {
                    StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.TimesLapseBeginClick);

                    startTimelapse();
                } else {
                    StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.TimesLapseCloseClick);

                    getHelper().showConfirmDialog(R.string.timelapse_hint_confirmEnd, R.string.camera_player_timelapsed_continue,
                            R.string.timelapse_stopNow, new OnDialogButtonClickListener() {
                                @Override
                                public void onDialogLeftBtnClick(SimpleDialog dialog) {

                                }

                                @Override
                                public void onDialogRightBtnClick(SimpleDialog dialog) {
                                    // Only the right button acts, sending state 1 to stop the run.
                                    setTimelapseState(1);
                                }
                            });
                }
                break;
            case R.id.btnTimelapsedPhotos:
                // The extra flag opens the album in its timelapse mode.
                Intent intent = new Intent(mActivity, AlbumActivity.class);
                intent.putExtra("IS_TIMELAPSED", true);//是否是延时摄影
                startActivity(intent);
                break;
            case R.id.llTimelapsedShootDuration:
                // Durations cannot be changed while a run is active, which matches the disabled
                // rows.
                if (!timelapseRunning) {
                    showShootDurationDialog();
                } else {
                    getHelper().showMessage(R.string.timelapse_hint_setDisable);
                }
                break;
            case R.id.llTimelapsedVideoDuration:
                if (!timelapseRunning) {
                    showVideoDurationDialog();
                } else {
                    getHelper().showMessage(R.string.timelapse_hint_setDisable);
                }
                break;
            case R.id.tvTimeLapsedTips:
                StatisticHelper.reportYiEventSuccess(getActivity(), YiEvent.TimesLapseGuide_Click);
                // The sample dialog is shown only while the fragment has an activity.
                if (getActivity() != null) {
                    TimelapsedSampleDialog.newInstance().show(getFragmentManager());
                }
                break;
            case R.id.tv_subscribe:
                ServiceManager.getInstance().buyService(getContext());
                break;
        }
    }

    /**
     * Reads the uid, builds the picker options and chooses the protocol. The options are built
     * before the early return, so the pickers still work when no device record matches;
     * isNewProtocol then stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceUid = getArguments().getString("uid");
        initOptions();
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        if (deviceInfo == null) {
            return;
        }
        // The new protocol needs both a smart service on the user account and a low-power device.
        if (UserManager.getInstance().getUserInfo().hasSmartService() && deviceInfo.isLowPower) {
            isNewProtocol = true;
        } else {
            isNewProtocol = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timelapsed_setting, container, false);
        initViews(view);
        return view;
    }


    /**
     * Stops polling so that no queued pollingRunnable outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    /**
     * Reconnects and refreshes the run state each time the screen returns. The settings layout is
     * shown only for devices that support timelapse and, when RegionFlags.isLegacy is set, only
     * for users with the smart service. Otherwise the other layout is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceState();
        if(deviceInfo != null && deviceInfo.isTimelapseSupported() && (!RegionFlags.isLegacy || UserManager.getInstance().getUserInfo().hasSmartService())) {
            smartServiceDisableLayout.setVisibility(View.GONE);
            smartServiceEnableLayout.setVisibility(View.VISIBLE);
        } else {
            smartServiceDisableLayout.setVisibility(View.VISIBLE);
            smartServiceEnableLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Polling stops when state is saved. The next onResume restarts it through refreshDeviceState
     * if the camera still reports time left.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stopPolling();
    }

    /**
     * Applies a confirmed picker choice: the dialog reference picks the branch, and the seconds
     * are recomputed, saved per device and displayed. Shoot durations over 6 hours (21600 s) are
     * refused with a message and the previous value is kept, while exactly 6 hours is accepted.
     */
    @Override
    public void onDateSelected(WheelPickerDialog wheelPickerDialog, List<Integer> selectedPositions, String datesTexts) {
        if(wheelPickerDialog == shootDurationDialog) {
            if(getSecondsFromSelection(selectedPositions) > 6 * 3600) {
                getHelper().showMessage(R.string.support_longtime_timelapsed_later);
                return;
            }
            // Storing the positions means the picker reopens at the last confirmed choice.
            shootDurationSelection = selectedPositions;
            shootDurationSeconds = getSecondsFromSelection(selectedPositions);
            PreferenceManager.getInstance().putInt("TIMELAPSED_SHOOT_DURATION" + deviceUid, shootDurationSeconds);
            shootDurationText.setText(formatDuration(shootDurationSeconds));
        } else if(wheelPickerDialog == videoDurationDialog) {
            videoDurationSelection = selectedPositions;
            videoDurationSeconds = getSecondsFromSelection(selectedPositions);
            PreferenceManager.getInstance().putInt("TIMELAPSED_VIDEO_DURATION" + deviceUid, videoDurationSeconds);
            videoDurationText.setText(String.format(Locale.getDefault(), "%d%s", videoDurationSeconds,
                    getString(R.string.system_time_second)));
        }
    }
}
