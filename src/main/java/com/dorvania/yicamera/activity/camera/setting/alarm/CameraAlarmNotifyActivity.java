/*
 * Alarm-notification settings screen for one camera. It reads the device's capabilities and
 * current values over the camera command channel, and the alert-switch record from an HTTP
 * service, then shows, hides and checks rows to match. Row clicks either flip that row's switch
 * through onSwitchChanged or open a sub-screen with startActivityForResult, whose answer returns
 * through onActivityResult keyed by request code. Switches stored in the HTTP record set
 * pendingSwitchType, edit alertInfo in saveSwitchState and post it in saveAlertSettings, after
 * which handleSwitchResult reverts or refreshes and clears the pending type. Other switches send
 * one camera command directly, and all callbacks update shared fields such as alertInfo, the crop
 * rectangle and cached doorbell values.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.smartservice.ServiceManager;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config2.RegionUrlSuffix;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.TimeUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

/**
 * The activity is its own zjSwitch listener, so one onSwitchChanged serves every switch on the
 * screen, and row clicks arrive through the inherited onClick.
 */
public class CameraAlarmNotifyActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
    private static final String TAG = "CameraAlarmNotifyActivity";

    /**
     * Looked up from the "uid" extra in onCreate, which finishes the activity when no device
     * matches, so the rest of the class reaches it only with a record present.
     */
    protected DeviceInfo deviceInfo;
    private LabelLayout sensitivityLayout, regionSettingLayout, personLayout, regionLayout, alarmPerson2Layout, regionRoiLayout, babyCryLayout,
            abnormalSoundLayout, abnormalSoundY30Layout, alarmRingLayout, alarmFaceLayout;
    private LabelLayout durationLayout, frequencyLayout, alarmTimeLayout, movingDetectLayout, soundSensitivityLayout;
    private LabelLayout pirAreaSettingLayout;
    private LinearLayout doorbellSettingLayout;
    private LabelLayout doorbellPirLayout;
    private LabelLayout removeAlarmLayout;
    private LabelLayout faceRecognitionLayout;
    private zjSwitch personSwitch, regionSwitch, alarmPerson2Switch, roiSwitch, babyCrySwitch, abnormalSoundSwitch, abnormalSoundY30Switch,
            movingDetectSwitch, alarmRingSwitch, alarmFaceSwitch;
    private zjSwitch doorbellPirSwitch, removeAlarmSwitch, faceRecognitionSwitch;
    private TextView alarmSensitivityText, alarmFrequencyText, alarmDurationText, alarmTimeText;
    private View alarmPersonBottomLine;
    /**
     * Connection for this device from CameraManagerProxy; its cached getCameraInfo().deviceInfo is
     * what isAbnormalSoundSupported and the sound-sensitivity paths read.
     */
    protected AntsCamera camera;
    private LabelLayout detectTimePlanLayout;
    private LabelLayout pirDetectAreaLayout;
    /**
     * Starts empty with only flag filled in initView, is replaced whole by loadAlertSettings on
     * success, edited by saveSwitchState and onActivityResult, and posted by saveAlertSettings.
     */
    protected AlertSwitchInfo alertInfo = new AlertSwitchInfo();
    /**
     * Motion-region rectangle copied from the camera's motion config, passed to and returned from
     * CameraAlarmRegionActivity, and zeroed when the region switch is turned off or just before
     * the editor opens from the switch.
     */
    private int cropLeft, cropTop, cropRight, cropBottom;
    /**
     * True once the camera reports an open motion config at resolution 5 or the region editor
     * returns OK; decides whether a cancelled editor leaves the region switch checked.
     */
    private boolean regionEnabled;
    /**
     * Set only on the isHtwo1 path of applyDeviceInfo from v2_extend_motion_roi > 0; gates the ROI
     * row and the ROI extras read after the region editor.
     */
    private boolean roiSupported = false;
    /**
     * Device code 0, 1 or 2, shown as high, medium or low by updateAlarmSensitivity and handed to
     * the sensitivity screen as its starting value.
     */
    private int alarmSensitivity;
    /**
     * Kept at 0 or 1; updateAlarmMode forces any other device value to 0, and onSwitchChanged sets
     * it before the camera answers.
     */
    private int alarmMode;
    protected final int initialMode = 3;
    /**
     * Which HTTP-backed switch awaits a save: 1 abnormal sound, 2 moving detect, 3 baby cry, 4
     * abnormal sound Y30, and -1 for none; saveSwitchState and handleSwitchResult both read it,
     * and handleSwitchResult resets it to -1.
     */
    protected int pendingSwitchType = -1;
    /**
     * Selects which record field drives the frequency row: eventTriggerInterval, shown divided by
     * 60 with a minute label, or the three-level pushInterval.
     */
    private boolean minuteFrequencyEnabled = true;
    /**
     * Area flags from the doorbell PIR reply; PIR counts as enabled when any of the four is true.
     */
    private boolean[] pirAreas = new boolean[]{false, false, false, false};
    private int pirSensitivity;
    private boolean pirEnabled = false;
    private boolean removeAlarmEnabled = false;
    private boolean faceRecognitionEnabled = false;

    /**
     * Sends the new sensitivity and shows the value the camera echoes back, taken from the v1 or
     * v2 field by isHtwo1; on error only the spinner is dismissed, so the row keeps its old text.
     */
    private void adjustSoundSensitivity(int sensitivity) {
        showLoading();
        camera.getCommandHelper().adjustSoundSensitivity(sensitivity, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                int decibel;
                if (!deviceInfo.isHtwo1()) {
                    decibel = response.v1_extend_abnormal_sound_sensitivity;
                } else {
                    decibel = response.v2_extend_abnormal_sound_sensitivity;
                }
                AntsLog.d(TAG, "soundSensitivity: " + decibel);

                dismissLoading();
                showSoundDecibel(decibel);
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.d(TAG, " onError: " + errorCode);
                dismissLoading();
            }
        });
    }

    /**
     * Exactly 90 picks the first format string and any other value the second, both filled with
     * the number, so 80 renders through cameraSetting_alert_sound_decibelUnit02 with 80.
     */
    private void showSoundDecibel(int decibel) {
        TextView text = soundSensitivityLayout.getDescriptionView();
        if (decibel == 90)
            text.setText(String.format(getString(R.string.cameraSetting_alert_sound_decibelUnit01), decibel));
        else
            text.setText(String.format(getString(R.string.cameraSetting_alert_sound_decibelUnit02), decibel));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_notify);
        setTitle(R.string.cameraSetting_alert1);
        // Must run before any code reads minuteFrequencyEnabled, which the frequency row and
        // frequency screen both depend on.
        initMinuteFrequencyFlag();
        String uid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // Finishing and returning keeps initView and the camera lookup from running without a
        // device record.
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // The connection is opened before initView, because initView issues camera commands at
        // once.
        camera.connect();
        initView();
    }

    /**
     * Shows or hides the whole container of sound sub-rows together, so callers pass the
     * abnormal-sound switch state.
     */
    private void setSoundDetectSubItemsVisible(boolean enable) {
        if (enable) {
            findViewById(R.id.llSoundDetectSubItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llSoundDetectSubItems).setVisibility(View.GONE);
        }
    }

    /**
     * Binds every row and switch, wires click and switch listeners, then loads state from three
     * sources in order: device info (cached or fetched), the doorbell-only queries for isD201
     * devices, and finally the HTTP alert record.
     */
    private void initView() {
        sensitivityLayout = findView(R.id.llAlarmSensitivity);
        alarmSensitivityText = sensitivityLayout.getDescriptionView();
        sensitivityLayout.setOnClickListener(this);

        frequencyLayout = findView(com.dorvania.yicamera.yilife.R.id.llAlarmFrequency);
        alarmFrequencyText = frequencyLayout.getDescriptionView();
        frequencyLayout.setOnClickListener(this);

        durationLayout = findView(R.id.llAlarmDuration);
        alarmDurationText = durationLayout.getDescriptionView();
        durationLayout.setOnClickListener(this);

        alarmTimeLayout = findView(com.dorvania.yicamera.yilife.R.id.llAlarmTime);
        alarmTimeText = alarmTimeLayout.getDescriptionView();
        alarmTimeLayout.setOnClickListener(this);

        // These two rows are only ever made visible here: duration for RegionFlags.isLegacy
        // builds, frequency unless the device uses a third-party server.
        if (RegionFlags.isLegacy) {
            durationLayout.setVisibility(View.VISIBLE);
        }
        if (!deviceInfo.isUsingThirdPartyServer()) {
            frequencyLayout.setVisibility(View.VISIBLE);
        }

        personLayout = findView(R.id.llAlarmPerson);
        personLayout.setOnClickListener(this);
        personSwitch = (zjSwitch) personLayout.getIndicatorView();
        personSwitch.setOnSwitchChangedListener(this);


        regionLayout = findView(R.id.llAlarmRegion);
        regionLayout.setOnClickListener(this);
        regionSwitch = (zjSwitch) regionLayout.getIndicatorView();
        regionSwitch.setOnSwitchChangedListener(this);

        regionSettingLayout = findView(R.id.llAlarmRegionSetting);
        regionSettingLayout.setOnClickListener(this);

        regionRoiLayout = findView(R.id.llAlarmRegionRoiSetting);
        regionRoiLayout.setOnClickListener(this);
        roiSwitch = (zjSwitch) regionRoiLayout.getIndicatorView();
        roiSwitch.setOnSwitchChangedListener(this);

        findView(R.id.babyCryBottomLine);

        alarmPersonBottomLine = findView(R.id.alarmPersonBottomLine);

        babyCryLayout = findView(R.id.llBabyCry);
        babyCryLayout.setOnClickListener(this);
        babyCrySwitch = (zjSwitch) babyCryLayout.getIndicatorView();
        babyCrySwitch.setOnSwitchChangedListener(this);

        abnormalSoundLayout = findView(R.id.llAbnormalSound);
        abnormalSoundLayout.setOnClickListener(this);
        abnormalSoundSwitch = (zjSwitch) abnormalSoundLayout.getIndicatorView();
        abnormalSoundSwitch.setOnSwitchChangedListener(this);

        abnormalSoundY30Layout = findView(R.id.llAbnormalSoundY30);
        abnormalSoundY30Layout.setOnClickListener(this);
        abnormalSoundY30Switch = (zjSwitch) abnormalSoundY30Layout.getIndicatorView();
        abnormalSoundY30Switch.setOnSwitchChangedListener(this);

        soundSensitivityLayout = findView(R.id.llSoundSensitivity);
        soundSensitivityLayout.setOnClickListener(this);


        movingDetectLayout = findView(R.id.llMovingDetect);
        movingDetectLayout.setOnClickListener(this);
        movingDetectSwitch = (zjSwitch) movingDetectLayout.getIndicatorView();
        movingDetectSwitch.setOnSwitchChangedListener(this);

        alarmRingLayout = findView(R.id.llAlarmRing);
        alarmRingLayout.setOnClickListener(this);
        alarmRingSwitch = (zjSwitch) alarmRingLayout.getIndicatorView();
        alarmRingSwitch.setOnSwitchChangedListener(this);

        alarmFaceLayout = findView(R.id.llAlarmFace);
        alarmFaceLayout.setOnClickListener(this);
        alarmFaceSwitch = (zjSwitch) alarmFaceLayout.getIndicatorView();
        alarmFaceSwitch.setOnSwitchChangedListener(this);

        TextView tvVoiceAlarm = findView(R.id.tvVoiceAlarm);

        // Reads the last saved flag under the uid plus region-suffixed "ALARM_FLAG" key, default
        // "1", so updateAlarmTimeText below has a value before the server record arrives.
        alertInfo.flag = PreferenceManager.getInstance().getString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), "1");

        pirAreaSettingLayout = findView(R.id.llPirAreaSetting);
        pirAreaSettingLayout.setOnClickListener(this);

        updateAlarmTimeText();

        // doorbell pir
        doorbellSettingLayout = findView(R.id.doorbellSetting);
        doorbellPirLayout = findView(R.id.doorbellPir);
        detectTimePlanLayout = findView(R.id.detectTimeplan);
        pirDetectAreaLayout = findView(R.id.pirDetectArea);
        removeAlarmLayout = findView(R.id.removeAlarm);
        faceRecognitionLayout = findView(R.id.faceRecognition);
        alarmPerson2Layout = findView(R.id.llAlarmPerson2);


        alarmPerson2Layout.setOnClickListener(this);
        alarmPerson2Switch = (zjSwitch) alarmPerson2Layout.getIndicatorView();
        alarmPerson2Switch.setOnSwitchChangedListener(this);

        doorbellPirSwitch = (zjSwitch) doorbellPirLayout.getIndicatorView();
        removeAlarmSwitch = (zjSwitch) removeAlarmLayout.getIndicatorView();
        faceRecognitionSwitch = (zjSwitch) faceRecognitionLayout.getIndicatorView();

        doorbellPirSwitch.setOnSwitchChangedListener(this);
        removeAlarmSwitch.setOnSwitchChangedListener(this);
        faceRecognitionSwitch.setOnSwitchChangedListener(this);

        doorbellPirLayout.setOnClickListener(this);
        detectTimePlanLayout.setOnClickListener(this);
        pirDetectAreaLayout.setOnClickListener(this);
        removeAlarmLayout.setOnClickListener(this);
        faceRecognitionLayout.setOnClickListener(this);

        // Uses the camera's cached device-info reply when there is one; otherwise fetches it
        // behind a spinner, and on error the rows keep their layout defaults.
        if (camera.getCameraInfo().deviceInfo != null) {
            applyDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading();
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                    dismissLoading();
                    AntsLog.d(TAG, "get device info return success.");
                    applyDeviceInfo(response);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                }
            });
        }
        // Doorbell-only reads; each reply sets the matching switch, and errors are ignored, so a
        // switch left unchecked may simply mean the read failed.
        if (deviceInfo.isD201()) {
            camera.getCommandHelper().getDoorBellPirMode(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp resp) {
                    pirAreas = resp.area;
                    // Enabled when any area is on, e.g. areas [false, true, false, false] give
                    // true and show the time-plan, detect-area and second person rows.
                    pirEnabled = resp.area[0] || resp.area[1] || resp.area[2] || resp.area[3];
                    doorbellPirSwitch.setChecked(pirEnabled);

                    pirSensitivity = resp.pirSensity;
                    int pirVisible = pirEnabled ? View.VISIBLE : View.GONE;
                    detectTimePlanLayout.setVisibility(pirVisible);
                    pirDetectAreaLayout.setVisibility(pirVisible);
                    alarmPerson2Layout.setVisibility(pirVisible);
                }

                @Override
                public void onError(int errorCode) {
                }
            });
            camera.getCommandHelper().getDoorBellRemoveAlarmSwitch(new CameraCommandHelper.OnCommandResponse<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    removeAlarmEnabled = value;
                    removeAlarmSwitch.setChecked(removeAlarmEnabled);
                }

                @Override
                public void onError(int errorCode) {
                }
            });
            camera.getCommandHelper().getDoorBellFaceRecognitionSwitch(new CameraCommandHelper.OnCommandResponse<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    faceRecognitionEnabled = value;
                    faceRecognitionSwitch.setChecked(faceRecognitionEnabled);
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }

        // Runs last so the rows bound above exist when its callback checks switches and rewrites
        // the texts.
        loadAlertSettings();
    }

    /**
     * Called by saveAlertSettings with the outcome. Since onSwitchChanged has already set the
     * switch to the requested state, failure flips it back, while success updates the rows that
     * depend on it. Every case ends by clearing the pending type and recomputing which rows are
     * enabled.
     */
    private void handleSwitchResult(boolean result) {
        // Copied so the switch works on the value that belonged to this save, even if
        // onSwitchChanged below starts other work.
        int currentPendingType = pendingSwitchType;
        switch (currentPendingType) {
            case 2:
                if (result) {
                    setMovingDetectSubItemsVisible(movingDetectSwitch.isChecked());
                    // On isHtwo1 devices, turning motion on also turns person detection on by
                    // routing through onSwitchChanged, which sends setAlarmMode(1).
                    if (deviceInfo.isHtwo1() && movingDetectSwitch.isChecked() && !personSwitch.isChecked()) {
                        onSwitchChanged(personSwitch, true);
                    }
                } else {
                    movingDetectSwitch.setChecked(!movingDetectSwitch.isChecked());
                }
                break;
            case 1:
                if (result) {
                    setSoundDetectSubItemsVisible(abnormalSoundSwitch.isChecked());
                } else {
                    abnormalSoundSwitch.setChecked(!abnormalSoundSwitch.isChecked());
                }
                break;
            case 4:
                if (result) {
                    setSoundDetectSubItemsVisible(abnormalSoundY30Switch.isChecked());
                } else {
                    abnormalSoundY30Switch.setChecked(!abnormalSoundY30Switch.isChecked());
                }
                break;
            case 3:
                if (result) {
                    // Baby-cry saves reload the whole record, so every switch and text reflects
                    // what the server now stores.
                    loadAlertSettings();
                } else {
                    babyCrySwitch.setChecked(!babyCrySwitch.isChecked());
                }
                break;
            default:
                break;
        }
        // Reset before updateLayoutEnables so a later save without a switch, such as from
        // onActivityResult, falls to the default case.
        pendingSwitchType = -1;
        updateLayoutEnables();
    }

    private void initMinuteFrequencyFlag() {
        // Minute-based frequency needs both a user with smart service and a legacy region build;
        // otherwise the three-level pushInterval is used.
        minuteFrequencyEnabled = UserManager.getInstance().getUserInfo().hasSmartService() && RegionFlags.isLegacy;
    }

    /**
     * Fetches the record by device did and user id from the client chosen by
     * isUsingThirdPartyServer. Success replaces alertInfo and syncs the switches and texts from
     * it; failure only removes the spinner, so the screen keeps its previous values.
     */
    private void loadAlertSettings() {
        showLoading(1);
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).getAlertSwitch(deviceInfo.did, UserManager.getInstance().getUserInfo().getUserId(), new Callback2<AlertSwitchInfo>() {
            @Override
            public void onFailure(int code, Bundle bundle) {
                dismissLoading(1);
            }

            @Override
            public void onSuccess(int code, AlertSwitchInfo alertSwitchInfo) {
                dismissLoading(1);
                alertInfo = alertSwitchInfo;
                AntsLog.d(TAG, " getAlarmInfo ->AlertSwitchInfo: " + alertSwitchInfo);
                // Only the string "1" counts as on; "0", any other value or null leaves the switch
                // off.
                boolean movingDetectChecked = "1".equals(alertInfo.pushFlagVideo);
                movingDetectSwitch.setChecked(movingDetectChecked);
                setMovingDetectSubItemsVisible(movingDetectChecked);
                // Baby cry is unchecked here only when both flag and pushFlagAudio are "0" and
                // abnormal sound is unsupported, the case where its push state lives in this
                // record.
                if ("0".equals(alertInfo.flag) && "0".equals(alertInfo.pushFlagAudio) && !isAbnormalSoundSupported()) {
                    babyCrySwitch.setChecked(false);
                }
                boolean abnormalSoundChecked = "1".equals(alertInfo.pushFlagAudio);
                // Without abnormal-sound support this switch and the sound sub-rows are left as
                // applyDeviceInfo set them.
                if (isAbnormalSoundSupported()) {
                    abnormalSoundSwitch.setChecked(abnormalSoundChecked);
                    setSoundDetectSubItemsVisible(abnormalSoundChecked);
                }
                updateLayoutEnables();
                updateAlarmTimeText();
                updateFrequencyText();
                updateDurationText();
            }
        });
    }

    /**
     * Reads the camera's motion-detect config; an error passes null, which updateMotionRegion
     * treats as region off.
     */
    private void loadMotionDetect() {
        showLoading();
        camera.getCommandHelper().getMotionDetect(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg sMsAVIoctrlMotionDetectCfg) {
                dismissLoading();
                updateMotionRegion(sMsAVIoctrlMotionDetectCfg);
            }

            @Override
            public void onError(int errorCode) {
                dismissLoading();
                updateMotionRegion(null);
            }
        });
    }

    private void updateDurationText() {
        // Without a valid smart service the row shows a fixed 6 seconds whatever
        // eventVideoDuration holds.
        if (!ServiceManager.getInstance().isValid()) {
            alarmDurationText.setText("6 " + getString(R.string.system_time_second));
        } else {
            alarmDurationText.setText(alertInfo.eventVideoDuration + " " + getString(R.string.system_time_second));
        }
    }

    private void updateFrequencyText() {
        // The stored value is divided by 60 with integer division, e.g. 180 shows "3" and a minute
        // label, and 90 shows "1".
        if (minuteFrequencyEnabled) {
            int minutes = alertInfo.eventTriggerInterval;
            alarmFrequencyText.setText((minutes / 60) + " " + getString(R.string.system_time_minute));
        } else {
            int interval = alertInfo.pushInterval;
            // Levels 0, 1 and 2 map to high, medium and low; any other value leaves the previous
            // text in place.
            if (interval == 0) {
                alarmFrequencyText.setText(R.string.system_high);
            } else if (interval == 1) {
                alarmFrequencyText.setText(R.string.account_passwordType_medium);
            } else if (interval == 2) {
                alarmFrequencyText.setText(R.string.system_low);
            }
        }
    }

    private void updateAlarmMode(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
        alarmMode = response.v2_alarm_mode;
        // Any value other than 0 or 1, e.g. 3, becomes 0, so the person switch ends up unchecked.
        if (alarmMode != 0 && alarmMode != 1) {
            alarmMode = 0;
        }
        personSwitch.setChecked(alarmMode == 1);
    }

    private void updateMotionRegion(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg sMsAVIoctrlMotionDetectCfg) {
        // The region counts as on only for a non-null config with open equal to 1 and resolution
        // 5, the resolution this class also sends in setMotionDetect; anything else, including an
        // error, turns the switch off and hides the setting and ROI rows.
        if (sMsAVIoctrlMotionDetectCfg == null || sMsAVIoctrlMotionDetectCfg.open != 1 || sMsAVIoctrlMotionDetectCfg.resolution != 5) {
            regionEnabled = false;
            regionSwitch.setChecked(false);
            regionSettingLayout.setVisibility(View.GONE);
            regionRoiLayout.setVisibility(View.GONE);
        } else {
            AntsLog.d(TAG, "motionDetect:" + sMsAVIoctrlMotionDetectCfg.open + ",getMotionDetect onResult:"
                    + "top_left_x=" + sMsAVIoctrlMotionDetectCfg.top_left_x
                    + ",bottom_right_x=" + sMsAVIoctrlMotionDetectCfg.bottom_right_x
                    + ",top_left_y=" + sMsAVIoctrlMotionDetectCfg.top_left_y
                    + ",bottom_right_y=" + sMsAVIoctrlMotionDetectCfg.bottom_right_y);

            // Top-left maps to left and top, bottom-right to right and bottom; these are the
            // values handed to the region editor.
            cropLeft = sMsAVIoctrlMotionDetectCfg.top_left_x;
            cropTop = sMsAVIoctrlMotionDetectCfg.top_left_y;
            cropRight = sMsAVIoctrlMotionDetectCfg.bottom_right_x;
            cropBottom = sMsAVIoctrlMotionDetectCfg.bottom_right_y;

            regionEnabled = true;
            regionSwitch.setChecked(true);
            regionSettingLayout.setVisibility(View.VISIBLE);
            // The ROI row shows only when applyDeviceInfo found ROI support, which it does before
            // calling loadMotionDetect.
            if (roiSupported) {
                regionRoiLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateAlarmSensitivity(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
        // The value is cached even when it is not 0, 1 or 2, but the text then stays unchanged.
        alarmSensitivity = response.alarm_sensitivity;
        if (alarmSensitivity == 2) {
            alarmSensitivityText.setText(R.string.system_low);
        } else if (alarmSensitivity == 1) {
            alarmSensitivityText.setText(R.string.account_passwordType_medium);
        } else if (alarmSensitivity == 0) {
            alarmSensitivityText.setText(R.string.system_high);
        }
    }

    private void updateLayoutEnables() {
        // The ring row needs motion detection on.
        if (!movingDetectSwitch.isChecked()) {
            alarmRingLayout.setLayoutEnable(false);
        } else {
            alarmRingLayout.setLayoutEnable(true);
        }
        // Frequency, time and duration stay usable while any of the four notifying switches is on,
        // and are greyed out only when all four are off.
        if (!movingDetectSwitch.isChecked() && !abnormalSoundSwitch.isChecked() && !abnormalSoundY30Switch.isChecked() && !babyCrySwitch.isChecked()) {
            frequencyLayout.setLayoutEnable(false);
            alarmTimeLayout.setLayoutEnable(false);
            durationLayout.setLayoutEnable(false);
        } else {
            frequencyLayout.setLayoutEnable(true);
            alarmTimeLayout.setLayoutEnable(true);
            durationLayout.setLayoutEnable(true);
        }

        // Type 3 and isD201 devices hide motion detection, so their frequency row stays enabled
        // whatever the switches show.
        if (deviceInfo.getDeviceType() == 3 || deviceInfo.isD201()) {
            frequencyLayout.setLayoutEnable(true);
        }
    }

    private boolean isAbnormalSoundSupported() {
        // Each link in the chain is checked, so this is false until the camera holds a device-info
        // reply, and true only when v2_extend_abnormal_sound is above 0.
        return camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().deviceInfo != null && (camera.getCameraInfo().deviceInfo.v2_extend_abnormal_sound > 0);
    }

    /**
     * The person row and its divider line are always shown or hidden together.
     */
    private void setPersonVisibility(int visibility) {
        personLayout.setVisibility(visibility);
        alarmPersonBottomLine.setVisibility(visibility);
    }

    /**
     * Turning the region on opens the editor with the current rectangle and ROI flag and waits for
     * request 2012; turning it off zeroes the rectangle and sends a resolution-5 config with all
     * corners 0.
     */
    private void setAlarmRegionEnabled(boolean open) {
        if (open) {
            AntsLog.d(TAG, "setAlarmRegion, open, res:5(" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom + ")");
            Intent intent = new Intent(this, CameraAlarmRegionActivity.class);
            intent.putExtra("uid", deviceInfo.uid);
            intent.putExtra("alarm_region_crop_top_left_x", cropLeft);
            intent.putExtra("alarm_region_crop_top_left_y", cropTop);
            intent.putExtra("alarm_region_crop_bottom_right_x", cropRight);
            intent.putExtra("alarm_region_crop_bottom_right_y", cropBottom);
            intent.putExtra("isRoiSupport", roiSupported);
            // The switch is left checked while the editor is open; onActivityResult for 2012
            // either keeps it or clears it when the region was not already on.
            startActivityForResult(intent, 2012);
        } else {
            showLoading();
            cropLeft = 0;
            cropTop = 0;
            cropRight = 0;
            cropBottom = 0;
            AntsLog.d(TAG, "setAlarmRegion, close, res:5(" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom + ")");
            // The reply, or null on error, goes through updateMotionRegion, so the switch ends up
            // showing what the camera reports rather than what was asked.
            camera.getCommandHelper().setMotionDetect(0, 5, 0, 0, 0, 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg sMsAVIoctrlMotionDetectCfg) {
                    AntsLog.d(TAG, "setMotionDetect onResult");
                    dismissLoading();
                    updateMotionRegion(sMsAVIoctrlMotionDetectCfg);
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.d(TAG, "setMotionDetect onError");
                    dismissLoading();
                    updateMotionRegion(null);
                }
            });
        }
    }

    /**
     * Flag "1" shows the all-day label, "2" the hour range, e.g. start 8 and end 18 become
     * formatHour(8) + "-" + formatHour(18), and "3" the custom label; any other flag leaves the
     * text unchanged.
     */
    private void updateAlarmTimeText() {
        if ("1".equals(alertInfo.flag)) {
            alarmTimeText.setText(R.string.cameraSetting_alert_period_fullTime);
            // Writing 8 and 18 into the record means a later save in all-day mode posts these
            // hours instead of earlier ones.
            alertInfo.startHour = 8;
            alertInfo.endHour = 18;
        } else if ("2".equals(alertInfo.flag)) {
            String startTime = TimeUtils.formatHour(alertInfo.startHour);
            String endTime = TimeUtils.formatHour(alertInfo.endHour);
            String alarmTime = startTime + "-" + endTime;
            alarmTimeText.setText(alarmTime);
        } else if ("3".equals(alertInfo.flag)) {
            alarmTimeText.setText(R.string.yilife_android_setting_alertSchedule_customize);
        }
    }

    /**
     * Posts the whole record; the fourth argument is true only when the default server is in use.
     * Failure shows a message and reverts the pending switch. Success first writes flag, video
     * flag, hours and interval to preferences, where saveSwitchState reads them back next time,
     * then updates the rows, stores pushFlagVideo on the device record and asks the camera to sync
     * from the server, ignoring its reply.
     */
    private void saveAlertSettings() {
        showLoading();
        AntsLog.d(TAG, " setAlertInfo ->AlertSwitchInfo: " + alertInfo);
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).setAlertSwitch(deviceInfo.did, UserManager.getInstance().getUserInfo().getUserId(), alertInfo, !deviceInfo.isUsingThirdPartyServer(), new Callback2<Void>() {
            @Override
            public void onFailure(int code, Bundle bundle) {
                dismissLoading();
                getHelper().showMessage(R.string.set_failed);
                handleSwitchResult(false);
            }

            @Override
            public void onSuccess(int code, Void aVoid) {
                dismissLoading();
                // Preferences are written only after the server accepts, so they always hold the
                // last saved values rather than ones still waiting.
                PreferenceManager.getInstance().putString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), alertInfo.flag);
                PreferenceManager.getInstance().putString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_VIDEO_FLAG"), alertInfo.pushFlagVideo);
                PreferenceManager.getInstance().putInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_START_TIME"), alertInfo.startHour);
                PreferenceManager.getInstance().putInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_END_TIME"), alertInfo.endHour);
                PreferenceManager.getInstance().putInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FREQUENCY"), alertInfo.pushInterval);
                handleSwitchResult(true);
                deviceInfo.putExtra("pushFlagVideo", alertInfo.pushFlagVideo);
                camera.getCommandHelper().triggerDeviceSyncInfoFromServer(0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp smsgAVIoctrlTriggerDeviceSyncResp) {
                    }

                    @Override
                    public void onError(int code) {
                    }
                });
            }
        });
    }

    /**
     * Shows or hides the container of motion sub-rows as one unit.
     */
    private void setMovingDetectSubItemsVisible(boolean show) {
        if (show) {
            findView(R.id.llMovingDetectSubItems).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.llMovingDetectSubItems).setVisibility(View.GONE);
        }
    }

    /**
     * Callers must set pendingSwitchType first, since it picks which field the new state goes
     * into. Hours and interval are then reloaded from preferences (defaults 8, 18 and 2), so
     * values edited in memory but not yet saved are dropped before the post.
     */
    protected void saveSwitchState(boolean on) {
        if (pendingSwitchType == 2) {
            alertInfo.pushFlagVideo = on ? "1" : "0";
        }
        if (pendingSwitchType == 1) {
            alertInfo.pushFlagAudio = on ? "1" : "0";
        }
        // Type 4 sets the audio flag to "1" whether the switch goes on or off; its on/off state
        // was already sent to the camera before this call.
        if (pendingSwitchType == 4) {
            alertInfo.pushFlagAudio = "1";
        }
        // Baby cry writes the audio flag only when abnormal sound is unsupported, the same case
        // onSwitchChanged checks before setting type 3.
        if (!isAbnormalSoundSupported()) {
            if (pendingSwitchType == 3) {
                alertInfo.pushFlagAudio = on ? "1" : "0";
            }
        }
        // With a third-party server the flag follows the switch, e.g. turning motion off sends
        // flag "0" along with pushFlagVideo "0"; otherwise the last saved flag is kept.
        if (deviceInfo.isUsingThirdPartyServer()) {
            alertInfo.flag = on ? "1" : "0";
        } else {
            alertInfo.flag = PreferenceManager.getInstance().getString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), "1");
        }
        alertInfo.startHour = PreferenceManager.getInstance().getInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_START_TIME"), 8);
        alertInfo.endHour = PreferenceManager.getInstance().getInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_END_TIME"), 18);
        alertInfo.pushInterval = PreferenceManager.getInstance().getInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FREQUENCY"), 2);
        saveAlertSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2012 is the region editor. On OK the returned corners replace the cached ones,
        // and the region is marked on if it was off, with the ROI row shown only when supported.
        if (requestCode == 2012) {
            if (resultCode == RESULT_OK) {
                cropLeft = data.getIntExtra("alarm_region_crop_top_left_x", 0);
                cropTop = data.getIntExtra("alarm_region_crop_top_left_y", 0);
                cropRight = data.getIntExtra("alarm_region_crop_bottom_right_x", 0);
                cropBottom = data.getIntExtra("alarm_region_crop_bottom_right_y", 0);

                if (!regionEnabled) {
                    regionEnabled = true;
                    regionSwitch.setChecked(true);
                    regionSettingLayout.setVisibility(View.VISIBLE);
                    if (roiSupported) {
                        regionRoiLayout.setVisibility(View.VISIBLE);
                    } else {
                        regionRoiLayout.setVisibility(View.GONE);
                    }
                }

                if (data != null) {
                    if (roiSupported) {
                        // The ROI switch is checked only when "roi_success" is "success" and
                        // "close_open_roi" is "open_roi"; any other pair unchecks it.
                        if (data.getStringExtra("roi_success").equals("success") && data.getStringExtra("close_open_roi").equals("open_roi")) {
                            roiSwitch.setChecked(true);
                        } else {
                            roiSwitch.setChecked(false);
                        }
                    }
                }
            } else {
                // On cancel the switch is cleared only when no region was active, undoing the
                // check that onSwitchChanged set before the editor opened.
                if (!regionEnabled) {
                    regionSwitch.setChecked(false);
                }

                if (data != null) {
                    if (roiSupported) {
                        if (data.getStringExtra("roi_success").equals("success") && data.getStringExtra("close_open_roi").equals("open_roi")) {
                            roiSwitch.setChecked(true);
                        } else {
                            roiSwitch.setChecked(false);
                        }
                    }
                }
            }
        } else if (requestCode == 2013) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives -1, in which case nothing is sent and the cached value
                // becomes -1.
                alarmSensitivity = data.getIntExtra("AlarmSensitivityID", -1);
                if (alarmSensitivity != -1) {
                    showLoading();
                    camera.getCommandHelper().setAlarmSensitivity(alarmSensitivity, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                            dismissLoading();
                            updateAlarmSensitivity(response);
                        }

                        @Override
                        public void onError(int errorCode) {
                            dismissLoading();
                        }
                    });
                }
            }
        }

        // These four screens each edit alertInfo in memory and then share a single save at the
        // end; only an OK result reaches here.
        if ((requestCode == 2015 || requestCode == 2014 || requestCode == 2016 || requestCode == 2027) && resultCode == RESULT_OK) {
            if (requestCode == 2016) {
                // 自定义时间
                alertInfo.flag = data.getStringExtra("alertFlag");
                alertInfo.timePeriod = data.getStringExtra("Timeperiods");
                updateAlarmTimeText();
            } else if (requestCode == 2015) {
                // 有效时间
                alertInfo.flag = data.getStringExtra("alertFlag");
                alertInfo.startHour = data.getIntExtra("alertStartTime", 8);
                alertInfo.endHour = data.getIntExtra("alertEndTime", 18);
                updateAlarmTimeText();
            } else if (requestCode == 2014) {
                // 报警间隔
                if (minuteFrequencyEnabled) {
                    // The 180 default is what updateFrequencyText shows as 3 minutes.
                    alertInfo.eventTriggerInterval = data.getIntExtra("AlarmFrequencyID", 180);
                } else {
                    alertInfo.pushInterval = data.getIntExtra("AlarmFrequencyID", 2);
                }
                updateFrequencyText();
            } else if (requestCode == 2027) {
                //时长设置
                alertInfo.eventVideoDuration = data.getIntExtra("AlarmDurationID", 6);
                updateDurationText();
            }
            // No switch is pending on this path, so handleSwitchResult only recomputes which rows
            // are enabled.
            saveAlertSettings();
        }
        // Request 2020 is the sound-sensitivity screen, which returns a float; the cast truncates,
        // e.g. 72.9 becomes 72, and a command is sent only when this differs from the cached v1 or
        // v2 value.
        if (requestCode == 2020 && resultCode == RESULT_OK) {
            int currentSensitivity;
            if (!deviceInfo.isHtwo1()) {
                currentSensitivity = camera.getCameraInfo().deviceInfo.v1_extend_abnormal_sound_sensitivity;
            } else {
                currentSensitivity = camera.getCameraInfo().deviceInfo.v2_extend_abnormal_sound_sensitivity;
            }
            int newSensitivity = (int) data.getFloatExtra("intent_alarm_sound_sensitivity", 80);
            if (newSensitivity != currentSensitivity) {
                adjustSoundSensitivity(newSensitivity);
            }
        }
        // Request 10002 re-reads the PIR mode whatever the result code, because the detect-area
        // screen may have changed the areas on the device.
        if (requestCode == 10002) {
            camera.getCommandHelper().getDoorBellPirMode(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp resp) {
                    pirAreas = resp.area;
                    pirEnabled = resp.area[0] || resp.area[1] || resp.area[2] || resp.area[3];
                    doorbellPirSwitch.setChecked(pirEnabled);

                    pirSensitivity = resp.pirSensity;
                    int pirVisible = pirEnabled ? View.VISIBLE : View.GONE;
                    detectTimePlanLayout.setVisibility(pirVisible);
                    pirDetectAreaLayout.setVisibility(pirVisible);
                    alarmPerson2Layout.setVisibility(pirVisible);
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Each launched screen starts from this activity's own intent, so its extras, including
        // "uid", travel along, with the class and extras overwritten below.
        Intent intent = getIntent();
        super.onClick(v);
        int id = v.getId();
        // Switch rows call onSwitchChanged with the negated state, so tapping the row and tapping
        // the switch reach the same handler.
        switch (id) {
            case R.id.pirDetectArea: {
                intent.setClass(this, CameraDetectAreaActivity.class);
                intent.putExtra("uid", deviceInfo.getUid());
                startActivityForResult(intent, 10002);
                break;
            }
            // Opened without a result code, unlike the pirDetectArea row, so the PIR state is not
            // re-read after it closes.
            case R.id.llPirAreaSetting:
                intent.setClass(this, CameraDetectAreaActivity.class);
                intent.putExtra("uid", deviceInfo.getUid());
                startActivity(intent);
                break;
            case R.id.llAbnormalSound:
                onSwitchChanged(abnormalSoundSwitch, !abnormalSoundSwitch.isChecked());
                break;
            case R.id.llSoundSensitivity:
                intent = getIntent();
                // The screen gets the cached v1 or v2 sensitivity as an int, chosen by isHtwo1.
                intent.putExtra("intent_alarm_sound_sensitivity", !deviceInfo.isHtwo1()
                        ? (int) camera.getCameraInfo().deviceInfo.v1_extend_abnormal_sound_sensitivity : (int) camera.getCameraInfo().deviceInfo.v2_extend_abnormal_sound_sensitivity);
                intent.setClass(this, CameraSoundSensitivityActivity.class);
                startActivityForResult(intent, 2020);
                break;
            case R.id.llAbnormalSoundY30:
                onSwitchChanged(abnormalSoundY30Switch, !abnormalSoundY30Switch.isChecked());
                break;
            case R.id.llBabyCry:
                onSwitchChanged(babyCrySwitch, !babyCrySwitch.isChecked());
                break;
            case R.id.doorbellPir:
                onSwitchChanged(doorbellPirSwitch, !doorbellPirSwitch.isChecked());
                break;
            case R.id.detectTimeplan:
                intent.setClass(this, CameraSceneSettingActivity.class);
                intent.putExtra("uid", deviceInfo.getUid());
                startActivity(intent);
                break;
            case R.id.removeAlarm:
                onSwitchChanged(removeAlarmSwitch, !removeAlarmSwitch.isChecked());
                break;
            case R.id.faceRecognition:
                onSwitchChanged(faceRecognitionSwitch, !faceRecognitionSwitch.isChecked());
                break;
            case com.dorvania.yicamera.yilife.R.id.llAlarmFrequency:
                intent.setClass(this, CameraAlarmFrequencyActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                // The extra carries the field that minuteFrequencyEnabled selects, matching the
                // field onActivityResult writes back for 2014.
                if (!minuteFrequencyEnabled) {
                    intent.putExtra("AlarmFrequencyID", alertInfo.pushInterval);
                } else {
                    intent.putExtra("AlarmFrequencyID", alertInfo.eventTriggerInterval);
                }
                startActivityForResult(intent, 2014);
                break;
            case R.id.llAlarmDuration:
                intent.setClass(this, CameraAlarmTimeActivity.class);
                intent.putExtra("AlarmDurationID", alertInfo.eventVideoDuration);
                startActivityForResult(intent, 2027);
                break;
            case R.id.llAlarmSensitivity:
                intent.setClass(this, CameraAlarmSensitivityActivity.class);
                intent.putExtra("AlarmSensitivityID", alarmSensitivity);
                startActivityForResult(intent, 2013);
                break;
            case R.id.llAlarmPerson:
                onSwitchChanged(personSwitch, !personSwitch.isChecked());
                break;
            case R.id.llAlarmPerson2:
                onSwitchChanged(alarmPerson2Switch, !alarmPerson2Switch.isChecked());
                break;
            case R.id.llAlarmRegion:
                onSwitchChanged(regionSwitch, !regionSwitch.isChecked());
                break;
            case R.id.llAlarmRegionSetting:
                // Opens the editor directly with the current rectangle, leaving the region switch
                // as it is.
                setAlarmRegionEnabled(true);
                break;
            case R.id.llAlarmRegionRoiSetting:
                onSwitchChanged(roiSwitch, !roiSwitch.isChecked());
                break;
            case com.dorvania.yicamera.yilife.R.id.llAlarmTime:
                // Third-party-server devices get the hour-range screen (2015); others get the
                // screen that also edits time periods (2016).
                if (deviceInfo.isUsingThirdPartyServer()) {
                    intent.setClass(this, CameraAlarmTimeSettingActivity.class);
                    intent.putExtra("alertFlag", alertInfo.flag);
                    intent.putExtra("alertStartTime", alertInfo.startHour);
                    intent.putExtra("alertEndTime", alertInfo.endHour);
                    startActivityForResult(intent, 2015);
                } else {
                    intent.setClass(this, CameraAlarmInternationalTimeSettingActiivty.class);
                    intent.putExtra("alertFlag", alertInfo.flag);
                    intent.putExtra("alertStartTime", alertInfo.startHour);
                    intent.putExtra("alertEndTime", alertInfo.endHour);
                    intent.putExtra("Timeperiods", alertInfo.timePeriod);
                    startActivityForResult(intent, 2016);
                }
                break;
            case R.id.llMovingDetect:
                onSwitchChanged(movingDetectSwitch, !movingDetectSwitch.isChecked());
                break;
            case R.id.llAlarmRing:
                onSwitchChanged(alarmRingSwitch, !alarmRingSwitch.isChecked());
                break;
            case R.id.llAlarmFace:
                onSwitchChanged(alarmFaceSwitch, !alarmFaceSwitch.isChecked());
                break;
        }
    }

    @Override
    public void onSwitchChanged(final zjSwitch switchButton, final boolean on) {
        // Both person rows drive the same camera alarm mode, so either switch sends the same
        // command.
        if (switchButton == personSwitch || switchButton == alarmPerson2Switch) {
            showLoading();
            alarmMode = on ? 1 : 0;
            camera.getCommandHelper().setAlarmMode(on ? 1 : 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                    dismissLoading();
                    AntsLog.d(TAG, "setAlarmMode onResult, alarmMode:" + (response != null ? response.v2_alarm_mode : "null"));
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, "setAlarmMode onError" + errorCode);
                }
            });
            StatisticHelper.reportOnOffEvent(this, "HumanSettingResult", personSwitch.isChecked());
        } else if (switchButton == regionSwitch) {
            // The rectangle is cleared before the editor opens, so a newly enabled region starts
            // empty instead of reusing old corners.
            if (on) {
                cropLeft = 0;
                cropTop = 0;
                cropRight = 0;
                cropBottom = 0;
            }
            setAlarmRegionEnabled(on);
            StatisticHelper.reportOnOffEvent(this, "ActivityRegionSettingResult", regionSwitch.isChecked());
        } else if (switchButton == alarmFaceSwitch) {
            showLoading();
            camera.getCommandHelper().setFaceDetectMode(on ? 1 : 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                    dismissLoading();
                    AntsLog.d(TAG, "setFaceDetectMode onResult, alarmMode:" + (response != null ? response.face_detect : "null"));
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, "setFaceDetectMode onError" + errorCode);
                }
            });
            StatisticHelper.reportOnOffEvent(this, "FaceAlertSettingResult", alarmFaceSwitch.isChecked());
        } else if (switchButton == doorbellPirSwitch) {
            showLoading();
            boolean[] areas = new boolean[4];
            // Turning on restores each area's saved state (default true); if all four were saved
            // off, all are turned on, so an enable never sends an empty mask, which the read path
            // would report as disabled.
            if (on) {
                areas[0] = PreferenceManager.getInstance().getBoolean("DEVICE_AREA_STATUS_" + deviceInfo.uid + "_1", true);
                areas[1] = PreferenceManager.getInstance().getBoolean("DEVICE_AREA_STATUS_" + deviceInfo.uid + "_2", true);
                areas[2] = PreferenceManager.getInstance().getBoolean("DEVICE_AREA_STATUS_" + deviceInfo.uid + "_3", true);
                areas[3] = PreferenceManager.getInstance().getBoolean("DEVICE_AREA_STATUS_" + deviceInfo.uid + "_4", true);
                if (!areas[0] && !areas[1] && !areas[2] && !areas[3]) {
                    areas[0] = true;
                    areas[1] = true;
                    areas[2] = true;
                    areas[3] = true;
                }
            } else {
                areas[0] = false;
                areas[1] = false;
                areas[2] = false;
                areas[3] = false;
            }
            // Sensitivity comes from the preference keyed with "_4", default 5, and only its low
            // four bits are sent, e.g. 21 is sent as 5.
            int sensitivity = PreferenceManager.getInstance().getInt("DEVICE_AREA_SENSITY_" + deviceInfo.uid + "_4", 0x05);
            camera.getCommandHelper().setDoorBellPirMode(areas, (byte) (sensitivity & 0x0f), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp resp) {
                    dismissLoading();
                    // The dependent rows change only after the camera accepts; on error they stay
                    // as they were while the switch shows the new state.
                    if (on) {
                        detectTimePlanLayout.setVisibility(View.VISIBLE);
                        pirDetectAreaLayout.setVisibility(View.VISIBLE);
                        alarmPerson2Layout.setVisibility(View.VISIBLE);
                    } else {
                        detectTimePlanLayout.setVisibility(View.GONE);
                        pirDetectAreaLayout.setVisibility(View.GONE);
                        alarmPerson2Layout.setVisibility(View.GONE);
                    }
                    AntsLog.d(TAG, "setDoorBellPirMode onResult");
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, "setDoorBellPirMode onError " + errorCode);
                }
            });
        } else if (switchButton == removeAlarmSwitch) {
            showLoading();
            camera.getCommandHelper().setDoorBellRemoveAlarmSwitch(on, new CameraCommandHelper.OnCommandResponse<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    dismissLoading();
                    AntsLog.d(TAG, "setDoorBellRemoveAlarmSwitch onResult");
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, "setDoorBellRemoveAlarmSwitch onError " + errorCode);
                }
            });
        } else if (switchButton == faceRecognitionSwitch) {
            showLoading();
            camera.getCommandHelper().setDoorBellFaceRecognitionSwitch(on, new CameraCommandHelper.OnCommandResponse<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    dismissLoading();
                    AntsLog.d(TAG, "setDoorBellFaceRecognitionSwitch onResult");
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(TAG, "setDoorBellFaceRecognitionSwitch onError " + errorCode);
                }
            });
        } else if (switchButton == roiSwitch) {
            showLoading();
            // 0x02 means on and 0x01 off, the same encoding applyDeviceInfo reads as
            // v2_extend_motion_roi == 2.
            camera.getCommandHelper().setMotionRectRoiMode(on ? 0x02 : 0x01, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                    AntsLog.d(TAG, "setMotionRectRoiMode onResult " + smsgAVIoctrlDeviceInfoResp.v2_extend_motion_roi);
                    dismissLoading();
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.d(TAG, "setMotionRectRoiMode onError=" + errorCode);
                    dismissLoading();
                }
            });
        } else if (switchButton == babyCrySwitch) {
            showLoading();
            camera.getCommandHelper().setBabyCryingMode(on ? 0x02 : 0x01, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                    AntsLog.d(TAG, "setBabyCryingMode onResult");
                    dismissLoading();
                    // After the camera accepts, the baby-cry state is also written to the HTTP
                    // record, but only when the audio push flag is "0" and abnormal sound is
                    // unsupported; type 3 makes a successful save reload the whole record.
                    if ("0".equals(alertInfo.pushFlagAudio) && !isAbnormalSoundSupported()) {
                        pendingSwitchType = 3;
                        saveSwitchState(on);
                    }
                    updateLayoutEnables();
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.d(TAG, "setBabyCryingMode onError=" + errorCode);
                    dismissLoading();
                }
            });
            StatisticHelper.reportOnOffEvent(this, "BabySettingResult", babyCrySwitch.isChecked());
        } else if (switchButton == abnormalSoundSwitch) {
            // This switch lives only in the HTTP record, so it goes straight to saveSwitchState.
            pendingSwitchType = 1;
            saveSwitchState(on);
        } else if (switchButton == abnormalSoundY30Switch) {
            // 2 turns it on and 1 off, matching the read of v1_extend_abnormal_sound == 2; the
            // record is saved only after the camera accepts, and a camera error sends nothing to
            // the server.
            int abnormalSoundSwitch = on ? 2 : 1;
            showLoading();
            camera.getCommandHelper().setAbnormalSound(abnormalSoundSwitch, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                    dismissLoading();
                    AntsLog.d(TAG, " obj sound switch:  " + smsgAVIoctrlDeviceInfoResp.v1_extend_abnormal_sound
                            + " sentivity: "
                            + smsgAVIoctrlDeviceInfoResp.v1_extend_abnormal_sound_sensitivity
                    );
                    pendingSwitchType = 4;
                    saveSwitchState(on);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                }
            });
        } else if (switchButton == movingDetectSwitch) {
            // Moving detect is HTTP-only. On voice-warning devices the ring switch follows it
            // through a recursive call, which also sends the double-bip command.
            pendingSwitchType = 2;
            saveSwitchState(on);
            StatisticHelper.reportOnOffEvent(this, "MotionAlertSettingResult", movingDetectSwitch.isChecked());
            StatisticHelper.reportMotionDetectSetting(CameraAlarmNotifyActivity.this, deviceInfo.deviceModel, movingDetectSwitch.isChecked());
            if (deviceInfo != null && deviceInfo.isVoiceWarningSupported()) {
                onSwitchChanged(alarmRingSwitch, on);
            }
        } else if (switchButton == alarmRingSwitch) {
            // Voice-warning devices use double-bip playback with no callback and no spinner;
            // others send 0x02 or 0x01 through setAlarmRing and check the switch again once the
            // camera replies.
            if (deviceInfo.isVoiceWarningSupported()) {
                camera.getCommandHelper().setDoubleBipPlayback(on ? 1 : 0, null);
            } else {
                showLoading();
                camera.getCommandHelper().setAlarmRing(on ? 0x02 : 0x01, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                        switchButton.setChecked(on);
                        dismissLoading();
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                    }
                });
            }
            StatisticHelper.reportOnOffEvent(this, "AlarmRingSettingResult", alarmRingSwitch.isChecked());
        }
        switchButton.setChecked(on);
    }

    /**
     * Sensitivity, alarm mode and the decibel text are updated for every device. Row visibility is
     * then chosen by the first match among isD201, device type 3, isHtwo1, isV1 or isMj1, and all
     * other models. Only the isHtwo1, qualifying isV1/isMj1 and region-capable other branches read
     * the motion region.
     */
    protected void applyDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
        updateAlarmSensitivity(response);
        updateAlarmMode(response);
        if (!deviceInfo.isHtwo1()) {
            showSoundDecibel(response.v1_extend_abnormal_sound_sensitivity);
        } else {
            showSoundDecibel(response.v2_extend_abnormal_sound_sensitivity);
        }
        AntsLog.d(TAG, " deviceinfo: " + response.baby_crying_mode +
                " interface_version: " + response.interface_version);
        if (deviceInfo != null) {
            if (deviceInfo.isD201()) {
                sensitivityLayout.setVisibility(View.GONE);
                movingDetectLayout.setVisibility(View.GONE);

                alarmTimeLayout.setVisibility(View.GONE);
                regionLayout.setVisibility(View.GONE);
                doorbellSettingLayout.setVisibility(View.VISIBLE);

                // On isD201 devices the second person switch reflects v1_extend_human_detect,
                // where 1 means on.
                alarmPerson2Switch.setChecked(response.v1_extend_human_detect == 1);

            } else if (deviceInfo.getDeviceType() == 3) {
                sensitivityLayout.setVisibility(View.GONE);
                movingDetectLayout.setVisibility(View.GONE);

                alarmTimeLayout.setVisibility(View.GONE);
                regionLayout.setVisibility(View.GONE);
            } else if (deviceInfo.isHtwo1()) {
                sensitivityLayout.setVisibility(View.VISIBLE);
                setPersonVisibility(View.VISIBLE);
                regionLayout.setVisibility(View.VISIBLE);
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
                // The voice section appears when either abnormal sound or baby-cry mode is
                // reported, even if only one of the two rows below is shown.
                if (response.v2_extend_abnormal_sound > 0 || response.baby_crying_mode > 0) {
                    findView(R.id.voiceAlarmLayout).setVisibility(View.VISIBLE);
                } else {
                    findView(R.id.voiceAlarmLayout).setVisibility(View.GONE);
                }
                if (response.v2_extend_abnormal_sound > 0) {
                    abnormalSoundLayout.setVisibility(View.VISIBLE);
                } else {
                    abnormalSoundLayout.setVisibility(View.GONE);
                }
                if (response.v2_extend_abnormal_sound_sensitivity > 0) {
                    soundSensitivityLayout.setVisibility(View.VISIBLE);
                } else {
                    soundSensitivityLayout.setVisibility(View.GONE);
                }
                if (response.baby_crying_mode > 0) {
                    babyCryLayout.setVisibility(View.VISIBLE);
                    // Mode 2 means on and any other positive mode off, the same encoding
                    // setBabyCryingMode sends.
                    if (response.baby_crying_mode == 2) {
                        babyCrySwitch.setChecked(true);
                    } else {
                        babyCrySwitch.setChecked(false);
                    }
                } else {
                    babyCryLayout.setVisibility(View.GONE);
                }
                if (response.v2_extend_motion_roi > 0) {
                    roiSupported = true;
                    if (response.v2_extend_motion_roi == 2) {
                        roiSwitch.setChecked(true);
                    } else {
                        roiSwitch.setChecked(false);
                    }
                } else {
                    roiSupported = false;
                }
                // Called after roiSupported is set, so updateMotionRegion can decide whether to
                // show the ROI row.
                loadMotionDetect();
            } else if (deviceInfo.isV1() || deviceInfo.isMj1()) {
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
                // Sensitivity and region rows, and the motion-region read, need interface_version
                // 6 or higher on these models.
                if (response.interface_version >= 6) {
                    sensitivityLayout.setVisibility(View.VISIBLE);
                    regionLayout.setVisibility(View.VISIBLE);
                    loadMotionDetect();
                } else {
                    sensitivityLayout.setVisibility(View.GONE);
                    regionLayout.setVisibility(View.GONE);
                }
                setPersonVisibility(View.GONE);
            } else {
                if (deviceInfo.isFaceDetectionSupported()) {
                    alarmFaceLayout.setVisibility(View.VISIBLE);
                    alarmFaceSwitch.setChecked(response.face_detect == 1);
                }

                if (response.interface_version >= 6) {
                    sensitivityLayout.setVisibility(View.VISIBLE);
                } else {
                    sensitivityLayout.setVisibility(View.GONE);
                }

                AntsLog.d(TAG, "hardware_version=" + response.hardware_version + " interface_version=" + response.interface_version);
                // A hardware_version of 12 or the device's region flag enables the region row and
                // triggers the motion-region read.
                if (response.hardware_version == 12 || deviceInfo.isAlarmRegionSupported()) {
                    regionLayout.setVisibility(View.VISIBLE);
                    loadMotionDetect();
                } else {
                    regionLayout.setVisibility(View.GONE);
                }
                // The Y30 sound row needs both the device flag and a positive
                // v1_extend_abnormal_sound; 2 means on, and the sound sub-rows follow that state.
                if (deviceInfo.isAbnormalSoundDetectionSupported() && response.v1_extend_abnormal_sound > 0) {
                    findView(R.id.voiceAlarmLayout).setVisibility(View.VISIBLE);
                    abnormalSoundY30Layout.setVisibility(View.VISIBLE);
                    boolean open = response.v1_extend_abnormal_sound == 2;
                    abnormalSoundY30Switch.setChecked(open);
                    setSoundDetectSubItemsVisible(open);
                    if (response.v1_extend_abnormal_sound_sensitivity > 0) {
                        soundSensitivityLayout.setVisibility(View.VISIBLE);
                    } else {
                        soundSensitivityLayout.setVisibility(View.GONE);
                    }
                }
                // Baby-cry detection appears only when the device supports it, is not flagged as a
                // baby cam, and reports a positive mode.
                if (!deviceInfo.isBabyCamSupported() && deviceInfo.isBabycryDetectionSupported() && response.baby_crying_mode > 0) {
                    findView(R.id.voiceAlarmLayout).setVisibility(View.VISIBLE);
                    babyCryLayout.setVisibility(View.VISIBLE);
                    if (response.baby_crying_mode == 2) {
                        babyCrySwitch.setChecked(true);
                    } else {
                        babyCrySwitch.setChecked(false);
                    }
                } else {
                    babyCryLayout.setVisibility(View.GONE);
                }
                if (deviceInfo.isHumanMovingDetectionSupported()) {
                    setPersonVisibility(View.VISIBLE);
                    personSwitch.setChecked(response.v1_extend_human_detect == 1);
                } else {
                    setPersonVisibility(View.GONE);
                }
                // Ring support takes precedence: its state comes from alarm_ring == 2; otherwise
                // voice-warning devices read double_bip_playback == 1, matching the two setters in
                // onSwitchChanged.
                if (deviceInfo.isAlarmRingSupported()) {
                    alarmRingLayout.setVisibility(View.VISIBLE);
                    alarmRingSwitch.setChecked(response.alarm_ring == 2);
                } else if (deviceInfo.isVoiceWarningSupported()) {
                    alarmRingLayout.setVisibility(View.VISIBLE);
                    alarmRingSwitch.setChecked(response.double_bip_playback == 1);
                }
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
            }
        } else {
            // With no device record the sensitivity, person and region rows are all hidden.
            sensitivityLayout.setVisibility(View.GONE);
            setPersonVisibility(View.GONE);
            regionLayout.setVisibility(View.GONE);
        }
    }
}
