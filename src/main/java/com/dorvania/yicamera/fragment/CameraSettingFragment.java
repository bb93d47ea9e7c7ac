/*
 * Settings screen for a single camera, chosen by the "uid" argument. onViewCreated resolves that
 * uid to a DeviceInfo, connects the camera, and for an online device wires every row and starts
 * the server loads: alert switch, PIN state, push flags, offline notification and server device
 * record. refreshSettings runs on resume and when the fragment is shown again; it pulls live state
 * over the camera command channel through refreshDeviceInfo and applyDeviceInfo, and pulls cloud
 * state through loadCloudInfo. Row taps go through onClick, which either opens a sub-screen (often
 * for a result) or forwards to onSwitchChanged. onSwitchChanged sends the change and sets switches
 * again from the callbacks. onActivityResult applies what each sub-screen returns. The fields
 * deviceInfo, camera, cameraAvailable, serverDeviceInfo and alertSwitchInfo are shared by these
 * paths and must be set in onViewCreated before any refresh runs.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.connection.SwitchWifiActivity;
import com.dorvania.yicamera.activity.camera.setting.BabyCamAlarmSetting;
import com.dorvania.yicamera.activity.camera.setting.CameraChangeNameActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraIntelligentGestureActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkInfoActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkMonitoringActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraPowerManageActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSDCardSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSchedulePowerActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingBaseActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSmartInteractionActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraVideoBackupActivity;
import com.dorvania.yicamera.activity.camera.setting.EchoShowActivity;
import com.dorvania.yicamera.activity.camera.setting.OnvifSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmWeixinPublicActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraRecoedDurationActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareActivity;
import com.dorvania.yicamera.activity.face.FaceAllActivity;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.FingerprintHelper;
import com.dorvania.yicamera.base.NotificationManager2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.YiHttpManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.RegionUrlSuffix;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.http.Response;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.http.RetrofitUtil;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.model.Options;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarFragment;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.cloud.newCloud.activity.CloudMyActivity;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Acts as the listener for its own switches and for row clicks. For a switch row, a tap on the row
 * is turned into onSwitchChanged with the inverted state, so the row behaves as if the switch
 * itself had been flipped.
 */
public class CameraSettingFragment extends SimpleBarFragment implements zjSwitch.OnSwitchChangedListener, View.OnClickListener {
    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_camera_setting;
    }

    /**
     * Looked up from DeviceManager by uid in onViewCreated and fetched again after the SD card
     * screen returns OK. This class also writes isStandbyFlag, signalLevel and isLiveOn on it.
     */
    private DeviceInfo deviceInfo;
    private String cameraUid;
    private LabelLayout cameraShareLayout;
    /**
     * Starts true. setOfflineState stores the opposite of lostConnect here. While it is false,
     * applyDeviceInfo ignores responses, and a failed device-info request runs the connection
     * timeout task at once.
     */
    private boolean cameraAvailable = true;
    private zjSwitch pincodeSwitch;
    private zjSwitch fingerprintSwitch;
    /**
     * Used to decide whether the fingerprint row is offered after a PIN is found, set or reset.
     */
    private FingerprintHelper fingerprintHelper;
    private View pincodeSettingView;
    private LabelLayout pincodeFingerprintLayout;

    /**
     * Read from the hosting activity's intent. When true, onViewCreated asks for the PIN before
     * the rows are built.
     */
    private boolean needPinCode;
    /**
     * SD sizes and the safe-removal flag come from the last applied device-info response and are
     * only forwarded to the SD card screen.
     */
    private int sdTotalSize;
    private int sdFreeSize;
    private boolean sdUnmountSupport;

    private TextView cameraNameView;
    private LabelLayout motionDetectLayout;
    private zjSwitch motionDetectSwitch;
    private zjSwitch cameraOnSwitch;
    private LabelLayout alarmSettingLayout;
    private LabelLayout switchWifiLayout;
    private LabelLayout networkInfoLayout;
    private LabelLayout networkMonitorLayout;
    private LabelLayout onvifLayout;
    private LabelLayout sdCardSettingLayout;
    private LabelLayout videoBackupLayout;
    private LabelLayout videoLengthLayout;
    private TextView videoLengthView;
    private TextView cloudStatusView;
    private LabelLayout weixinLayout;
    private AntsCamera camera;
    private zjSwitch weixinSwitch;
    private zjSwitch appNotifySwitch;
    private zjSwitch offlineNotifySwitch;
    private LabelLayout offlineNotifyLayout;
    private LabelLayout appNotifyLayout;
    private LinearLayout interactionLayout;
    /**
     * Built when the fragment object is constructed. Its only use here is to send the profile-jump
     * request in requestWeixinQrCode.
     */
    private IWXAPI wxApi = WXAPIFactory.createWXAPI(AntsApplication.getInstance3(), "YOUR_WECHAT_APP_ID", true);
    /**
     * Set only when the QR request was handed off. refreshSettings clears it and reloads the bind
     * state once, after a delay.
     */
    private boolean weixinQrPending;
    /**
     * Taken from "bind_openid" in loadWeixinBindState. It decides whether switching Weixin push on
     * opens the follow flow or just sets the push flag.
     */
    private boolean weixinBound;
    /**
     * Holds the user name, not a token. It is passed as the first argument of every weixinApi
     * call.
     */
    private String accessToken;
    private UserApi weixinApi;
    /**
     * Stays null until loadServerDeviceInfo gets a record with videoRecord. That only happens for
     * the four models that show the video length row. While null, the duration screen opens with 6
     * and saveVideoLength does nothing.
     */
    private ServerDeviceInfo serverDeviceInfo;
    /**
     * Set in onAttach only when the activity implements PhotoViewController. onResume then
     * refreshes only while its current index is 4.
     */
    private PhotoViewController parentStateProvider;
    private LinearLayout babyDeviceLayout;
    private LabelLayout deviceLightLayout, deviceVolumeLayout, alarmVideoLayout, timingPowerLayout, weixinPublicLayout;
    private zjSwitch alarmVideoSwitch;
    /**
     * Its flag comes from preferences in onViewCreated. A successful loadAlertSwitch replaces the
     * whole object with the server's. The alarm video switch writes mode, and saveAlertSwitch
     * sends the object as it stands.
     */
    private AlertSwitchInfo alertSwitchInfo = new AlertSwitchInfo();
    private zjSwitch encodeTypeSwitch,highResolutionSwitch;
    private LabelLayout echoShowLayout;
    private View sdCardLayoutView;
    private LabelLayout cameraSettingLayout, myCloudLayout;
    private View unlockView;
    private View alarmLayout;
    /**
     * Both start at 50. They are overwritten by getBabyDeviceInfo and by saving in the slider
     * dialog, and are used as the dialog's starting position.
     */
    private int babyVolume = 50, babyLight = 50;

    /**
     * The uid goes into the arguments under "uid", which is the key onViewCreated reads back.
     */
    public static CameraSettingFragment newInstance(String uid) {
        CameraSettingFragment fragment = new CameraSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleResId(R.string.system_settings);
        // Without arguments, cameraUid and deviceInfo stay unset for everything below.
        if (getArguments() != null) {
            cameraUid = getArguments().getString("uid");
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(cameraUid);
            // An unknown uid ends the activity before any view is wired. onResume checks for a
            // null deviceInfo so it does nothing in that case.
            if (deviceInfo == null) {
                getActivity().finish();
                return;
            }
        }
        fingerprintHelper = new FingerprintHelper(getContext());
        // The camera object comes from the shared proxy for this device, and connect is requested
        // before any command helper call below.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        needPinCode = getActivity().getIntent().getBooleanExtra("is_need_pin_code", false);
        // checkPincode posts its work to the UI thread, so the rest of setup still runs. A PIN
        // screen that does not return OK (request 1001) finishes the activity.
        if (needPinCode) {
            checkPincode();
        }

        // These two containers are only toggled later: alarmLayout by applyDeviceInfo,
        // sdCardLayoutView by updateSettingsLayout.
        alarmLayout = view.findViewById(R.id.llAlarmLayout);
        sdCardLayoutView = view.findViewById(R.id.llSDCardLayout);

        LabelLayout cameraNameLayout = findView(R.id.llCameraName);
        cameraNameLayout.setOnClickListener(this);
        cameraNameView = (TextView) cameraNameLayout.getDescriptionView();
        // Caps the name label at 10 ems so a long nickname does not push the row's other content
        // aside.
        cameraNameView.setMaxEms(10);
        cameraNameView.setText(deviceInfo.nickName);

        switchWifiLayout = findView(R.id.llNetworkSwitchWifi);
        switchWifiLayout.setOnClickListener(this);

        cameraShareLayout = findView(R.id.llCameraShare);
        //分享
        cameraShareLayout.setVisibility(!deviceInfo.isW10() && deviceInfo.shareStatus == 0 ? View.VISIBLE : View.GONE);
        cameraShareLayout.setOnClickListener(this);

        //unbind
        findView(R.id.btnCameraRemove).setOnClickListener(this);
        myCloudLayout = findView(R.id.myCloud);
        myCloudLayout.setOnClickListener(this);
        cloudStatusView = (TextView) myCloudLayout.getDescriptionView();
        // For an offline device, only the name, Wi-Fi, share, remove and cloud rows are wired.
        // Every field assigned in the else-branch stays null, which is why refreshSettings returns
        // early for such devices.
        if (!deviceInfo.isOnline) {
            setOfflineState(true);
        } else {
            LabelLayout powerLayout = findView(R.id.llCameraOn);
            cameraOnSwitch = (zjSwitch) powerLayout.getIndicatorView();
            cameraOnSwitch.setOnSwitchChangedListener(this);
            powerLayout.setOnClickListener(this);
            // Devices with their own power supply never show the camera on/off row. For all others
            // the row is shown, and setOfflineState may hide it again.
            if (deviceInfo.hasPowerSupply()) {
                powerLayout.setVisibility(View.GONE);
            } else {
                powerLayout.setVisibility(View.VISIBLE);
            }

            // Encode type and high resolution each send a value of 2 when on and 1 when off. Their
            // rows also flip the switch themselves in onClick.
            LabelLayout encodeTypeLayout = findView(R.id.llEncodeType);
            encodeTypeSwitch = (zjSwitch) encodeTypeLayout.getIndicatorView();
            encodeTypeSwitch.setOnSwitchChangedListener(this);
            encodeTypeLayout.setOnClickListener(this);

            LabelLayout highResolutionLayout = findView(R.id.llHighResolution);
            highResolutionSwitch = (zjSwitch) highResolutionLayout.getIndicatorView();
            highResolutionSwitch.setOnSwitchChangedListener(this);
            highResolutionLayout.setOnClickListener(this);

            motionDetectLayout = findView(R.id.llMotionDetect);
            motionDetectSwitch = (zjSwitch) motionDetectLayout.getIndicatorView();
            motionDetectSwitch.setOnSwitchChangedListener(this);
            motionDetectLayout.setOnClickListener(this);

            alarmSettingLayout = findView(R.id.llAlarmSetting);
            alarmSettingLayout.setOnClickListener(this);

            echoShowLayout = findView(R.id.llEchoShow);
            echoShowLayout.setOnClickListener(this);

            onvifLayout = findView(R.id.llOnvif);
            onvifLayout.setOnClickListener(this);

            // The Echo Show row is made visible only when the device supports it; ONVIF follows
            // RegionFlags.isLegacy the same way.
            if (deviceInfo.isEchoShowSupported()) {
                echoShowLayout.setVisibility(View.VISIBLE);
            }
            if (RegionFlags.isLegacy) {
                onvifLayout.setVisibility(View.VISIBLE);
            }
            // The preference key is the uid plus the region-suffixed "ALARM_FLAG", with "1" as the
            // default. A successful loadAlertSwitch later replaces the whole object.
            alertSwitchInfo.flag = PreferenceManager.getInstance().getStringWithDefault(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), "1");
            alarmVideoLayout = findView(R.id.llAlarmVideo);
            alarmVideoLayout.setOnClickListener(this);

            alarmVideoSwitch = (zjSwitch) alarmVideoLayout.getIndicatorView();
            alarmVideoSwitch.setOnSwitchChangedListener(this);


            offlineNotifyLayout = findView(R.id.llDevOfflineNotify);
            offlineNotifyLayout.setOnClickListener(this);
            offlineNotifySwitch = (zjSwitch) offlineNotifyLayout.getIndicatorView();
            offlineNotifySwitch.setOnSwitchChangedListener(this);

            // Offline notification is a China-region feature: the row is only made visible there,
            // and its state is only loaded there.
            if (RegionManager.isChina()) {
                offlineNotifyLayout.setVisibility(View.VISIBLE);
            }

            appNotifyLayout = findView(R.id.llAPPNotify);
            appNotifyLayout.setOnClickListener(this);

            appNotifySwitch = (zjSwitch) appNotifyLayout.getIndicatorView();
            appNotifySwitch.setOnSwitchChangedListener(this);

            weixinLayout = findView(R.id.llWeixin);
            weixinSwitch = (zjSwitch) weixinLayout.getIndicatorView();
            weixinSwitch.setOnSwitchChangedListener(this);
            weixinPublicLayout = findView(R.id.llWeixinPublic);
            weixinPublicLayout.setOnClickListener(this);

            cameraSettingLayout = findView(R.id.llCameraSetting);
            cameraSettingLayout.setOnClickListener(this);

            networkInfoLayout = findView(R.id.llNetworkInfo);
            networkMonitorLayout = findView(R.id.llNetworkMonitor);
            networkMonitorLayout.setOnClickListener(this);

            // The network info row shows the QR code text and is clickable only when qrCode is
            // non-empty; otherwise it is hidden. hasNetworkEntries reads this visibility.
            if (!TextUtils.isEmpty(deviceInfo.qrCode)) {
                ((TextView) networkInfoLayout.getDescriptionView()).setText(deviceInfo.qrCode);
                networkInfoLayout.setOnClickListener(this);
            } else {
                networkInfoLayout.setVisibility(View.GONE);
            }

            // The network monitoring row is tied to camera type 2 and hidden for every other type.
            if (camera.getCameraType() == 2) {
                networkMonitorLayout.setVisibility(View.VISIBLE);
            } else {
                networkMonitorLayout.setVisibility(View.GONE);
            }
            interactionLayout = findView(R.id.llInteractionLayout);

            LabelLayout smartVoiceLayout = findView(R.id.llSmartVoice);
            timingPowerLayout = findView(R.id.llCameraTimingPowerOnOff);
            // Smart voice needs both device support and the China region. It also reveals the
            // shared interaction container, which applyDeviceInfo can reveal as well for gesture
            // support.
            if (deviceInfo.isVoiceInteractionSupported() && RegionManager.isChina()) {
                smartVoiceLayout.setVisibility(View.VISIBLE);
                smartVoiceLayout.setOnClickListener(this);
                interactionLayout.setVisibility(View.VISIBLE);
            }

            unlockView = findView(R.id.rlUnlock);
            // The unlock view opens the default cloud purchase flow. loadCloudInfo and
            // updateCameraOnState decide whether it or the cloud row is shown.
            unlockView.setOnClickListener(v -> {
                CloudManager.getInstance().openDefaultPurchase();
            });

            if (deviceInfo.isTimeSwitchSupported()) {
                timingPowerLayout.setOnClickListener(this);
                timingPowerLayout.setVisibility(View.VISIBLE);
            }
            sdCardSettingLayout = findView(R.id.llSDcard);

            videoBackupLayout = findView(R.id.llVideoBackup);
            videoBackupLayout.setOnClickListener(this);

            videoLengthLayout = findView(R.id.llVideoLength);
            videoLengthLayout.setOnClickListener(this);
            videoLengthView = (TextView) videoLengthLayout.getDescriptionView();

            LabelLayout cameraPowerLayout = findView(R.id.llCameraPowerManage);
            // The power management row is always hidden here, whatever the device.
            cameraPowerLayout.setVisibility(View.GONE);

            // A stored NEED_UPDATE flag for this uid puts the new-version badge behind the camera
            // setting row's description.
            if (getHelper().getBooleanPreference("NEED_UPDATE" + deviceInfo.uid, false)) {
                TextView desTermView = (TextView) cameraSettingLayout.getDescriptionView();
                desTermView.setBackgroundResource(R.drawable.ic_version_new);
            }


            // Each load below reports through its own callback and drives its own loading
            // indicator id, so they do not wait for one another.
            loadAlertSwitch(); //  开关项操作/
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            // weixinApi and accessToken must be set before loadWeixinPushState,
            // loadWeixinBindState and setAppPush, because each of them calls weixinApi with
            // accessToken.
            weixinApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
            accessToken = UserManager.getInstance().getUserInfo().getUserName();
            loadPincodeState();
            // Outside China the app push and Weixin rows are hidden and their state is never
            // loaded, so those switches keep their layout defaults.
            if (RegionManager.isChina()) {
                loadWeixinPushState();
                loadWeixinBindState();
                appNotifyLayout.setVisibility(View.VISIBLE);
                weixinLayout.setVisibility(View.VISIBLE);
            } else {
                appNotifyLayout.setVisibility(View.GONE);
                weixinLayout.setVisibility(View.GONE);
            }

            if (RegionManager.isChina()) {
                loadOfflineNotifyState();
            }

            // Only these four models show the video length row, and only they load the server
            // device record that fills it.
            if (deviceInfo.isW102() || deviceInfo.isD201() || deviceInfo.isW12ga() || deviceInfo.isW102s()) {
                videoLengthLayout.setVisibility(View.VISIBLE);

                loadServerDeviceInfo();
            } else {
                videoLengthLayout.setVisibility(View.GONE);
            }

            // Face management appears only on D201 devices that report face recognition support.
            if (deviceInfo.isD201() && deviceInfo.isFaceRecognitionSupported()) {
                View faceManagerLayout = findView(R.id.llFaceManager);
                faceManagerLayout.setOnClickListener(this);
                faceManagerLayout.setVisibility(View.VISIBLE);
            }

            babyDeviceLayout = findView(R.id.llBabyDeviceSetting);
            deviceLightLayout = findView(R.id.llDeviceLight);
            deviceVolumeLayout = findView(R.id.llDeviceVolume);
            deviceVolumeLayout.setOnClickListener(this);
            deviceLightLayout.setOnClickListener(this);
            // The baby monitor section (volume and light) is visible only for baby cams. Its
            // values arrive later from refreshDeviceInfo.
            if (deviceInfo.isBabyCamSupported()) {
                babyDeviceLayout.setVisibility(View.VISIBLE);
            } else {
                babyDeviceLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the PIN section and wires its two switches, then asks the account server whether this
     * device has a PIN, showing loading id 5 meanwhile.
     */
    private void loadPincodeState() {
        View pincodeLayout = findView(R.id.llPincodeLayout);
        LabelLayout pincodeSwitchLayout = findView(R.id.llPincode);
        pincodeSettingView = findView(R.id.llPincodeSetting);
        pincodeFingerprintLayout = findView(R.id.llPincodeFingerprint);

        pincodeLayout.setVisibility(View.VISIBLE);
        pincodeSettingView.setOnClickListener(this);
        pincodeSwitchLayout.setOnClickListener(this);
        pincodeSwitch = (zjSwitch) pincodeSwitchLayout.getIndicatorView();
        fingerprintSwitch = (zjSwitch) pincodeFingerprintLayout.getIndicatorView();
        pincodeSwitch.setOnSwitchChangedListener(this);
        fingerprintSwitch.setOnSwitchChangedListener(this);

        showLoading(5);
        // The callback's Boolean is true when the device has no PIN. The third argument is an
        // empty string.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).checkAccount(UserManager.getInstance().getUserInfo().getUserName(), deviceInfo.did, "", new Callback2<Boolean>() {
            @Override
            public void onFailure(int code, Bundle args) {
                dismissLoading(5);
            }

            @Override
            public void onSuccess(int statusCode, Boolean isNoPinCode) {
                dismissLoading(5);
                // A PIN turns the switch on and shows the change-PIN row. Without a PIN the row is
                // hidden and the fingerprint row is left as the layout has it.
                pincodeSwitch.setChecked(!isNoPinCode);
                pincodeSettingView.setVisibility(isNoPinCode ? View.GONE : View.VISIBLE);
                // The fingerprint switch is on exactly when PINCODE_FINGERPRINT plus the uid holds
                // a non-empty value. That value is written by results 2022 and 2004 and removed
                // when the switch is turned off.
                if (!isNoPinCode && fingerprintHelper.isFingerprintAvailable()) {
                    String fingerprintUid = PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT" + cameraUid);
                    pincodeFingerprintLayout.setVisibility(View.VISIBLE);
                    fingerprintSwitch.setChecked(!TextUtils.isEmpty(fingerprintUid));
                }
            }
        });
    }

    /**
     * Opens the PIN check on the UI thread with request code 1001, for a camera with a PIN
     * (firmwareVersion 1, the cloud's hasPincode) only.
     */
    private void checkPincode() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                // Any firmwareVersion other than 1 is only logged, and the settings screen stays
                // open without a PIN prompt.
                if (deviceInfo.firmwareVersion != 1) {
                    AntsLog.d("CameraSettingFragment", "checkPinCode uid=" + cameraUid);
                    return;
                }
                Intent intent = new Intent(getActivity(), CameraPincodeSettingActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                intent.putExtra("pincodeType", "checkPincode");
                startActivityForResult(intent, 1001);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Most branches reuse the hosting activity's own intent and only change its target class.
        // Every extra the activity was started with is forwarded, and extras added here (such as
        // "uid") stay on that intent for later taps.
        Intent intent = getActivity().getIntent();
        switch (v.getId()) {
            case R.id.llCameraOn:
                // Only the request is made here. The on/off switch is changed later by the command
                // callbacks or the timelapse dialog.
                onSwitchChanged(cameraOnSwitch, !cameraOnSwitch.isChecked());
                break;
            case R.id.llEncodeType:
                // After the handler sends the inverted value, the switch is flipped locally. The
                // UI therefore shows the new state before the camera answers, and a failed command
                // does not flip it back.
                onSwitchChanged(encodeTypeSwitch,!encodeTypeSwitch.isChecked());
                encodeTypeSwitch.setChecked(!encodeTypeSwitch.isChecked());
                break;
            case R.id.llHighResolution:
                onSwitchChanged(highResolutionSwitch,!highResolutionSwitch.isChecked());
                highResolutionSwitch.setChecked(!highResolutionSwitch.isChecked());
                break;
            case R.id.llDevOfflineNotify:
                onSwitchChanged(offlineNotifySwitch, !offlineNotifySwitch.isChecked());
                break;
            case R.id.llDeviceVolume:
                // Type 1 edits the baby monitor volume, type 2 the light brightness. The dialog
                // starts from the last known value.
                showBrightnessDialog(1, babyVolume);
                break;
            case R.id.llDeviceLight:
                showBrightnessDialog(2, babyLight);
                break;
            case R.id.llWeixin:
                onSwitchChanged(weixinSwitch, !weixinSwitch.isChecked());
                break;
            case R.id.llWeixinPublic:
                intent.setClass(getActivity(), CameraAlarmWeixinPublicActivity.class);
                startActivity(intent);
                break;
            case R.id.llAlarmSetting:
                // Baby cams get their own alarm screen; every other device gets the general alarm
                // notification screen.
                if (deviceInfo.isBabyCamSupported()) {
                    intent.setClass(getActivity(), BabyCamAlarmSetting.class);
                } else {
                    intent.setClass(getActivity(), CameraAlarmNotifyActivity.class); //  调用报警设置页面
                }
                startActivity(intent);
                break;
            case R.id.llMotionDetect:
                onSwitchChanged(motionDetectSwitch, !motionDetectSwitch.isChecked());
                break;
            case R.id.llAPPNotify:
                onSwitchChanged(appNotifySwitch, !appNotifySwitch.isChecked());
                break;
            case R.id.llPincode:
                onSwitchChanged(pincodeSwitch, !pincodeSwitch.isChecked());
                pincodeSwitch.setChecked(!pincodeSwitch.isChecked());
                break;
            case R.id.llPincodeSetting:
                startPincodeActivity(1);
                break;
            case R.id.llSDcard:
                intent.setClass(getActivity(), CameraSDCardSettingActivity.class);
                // The sizes and safe-removal flag are whatever the last applyDeviceInfo stored,
                // and all three are 0/false if no response has arrived yet. Result 2001 reloads
                // the device and redraws the storage row.
                intent.putExtra("sdTotalSize", sdTotalSize);
                intent.putExtra("sdFreeSize", sdFreeSize);
                intent.putExtra("sdUmoutSupport", sdUnmountSupport);
                startActivityForResult(intent, 2001);
                break;
            case R.id.llVideoBackup:
                intent.setClass(getActivity(), CameraVideoBackupActivity.class);
                startActivity(intent);
                break;
            case R.id.llCameraPowerManage:
                intent.setClass(getActivity(), CameraPowerManageActivity.class);
                startActivity(intent);
                break;
            case R.id.llNetworkSwitchWifi:
                // Sends the switch-Wifi command with argument 2 and no response handler, then
                // opens the Wi-Fi screen without waiting.
                camera.getCommandHelper().switchWifi(2, null);
                Intent switchWifiIntent = new Intent(getActivity(), SwitchWifiActivity.class);
                switchWifiIntent.putExtra("uid", cameraUid);
                startActivity(switchWifiIntent);
                break;
            case R.id.llCameraShare:
                StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.CAMERA_SETTING_SHARE);
                intent.putExtra("uid", deviceInfo.uid);
                intent.setClass(getActivity(), DeviceShareActivity.class);
                startActivity(intent);
                break;
            case R.id.llFaceManager:
                intent.setClass(getActivity(), FaceAllActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                startActivity(intent);
                break;
            case R.id.myCloud:
                StatisticHelper.reportResultEventText(getContext(), "EnterCloud", "SettingsCloud");
                intent.setClass(getActivity(), CloudMyActivity.class);
                // The cloud screen may return a ready-made status string under "cloudDeviceState",
                // which replaces the cloud row's text.
                startActivityForResult(intent, 2002);
                break;
            case R.id.llCameraTimingPowerOnOff:
                intent.setClass(getActivity(), CameraSchedulePowerActivity.class);   //  定时开关
                startActivity(intent);
                break;
            case R.id.llInteraction:
                intent.setClass(getActivity(), CameraIntelligentGestureActivity.class);  //  智能手势
                startActivity(intent);
                break;
            case R.id.llSmartVoice:
                intent.setClass(getActivity(), CameraSmartInteractionActivity.class);
                startActivity(intent);
                break;
            case R.id.llVideoLength:
                // A fresh intent is used here, so only uid and the current duration reach the
                // duration screen. The duration comes from the server record, or is 6 when that
                // record was never loaded.
                intent = new Intent(getActivity(), CameraRecoedDurationActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                if (serverDeviceInfo != null) {
                    intent.putExtra("RECORD_DURATION_KEY", serverDeviceInfo.videoRecord.recordLength);
                } else {
                    intent.putExtra("RECORD_DURATION_KEY", 6);
                }
                startActivityForResult(intent, 10001);
                break;
            case R.id.llNetworkInfo:
                intent.setClass(getActivity(), CameraNetworkInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.llCameraName:
                intent.setClass(getActivity(), CameraChangeNameActivity.class);
                // The rename screen receives the uid under "did". On result 2017 the label is set
                // again from deviceInfo.nickName.
                intent.putExtra("did", deviceInfo.uid);
                intent.putExtra("CAMERA_SETTING_NAME_FROM", 1);
                startActivityForResult(intent, 2017);
                break;
            case R.id.btnCameraRemove:
                confirmDeleteCamera();
                break;
            case R.id.llAlarmVideo:
                onSwitchChanged(alarmVideoSwitch, !alarmVideoSwitch.isChecked());
                break;
            case R.id.llNetworkMonitor:
                intent.setClass(getActivity(), CameraNetworkMonitoringActivity.class);
                startActivity(intent);
                break;
            case R.id.llCameraSetting:
                intent.setClass(getActivity(), CameraSettingBaseActivity.class);
                startActivity(intent);
                break;
            case R.id.llEchoShow:
                intent.setClass(getActivity(), EchoShowActivity.class);
                intent.putExtra("path", "https://service.example/home/#/echoShow");
                intent.putExtra("uid", cameraUid);
                intent.putExtra("INTENT_KEY_WEBLOAD_TITLE", getString(R.string.echo_show));
                startActivity(intent);
                break;
            case R.id.llOnvif:
                intent.setClass(getActivity(), OnvifSettingActivity.class);
                intent.putExtra("uid", cameraUid);
                startActivity(intent);
                break;
        }
    }


    /**
     * Dispatches on which switch object fired; each branch owns how its switch is set back when a
     * request fails or is cancelled.
     */
    @Override
    public void onSwitchChanged(zjSwitch swButton, boolean isChecked) {
        // Turning the camera off first asks the device whether a timelapse is running. Turning it
        // on goes straight to setCameraPower. The loading shown here is dismissed by whichever
        // path ends the flow.
        if (swButton == cameraOnSwitch) {
            showLoading();
            if (!isChecked) {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(final AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                        // With time left on a timelapse, the left button stops it and then powers
                        // off through stopTimelapse. The right button cancels and flips the switch
                        // back on.
                        if (sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time > 0) {
                            getHelper().showDialog(R.string.timelapse_hint_closeRecording, R.string.system_off, R.string.system_cancel, new OnDialogButtonClickListener() {
                                @Override
                                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                    stopTimelapse();
                                }

                                @Override
                                public void onDialogRightBtnClick(SimpleDialog dialog) {
                                    dismissLoading();
                                    cameraOnSwitch.setChecked(!cameraOnSwitch.isChecked());
                                }
                            });
                        } else {
                            setCameraPower(false);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        dismissLoading();
                    }
                });
            } else {
                setCameraPower(isChecked);
            }
        } else if (swButton == motionDetectSwitch) {
            // The motion recording command is sent without a callback, and the switch is set to
            // the requested state right away.
            camera.getCommandHelper().setMotionRecord(isChecked, null);
            motionDetectSwitch.setChecked(isChecked);
            StatisticHelper.reportOnOffEvent(getContext(), "MotionDetectSettingResult", motionDetectSwitch.isChecked());
        } else if (swButton == pincodeSwitch) {
            // Turning the PIN on opens the set screen (2003); turning it off opens the clear
            // screen (2005). Each result puts the switch back if the screen is cancelled.
            if (isChecked) {
                startPincodeActivity(0);
            } else {
                startPincodeActivity(2);
            }
            StatisticHelper.reportOnOffEvent(getContext(), "PINSettingResult", pincodeSwitch.isChecked());
        } else if (swButton == appNotifySwitch) {
            // The app push switch is changed only after the server accepts the new flag (see
            // setAppPush).
            setAppPush(isChecked, null);
        } else if (swButton == offlineNotifySwitch) {
            // Offline notification needs a delivery channel. If both app and Weixin push are off,
            // the user is asked first. Confirming turns app push on and, only after that succeeds,
            // turns offline notification on. Cancelling leaves it off.
            if (isChecked && !appNotifySwitch.isChecked() && !weixinSwitch.isChecked()) {
                getHelper().showDialog(R.string.cameraSetting_notificion_hint_appOpen, R.string.cancel, R.string.system_turnonNotification, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        offlineNotifySwitch.setChecked(false);
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        setAppPush(true, new Runnable() {
                            @Override
                            public void run() {
                                setOfflineNotify(true);
                            }
                        });
                    }
                });
            } else {
                // In every other case, including turning it off, the request goes straight out and
                // the switch follows the server's answer.
                setOfflineNotify(isChecked);
            }
        } else if (swButton == weixinSwitch) {
            getHelper().isWechatInstalled();
            AntsLog.d("CameraSettingFragment", "isBindWeixin=" + weixinBound + " status=" + isChecked);
            if (getHelper().isWechatInstalled()) {
                // Unbound plus on starts the follow/QR flow. Bound plus on sets the push flag to
                // 1. Off asks for confirmation first. Without Weixin installed, isChecked is
                // inverted so the line after the branch puts the switch back where it was.
                if (!weixinBound && isChecked) {
                    showWeixinFollowDialog();
                } else if (isChecked) {
                    setWeixinPushEnabled(true);
                } else {
                    showWeixinUnreceiveDialog();
                }
            } else {
                isChecked = !isChecked;
                getHelper().showMessage(R.string.cameraSetting_weChat_hint_noWechat);
            }
            // The switch is forced to isChecked here. The dialogs and request callbacks started
            // above may change it again later.
            swButton.setChecked(isChecked);
            StatisticHelper.reportOnOffEvent(getContext(), "WechatAlertSettingResult", weixinSwitch.isChecked());
        } else if (swButton == alarmVideoSwitch) {
            // Alarm video is stored as "1"/"0" in alertSwitchInfo.mode and the whole object is
            // sent. The switch is set from mode only when the save succeeds.
            alertSwitchInfo.mode = isChecked ? "1" : "0";
            saveAlertSwitch();
            StatisticHelper.reportOnOffEvent(getContext(), "VideoAlertSettingResult", alarmVideoSwitch.isChecked());
        } else if (swButton == encodeTypeSwitch) {
            AntsLog.d("CameraSettingFragment", "swEncodeType status=" + isChecked);
            showLoading();
            // The callbacks only end the loading indicator. The switch state set in onClick or by
            // the user is kept either way.
            camera.getCommandHelper().setEncodeType(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    dismissLoading();
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                }
            });
        } else if(swButton == highResolutionSwitch){
            AntsLog.d("CameraSettingFragment", "setHighResolution status=" + isChecked);

            showLoading();
            camera.getCommandHelper().setHighResolution(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    dismissLoading();
                }

                @Override
                public void onError(int error) {
                    dismissLoading();
                }
            });
        } else if (swButton == fingerprintSwitch) {
            // Turning fingerprint unlock on requires the PIN to be confirmed first (request 2022).
            // Turning it off removes the stored value at once, with no server call.
            if (isChecked) {
                startPincodeActivity(3);
            } else {
                PreferenceManager.getInstance().remove("PINCODE_FINGERPRINT" + cameraUid);
            }
        }
        // After either push channel changes, the offline notification may need to follow (see
        // syncOfflineNotify).
        if (swButton == appNotifySwitch || swButton == weixinSwitch) {
            syncOfflineNotify();
        }
    }

    /**
     * 如果推送通道都关闭了，离线推送也一并关闭
     */
    private void syncOfflineNotify() {
        // A request is sent only when the offline switch is currently on, so repeated calls with
        // everything off cost nothing.
        if (!weixinSwitch.isChecked() && !appNotifySwitch.isChecked() && offlineNotifySwitch.isChecked()) {
            setOfflineNotify(false);
        }
    }

    private void confirmDeleteCamera() {
        // The left button does nothing. The right button starts the unbind and reports the delete
        // statistic straight away, without waiting for the unbind result.
        getHelper().showConfirmDialog(R.string.cameraSetting_delete_hint_confirm, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                unbindDevice();
                if (getActivity() != null) {
                    // fromOfflineDialog is an extra on the hosting activity's intent and only
                    // feeds the statistic.
                    boolean fromOfflineDialog = getActivity().getIntent().getBooleanExtra("fromOfflineDialog", false);
                    StatisticHelper.reportDeleteDevice(getActivity(), deviceInfo.deviceModel, fromOfflineDialog);
                }
            }
        });
    }

    private void loadAlertSwitch() {

        showLoading(4);
        // Loads the alarm video setting with loading id 4. A failure shows the switch off and
        // keeps the local alertSwitchInfo.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).getAlertSwitch(deviceInfo.did, UserManager.getInstance().getUserInfo().getUserName(), new Callback2<AlertSwitchInfo>() {
            @Override
            public void onFailure(int code, Bundle args) {
                dismissLoading(4);
                alarmVideoSwitch.setChecked(false);
            }

            @Override
            public void onSuccess(int statusCode, AlertSwitchInfo alertSwitchInfo) {
                dismissLoading(4);
                // The server object replaces the local one entirely, including the flag read from
                // preferences in onViewCreated. Its mode decides the switch: "1" is on.
                CameraSettingFragment.this.alertSwitchInfo = alertSwitchInfo;
                boolean isOpen = alertSwitchInfo.mode.equals("1");
                alarmVideoSwitch.setChecked(isOpen);
            }
        });
    }

    private void saveAlertSwitch() {
        showLoading();
        // The fourth argument is true exactly when the device does not use a third-party server.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).setAlertSwitch(deviceInfo.did, UserManager.getInstance().getUserInfo().getUserName(), alertSwitchInfo, !deviceInfo.isUsingThirdPartyServer(), new Callback2<Void>() {
            @Override
            public void onFailure(int code, Bundle args) {
                dismissLoading();
                getHelper().showMessage(R.string.system_saveFailed);
            }

            @Override
            public void onSuccess(int statusCode, Void result) {
                dismissLoading();
                boolean isOpen = alertSwitchInfo.mode.equals("1");
                alarmVideoSwitch.setChecked(isOpen);
                // On success the device is queued for a sync so other screens see the new alert
                // setting.
                DeviceManager.getDeviceManager().queueSyncDevice(cameraUid);
            }
        });
    }

    private void loadWeixinPushState() {
        showLoading(3);
        // Loads the app push flag with loading id 3. A failure, a non-success code or missing data
        // all show app push as on.
        weixinApi.getAppPushProp(accessToken, cameraUid, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String response) {
                dismissLoading(3);
                AntsLog.d("weixin", "get_app_push_fail");
                appNotifySwitch.setChecked(true);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject responseBody) {
                dismissLoading(3);
                try {
                    AntsLog.d("weixin", "get_app_push_success:" + responseBody);
                    int code = responseBody.optInt("code");
                    JSONObject data = responseBody.optJSONObject("data");
                    if (code == Response.getSuccessCode() && data != null) {
                        // A missing "app_push_flag" counts as 1. For example {"code": success,
                        // "data": {"app_push_flag": 0}} turns the switch off, and any non-1 value
                        // does the same.
                        int notifyStatus = data.optInt("app_push_flag", 1);
                        appNotifySwitch.setChecked(notifyStatus == 1);
                    } else {
                        appNotifySwitch.setChecked(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Loads this device's cloud plan with loading id 7. The result decides between the
     * purchase/unlock view and the cloud row, and picks the cloud row's status text.
     */
    private void loadCloudInfo() { //判断是否支持云存储   和   判断云存储套餐
        showLoading(7);
        CloudManager.getInstance().queryDeviceCloudInfo(deviceInfo.uid)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<DeviceCloudInfo>() {
                    @Override
                    public void onNext(DeviceCloudInfo deviceCloudInfo) {
                        dismissLoading(7);
                        // The unlock view replaces the cloud row when purchases should be shown
                        // and there is no plan, the plan is not in service, or it is not bound.
                        // When there is no plan, the status text is left unchanged.
                        if (CloudManager.getInstance().shouldShowPurchase() && (deviceCloudInfo == null || !deviceCloudInfo.isInService() || !deviceCloudInfo.hasBind())) {
                            unlockView.setVisibility(View.VISIBLE);
                            myCloudLayout.setVisibility(View.GONE);
                        } else {
                            unlockView.setVisibility(View.GONE);
                            myCloudLayout.setVisibility(View.VISIBLE);
                        }

                        if(deviceCloudInfo != null){
                            long startTime = deviceCloudInfo.getStartTime();
                            long endTime = deviceCloudInfo.getEndTime();
                            // A zero start or end time means nothing was ever bought. The text
                            // then depends on region, and the later status checks are skipped by
                            // the return.
                            if (startTime == 0 || endTime == 0) {
                                if (RegionManager.isChina()) {
                                    cloudStatusView.setText(R.string.cloud_serviceNotPurchased);
                                } else {
                                    cloudStatusView.setText(R.string.cloud_noSubscription);
                                }
                                return;
                            }
                            if (deviceCloudInfo.isInService()) {
                                cloudStatusView.setText(R.string.cloud_serviceUsing);
                            } else {
                                // Out of service, the text is chosen in order: an activatable free
                                // plan comes first, then a bound plan shows as expired, and
                                // anything else shows as no subscription.
                                FreeCloudInfo freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(deviceInfo.uid);
                                if (freeCloudInfo != null && freeCloudInfo.shouldActive()) {
                                    cloudStatusView.setText(R.string.cloud_activate_go);
                                } else if (deviceCloudInfo.hasBind()) {
                                    cloudStatusView.setText(R.string.cloud_serviceExpired);
                                } else {
                                    cloudStatusView.setText(R.string.cloud_noSubscription);
                                }

                            }
                        }

                    }



                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading(7);
                        // Only an API error with code 50004 changes the UI. Any other error just
                        // ends the loading indicator.
                        if (e instanceof RetrofitUtil.APIException) {
                            if (((RetrofitUtil.APIException) e).code == 50004) {
                                FreeCloudInfo freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(deviceInfo.uid);
                                if (freeCloudInfo != null && freeCloudInfo.shouldActive()) {
                                    cloudStatusView.setText(R.string.cloud_activate_go);
                                } else {
                                    if (CloudManager.getInstance().shouldShowPurchase()) {
                                        unlockView.setVisibility(View.VISIBLE);
                                        myCloudLayout.setVisibility(View.GONE);
                                    } else {
                                        unlockView.setVisibility(View.GONE);
                                        myCloudLayout.setVisibility(View.VISIBLE);
                                    }
                                    cloudStatusView.setText(R.string.cloud_noSubscription);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads the online-state push setting with loading id 7. A failure leaves the switch as it
     * was.
     */
    private void loadOfflineNotifyState() {
        showLoading(7);
        NotificationManager2.getInstance().getOnlineStatePush(cameraUid, new NotificationManager2.ResultCallback<Integer>() {
            @Override
            public void onResult(boolean success, int errCode, Integer value) {
                dismissLoading(7);
                if (success) {
                    offlineNotifySwitch.setChecked(value == 1);//0:关闭，1:开启
                }

            }
        });
    }

    private void loadServerDeviceInfo() {
        // Fills the video length label from the server's record length, formatted with the
        // cameraSetting_video_length string.
        DeviceManager.getDeviceManager().getDeviceInfo(cameraUid)
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<ServerDeviceInfo>() {
                    @Override
                    public void onNext(ServerDeviceInfo serverDeviceInfo) {
                        // A uid missing from the server's data gives a record without appParam or
                        // videoRecord: nothing is cached, as for a failed request.
                        if (serverDeviceInfo.videoRecord == null) return;
                        CameraSettingFragment.this.serverDeviceInfo = serverDeviceInfo;
                        AntsLog.d("getServerDeviceInfo", "------- " + serverDeviceInfo.appParam.toString());
                        if (serverDeviceInfo != null) {
                            videoLengthView.setText(getString(R.string.cameraSetting_video_length, serverDeviceInfo.videoRecord.recordLength));
                        }
                    }
                });
    }

    /**
     * Loads the Weixin binding with loading id 2. A failure or non-success code shows the switch
     * off and hides the Weixin public account row.
     */
    private void loadWeixinBindState() {
        showLoading(2);
        weixinApi.fetchDeviceStatus(accessToken, cameraUid, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String response) {
                dismissLoading(2);
                weixinSwitch.setChecked(false);
                weixinPublicLayout.setVisibility(View.GONE);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject responseBody) {
                dismissLoading(2);
                int code = responseBody.optInt("code");
                JSONObject data = responseBody.optJSONObject("data");
                if (code == Response.getSuccessCode() && data != null) {
                    // A missing "push_flag" counts as 1. The switch is on only when the account is
                    // bound and the flag is 1. The public account row is shown exactly when bound,
                    // whatever the flag.
                    int pushFlag = data.optInt("push_flag", 1);
                    weixinBound = data.optBoolean("bind_openid");
                    if (weixinBound) {
                        weixinSwitch.setChecked(pushFlag == 1);
                        weixinPublicLayout.setVisibility(View.VISIBLE);
                    } else {
                        weixinSwitch.setChecked(false);
                        weixinPublicLayout.setVisibility(View.GONE);
                    }
                } else {
                    weixinSwitch.setChecked(false);
                    weixinPublicLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks the server for a QR code and hands it to wxApi. When wxApi.sendReq(request) returns true,
     * weixinQrPending is set so the next refreshSettings reloads the bind state. Any other outcome
     * turns the switch back off.
     */
    private void requestWeixinQrCode() {
        // Loading id 1 is also used by refreshDeviceInfo's device-info request.
        showLoading(1);
        weixinApi.getWeixinQrcode(accessToken, cameraUid, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String response) {
                dismissLoading(1);
                AntsLog.d("CameraSettingFragment", "weixin get_qrcode_fail");
                weixinSwitch.setChecked(false);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject responseBody) {
                dismissLoading(1);
                AntsLog.d("CameraSettingFragment", "weixin get_qrcode_success:" + responseBody);
                if (responseBody != null && responseBody.has("code") && Response.getSuccessCode() == responseBody.optInt("code")) {
                    // The server's "qrCode" value travels as extMsg of a profile-jump request with
                    // profileType 1. Only the return value of sendReq is checked here.
                    String qrCode = responseBody.optString("qrCode");
                    JumpToBizProfile.Req request = new JumpToBizProfile.Req();
                    request.toUserName = "YOUR_WECHAT_ACCOUNT_ID";
                    request.profileType = 1;
                    request.extMsg = qrCode;
                    if (wxApi.sendReq(request)) {
                        weixinQrPending = true;
                        return;
                    }
                }
                weixinSwitch.setChecked(false);
            }
        });
    }

    /**
     * Sends "1" or "0" with loading id 5, which loadPincodeState also uses. A transport failure or
     * a non-success code puts the switch back to the opposite of enabled.
     */
    private void setWeixinPushEnabled(final boolean enabled) {
        showLoading(5);
        String statusValue = enabled ? "1" : "0";
        weixinApi.setDevicePushFlag(accessToken, cameraUid, statusValue, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String response) {
                dismissLoading(5);
                AntsLog.d("CameraSettingFragment", "weixin set_weixin_push_fail");
                weixinSwitch.setChecked(!enabled);
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject responseBody) {
                dismissLoading(5);
                AntsLog.d("CameraSettingFragment", "weixin set_weixin_push_success:" + responseBody);
                if (responseBody.optInt("code") == Response.getSuccessCode()) {
                    return;
                }
                weixinSwitch.setChecked(!enabled);
            }
        });
    }

    /**
     * The left button (return) puts the switch back on. Only the right button actually sends the
     * flag as 0.
     */
    private void showWeixinUnreceiveDialog() {
        getHelper().showDialog(R.string.cameraSetting_weChat_hint_notReceiveMsg, R.string.system_return, R.string.system_confirmClose, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                weixinSwitch.setChecked(true);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                setWeixinPushEnabled(false);
            }
        });
    }

    /**
     * The left button (return) leaves the switch off. The right button asks for the QR code, and
     * requestWeixinQrCode turns the switch off again if that does not reach the Weixin app.
     */
    private void showWeixinFollowDialog() {
        getHelper().showDialog(R.string.cameraSetting_weChat_hint_follow, R.string.system_return, R.string.system_goSet, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                weixinSwitch.setChecked(false);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                requestWeixinQrCode();
            }
        });
    }

    /**
     * Maps 0 to set (2003), 1 to reset (2004), 2 to clear (2005), and 3 to a PIN check that opens
     * fingerprint setup (2022). Any other value opens nothing. onActivityResult matches on these
     * request codes.
     */
    private void startPincodeActivity(int pinType) {
        AntsLog.d("pincode", "pinType:" + pinType);
        Intent intent = new Intent(getActivity(), CameraPincodeSettingActivity.class);
        intent.putExtra("uid", deviceInfo.uid);
        if (pinType == 0) {
            intent.putExtra("pincodeType", "setPincode");
            startActivityForResult(intent, 2003);
        } else if (pinType == 1) {
            intent.putExtra("pincodeType", "resetPincode");
            startActivityForResult(intent, 2004);
        } else if (pinType == 2) {
            intent.putExtra("pincodeType", "clearPincode");
            startActivityForResult(intent, 2005);
        } else if (pinType == 3) {
            intent.putExtra("pincodeType", "checkPincode");
            intent.putExtra("openFingerprintType", true);
            startActivityForResult(intent, 2022);
        }
    }

    private void applyDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
        // Responses arriving while the camera counts as unavailable are dropped, so a late reply
        // cannot show device rows that setOfflineState just hid.
        if (!cameraAvailable) {
            return;
        }
        // A gesture mode above 0 reveals the gesture row and its container, except on H30 devices.
        // This code only ever shows the row and never hides it.
        if (sMsgAVIoctrlDeviceInfoResp.v2_extend_gesture_mode > 0 && !deviceInfo.isH30()) {
            LabelLayout intelligentGestureLayout = findView(R.id.llInteraction);
            interactionLayout.setVisibility(View.VISIBLE);
            intelligentGestureLayout.setVisibility(View.VISIBLE);
            intelligentGestureLayout.setOnClickListener(this);
        }
        // The safe-removal flag is only ever set to true here, never back to false, for the life
        // of the fragment.
        if (sMsgAVIoctrlDeviceInfoResp.v2_extend_safe_remove_sd > 0) {
            sdUnmountSupport = true;
        }
        // record_mode 1 is treated as motion recording off; every other value counts as on. The
        // result is also mirrored into deviceInfo.isStandbyFlag.
        motionDetectSwitch.setChecked(sMsgAVIoctrlDeviceInfoResp.record_mode != 1);
        deviceInfo.isStandbyFlag = motionDetectSwitch.isChecked();
        AntsLog.d("CameraSettingFragment", "video_backup=" + sMsgAVIoctrlDeviceInfoResp.video_backup);
        // The video backup row is hidden on every response, whatever video_backup says, which is
        // only logged.
        videoBackupLayout.setVisibility(View.GONE);
        // tfstat is stored as signalLevel, and refreshStorageState reads that value as the SD card
        // status code.
        deviceInfo.signalLevel = sMsgAVIoctrlDeviceInfoResp.tfstat;
        sdTotalSize = sMsgAVIoctrlDeviceInfoResp.total;
        sdFreeSize = sMsgAVIoctrlDeviceInfoResp.free;
        refreshStorageState();

        AntsLog.d("CameraSettingFragment", "device interface version:" + sMsgAVIoctrlDeviceInfoResp.interface_version);
        // The alarm section is hidden only for V1 devices whose interface_version is below 2. For
        // example, V1 at version 1 is hidden, V1 at version 2 is shown, and any non-V1 device is
        // shown.
        if (deviceInfo.isV1() && (!deviceInfo.isV1() || sMsgAVIoctrlDeviceInfoResp.interface_version < 2)) {
            alarmLayout.setVisibility(View.GONE);
        } else {
            alarmLayout.setVisibility(View.VISIBLE);
        }

        // close_camera 0 means the camera is on. The switch and every section that depends on
        // power follow from that.
        boolean cameraOn = sMsgAVIoctrlDeviceInfoResp.close_camera == 0;
        cameraOnSwitch.setChecked(cameraOn);
        updateCameraOnState(cameraOn);
    }

    /**
     * Records availability and drops every pending loading indicator, then shows or hides the
     * device sections. tvGetCameraInfoFail is shown exactly when connection is lost.
     */
    private void setOfflineState(boolean lostConnect) {
        cameraAvailable = !lostConnect;
        dismissAllLoading();
        // The power row stays hidden for devices with a power supply, matching onViewCreated.
        if (deviceInfo.hasPowerSupply()) {
            findView(R.id.llCameraOn).setVisibility(View.GONE);
        } else {
            findView(R.id.llCameraOn).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        }
        findView(R.id.llDeviceInfo).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        findView(R.id.llNotificationLayout).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        findView(R.id.llCloudLayout).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        findView(R.id.llSDCardLayout).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        findView(R.id.tvGetCameraInfoFail).setVisibility(lostConnect ? View.VISIBLE : View.GONE);
        // On Htwo1 devices the Wi-Fi switch row and the network section appear only when the
        // connection is lost, and network monitoring is always hidden. For other devices the
        // network section is shown only while connected.
        if (deviceInfo.isHtwo1()) {
            findView(R.id.llNetworkInfo).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
            findView(R.id.llNetworkMonitor).setVisibility(View.GONE);
            findView(R.id.llNetworkSwitchWifi).setVisibility(lostConnect ? View.VISIBLE : View.GONE);
            findView(R.id.llNetworkLayout).setVisibility(lostConnect ? View.VISIBLE : View.GONE);
        } else {
            findView(R.id.llNetworkLayout).setVisibility(lostConnect ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // deviceInfo is null when onViewCreated finished the activity for an unknown uid, so
        // nothing below may run.
        if (deviceInfo == null) {
            return;
        }
        // The name label is made focusable and takes focus whenever the fragment resumes.
        cameraNameView.setFocusable(true);
        cameraNameView.setFocusableInTouchMode(true);
        cameraNameView.requestFocus();
        // Inside a PhotoViewController host, settings refresh on resume only while the host's
        // current index is 4; otherwise they always refresh.
        if (parentStateProvider != null) {
            if (parentStateProvider.getCurrentIndex() == 4) {
                refreshSettings();
            }
        } else {
            refreshSettings();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened from the player with "fromPlayer", the fragment goes straight to the duration
        // screen. No duration extra is passed, unlike the row in onClick, and the result is
        // handled under the same 10001 code.
        if (deviceInfo != null && getActivity() != null && getActivity().getIntent().getBooleanExtra("fromPlayer", false)) {
            Intent intent = new Intent(getActivity(), CameraRecoedDurationActivity.class);
            intent.putExtra("uid", deviceInfo.uid);
            startActivityForResult(intent, 10001);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again after it was hidden triggers the same refresh as onResume.
        if (!hidden) {
            refreshSettings();
        }
    }

    public void refreshSettings() {
        // Offline devices never had their rows wired (see onViewCreated), so nothing here may run
        // for them.
        if (!deviceInfo.isOnline) {
            return;
        }
        // Cloud state is loaded only when a regional server exists and the device is a camera.
        if (RegionFlags.hasRegionalServer && deviceInfo.isCameraDevice()) {
            loadCloudInfo(); //  获取云存储信息（加载状态）
        }
        refreshDeviceInfo();
        // The flag is cleared before the reload is scheduled, so one QR hand-off leads to exactly
        // one bind-state reload, 5000 ms after the next refresh.
        if (weixinQrPending) {
            weixinQrPending = false;
            doInUI(new Runnable() {
                @Override
                public void run() {
                    loadWeixinBindState();
                }
            }, 5000);
        }
    }

    /**
     * Posted by refreshDeviceInfo. When it runs it reports failure only if the activity is still
     * alive and the camera still has no cached device info, and it then switches the screen to its
     * offline state.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing()
                    && camera.getCameraInfo().deviceInfo == null) {
                getHelper().showMessage(R.string.network_failed_connectCamera);
                setOfflineState(true);
            }
        }
    };

    public void refreshDeviceInfo() {
        // setOfflineState(false) also marks the camera available again, which applyDeviceInfo
        // needs.
        if (deviceInfo.isOnline()) {
            setOfflineState(false);
        }

        if (deviceInfo.isBabyCamSupported()) { //  嬰兒監視器   音量大小、灯光亮度调节
            // For baby cams the current light and volume are read from the device and shown as
            // percentages. Errors are ignored, so the labels and the 50 defaults stay as they
            // were.
            camera.getCommandHelper().getBabyDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp sMsAVIoctrlBabyDeviceInfoResp) {
                    babyLight = sMsAVIoctrlBabyDeviceInfoResp.light_brightness;
                    babyVolume = sMsAVIoctrlBabyDeviceInfoResp.palyer_volume;
                    ((TextView) deviceLightLayout.getDescriptionView()).setText(babyLight + "%");
                    ((TextView) deviceVolumeLayout.getDescriptionView()).setText(babyVolume + "%");
                }

                @Override
                public void onError(int error) {

                }
            });
        }

        // Cached device info is applied at once. Otherwise it is requested, and the timeout task
        // is armed for 20000 ms.
        if (camera.getCameraInfo().deviceInfo != null) {
            applyDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading(1);
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    AntsLog.d("CameraSettingFragment", "get device info return success.");
                    dismissLoading(1);
                    if (sMsgAVIoctrlDeviceInfoResp != null) {
                        applyDeviceInfo(sMsgAVIoctrlDeviceInfoResp);
                    }
                }

                @Override
                public void onError(int error) {
                    AntsLog.d("CameraSettingFragment", "get device info return error:" + error);
                    dismissLoading(1);
                    // When the camera already counts as unavailable, the pending timeout is
                    // replaced by an immediate run, so the failure shows without waiting the full
                    // delay.
                    if (!cameraAvailable) {
                        getHandler().removeCallbacks(connectTimeoutTask);
                        getHandler().post(connectTimeoutTask);
                    }
                }
            });
            getHandler().postDelayed(connectTimeoutTask, 20000);
        }
    }


    /**
     * Sends the app push flag as "1"/"0" with loading id 6. A failure or non-success code shows a
     * save error and leaves the switch untouched.
     */
    private void setAppPush(final boolean status, final Runnable onSuccess) {
        showLoading(6);
        String statusValue = status ? "1" : "0";
        weixinApi.setAppPushFlag(accessToken, cameraUid, statusValue, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String response) {
                dismissLoading(6);
                getHelper().showMessage(R.string.system_saveFailed);
                AntsLog.d("weixin", "set_app_push_fail");
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject responseBody) {
                dismissLoading(6);
                try {
                    AntsLog.d("weixin", "set_app_push_success:" + responseBody);
                    int code = responseBody.optInt("code");
                    if (code != Response.getSuccessCode()) {
                        getHelper().showMessage(R.string.system_saveFailed);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only after the server accepts the flag does the switch change. The optional
                // onSuccess runnable is then run, which is how offline notification is chained
                // after turning app push on.
                appNotifySwitch.setChecked(status);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        });

    }

    /**
     * Sends 1 or 0 with loading id 7. On success the switch shows the new state; on failure it
     * keeps its old state and a save error is shown.
     */
    private void setOfflineNotify(final boolean status) {
        showLoading(7);
        NotificationManager2.getInstance().setOnlineStatePush(cameraUid, status ? 1 : 0, new NotificationManager2.ResultCallback<Integer>() {
            @Override
            public void onResult(boolean success, int errCode, Integer responseBody) {
                dismissLoading(7);

                if (success) {
                    offlineNotifySwitch.setChecked(status);
                } else {
                    getHelper().showMessage(R.string.system_saveFailed);
                }
            }
        });

    }

    private void refreshStorageState() {
        // The row is reset to enabled, visible and showing its indicator before the status switch.
        // A status 5 or 6 seen on an earlier refresh therefore does not stick.
        sdCardSettingLayout.setOnClickListener(this);
        TextView descriptionView = (TextView) sdCardSettingLayout.getDescriptionView();
        sdCardSettingLayout.setEnabled(true);
        sdCardSettingLayout.setVisibility(View.VISIBLE);
        sdCardSettingLayout.getIndicatorView().setVisibility(View.VISIBLE);
        descriptionView.setMaxWidth(ScreenUtils.dpToPx(150));
        // the motion detection entry is only shown while the SD card is usable
        int motionDetectVisibility = View.GONE;
        // signalLevel comes from tfstat in applyDeviceInfo. Statuses 2 and 3 share the
        // format-request text, 5 hides the row and the backup row, 6 disables the row but leaves
        // it visible, and unknown values keep the previous text.
        switch (deviceInfo.signalLevel) {
            case 0:
                descriptionView.setText(R.string.storage_status_good);
                motionDetectVisibility = View.VISIBLE;
                break;
            case 1:
                descriptionView.setText(R.string.storage_hint_sdSlow);
                motionDetectVisibility = View.VISIBLE;
                break;
            case 2:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.storage_formatRequest);
                break;
            case 3:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.storage_formatRequest);
                break;
            case 4:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.storage_hint_noSpace);
                motionDetectVisibility = View.VISIBLE;
                break;
            case 5:
                descriptionView.setText(R.string.storage_status_noSD);
                sdCardSettingLayout.setEnabled(false);
                sdCardSettingLayout.getIndicatorView().setVisibility(View.GONE);
                sdCardSettingLayout.setVisibility(View.GONE);
                videoBackupLayout.setVisibility(View.GONE);
                break;
            case 6:
                descriptionView.setText(R.string.storage_formating);
                sdCardSettingLayout.setEnabled(false);
                sdCardSettingLayout.getIndicatorView().setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Devices of type 3 keep the motion detection row's visibility unchanged.
        if (deviceInfo.getDeviceType() != 3) {
            motionDetectLayout.setVisibility(motionDetectVisibility);
        }
        // The whole SD section is then shown or hidden depending on which of its rows are visible.
        updateSettingsLayout(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves parentStateProvider null, so onResume refreshes unconditionally.
        if (activity instanceof PhotoViewController) {
            parentStateProvider = (PhotoViewController) activity;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending timeout so it cannot run after the fragment is destroyed.
        getHandler().removeCallbacks(connectTimeoutTask);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // The SD card screen may have changed the device, so the record is fetched again
            // before the storage row is redrawn from its signalLevel.
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(cameraUid);
            refreshStorageState();
        } else if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
            // Only a non-empty state string replaces the cloud row's text.
            String cloudState = intent.getStringExtra("cloudDeviceState");
            if (!TextUtils.isEmpty(cloudState)) {
                cloudStatusView.setText(cloudState);
            }
        } else if (requestCode == 2017 && resultCode == Activity.RESULT_OK) {
            cameraNameView.setText(deviceInfo.nickName);
        } else if (requestCode == 2005) {
            if (resultCode == Activity.RESULT_OK) {
                if (fingerprintSwitch.isChecked()) {
                    fingerprintSwitch.setChecked(false);
                    PreferenceManager.getInstance().remove("PINCODE_FINGERPRINT" + cameraUid);
                }
                pincodeSettingView.setVisibility(View.GONE);
                pincodeFingerprintLayout.setVisibility(View.GONE);

            } else {
                pincodeSwitch.setChecked(true);
            }
        } else if (requestCode == 2003) {
            if (resultCode == Activity.RESULT_OK) {
                pincodeSettingView.setVisibility(View.VISIBLE);
                if (fingerprintHelper.isFingerprintAvailable()) {
                    pincodeFingerprintLayout.setVisibility(View.VISIBLE);
                }
            } else {
                pincodeSwitch.setChecked(false);
            }
        } else if (requestCode == 1001) {
            // After the PIN is confirmed, the camera's password is updated only when it differs
            // from deviceInfo.thumbnailUrl. Any other result ends the activity, so the settings
            // cannot be used without the PIN.
            if (resultCode == Activity.RESULT_OK) {
                if (!camera.isSamePasswrod(deviceInfo.thumbnailUrl)) {
                    AntsLog.d("CameraSettingFragment", "updatePassword:" + deviceInfo.thumbnailUrl);
                    camera.updatePassword(deviceInfo.thumbnailUrl);
                }
            } else {
                getActivity().finish();
            }
        } else if (requestCode == 2022) {
            // Fingerprint unlock is recorded by storing ownerId under PINCODE_FINGERPRINT plus the
            // uid; loadPincodeState reads that value to set the switch.
            if (resultCode == Activity.RESULT_OK) {
                fingerprintSwitch.setChecked(true);
                PreferenceManager.getInstance().putString("PINCODE_FINGERPRINT" + cameraUid, deviceInfo.ownerId);
            } else {
                fingerprintSwitch.setChecked(false);
            }
        } else if (requestCode == 2004) {
            // After a PIN reset, the fingerprint value is written again when the hardware supports
            // it. A cancelled reset changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (fingerprintHelper.isFingerprintAvailable()) {
                    PreferenceManager.getInstance().putString("PINCODE_FINGERPRINT" + cameraUid, deviceInfo.ownerId);
                }
            }
        } else if (requestCode == 10001 && resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("RECORD_DURATION_KEY")) {
            int recordDuration = intent.getIntExtra("RECORD_DURATION_KEY", 6);
            videoLengthView.setText(getString(R.string.cameraSetting_video_length, recordDuration));
            saveVideoLength(recordDuration);
        }
    }

    /**
     * The label has already been updated by the caller. The server is only written when the server
     * record was loaded. The cached record is changed before the request, and the previous
     * value is restored on the record and the label if saving fails.
     */
    private void saveVideoLength(int recordDuration) {
        if (serverDeviceInfo == null) {
            return;
        }
        // Example: with a stored length of 6 and a pick of 10, the record holds 10 while the
        // request runs. On failure both the record and the label return to 6. On success the
        // device is queued for sync.
        final int previousDuration = serverDeviceInfo.videoRecord.recordLength;
        serverDeviceInfo.videoRecord.recordLength = recordDuration;
        DeviceManager.getDeviceManager().setRecordDuration(serverDeviceInfo, serverDeviceInfo.videoRecord)
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new SafeObserver<JSONObject>() {
                    @Override
                    public void onSafeResponse(JSONObject data) {
                        DeviceManager.getDeviceManager().queueSyncDevice(cameraUid);
                    }

                    @Override
                    public void onSafeFailure(OkHttpException error) {
                        if (serverDeviceInfo != null) {
                            serverDeviceInfo.videoRecord.recordLength = previousDuration;
                        }
                        videoLengthView.setText(getString(R.string.cameraSetting_video_length, previousDuration));
                        getHelper().showMessage(R.string.system_saveFailed);
                    }
                });
    }

    /**
     * Sends the open/close video command. Only a successful reply updates the dependent sections
     * and uploads the new state. Both paths end the loading indicator.
     */
    private void setCameraPower(final boolean isChecked) {
        camera.getCommandHelper().doOpenOrCloseVideo(isChecked, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                dismissLoading();
                updateCameraOnState(isChecked);
            }

            @Override
            public void onError(int error) {
                dismissLoading();
            }
        });
    }

    private void updateCameraOnState(boolean isChecked) {
        // isLiveOn is written before the activity check, so the device record is updated even if
        // the activity is finishing.
        deviceInfo.isLiveOn = isChecked;
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        findView(R.id.llDeviceInfo).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        findView(R.id.llNotificationLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        updateSettingsLayout(isChecked);
        // The cloud section needs a regional server, the camera being on and cloud support. It
        // uses the cloud info CloudManager already holds instead of making a new request.
        if (RegionFlags.hasRegionalServer && isChecked && deviceInfo.isCloudSupported()) {
            findView(R.id.llCloudLayout).setVisibility(View.VISIBLE);
            DeviceCloudInfo cloudInfo = CloudManager.getInstance().getDeviceCloudInfo(cameraUid);
            if (CloudManager.getInstance().shouldShowPurchase() && (cloudInfo == null || !cloudInfo.isInService() || !cloudInfo.hasBind())) {
                unlockView.setVisibility(View.VISIBLE);
                myCloudLayout.setVisibility(View.GONE);
            } else {
                unlockView.setVisibility(View.GONE);
                myCloudLayout.setVisibility(View.VISIBLE);
            }
        } else {
            findView(R.id.llCloudLayout).setVisibility(View.GONE);
        }
        // The network section is visible only while the camera is on and at least one of its three
        // rows is visible.
        if(isChecked && hasNetworkEntries())
            findView(R.id.llNetworkLayout).setVisibility(View.VISIBLE);
        else
            findView(R.id.llNetworkLayout).setVisibility(View.GONE);

        // The camera state is uploaded as "1"/"0" every time this runs, including each time
        // applyDeviceInfo runs during a refresh. Both callbacks only log.
        YiHttpManager.updateFlagPairExtra(cameraUid, isChecked ? "1" : "0", new Callback2<Boolean>() {
            @Override
            public void onFailure(int code, Bundle args) {
                AntsLog.d("CameraSettingFragment", " uploadCameraStatus: onFailure ");
            }

            @Override
            public void onSuccess(int statusCode, Boolean ret) {
                AntsLog.d("CameraSettingFragment", " uploadCameraStatus: " + ret);
            }
        });
    }

    /**
     * Reads current visibility, so the answer depends on what onViewCreated and setOfflineState
     * last set.
     */
    private boolean hasNetworkEntries() {
        return networkInfoLayout.getVisibility() == View.VISIBLE
                || networkMonitorLayout.getVisibility() == View.VISIBLE
                || switchWifiLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Bottom-sheet dialog with a 0–100 slider. A label above the slider thumb follows it, and the
     * 0% and 100% end labels are hidden when the moving label would overlap them.
     */
    private void showBrightnessDialog(final int deviceType, final int percent) {
        final Dialog dialog = new Dialog(getContext());
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_light_panel, null);
        final SeekBar progressBar = contentView.findViewById(com.syvolin.cloud.R.id.progressBar);
        TextView title = contentView.findViewById(R.id.title);
        final TextView currentProgress = contentView.findViewById(R.id.currentProgress);
        final TextView percent0 = contentView.findViewById(R.id.percent0);
        final TextView percent100 = contentView.findViewById(R.id.percent100);
        TextView tvSave = contentView.findViewById(R.id.save);
        if (deviceType == 1) {
            title.setText(R.string.baby_setting_popup_volume_head);
        } else if (deviceType == 2) {
            title.setText(R.string.baby_setting_popup_light_head);
        }
        currentProgress.setText(percent + "%");
        // These are the widths of the "100%" and "0%" end labels, used below to decide when the
        // moving label overlaps them.
        final int width100 = (int) currentProgress.getPaint().measureText("100%");
        final int width0 = (int) currentProgress.getPaint().measureText("0%");
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("CameraSettingFragment", "onProgressChanged: " + progress + "  fromUser " + fromUser);
                // Programmatic changes are ignored, so setProgress before the dialog shows does
                // not position the label; onShow does that instead.
                if (!fromUser) {
                    return;
                }
                currentProgress.setText(progress + "%");
                int parentWidth = ((RelativeLayout) currentProgress.getParent()).getWidth();
                int width = (int) currentProgress.getPaint().measureText(progress + "%") / 2;
                // The margin is progress% of the parent width minus half the label width, clamped
                // to [0, parentWidth - labelWidth]. For example, a 600 px parent, 50% and a 40 px
                // label give 300 - 20 = 280.
                int margin = (int) ((progress / 100.0f) * parentWidth) - width;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentProgress.getLayoutParams();
                if (margin < 0) {
                    margin = 0;
                }
                if (margin > parentWidth - width * 2) {
                    margin = parentWidth - width * 2;
                }
                layoutParams.leftMargin = margin;
                // The 0% label hides when the moving label starts within its width. The 100% label
                // hides when the moving label's right edge passes parentWidth - width100.
                if (layoutParams.leftMargin < width0) {
                    percent0.setVisibility(View.GONE);
                } else {
                    percent0.setVisibility(View.VISIBLE);
                }
                if (layoutParams.leftMargin + 2 * width > parentWidth - width100) {
                    percent100.setVisibility(View.GONE);
                } else {
                    percent100.setVisibility(View.VISIBLE);
                }
                currentProgress.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save stores the slider value, updates the row label at once, and sends it to the
                // device as a byte. Both command callbacks are empty, so a failed command leaves
                // the new value shown.
                if (deviceType == 1) {
                    babyVolume = progressBar.getProgress();
                    ((TextView) deviceVolumeLayout.getDescriptionView()).setText(babyVolume + "%");
                    camera.getCommandHelper().setBabyPlayerVolume((byte) progressBar.getProgress(), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp sMsAVIoctrlBabyDeviceInfoResp) {

                        }

                        @Override
                        public void onError(int error) {

                        }
                    });
                } else if (deviceType == 2) {
                    babyLight = progressBar.getProgress();
                    ((TextView) deviceLightLayout.getDescriptionView()).setText(babyLight + "%");
                    camera.getCommandHelper().setBabyLightBrightness((byte) progressBar.getProgress(), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp sMsAVIoctrlBabyDeviceInfoResp) {

                        }

                        @Override
                        public void onError(int error) {

                        }
                    });
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The window is anchored at the bottom and spans the full width with content height, which
        // gives it the bottom-sheet look.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.horizontalMargin = 0;
        dialogWindow.setAttributes(params);
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_upside_corner16_white);
        // The moving label is positioned here, using the same math as onProgressChanged with the
        // starting percent, because the slider listener skips the programmatic setProgress.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                currentProgress.setText(percent + "%");
                int parentWidth = ((RelativeLayout) currentProgress.getParent()).getWidth();
                int width = (int) currentProgress.getPaint().measureText(percent + "%") / 2;
                int margin = (int) ((percent / 100.0f) * parentWidth) - width;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentProgress.getLayoutParams();
                if (margin < 0) {
                    margin = 0;
                }
                if (margin > parentWidth - width * 2) {
                    margin = parentWidth - width * 2;
                }
                layoutParams.leftMargin = margin;
                if (layoutParams.leftMargin < width0) {
                    percent0.setVisibility(View.GONE);
                } else {
                    percent0.setVisibility(View.VISIBLE);
                }
                if (layoutParams.leftMargin + 2 * width > parentWidth - width100) {
                    percent100.setVisibility(View.GONE);
                } else {
                    percent100.setVisibility(View.VISIBLE);
                }
                currentProgress.setLayoutParams(layoutParams);
            }
        });
        progressBar.setProgress(percent);
        dialog.show();
    }

    private void updateSettingsLayout(boolean isChecked) {
        // The SD section is hidden when all four of its rows are hidden. Otherwise it is shown
        // while on and SD is supported. D201 devices keep the section but hide three rows, leaving
        // only video length. All other devices hide it.
        if (sdCardSettingLayout.getVisibility() == View.GONE
                && motionDetectLayout.getVisibility() == View.GONE
                && videoBackupLayout.getVisibility() == View.GONE
                && videoLengthLayout.getVisibility() == View.GONE) { // 當以下view 都隱藏的情况下，整个 sdCardLayout 也隐藏
            sdCardLayoutView.setVisibility(View.GONE);
        } else if (isChecked && deviceInfo.isSdcardSupported()) {
            sdCardLayoutView.setVisibility(View.VISIBLE);
        } else {
            if (deviceInfo.isD201()) {
                sdCardLayoutView.setVisibility(View.VISIBLE);
                sdCardSettingLayout.setVisibility(View.GONE);
                motionDetectLayout.setVisibility(View.GONE);
                videoBackupLayout.setVisibility(View.GONE);
            } else {
                sdCardLayoutView.setVisibility(View.GONE);
            }
        }
    }

    private void unbindDevice() {
        // Removes the device on the server with loading id 6. Only after that succeeds does it
        // tear down the camera session and leave this screen.
        showLoading(6);
        DeviceManager.getDeviceManager().removeDevice(deviceInfo)
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new SafeObserver<JSONObject>() {

                    @Override
                    public void onSafeFailure(OkHttpException error) {
                        dismissLoading(6);
                        AntsLog.d("CameraSettingFragment", "unbind device fail");
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);

                    }

                    @Override
                    public void onSafeResponse(JSONObject data) {
                        dismissLoading(6);
                        // Playback is stopped, the connection is dropped and the stored inversion
                        // preference is removed before the event is posted. MainActivity is then
                        // brought to the top with CLEAR_TOP and SINGLE_TOP, and this activity
                        // finishes.
                        camera.stopPlay();
                        camera.disconnect();
                        getHelper().removePreference(deviceInfo.uid + "CAMERA_IS_INVERSION");
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                        EventBus.getInstance().post(new Options());
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
    }

    /**
     * Stops the timelapse on the device (state 1), then updates the server pair flag with "5", and
     * only then powers the camera off. A failed device command ends loading and turns the on/off
     * switch back on.
     */
    private void stopTimelapse() {
        if (camera != null) {
            camera.getCommandHelper().setTimelapsedState(1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    AntsLog.d("CameraSettingFragment", " sMsgAVIoctrlDeviceInfoResp: " + sMsgAVIoctrlDeviceInfoResp.v1_lapse_left_time);
                    YiHttpManager.updateFlagPair(cameraUid, "5", new Callback2<Boolean>() {
                        @Override
                        public void onFailure(int code, Bundle args) {
                            AntsLog.d("CameraSettingFragment", " stopTimelapsedPhotographyByUID: onFailure ");
                            dismissLoading();
                        }

                        @Override
                        public void onSuccess(int statusCode, Boolean ret) {
                            AntsLog.d("CameraSettingFragment", " stopTimelapsedPhotographyByUID: " + ret);
                            setCameraPower(false);
                        }
                    });

                }

                @Override
                public void onError(int error) {
                    AntsLog.d("CameraSettingFragment", " setTimelapsedState failed");
                    dismissLoading();
                    cameraOnSwitch.setChecked(true);
                }
            });
        }
    }
}
