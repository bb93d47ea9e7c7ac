/*
 * Shows a gateway's settings screen with its name, storage card state, firmware status, a help
 * page and a delete action. The device is looked up by the "uid" extra. Once the camera link is
 * up, it requests device info; this happens at once if already connected, or when connecting
 * progress reaches 25. That reply fills the storage row and then asks the device for its firmware
 * version, which is checked against the cloud before the firmware row is redrawn. The check result
 * lives in hasNewFirmware and updateInfo; a tap on the firmware row reads them to either open the
 * upgrade screen or retry the check. Deleting goes through a confirm dialog to DeviceManager and
 * then returns to MainActivity.
 */
package com.dorvania.yicamera.activity.n10;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkMonitoringActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSDCardSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.GatewayNetworkInfoActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayRenameActivity;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.base.CameraListenerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.CommonUtils;
import com.syvolin.base.http.Response;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.EventBus;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.model.CloudComponentContract;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraManage;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class GatewaySettingActivity extends SimpleBarRootActivity {
    private LabelLayout gatewayNameLayout;
    private LabelLayout sdcardStateLayout;
    private LabelLayout firmwareUpdateLayout;

    private TextView gatewayNameView;
    private TextView storageStatusView;
    private TextView firmwareStatusView;

    /**
     * True once the cloud update check answers with the success code and a non-null body, whether
     * or not that body says an update is needed. It is false after any failed or empty check. The
     * firmware row click and refreshFirmwareStatus both branch on it.
     */
    private boolean hasNewFirmware;
    private String deviceUid;
    private AntsCamera camera;
    private CameraListenerAdapter cameraListener;
    private DeviceInfo deviceInfo;
    /**
     * Collects the firmware query. requestFirmwareVersion fills serverName, protocol and
     * currentVersion, and checkFirmwareUpdate copies in the rest. The whole object is passed to
     * GatewayUpgradeActivity.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    /**
     * Storage card sizes from the last device info reply. They stay 0 until a reply arrives and
     * are forwarded to the storage card screen as extras.
     */
    private int sdTotalSize;
    private int sdFreeSize;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_setting);
        deviceUid = getIntent().getStringExtra("uid");
        setTitle(R.string.system_settings);
        // An unknown uid leaves deviceInfo null. Finishing before any camera or view setup leaves
        // camera and cameraListener null, which onDestroy and onResume check for.
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        if (deviceInfo == null) {
            finish();
            return;
        }

        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // Apart from the progress hook, the listener defers to the adapter's default handling.
        cameraListener = new CameraListenerAdapter() {
            @Override
            public void receiveConnectingProgress(int progress) {
                // query the gateway once the connection progress reaches 25
                if (progress == 25) {
                    requestGatewayInfo();
                }
                super.receiveConnectingProgress(progress);
            }
        };
        // Registered before the connection below is started, so progress callbacks from that
        // connection reach the listener.
        camera.setAntsCameraListener(cameraListener);

        gatewayNameLayout = findView(R.id.llGatewayName);
        gatewayNameView = gatewayNameLayout.getDescriptionView();
        gatewayNameView.setText(deviceInfo.nickName);

        findView(R.id.btnDelete).setOnClickListener(this);
        gatewayNameLayout.setOnClickListener(this);

        sdcardStateLayout = findView(R.id.llSdcardState);
        storageStatusView = sdcardStateLayout.getDescriptionView();

        firmwareUpdateLayout = findView(com.dorvania.yicamera.yilife.R.id.llFirmwareUpdate);
        firmwareStatusView = firmwareUpdateLayout.getDescriptionView();
        firmwareUpdateLayout.setOnClickListener(this);
        findView(R.id.llSdcardState).setOnClickListener(this);
        findView(R.id.llFaq).setOnClickListener(this);
        findView(R.id.llNetworkMonitor).setOnClickListener(this);
        // The network monitor and network info rows get click handlers but are hidden, so their
        // onClick cases run only if the rows are made visible again.
        findView(R.id.llNetworkMonitor).setVisibility(View.GONE);
        findView(R.id.llNetworkInfo).setOnClickListener(this);
        findView(R.id.llNetworkInfo).setVisibility(View.GONE);

        // Both branches end in requestGatewayInfo: directly when already connected, or through the
        // listener when the new connection reports progress 25.
        boolean cameraConnected = camera.isConnected();
        if (cameraConnected) {
            requestGatewayInfo();
        } else {
            camera.connectWithUpdateNonce();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // deviceInfo is null only when onCreate finished early. Otherwise the name is reapplied
        // each time this screen comes back to the front.
        if (deviceInfo != null) {
            gatewayNameView.setText(deviceInfo.nickName);
        }
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            // Unregisters the listener so later connection progress no longer calls into this
            // activity.
            camera.removeAntsCameraListener(cameraListener);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llGatewayName:
                // The rows reuse this activity's own intent, so its extras, including "uid",
                // travel along with the ones added here.
                Intent gatewayNameIntent = getIntent();
                gatewayNameIntent.setClass(this, GatewayRenameActivity.class);
                gatewayNameIntent.putExtra("CAMERA_SETTING_NAME_FROM", 1);
                gatewayNameIntent.putExtra("did", deviceInfo.uid);
                startActivity(gatewayNameIntent);
                break;
            case com.dorvania.yicamera.yilife.R.id.llFirmwareUpdate:
                // After a completed check the upgrade screen opens. Otherwise the tap re-runs the
                // version query and the cloud check.
                if (hasNewFirmware) {
                    Intent intent = getIntent();
                    if (camera != null && camera.getCameraInfo().deviceInfo != null) {
                        // Copies the device's silent-upgrade flag into updateInfo just before
                        // handing it over, but only when the camera has reported device info.
                        updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                    }
                    intent.setClass(GatewaySettingActivity.this, GatewayUpgradeActivity.class);
                    intent.putExtra("uid", deviceUid);
                    intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                    GatewaySettingActivity.this.startActivity(intent);
                } else {
                    requestFirmwareVersion();
                }
                break;
            case R.id.llSdcardState:
                Intent sdcardStateIntent = getIntent();
                sdcardStateIntent.putExtra("sdTotalSize", sdTotalSize);
                sdcardStateIntent.putExtra("sdFreeSize", sdFreeSize);
                sdcardStateIntent.setClass(this, CameraSDCardSettingActivity.class);
                startActivity(sdcardStateIntent);
                break;
            case R.id.llFaq:
                // Opens the hub FAQ page in the in-app web view with an empty title.
                WebViewActivity.launch(this, "", "http://faq-hub.example/newapi/#/hubfaq");
                break;
            case R.id.llNetworkInfo:
                Intent statusIntent = getIntent();
                statusIntent.setClass(this, GatewayNetworkInfoActivity.class);
                startActivity(statusIntent);
                break;
            case R.id.llNetworkMonitor:
                Intent netWorkIntent = getIntent();
                netWorkIntent.setClass(this, CameraNetworkMonitoringActivity.class);
                startActivity(netWorkIntent);
                break;
            case R.id.btnDelete:
                showDeleteConfirm();
                break;
            default:
                break;
        }
    }

    private void showDeleteConfirm() {
        // Only the right button deletes; the left button just closes the dialog.
        getHelper().showConfirmDialog(R.string.hub_hint_delete, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                deleteGateway();
            }
        });
    }

    private void requestFirmwareVersion() {
        // Builds the query from the stored device record plus the camera's reported device info;
        // protocol holds the region code.
        updateInfo.serverName = CommonUtils.getFirmwareTag(deviceInfo, camera.getCameraInfo().deviceInfo);
        updateInfo.protocol = CommonUtils.getRegionCode();
        showLoading();
        // Requests a connection again before sending the version command.
        camera.connectWithUpdateNonce();
        camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String s) {
                AntsLog.d("firmware", s);
                updateInfo.currentVersion = s;
                checkFirmwareUpdate();
                dismissLoading();
            }

            @Override
            public void onError(int code) {
                dismissLoading();
                refreshFirmwareStatus();
            }
        });
    }

    private void checkFirmwareUpdate() {
        // The client is chosen by whether the device supports Mj1.
        CloudApi client = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
        client.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName,
                updateInfo.protocol, deviceInfo.uid, updateInfo.currentVersion, new Callback2<DeviceUpdateInfo>() {
                    @Override
                    public void onSuccess(int code, DeviceUpdateInfo updateInfo) {
                        if (code == Response.getSuccessCode() && updateInfo != null) {
                            hasNewFirmware = true;
                            GatewaySettingActivity.this.updateInfo.needUpdate = updateInfo.needUpdate;
                            GatewaySettingActivity.this.updateInfo.forceUpdate = updateInfo.forceUpdate;
                            GatewaySettingActivity.this.updateInfo.newVersion = updateInfo.newVersion;
                            GatewaySettingActivity.this.updateInfo.newMessage = updateInfo.newMessage;
                            GatewaySettingActivity.this.updateInfo.downloadPath = updateInfo.downloadPath;
                            GatewaySettingActivity.this.updateInfo.multiMessage = updateInfo.multiMessage;
                        } else {
                            hasNewFirmware = false;
                        }
                        refreshFirmwareStatus();
                    }

                    @Override
                    public void onFailure(int code, Bundle bundle) {
                        hasNewFirmware = false;
                        refreshFirmwareStatus();
                    }
                });
    }

    private void requestGatewayInfo() {
        showLoading();
        // The loading state stays up until the reply; dismissLoading runs on both result and
        // error.
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                AntsLog.d("GatewaySettingActivity", "requestGatewayInfo: " + deviceInfoResp);
                dismissLoading();
                // A null reply leaves the storage row unchanged and skips the firmware query, so
                // the firmware row keeps its layout text until the user taps it.
                if (deviceInfoResp != null) {
                    deviceInfo.signalLevel = deviceInfoResp.tfstat;
                    sdTotalSize = deviceInfoResp.total;
                    sdFreeSize = deviceInfoResp.free;
                    updateStorageStatus(deviceInfoResp.tfstat);
                    // Chains into the version request, which in turn starts the cloud check, so
                    // one device info reply drives both rows.
                    requestFirmwareVersion();
                }
            }

            @Override
            public void onError(int code) {
                dismissLoading();
            }
        });
    }

    private void deleteGateway() {
        showLoading();
        // The local cleanup below runs only after the removal call succeeds. A failure leaves
        // everything in place and only shows the failure message.
        DeviceManager.getDeviceManager().removeDevice(deviceInfo).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject jsonObject) {
                dismissLoading();
                // Drops the camera from the shared manager and removes its per-uid preference
                // under the key uid + "CAMERA_IS_INVERSION".
                AntsCameraManage.remove(camera);
                getHelper().removePreference(deviceInfo.uid + "CAMERA_IS_INVERSION");
                getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                // Posts a CloudComponentContract event on the app event bus, then returns to
                // MainActivity. CLEAR_TOP with SINGLE_TOP finishes the screens above an existing
                // MainActivity and reuses it instead of creating a new one.
                EventBus.getInstance().post(new CloudComponentContract());
                Intent intent = new Intent(GatewaySettingActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                StatisticHelper.reportYiEventSuccess(getApplicationContext(), YiEvent.Kami_hub_settingDeleteDevice);
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                dismissLoading();
                getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);
            }
        });
    }

    /**
     * Maps the status byte from the device info reply onto the storage row: 0 shows good, 1 a slow
     * card, 2 and 3 a format request, 4 no space, and 5 hides the row. Any other value leaves the
     * text as it was.
     */
    private void updateStorageStatus(byte status) {
        switch (status) {
            case 0:
                storageStatusView.setText(R.string.storage_status_good);
                break;
            case 4:
                storageStatusView.setText(R.string.storage_hint_noSpace);
                break;
            case 3:
            case 2:
                storageStatusView.setText(R.string.storage_formatRequest);
                break;
            case 1:
                storageStatusView.setText(R.string.storage_hint_sdSlow);
                break;
            case 5:
                sdcardStateLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * There are three states. A succeeded check that needs an update shows only the new-version
     * badge with empty text. A succeeded check without one shows the already-latest text, and
     * anything else shows the fetch-failed text. Both text branches clear the background so an
     * earlier badge does not linger.
     */
    private void refreshFirmwareStatus() {
        if (hasNewFirmware) {
            if (updateInfo.needUpdate) {
                firmwareStatusView.setText("");
                firmwareStatusView.setBackgroundResource(R.drawable.ic_version_new);
            } else {
                firmwareStatusView.setBackground(null);
                firmwareStatusView.setText(R.string.update_version_hint_latestAlready);
            }
        } else {
            firmwareStatusView.setBackground(null);
            firmwareStatusView.setText(R.string.update_failed_getNewVersion);
        }
    }
}
