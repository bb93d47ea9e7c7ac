/*
 * Shows and edits the basic settings of one camera, picked by the "uid" intent extra, and sends
 * each change to the device through the camera's command helper. onCreate binds every settings row
 * and connects the camera. It then fills the rows from the camera's cached device-info response,
 * or requests one, and that response drives which rows are visible and what they show. The
 * firmware version and the newest version from the cloud are loaded in sequence into one shared
 * DeviceUpdateInfo, which is later handed to the upgrade screen. Rows that open other screens get
 * their results back in onActivityResult, keyed by request code. Switch rows all funnel into
 * onSwitchChanged, and most commands update the UI again from the device's reply.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.DecodeTypeDialogFragment;
import com.dorvania.yicamera.fragment.TalkModeDialogFragment;
import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.base.http.Response;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.uber.autodispose.AutoDispose;
import com.syvolin.babycam.BabyInfo;
import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The activity registers itself as both click listener and switch listener for every row, so
 * onClick and onSwitchChanged dispatch by view id or by switch identity.
 */
public class CameraSettingBaseActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {

    private DeviceInfo deviceInfo;
    private String deviceUid;
    private zjSwitch lightSwitch;
    private zjSwitch reverseSwitch;
    private zjSwitch ldcModeSwitch;
    private zjSwitch micVolumeSwitch;
    private zjSwitch dayNightSwitch;
    private zjSwitch viewportTraceSwitch;
    private zjSwitch temperatureUnitSwitch;
    /**
     * Obtained from CameraManagerProxy in onCreate. Every later command goes through its command
     * helper, and its cached CameraInfo is read to avoid repeating requests.
     */
    private AntsCamera camera;
    /**
     * Collects current version, server tag, region code, previous version and the cloud check
     * result across several async calls; onClick sends the whole object as a parcelable extra to
     * CameraUpgradeActivity.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    /**
     * Gates the version row: true lets a click open the upgrade screen, false makes a click retry
     * fetchVersionInfo instead.
     */
    private boolean versionLoaded;
    private TextView timeZoneText;
    private TextView resolutionText;
    private TextView audioModeText;
    private TextView decodeTypeText;
    /**
     * Last resolution value from the device, passed as the "ResolutionID" extra when the
     * resolution picker opens.
     */
    private int resolutionId;
    /**
     * Last encode type reported by the device, used as the dialog's initial selection.
     */
    private byte encodeType;
    /**
     * Last day/night mode from the device; the day/night switch handler resets the switch to it
     * before sending a change.
     */
    private int dayNightMode;
    /**
     * Set only when a cloud check succeeds and is never cleared, so one success keeps later hints
     * in their found state.
     */
    private boolean newVersionFound = false;
    /**
     * Light-switch index from the device, used both to pick the row text and as the "LightSwitch"
     * extra for CameraLightSwitchActivity.
     */
    private int switchLight;

    private LabelLayout temperatureUnitLayout;
    private LabelLayout timeZoneLayout;
    private LabelLayout reverseLayout;
    private LabelLayout micVolumeLayout;
    private LabelLayout decodeTypeLayout;
    private LabelLayout lightSwitchLayout;
    private LabelLayout volumeSettingLayout;
    /**
     * Holds the server record fetched in onCreate; a time zone result is applied only when it is
     * non-null, that is, after that fetch succeeded.
     */
    private ServerDeviceInfo timeZoneInfo;
    private LabelLayout resolutionLayout;
    private LabelLayout infraredLayout;
    private LabelLayout talkModeLayout;
    private LabelLayout dayNightLayout;
    private LabelLayout viewportTraceLayout;
    private LabelLayout ldcModeLayout;
    private LabelLayout cruiseLayout;
    private LabelLayout ldcModeH20Layout;
    private LabelLayout motionTrackLayout;
    private LabelLayout alarmPersonLayout;

    private zjSwitch motionTrackSwitch;
    private zjSwitch alarmPersonSwitch;

    /**
     * Starts as the not-set sentinel and is replaced once syncBabyTemperatureUnit finds a baby for
     * this device; while unset, temperature unit changes are stored only under the device key.
     */
    private long babyId = BabyInfo.getBABYID_NOTSET();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_base_setting);
        setTitle(R.string.yilife_android_setting);

        deviceUid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getInstance().getDeviceByUid(deviceUid);
        // deviceInfo is dereferenced here and below, so a uid with no device in DeviceManager
        // closes the screen.
        if (deviceInfo == null) {
            finish();
            return;
        }
        // The camera is connected before any command is queued on its helper below.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        LabelLayout lightLayout = findView(R.id.llLight);
        lightSwitch = (zjSwitch) lightLayout.getIndicatorView();
        lightSwitch.setOnSwitchChangedListener(this);
        lightLayout.setOnClickListener(this);
        // Devices without status LED support never see the light row, so its switch handler is
        // only reachable on supported devices.
        if (!deviceInfo.isStatusLedSupported()) {
            lightLayout.setVisibility(View.GONE);
        }

        reverseLayout = findView(R.id.llReverse);
        reverseSwitch = (zjSwitch) reverseLayout.getIndicatorView();
        reverseSwitch.setOnSwitchChangedListener(this);
        reverseLayout.setOnClickListener(this);

        ldcModeLayout = findView(R.id.llLdcMode);
        ldcModeSwitch = (zjSwitch) ldcModeLayout.getIndicatorView();
        ldcModeSwitch.setOnSwitchChangedListener(this);
        ldcModeLayout.setOnClickListener(this);

        // The H20 LDC row has no switch; tapping it opens CameraLdcPercentActivity, and its
        // visibility is decided later in handleDeviceInfo.
        ldcModeH20Layout = findView(R.id.llLdcModeH20);
        ldcModeH20Layout.setOnClickListener(this);

        infraredLayout = findView(R.id.llNightVisionH21);
        infraredLayout.setOnClickListener(this);

        dayNightLayout = findView(R.id.llNightVisionH18);
        dayNightSwitch = (zjSwitch) dayNightLayout.getIndicatorView();
        dayNightSwitch.setOnSwitchChangedListener(this);
        dayNightLayout.setOnClickListener(this);

        resolutionLayout = findView(R.id.llResolution);
        resolutionText = resolutionLayout.getDescriptionView();
        resolutionLayout.setOnClickListener(this);

        timeZoneLayout = findView(R.id.llTimeZone);
        timeZoneText = timeZoneLayout.getSubtitleView();
        timeZoneLayout.setOnClickListener(this);

        micVolumeLayout = findView(R.id.llMicVolume);
        micVolumeSwitch = (zjSwitch) micVolumeLayout.getIndicatorView();
        micVolumeLayout.setOnClickListener(this);
        micVolumeSwitch.setOnSwitchChangedListener(this);

        volumeSettingLayout = findView(R.id.llVolumeSetting);
        volumeSettingLayout.setOnClickListener(this);

        talkModeLayout = findView(R.id.llTalkMode);
        talkModeLayout.setOnClickListener(this);
        audioModeText = talkModeLayout.getDescriptionView();

        decodeTypeLayout = findView(R.id.llDecodeType);
        decodeTypeLayout.setOnClickListener(this);
        decodeTypeText = decodeTypeLayout.getDescriptionView();

        lightSwitchLayout = findView(R.id.llLightSwitch);
        lightSwitchLayout.setOnClickListener(this);
        // The light-switch row starts hidden in the layout unless the device supports it; its
        // subtitle text comes from handleDeviceInfo.
        if (deviceInfo != null && deviceInfo.isLightSwitchSupported()) {
            lightSwitchLayout.setVisibility(View.VISIBLE);
        }
        AntsLog.e("CameraSettingBaseActivity", "mDevice.lightSwitchSupport():" + deviceInfo.isLightSwitchSupported());

        viewportTraceLayout = findView(R.id.llViewportTrace);
        viewportTraceLayout.setOnClickListener(this);
        viewportTraceSwitch = (zjSwitch) viewportTraceLayout.getIndicatorView();
        viewportTraceSwitch.setOnSwitchChangedListener(this);

        //巡航设置
        cruiseLayout = findView(R.id.llCruiseSetting);
        cruiseLayout.setOnClickListener(this);


        motionTrackLayout = findView(R.id.llMotionTrack);
        motionTrackSwitch = (zjSwitch) motionTrackLayout.getIndicatorView();
        motionTrackSwitch.setOnSwitchChangedListener(this);
        motionTrackLayout.setOnClickListener(this);


        alarmPersonLayout = findView(R.id.llAlarmPerson);
        alarmPersonSwitch = (zjSwitch) alarmPersonLayout.getIndicatorView();
        alarmPersonSwitch.setOnSwitchChangedListener(this);
        alarmPersonLayout.setOnClickListener(this);

        // Only panorama-capable devices show the viewport trace row; its switch state is set from
        // the device info response.
        if (deviceInfo.isPanoramaSupported()) {
            viewportTraceLayout.setVisibility(View.VISIBLE);
        }

        // The talk mode label reflects the locally stored conversationMode flag, not a device
        // query.
        if (deviceInfo.conversationMode) {
            audioModeText.setText(R.string.cameraSetting_basic_audioMode_phone);
        } else {
            audioModeText.setText(R.string.cameraSetting_basic_audioMode_talkback);
        }

        temperatureUnitLayout = findView(R.id.llTemperatureUnit);
        temperatureUnitLayout.setOnClickListener(this);
        temperatureUnitSwitch = (zjSwitch) temperatureUnitLayout.getIndicatorView();
        // The unit is kept per device in preferences under uid + "_TEMP_UNIT"; a missing key reads
        // as 1, so the switch starts checked. For uid "abc" the key is "abc_TEMP_UNIT".
        temperatureUnitSwitch.setChecked(PreferenceManager.getInstance().getInt(deviceInfo.uid + "_TEMP_UNIT", 1) == 1);
        temperatureUnitSwitch.setOnSwitchChangedListener(this);
        if (deviceInfo.isBabyCamSupported()) {
            temperatureUnitLayout.setVisibility(View.VISIBLE);
            updateTemperatureUnit();
        } else {
            temperatureUnitLayout.setVisibility(View.GONE);
        }

        // A cached device-info response lets the screen fill at once; otherwise one is requested,
        // and the version fetch runs only after handleDeviceInfo, because fetchVersionInfo reads
        // that response through getFirmwareTag.
        if (camera.getCameraInfo().deviceInfo != null) {
            handleDeviceInfo(camera.getCameraInfo().deviceInfo);
            fetchVersionInfo();
        } else {
            // Each numbered showLoading call is paired with dismissLoading of the same number in
            // both callbacks, so several requests can run at the same time.
            showLoading(1);
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                    dismissLoading(1);
                    AntsLog.d("CameraSettingBaseActivity", "get device info return success.");
                    handleDeviceInfo(value);
                    fetchVersionInfo();
                }

                @Override
                public void onError(int code) {
                    dismissLoading(1);
                    AntsLog.d("CameraSettingBaseActivity", "get device info return error:" + code);
                    // On failure the rows keep their layout defaults and no version fetch starts.
                    getHelper().showToast(R.string.network_failed_connectCamera);
                }
            });
        }

        // In the China region the time zone row is always hidden and no server fetch is made;
        // elsewhere both the global service flag and isTimeZoneSettingSupported, which returns
        // true, must hold.
        if (RegionManager.isChina()) {
            timeZoneLayout.setVisibility(View.GONE);
        } else {
            if (RegionFlags.hasGlobalService && isTimeZoneSettingSupported()) {
                timeZoneLayout.setVisibility(View.VISIBLE);
                showLoading(3);
                // The time zone comes from the server record, not from the camera. The
                // subscription is tied to the screen's lifecycle scope, so a reply after the
                // screen closes is dropped.
                DeviceManager.getInstance().getDeviceInfo(deviceUid)
                        .as(AutoDispose.autoDisposable(getScopeProvider()))
                        .subscribe(new SafeObserver<ServerDeviceInfo>() {
                            @Override
                            public void onSafeResponse(ServerDeviceInfo serverDeviceInfo) {
                                dismissLoading(3);
                                timeZoneInfo = serverDeviceInfo;
                                // On failure timeZoneInfo stays null, which later makes
                                // onActivityResult ignore a picked time zone.
                                showTimeZone(timeZoneInfo.timezone);
                            }

                            @Override
                            public void onSafeFailure(OkHttpException e) {
                                dismissLoading(3);
                            }
                        });
            }
        }
        // Both run last: the baby lookup copies the unit preference once it arrives, and
        // fetchDeviceExtra only acts when the device has no did.
        syncBabyTemperatureUnit();
        fetchDeviceExtra();
    }

    /**
     * Builds the subtitle from a zone ID. A listed ID shows the offset and name from the parallel
     * resource arrays; an unlisted one falls back to a formatted UTC offset. An empty or null ID
     * leaves the text untouched.
     */
    private void showTimeZone(String deviceTimeZoneId) {
        if (!TextUtils.isEmpty(deviceTimeZoneId)) {
            // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognize, so the ID
            // searched below can differ from the stored string.
            final TimeZone deviceTimeZone = TimeZone.getTimeZone(deviceTimeZoneId);
            AntsLog.d("CameraSettingBaseActivity", "handleDeviceTimeZone, mDevice.timeZone=" + deviceTimeZoneId);

            int nTimeZonePos = findTimeZoneIndex(deviceTimeZone.getID());

            AntsLog.d("CameraSettingBaseActivity", "handleDeviceTimeZone, deviceTimeZone.getID()=" + deviceTimeZone.getID() + ", nTimeZonePos=" + nTimeZonePos);
            String showTimeZoneText = "";

            if (nTimeZonePos < 0) {
                showTimeZoneText = TimeUtils.formatUtcOffset(deviceTimeZone.getID());
                AntsLog.d("CameraSettingBaseActivity", "nTimeZonePos < 0, showTimeZoneText=" + showTimeZoneText);
            } else {
                // timezone_name and timezone_utc_offset are read at the index found in
                // timezone_id, so the three arrays must stay the same length and order. If index 5
                // matches, the text is offset[5] + "," + name[5].
                String[] arrayTimeZoneName = getResources().getStringArray(R.array.timezone_name);
                String[] arrayTimeZoneOffset = getResources().getStringArray(R.array.timezone_utc_offset);
                showTimeZoneText = arrayTimeZoneOffset[nTimeZonePos] + "," + arrayTimeZoneName[nTimeZonePos];
                AntsLog.d("CameraSettingBaseActivity", "nTimeZonePos >= 0, showTimeZoneText=" + showTimeZoneText);
            }
            timeZoneText.setText(showTimeZoneText);
        }
    }

    /**
     * Linear search over the timezone_id array. When nothing matches, the loop ends with the index
     * equal to the array length and -1 is returned; with three IDs and no match, the index reaches
     * 3 and becomes -1.
     */
    private int findTimeZoneIndex(String deviceTimeZoneId) {
        String[] arrTimeZoneId = getResources().getStringArray(R.array.timezone_id);
        int nTimeZonePos = 0;
        for (nTimeZonePos = 0; nTimeZonePos < arrTimeZoneId.length; nTimeZonePos++) {
            if (deviceTimeZoneId.equals(arrTimeZoneId[nTimeZonePos])) {
                break;
            }
        }
        if (nTimeZonePos >= arrTimeZoneId.length) {
            nTimeZonePos = -1;
        }
        return nTimeZonePos;
    }

    private boolean isTimeZoneSettingSupported() {
        return true;
    }

    /**
     * Applies one device-info response to the whole screen: switch states, mirrored fields on
     * deviceInfo, and which rows are shown. It is called from onCreate with either the cached or
     * the freshly fetched response, so it must work for both; a null response changes nothing.
     */
    private void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
        if (deviceInfoResp == null) {
            return;
        }

        AntsLog.d("CameraSettingBaseActivity", "deviceInfo.close_light  = " + deviceInfoResp.close_light);
        // close_light equal to 1 means off, any other value on. reverse_mode is the opposite
        // sense, where any non-zero value means reversed. Both results are copied into deviceInfo.
        lightSwitch.setChecked(deviceInfoResp.close_light == 1 ? false : true);
        deviceInfo.isLightOn = lightSwitch.isChecked();
        reverseSwitch.setChecked(deviceInfoResp.reverse_mode == 0 ? false : true);
        deviceInfo.imageReversed = reverseSwitch.isChecked();

        AntsLog.d("CameraSettingBaseActivity", "device interface_version:" + deviceInfoResp.interface_version + ", isDeviceH21:" + deviceInfo.isHtwo1());
        // The isHtwo1 branch shows resolution, infrared, reverse and volume rows and the plain LDC
        // switch, and hides the day/night switch row, which infrared replaces for these devices.
        if (deviceInfo.isHtwo1()) {
            ldcModeLayout.setVisibility(View.VISIBLE);
            ldcModeH20Layout.setVisibility(View.GONE);

            resolutionLayout.setVisibility(View.VISIBLE);
            infraredLayout.setVisibility(View.VISIBLE);
            reverseLayout.setVisibility(View.VISIBLE);
            volumeSettingLayout.setVisibility(View.VISIBLE);
            dayNightLayout.setVisibility(View.GONE);

            AntsLog.d("CameraSettingBaseActivity", "deviceInfo.v2_extend_video_talkmode=" + deviceInfoResp.v2_extend_video_talkmode);
            // The talk mode row needs both extend fields to be positive; otherwise it keeps its
            // earlier visibility.
            if (deviceInfoResp.v2_extend_video_talkmode > 0 && deviceInfoResp.v2_extend_micboost_set > 0) {
                talkModeLayout.setVisibility(View.VISIBLE);
            }

            ldcModeSwitch.setChecked(deviceInfoResp.ldc_mode == 0 ? false : true);
            updateResolution(deviceInfoResp);
            handleDayNightMode(deviceInfoResp);

            //版本回退功能支持判断
            if (deviceInfoResp.v2_extend_version_rollback > 0) {
                updateInfo.supportRecover = true;
                fetchPreVersion();
            }
        } else {
            // Outside China reverse depends on interface_version 2 or higher. In China it is
            // decided later in updateVersionView from the firmware version.
            if (!RegionManager.isChina()) {
                if (deviceInfoResp.interface_version >= 2) {
                    reverseLayout.setVisibility(View.VISIBLE);
                } else {
                    reverseLayout.setVisibility(View.GONE);
                }
            }

            // The day/night switch row and its mode need interface_version 5 or higher.
            if (deviceInfoResp.interface_version >= 5) {
                dayNightLayout.setVisibility(View.VISIBLE);
                handleDayNightMode(deviceInfoResp);
            } else {
                dayNightLayout.setVisibility(View.GONE);
            }

            if (deviceInfo.isTwoWayAudio()) {
                talkModeLayout.setVisibility(View.VISIBLE);
            }

            // && binds tighter than ||, so this reads isLdcAdjustSupported or (isH20 and ldc_mode
            // not 101). The checks at the next two ifs run after it and can still hide the row.
            if (deviceInfo.isLdcAdjustSupported() || deviceInfo.isH20() && deviceInfoResp.ldc_mode != 101) {
                ldcModeH20Layout.setVisibility(View.VISIBLE);
            } else {
                ldcModeH20Layout.setVisibility(View.GONE);
            }

            if (deviceInfo.isPanoramaSupported()) {
                viewportTraceSwitch.setChecked(deviceInfoResp.v1_viewport_trace == 2);
            }

            // Runs after the visibility choices above, so a device without image reverse support
            // loses both the reverse and H20 LDC rows whatever interface_version said.
            if (!deviceInfo.isImageReverseSupported()) {
                reverseLayout.setVisibility(View.GONE);
                ldcModeH20Layout.setVisibility(View.GONE);
            }

            if (!deviceInfo.isLdcAdjustSupported()) {
                ldcModeH20Layout.setVisibility(View.GONE);
            }

            // These four rows belong only to the isHtwo1 branch and are always hidden here.
            ldcModeLayout.setVisibility(View.GONE);
            infraredLayout.setVisibility(View.GONE);
            resolutionLayout.setVisibility(View.GONE);
            volumeSettingLayout.setVisibility(View.GONE);
        }

        // Motion tracking and person alarm share one device field: state 0 leaves both off, 1
        // turns on motion track, and any other value turns on person alarm, so at most one switch
        // is checked.
        if (deviceInfo.isMotionTrackSupported()) {
            motionTrackLayout.setVisibility(View.VISIBLE);
            if (deviceInfo.isHumanTrackSupported()) {
                alarmPersonLayout.setVisibility(View.VISIBLE);
            }
            AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfo = deviceInfoResp.pizInfo;
            if (ptzInfo != null) {
                if (ptzInfo.motionTrackState == 0) {
                    motionTrackSwitch.setChecked(false);
                    alarmPersonSwitch.setChecked(false);
                } else if (ptzInfo.motionTrackState == 1) {
                    motionTrackSwitch.setChecked(true);
                    alarmPersonSwitch.setChecked(false);
                } else {
                    motionTrackSwitch.setChecked(false);
                    alarmPersonSwitch.setChecked(true);
                }
            }
        } else {
            motionTrackLayout.setVisibility(View.GONE);
            alarmPersonLayout.setVisibility(View.GONE);
            // Without motion tracking the person alarm row can still appear alone, read from the
            // same pizInfo state.
            if (deviceInfo.isHumanTrackSupported()) {
                alarmPersonLayout.setVisibility(View.VISIBLE);
                AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfo = deviceInfoResp.pizInfo;
                if (ptzInfo != null) {
                    if (ptzInfo.motionTrackState == 0) {
                        motionTrackSwitch.setChecked(false);
                        alarmPersonSwitch.setChecked(false);
                    } else if (ptzInfo.motionTrackState == 1) {
                        motionTrackSwitch.setChecked(true);
                        alarmPersonSwitch.setChecked(false);
                    } else {
                        motionTrackSwitch.setChecked(false);
                        alarmPersonSwitch.setChecked(true);
                    }
                }
            }
        }

        // The cruise row only opens CruiseSettingActivity and holds no state here.
        if (deviceInfo.isMotionCruiseSupported()) {
            cruiseLayout.setVisibility(View.VISIBLE);
        } else {
            cruiseLayout.setVisibility(View.GONE);
        }
        // Encode type is shown only in the China region and when positive: 1 gives H.264 text, 2
        // gives H.265, and any other positive value shows the row with its previous text.
        if (deviceInfoResp.v1_encode_type > 0 && RegionManager.isChina()) {
            decodeTypeLayout.setVisibility(View.VISIBLE);
            encodeType = deviceInfoResp.v1_encode_type;
            if (encodeType == 1) {
                decodeTypeText.setText(R.string.cameraSetting_decode_h264);
            } else if (encodeType == 2) {
                decodeTypeText.setText(R.string.cameraSetting_decode_h265);
            }
        } else {
            decodeTypeLayout.setVisibility(View.GONE);
        }

        // The value indexes the array_light_switch resource in updateLightSwitchText, so it must
        // be within that array's bounds.
        switchLight = deviceInfoResp.switch_light;
        updateLightSwitchText(switchLight);
    }

    /**
     * Stores the mode for later resets, syncs the switch, and updates the infrared text only when
     * that row is visible, which is the isHtwo1 layout.
     */
    private void handleDayNightMode(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
        dayNightMode = deviceInfoResp.day_night_mode;
        updateDayNightSwitch(dayNightMode);
        AntsLog.d("CameraSettingBaseActivity", "handleDayNight = " + dayNightMode);
        if (infraredLayout.getVisibility() == View.VISIBLE) {
            updateDayNightText(dayNightMode);
        }
    }

    /**
     * Mode 2 unchecks the switch and every other value checks it, mirroring setDayNight, which
     * sends 1 for checked and 2 for unchecked.
     */
    private void updateDayNightSwitch(int nDayNight) {
        if (nDayNight == 2) {
            dayNightSwitch.setChecked(false);
        } else {
            dayNightSwitch.setChecked(true);
        }
        AntsLog.d("CameraSettingBaseActivity", "setDayNightSwitchState nDayNight=" + nDayNight);
    }

    /**
     * Fills the server tag and region code, then gets the current firmware version from the cache
     * or from the camera. With a version in hand it refreshes the version row and starts the cloud
     * check; on error only the row is refreshed, showing the failure text.
     */
    private void fetchVersionInfo() {
        // getFirmwareTag receives the cached device-info response, which is why onCreate calls
        // this only after that response is known.
        updateInfo.serverName = CommonUtils.getFirmwareTag(deviceInfo, camera.getCameraInfo().deviceInfo);
        updateInfo.protocol = CommonUtils.getRegionCode();
        if (!TextUtils.isEmpty(camera.getCameraInfo().firmwareVersion)) {
            updateInfo.currentVersion = camera.getCameraInfo().firmwareVersion;
            updateVersionView();
            checkNewestVersion();
        } else {
            showLoading(2);
            // dismissLoading(2) here is followed at once by showLoading(2) in checkNewestVersion,
            // so the same loading key covers both steps.
            camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String value) {
                    AntsLog.i("CameraSettingBaseActivity", "doGetCameraVersion-onResult:" + value);
                    dismissLoading(2);
                    updateInfo.currentVersion = value;
                    updateVersionView();
                    checkNewestVersion();
                }

                @Override
                public void onError(int code) {
                    AntsLog.i("CameraSettingBaseActivity", "doGetCameraVersion-onError:" + code);
                    dismissLoading(2);
                    updateVersionView();
                }
            });
        }

    }

    /**
     * 获取上一个版本的升级信息
     */
    private void fetchPreVersion() {
        // The returned string is stored for the upgrade screen's recovery option; an error leaves
        // preVersion unset and shows nothing.
        showLoading(4);
        AntsLog.i("CameraSettingBaseActivity", "getPreVersion IN:");

        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String value) {
                AntsLog.i("CameraSettingBaseActivity", "getPreVersion-onResult:" + value);
                updateInfo.preVersion = value;
                dismissLoading(4);
            }

            @Override
            public void onError(int code) {
                AntsLog.i("CameraSettingBaseActivity", "getPreVersion-onError =" + code);
                dismissLoading(4);
            }
        });
    }

    /**
     * Called after each version fetch. Besides the version text, it decides the mic row from the
     * firmware version and the cached mic_mode, and in China the reverse row. The version row's
     * click listener is attached only once a version string exists.
     */
    private void updateVersionView() {
        LabelLayout versionLayout = findView(R.id.llVersion);
        TextView su = versionLayout.getSubtitleView();
        versionLoaded = true;

        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp = camera.getCameraInfo().deviceInfo;

        // The mic row needs a cached response and a true result from
        // FirmwareCompat.needsFirmwareUpdate; mic_mode 101 shows the switch off, any other value
        // on.
        if (deviceInfoResp != null && FirmwareCompat.needsFirmwareUpdate(updateInfo.currentVersion, deviceInfoResp.mic_mode, deviceInfo)) {
            micVolumeLayout.setVisibility(View.VISIBLE);
            micVolumeSwitch.setChecked(deviceInfoResp.mic_mode == 101 ? false : true);
        } else {
            micVolumeLayout.setVisibility(View.GONE);
        }

        // An empty version clears versionLoaded, so a later click retries the fetch.
        if (TextUtils.isEmpty(updateInfo.currentVersion)) {
            versionLoaded = false;
            // For a V1 device reporting hardware_version 0, the subtitle is left blank instead of
            // showing the failure text.
            if (deviceInfo.isV1() && null != deviceInfoResp && deviceInfoResp.hardware_version == 0) {
                su.setText("");
            } else {
                su.setText(R.string.update_failed_getNewVersion);
            }
        } else {
            versionLayout.setOnClickListener(this);
            su.setText(getString(R.string.camera_add_hint72) + ":" + updateInfo.currentVersion);
            if (RegionManager.isChina()) {
                // String.compareTo is lexicographic, character by character, not numeric; "1.10"
                // sorts before "1.8" because '1' < '8'.
                if (deviceInfo.isImageReverseSupported() || updateInfo.currentVersion.compareTo("1.8.5.1I_201506291725") > 0) {
                    reverseLayout.setVisibility(View.VISIBLE);
                } else {
                    reverseLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the cloud API, chosen by isMj1Supported, whether newer firmware exists for this device
     * and version. Only a success code with non-null data copies the result into updateInfo; both
     * paths then redraw the hint.
     */
    private void checkNewestVersion() {
        showLoading(2);
        CloudApi api = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
        api.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName, updateInfo.protocol,
                deviceInfo.uid, updateInfo.currentVersion,
                new Callback2<DeviceUpdateInfo>() {
                    @Override
                    public void onSuccess(int code, DeviceUpdateInfo data) {
                        dismissLoading(2);
                        AntsLog.d("CameraSettingBaseActivity", "getNewestVersion-onSuccess:" + code);
                        if (code == Response.getSuccessCode() && data != null) {
                            newVersionFound = true;
                            updateInfo.needUpdate = data.needUpdate;
                            updateInfo.newVersion = data.newVersion;
                            updateInfo.downloadPath = data.downloadPath;
                            updateInfo.multiMessage = data.multiMessage;
                            updateInfo.newMessage = data.newMessage;
                            updateInfo.forceUpdate = data.forceUpdate;
                        }
                        updateNewVersionHint();
                    }

                    @Override
                    public void onFailure(int code, Bundle args) {
                        dismissLoading(2);
                        AntsLog.d("CameraSettingBaseActivity", "getNewestVersion-onFailure:" + code);
                        updateNewVersionHint();
                    }
                });
    }


    /**
     * Shows a new-version badge, an up-to-date text, or the failure text. Failure clears
     * versionLoaded, so tapping the row retries the whole version fetch rather than opening the
     * upgrade screen.
     */
    private void updateNewVersionHint() {
        AntsLog.d("CameraSettingBaseActivity", "handleNewVersion " + updateInfo);
        TextView noticeView = (TextView) ((LabelLayout) findView(R.id.llVersion)).getDescriptionView();
        versionLoaded = true;
        if (newVersionFound) {
            if (updateInfo.needUpdate) {
                noticeView.setText("");
                noticeView.setBackgroundResource(R.drawable.ic_version_new);
            } else {
                noticeView.setText(R.string.update_version_hint_latestAlready);
            }
        } else {
            noticeView.setText(R.string.update_failed_getNewVersion);
            versionLoaded = false;
        }
    }

    /**
     * Values 1, 2 and 3 map to the three resolution labels; any other value is stored in
     * resolutionId but leaves the text unchanged.
     */
    private void updateResolution(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
        resolutionId = deviceInfoResp.v2_hd_resolution;
        if (resolutionId == 1) {
            resolutionText.setText(R.string.resolution_high_title);
        } else if (resolutionId == 2) {
            resolutionText.setText(R.string.resolution_super_title);
        } else if (resolutionId == 3) {
            resolutionText.setText(R.string.resolution_super1080_title);
        }
    }

    /**
     * Opens the talk mode picker preselected with 1 for conversation mode and 0 otherwise. A
     * selection is saved to the local database before the device is told, and an audio mode of 2
     * is sent for conversation or 1 for talkback.
     */
    private void showTalkModeDialog() {
        TalkModeDialogFragment.newInstance(
                deviceInfo.conversationMode ? 1 : 0,
                camera,
                deviceInfo,
                new TalkModeDialogFragment.ModeChangeListener() {
                    @Override
                    public void onModeSelected(boolean isConversation) {
                        AntsLog.e("czc", "onDialogOkBtnClick---isConversation=" + isConversation);
                        deviceInfo.conversationMode = isConversation;
                        AppDataBase.getDatabase(getBaseContext()).saveDeviceInfo(deviceInfo);

                        int audioMode;
                        if (deviceInfo.conversationMode) {
                            audioModeText.setText(R.string.cameraSetting_basic_audioMode_phone);
                            audioMode = 2;
                        } else {
                            audioModeText.setText(R.string.cameraSetting_basic_audioMode_talkback);
                            audioMode = 1;
                        }
                        camera.getCommandHelper().setAudioMode(audioMode);
                        StatisticHelper.reportCallModeSwitch(CameraSettingBaseActivity.this, deviceInfo.conversationMode);
                    }

                    @Override
                    public void onChargeRequired() {
                        // The battery hint's two buttons do nothing; the dialog only informs.
                        showBatteryHint();
                    }
                }, true).show(getSupportFragmentManager());
    }

    /**
     * The lambda parameter encodeType hides the field of the same name, so the reply writes the
     * field through CameraSettingBaseActivity.this. The field and label follow the device's reply,
     * not the chosen value; an error leaves both as before.
     */
    private void showEncodeTypeDialog() {
        DecodeTypeDialogFragment.newInstance(
                encodeType,
                encodeType -> {
                    showLoading();
                    camera.getCommandHelper().setEncodeType(encodeType, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                            dismissLoading();
                            if (value.v1_encode_type == 1) {
                                decodeTypeText.setText(R.string.cameraSetting_decode_h264);
                            } else if (value.v1_encode_type == 2) {
                                decodeTypeText.setText(R.string.cameraSetting_decode_h265);
                            }
                            CameraSettingBaseActivity.this.encodeType = value.v1_encode_type;
                        }

                        @Override
                        public void onError(int code) {
                            dismissLoading();
                        }
                    });
                }, true).show(getSupportFragmentManager());
    }

    private void showBatteryHint() {
        getHelper().showMessageDialog(R.string.cameraSetting_basic_audio_hint_battery, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {

            }
        });
    }

    /**
     * Request codes match the screens started from onClick and openLightSwitchPage: 10005 light
     * switch, 2006 time zone, 2008 resolution, 2009 infrared. Only RESULT_OK results are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10005 && resultCode == RESULT_OK) {
            // -1 means the extra was absent. Otherwise the label updates at once and is then
            // overwritten by the switch_light value in the device's reply.
            int SwitchLight = data.getIntExtra("LightSwitch", -1);
            if (SwitchLight != -1) {
                updateLightSwitchText(SwitchLight);
                showLoading();
                camera.getCommandHelper().setSwitchLight(SwitchLight,
                        new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                            @Override
                            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                                dismissLoading();
                                switchLight = resp.switch_light;
                                updateLightSwitchText(switchLight);
                            }

                            @Override
                            public void onError(int it) {
                                dismissLoading();
                            }
                        });
            }
            // The light duration is sent on every OK result from this screen, whether or not a
            // light switch value came back; a missing "result" extra sends 0.
            int result = data.getIntExtra("result", 0);
            AntsLog.e("===", "= setWhiteLight(result) =" + result);
            setWhiteLight(result);

        } else if (requestCode == 2006 && resultCode == RESULT_OK) {
            // Without the server record from onCreate the picked zone is dropped, since the update
            // needs that record to send back.
            if (timeZoneInfo != null) {
                showLoading();

                String deviceTimeZoneId = data.getStringExtra("TimeZoneID");
                String deviceTimeZoneOffset = data.getStringExtra("TimeZoneOffset");
                String deviceTimeZoneName = data.getStringExtra("TimeZoneName");
                timeZoneInfo.timezone = deviceTimeZoneId;
                timeZoneInfo.deviceId = deviceInfo.did;

                DeviceManager.getInstance().setDeviceInfo(timeZoneInfo)
                        .doOnNext(object -> {
                            timeZoneText.setText(deviceTimeZoneOffset + "," + deviceTimeZoneName);
                            deviceInfo.timezone = deviceTimeZoneId;
                            Schedulers.io().scheduleDirect(() -> {
                                DeviceManager.getInstance().queueSyncDevice(deviceUid);
                                AppDataBase.getDatabase(AntsApplication.getAppContext()).updateDeviceTimeZone(deviceInfo.uid, deviceInfo.timezone);
                            });
                        })
                        .as(AutoDispose.autoDisposable(getScopeProvider()))
                        .subscribe(new SafeObserver<JSONObject>() {
                            @Override
                            public void onSafeFailure(OkHttpException e) {
                                dismissLoading();
                                getHelper().showToast(R.string.timezone_setting_failure);
                            }

                            @Override
                            public void onSafeResponse(JSONObject jsonObject) {
                                dismissLoading();
                                getHelper().showToast(R.string.timezone_setting_success);
                            }
                        });

                // This device sync trigger is sent when the server request starts, without waiting
                // for its reply.
                camera.getCommandHelper().triggerDeviceSyncInfoFromServer(1, null);
            }
        } else if (requestCode == 2008 && resultCode == RESULT_OK) {
            // -1 means no resolution came back; the label is redrawn from the device's reply, not
            // from the picked value.
            int resolutionID = data.getIntExtra("ResolutionID", -1);
            if (resolutionID != -1) {
                StatisticHelper.reportHDSettingResult(this, resolutionID);
                showLoading();
                camera.getCommandHelper().setResolutionHigh(resolutionID, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                        dismissLoading();
                        updateResolution(resp);
                    }

                    @Override
                    public void onError(int code) {
                        dismissLoading();
                    }
                });
            }
        } else if (requestCode == 2009 && resultCode == RESULT_OK) {
            // The infrared result only updates the label and reports positive values; no command
            // is sent from here.
            int infraredPosition = data.getIntExtra("InfraredID", -1);
            updateDayNightText(infraredPosition);
            if (infraredPosition > 0) {
                StatisticHelper.reportResultEvent(this, "IRLightSettingResult", infraredPosition);
            }
        }
    }

    /**
     * Modes 1, 2 and 3 show auto, off and on; any other value leaves the text unchanged.
     */
    private void updateDayNightText(int infraredMode) {
        TextView descriptionView = infraredLayout.getDescriptionView();
        switch (infraredMode) {
            case 1:
                descriptionView.setText(getString(R.string.system_auto));
                break;
            case 2:
                descriptionView.setText(getString(R.string.system_off));
                break;
            case 3:
                descriptionView.setText(getString(R.string.system_on));
                break;
        }
    }

    private void updateLightSwitchText(int lightSwitch) {
        String[] switchs = getResources().getStringArray(R.array.array_light_switch);
        lightSwitchLayout.getSubtitleView().setText(switchs[lightSwitch]);
    }

    @Override
    public void onClick(View view) {
        // The activity's own launching intent is reused, so every screen started below receives
        // its extras, including "uid", and extras added here stay on it for later launches.
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.llLight:
                // Toggle rows pass the intended new state to the handler, then flip the switch.
                // The reverse row flips first and passes the result. The mic and tracking rows
                // leave the switch for their command reply to set.
                onSwitchChanged(lightSwitch, !lightSwitch.isChecked());
                lightSwitch.setChecked(!lightSwitch.isChecked());
                break;
            case R.id.llVersion:
                // The silent-upgrade flag is copied from the cached response just before launch,
                // so the upgrade screen gets the latest cached value.
                if (versionLoaded) {
                    if (camera != null && camera.getCameraInfo().deviceInfo != null) {
                        updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                    }
                    intent.setClass(this, CameraUpgradeActivity.class);
                    intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                    startActivity(intent);
                } else {
                    fetchVersionInfo();
                }
                break;
            case R.id.llResolution:
                intent.setClass(this, CameraResolutionActivity.class);
                intent.putExtra("ResolutionID", resolutionId);
                startActivityForResult(intent, 2008);
                break;
            case R.id.llTimeZone:
                intent.setClass(this, CameraTimeZoneActivity.class);
                startActivityForResult(intent, 2006);
                break;
            case R.id.llNightVisionH21:
                intent.setClass(this, CameraInfraredSettingActivity.class);
                startActivityForResult(intent, 2009);
                break;
            case R.id.llNightVisionH18:
                onSwitchChanged(dayNightSwitch, !dayNightSwitch.isChecked());
                dayNightSwitch.setChecked(!dayNightSwitch.isChecked());
                break;
            case R.id.llReverse:
                reverseSwitch.setChecked(!reverseSwitch.isChecked());
                onSwitchChanged(reverseSwitch, reverseSwitch.isChecked());
                break;
            case R.id.llLdcMode:
                onSwitchChanged(ldcModeSwitch, !ldcModeSwitch.isChecked());
                ldcModeSwitch.setChecked(!ldcModeSwitch.isChecked());
                break;
            case R.id.llLdcModeH20:
                intent.setClass(this, CameraLdcPercentActivity.class);
                startActivity(intent);
                break;
            case R.id.llMicVolume:
                onSwitchChanged(micVolumeSwitch, !micVolumeSwitch.isChecked());
                StatisticHelper.reportMicrophone(this, deviceInfo.deviceModel, micVolumeSwitch.isChecked());
                break;
            case R.id.llVolumeSetting:
                intent.setClass(this, CameraVolumeSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.llTalkMode:
                showTalkModeDialog();
                break;
            case R.id.llDecodeType:
                showEncodeTypeDialog();
                break;
            case R.id.llLightSwitch:
                openLightSwitchPage();
                break;
            case R.id.llViewportTrace:
                onSwitchChanged(viewportTraceSwitch, !viewportTraceSwitch.isChecked());
                viewportTraceSwitch.setChecked(!viewportTraceSwitch.isChecked());
                break;
            case R.id.llCruiseSetting:
                intent.setClass(this, CruiseSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.llMotionTrack:
                onSwitchChanged(motionTrackSwitch, !motionTrackSwitch.isChecked());
                break;
            case R.id.llAlarmPerson:
                onSwitchChanged(alarmPersonSwitch, !alarmPersonSwitch.isChecked());
                break;
            case R.id.llTemperatureUnit: {
                onSwitchChanged(temperatureUnitSwitch, !temperatureUnitSwitch.isChecked());
                temperatureUnitSwitch.setChecked(!temperatureUnitSwitch.isChecked());
                break;
            }
        }
    }

    private void openLightSwitchPage() {
        AntsLog.e("===", "getWhiteLight");

        showLoading();
        camera.getCommandHelper().getLightTimeLength(new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer value) {
                dismissLoading();
                AntsLog.e("===", "=setLightTimeLength=onResult=" + value);
                Intent intent = new Intent(CameraSettingBaseActivity.this, CameraLightSwitchActivity.class);
                intent.putExtra("result", value);
                intent.putExtra("LightSwitch", switchLight);
                startActivityForResult(intent, 10005);
            }

            @Override
            public void onError(int code) {
                dismissLoading();
                AntsLog.e("===", "=setLightTimeLength=onError=" + code);
            }
        });
    }

    /**
     * Dispatches by switch identity. Each branch turns the checked state into the device's value,
     * for example mic 100 or 101, day/night 1 or 2, viewport trace 2 or 1, and motion state 0, 1
     * or 2. The temperature unit branch only writes preferences.
     */
    @Override
    public void onSwitchChanged(zjSwitch switchView, boolean isChecked) {
        if (switchView == lightSwitch) {
            // The reply is only logged; the switch keeps the state set by the user.
            camera.getCommandHelper().doOpenOrCloseLight(isChecked, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {

                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                    AntsLog.d("CameraSettingBaseActivity", "onSwitchChanged sMsgAVIoctrlDeviceInfoResp.close_light  = " + resp.close_light);
                }

                @Override
                public void onError(int code) {
                    AntsLog.d("CameraSettingBaseActivity", "onSwitchChanged: onError   i = " + code);
                }
            });
            StatisticHelper.reportLightOnOff(this, isChecked);
        } else if (switchView == ldcModeSwitch) {
            camera.getCommandHelper().setLdcMode(isChecked ? 1 : 0, null);
            StatisticHelper.reportOnOffEvent(CameraSettingBaseActivity.this, "DistortionSettingResult", isChecked);
        } else if (switchView == reverseSwitch) {
            // On isHtwo1 devices a reverse change needs confirmation in a dialog and a restart;
            // other devices get the command directly with no reply handler.
            if (deviceInfo.isHtwo1()) {
                showImageRolloverDialog();
            } else {
                camera.getCommandHelper().setReverse(isChecked, null);
            }
            StatisticHelper.reportCameraReverse(this, isChecked);
        } else if (switchView == micVolumeSwitch) {
            showLoading();
            camera.getCommandHelper().setMicVolume(isChecked ? 100 : 101, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                    dismissLoading();
                    micVolumeSwitch.setChecked(value.mic_mode == 101 ? false : true);
                }

                @Override
                public void onError(int code) {
                    dismissLoading();
                }
            });
        } else if (switchView == dayNightSwitch) {
            // The switch goes back to the last mode the device reported and moves only when the
            // reply passes through handleDayNightMode; an error leaves it at the old state.
            updateDayNightSwitch(dayNightMode);
            showLoading();
            camera.getCommandHelper().setDayNight(isChecked ? 1 : 2, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                    dismissLoading();
                    handleDayNightMode(value);
                }

                @Override
                public void onError(int code) {
                    dismissLoading();
                }
            });
            StatisticHelper.reportCameraNightVersion(this, isChecked);
        } else if (switchView == viewportTraceSwitch) {
            showLoading();
            camera.getCommandHelper().setViewportTrace(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                    dismissLoading();
                    AntsLog.d("CameraSettingBaseActivity", " setViewportTrace: " + value.v1_viewport_trace);
                }

                @Override
                public void onError(int code) {
                    dismissLoading();
                }
            });
        } else if (switchView == motionTrackSwitch) {
            // Motion track and person alarm exclude each other: turning one on sends its state and
            // unchecks the other, and turning either off sends 0.
            setMotionTrack(switchView, isChecked, isChecked ? 1 : 0);
            if (isChecked) alarmPersonSwitch.setChecked(false);
        } else if (switchView == alarmPersonSwitch) {
            setMotionTrack(switchView, isChecked, isChecked ? 2 : 0);
            if (isChecked) motionTrackSwitch.setChecked(false);
        } else if (switchView == temperatureUnitSwitch) {
            // A checked switch stores 1 and an unchecked one 0, under the device key and, once a
            // baby is known, also under babyId + "_TEMP_UNIT".
            if (isChecked) {
                PreferenceManager.getInstance().putInt(deviceInfo.uid + "_TEMP_UNIT", 1);
                if (babyId != BabyInfo.getBABYID_NOTSET()) {
                    PreferenceManager.getInstance().putInt(babyId + "_TEMP_UNIT", 1);
                }

            } else {
                PreferenceManager.getInstance().putInt(deviceInfo.uid + "_TEMP_UNIT", 0);
                if (babyId != BabyInfo.getBABYID_NOTSET()) {
                    PreferenceManager.getInstance().putInt(babyId + "_TEMP_UNIT", 0);
                }
            }
            updateTemperatureUnit();
        }
    }

    /**
     * Sends one motion track state, 0, 1 or 2, and redraws both switches from it on success.
     */
    private void setMotionTrack(zjSwitch s, boolean isChecked, int state) {

        // While the cached response reports a non-zero v1_lapse_left_time, turning tracking on is
        // refused. The dialog's button sets the switch back and nothing is sent.
        if ((isChecked && (camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.v1_lapse_left_time != 0))) {
            getHelper().showSingleButtonDialog(R.string.timelapse_hint_openLater, R.string.system_got, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    s.setChecked(!isChecked);
                }
            });
            return;
        }

        showLoading();
        camera.getCommandHelper().setMotionTrackState(state, new CameraCommandHelper.OnCommandResponse<byte[]>() {
            @Override
            public void onResult(byte[] value) {
                // The cached device info is updated so later reads match the accepted state. It is
                // skipped when pizInfo is absent from the cache.
                if (camera.getCameraInfo().deviceInfo.pizInfo != null) {
                    camera.getCameraInfo().deviceInfo.pizInfo.motionTrackState = (byte) state;
                }
                // Uses the requested state, not the byte reply, with the same 0/1/other mapping as
                // handleDeviceInfo.
                if (state == 0) {
                    motionTrackSwitch.setChecked(false);
                    alarmPersonSwitch.setChecked(false);
                } else if (state == 1) {
                    motionTrackSwitch.setChecked(true);
                    alarmPersonSwitch.setChecked(false);
                } else {
                    motionTrackSwitch.setChecked(false);
                    alarmPersonSwitch.setChecked(true);
                }
                dismissLoading();
            }

            @Override
            public void onError(int code) {
                dismissLoading();
            }
        });
    }

    /**
     * The hint is chosen from the switch's current state, which onClick has already flipped to the
     * requested value. Cancel flips it back; OK sends it and, on success, restarts MainActivity.
     */
    private void showImageRolloverDialog() {
        final int hintResourceId = reverseSwitch.isChecked() ? R.string.cameraSetting_basic_imageRollover_hint_on : R.string.cameraSetting_basic_imageRollover_hint_off;
        getHelper().showTwoButtonDialog(hintResourceId, R.string.cancel, R.string.ok, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                reverseSwitch.setChecked(!reverseSwitch.isChecked());
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                reverseSwitch.setChecked(reverseSwitch.isChecked());
                showLoading();
                camera.getCommandHelper().setReverse(reverseSwitch.isChecked(), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp value) {
                        dismissLoading();
                        restartMainActivity();
                    }

                    @Override
                    public void onError(int it) {
                        dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Sends the light duration chosen in the light switch screen; the reply is only logged.
     */
    private void setWhiteLight(int length) {
        showLoading();
        AntsLog.e("===", "=setWhiteLight==" + length);
        camera.getCommandHelper().setLightTimeLength(length, new CameraCommandHelper.OnCommandResponse<Integer>() {
            @Override
            public void onResult(Integer value) {
                dismissLoading();
                AntsLog.e("===", "=setLightTimeLength==" + value);
            }

            @Override
            public void onError(int code) {
                dismissLoading();
                AntsLog.e("===", "=setLightTimeLength=onError=" + code);
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes the
     * activities above it, and this screen is also finished.
     */
    private void restartMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }

    /**
     * Redraws the unit label from the device preference, default 1. Value 0 uses the first label,
     * 1 the second, and any other stored value gives an empty label.
     */
    private void updateTemperatureUnit() {
        int temperatureUnitType = PreferenceManager.getInstance().getInt(deviceInfo.uid + "_TEMP_UNIT", 1);
        AntsLog.d("CameraSettingBaseActivity", "updateTemperatureUnit : type = " + temperatureUnitType);
        String descriptionText = "";
        if (temperatureUnitType == 0) {
            descriptionText = getResources().getString(R.string.baby_camerasetting_temperatureunit_adjust_value1);
        } else if (temperatureUnitType == 1) {
            descriptionText = getResources().getString(R.string.baby_camerasetting_temperatureunit_adjust_value2);
        }

        TextView descriptionView = temperatureUnitLayout.getDescriptionView();
        descriptionView.setText(descriptionText);
    }

    /**
     * Looks up the baby linked to this device for the current user. Once found, it copies the
     * device's current unit preference, default 1, to the baby key, so both keys agree from then
     * on.
     */
    private void syncBabyTemperatureUnit() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        new BabyInfoManager(userInfo.getUserName())
                .getBabyInfoByDeviceId(deviceUid)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<BabyInfo>() {
                    @Override
                    public void accept(BabyInfo babyInfo) throws Exception {
                        // A null result keeps babyId at the not-set sentinel, so later switch
                        // changes skip the baby key.
                        babyId = babyInfo == null ? BabyInfo.getBABYID_NOTSET() : babyInfo.getBabyId();
                        if (babyId != BabyInfo.getBABYID_NOTSET()) {
                            PreferenceManager.getInstance().putInt(babyId + "_TEMP_UNIT",
                                    PreferenceManager.getInstance().getInt(deviceInfo.uid + "_TEMP_UNIT", 1));
                        }
                    }
                });
    }

    /**
     * Asks for the device's did map only when the cached device has no did; the subscription ends
     * with the screen's lifecycle scope.
     */
    private void fetchDeviceExtra() {
        if (deviceInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(deviceInfo.did)) {
            DeviceManager.getInstance().getDeviceDidMap(deviceInfo.uid)
                    .as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new Consumer<HashMap<String, String>>() {
                        @Override
                        public void accept(HashMap<String, String> map) throws Exception {
                        }
                    });
        }
    }
}
