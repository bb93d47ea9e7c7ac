/*
 * Adapts the camera upgrade screen to gateways by overriding its dialog and result hooks while
 * reusing its fields and poller. The gateway settings screen opens it with the "uid" extra and
 * updateInfo under "CAMERA_UPDATE_INFO_PARCELABLE". Confirming the update starts the download
 * either through the cloud or by a device command, then shows a progress dialog and schedules
 * upgradeInfoPoller. Completion, download failure and auto-recover each end in a dialog. The
 * cancel buttons of the confirm dialogs re-enable upgradeButton so the user can start again.
 */
package com.dorvania.yicamera.activity.n10;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraUpgradeActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.fragment.UpgradeProgressDialog;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class GatewayUpgradeActivity extends CameraUpgradeActivity implements View.OnClickListener, zjSwitch.OnSwitchChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title differs from the parent's setup.
        setTitle(R.string.update_version);
    }

    @Override
    public void showDownloadFailed() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                // Cancels the pending upgrade timeout, marks the upgrade unfinished and re-enables
                // the button so another attempt can be made.
                getHandler().removeCallbacks(upgradeTimeoutTask);
                upgradeFinished = false;
                upgradeButton.setEnabled(true);
                if (progressDialog != null && progressDialog.isVisible()) {
                    // dismissAllowingStateLoss avoids an exception if the activity state was
                    // already saved. Nulling the field makes later checks skip the dismissal.
                    progressDialog.dismissAllowingStateLoss();
                    progressDialog = null;
                }
                getHelper().showMessageDialog(R.string.update_hint_failed_download_checkNetwork, R.string.ok, null);
            }
        });
    }

    @Override
    public void showAutoRecoverDialog() {
        getHelper().showConfirmDialog(R.string.update_hint_auto_recover, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                // Declining recovery only re-enables the upgrade button.
                upgradeButton.setEnabled(true);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                camera.getCommandHelper().setVersionRecover(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp smsgAVIoctrlVersionRecoverResp) {
                        AntsLog.d("GatewayUpgradeActivity", "setVersionRecover getResult=" + smsgAVIoctrlVersionRecoverResp.getResult());
                        // Only a result of 1 leaves the screen, returning to MainActivity with the
                        // screens above it cleared. Any other result stays here without a message.
                        if (smsgAVIoctrlVersionRecoverResp.getResult() == 1) {
                            Intent intent = new Intent(GatewayUpgradeActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // Errors are logged and shown with the download/network failure text; both
                        // buttons of that dialog only close it.
                        AntsLog.d("GatewayUpgradeActivity", "setVersionRecover onError=" + code);
                        getHelper().showMessageDialog(R.string.update_hint_failed_download_checkNetwork, R.string.ok, new OnDialogButtonClickListener() {
                            @Override
                            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {

                            }

                            @Override
                            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void showUpdateConfirmDialog() {
        getHelper().showConfirmDialog(R.string.update_hint_updating02, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                // Cancel re-enables the upgrade button and starts nothing.
                upgradeButton.setEnabled(true);
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                // Mj1 gateways start the upgrade through the cloud, others by sending the download
                // path to the device. Both callbacks are ignored; progress is followed through
                // upgradeInfoPoller instead.
                if (deviceInfo.isMj1Supported()) {
                    CloudApi client = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
                    client.fetchString(deviceInfo.did, deviceInfo.productId,
                            new Callback2<String>() {
                                @Override
                                public void onSuccess(int code, String result) {

                                }

                                @Override
                                public void onFailure(int code, Bundle bundle) {

                                }
                            });
                    // progressTimeout is the delay before the first upgradeInfoPoller run (posted
                    // below). The cloud path waits 3000 ms, the device path 5000 ms.
                    progressTimeout = 3000;
                    pollInterval = 1500;
                } else {
                    camera.getCommandHelper().doSendUpgradeCommand(updateInfo.downloadPath, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
                    progressTimeout = 5000;
                    pollInterval = 2000;
                }

                StatisticHelper.reportClickEvent(GatewayUpgradeActivity.this, StatisticHelper.ClickEvent.UPGRADE);
                // The progress dialog has a maximum of 100 and cannot be dismissed by touching
                // outside it.
                progressDialog = UpgradeProgressDialog.newInstanceWithTitle(100, getString(R.string.update_hint_downloadingFirmware));
                progressDialog.show(getSupportFragmentManager(), "progress");
                progressDialog.setCancelableOnTouchOutside(false);
                // Counters are reset before the poller is scheduled, so a retry starts from
                // 0.
                upgradeProgress = 0;
                retryCount = 0;
                // Removing first keeps at most one poll pending.
                getHandler().removeCallbacks(upgradeInfoPoller);
                getHandler().postDelayed(upgradeInfoPoller, progressTimeout);
                // The upgrade is marked as started only after the poller is scheduled.
                upgradeStarted = true;
            }
        });
    }

    @Override
    public void onUpgradeCompleted() {
        // The body runs through doInUI with a 500 ms delay.
        doInUI(new Runnable() {
            public void run() {
                // Clears the stored per-uid update state: "NEED_UPDATE" + uid becomes false and
                // the prompt time becomes 0.
                getHelper().putBoolean("NEED_UPDATE" + camera.getUID(), false);
                getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + camera.getUID(), 0L);
                getHandler().removeCallbacks(upgradeTimeoutTask);
                upgradeFinished = true;
                if (progressDialog != null && progressDialog.isVisible()) {
                    // Sets the bar to 100 before dismissing, and only while the dialog is still
                    // showing.
                    progressDialog.setProgress(100);
                    progressDialog.dismissAllowingStateLoss();
                    progressDialog = null;
                }
                // Devices updated without an SD card, or on the Mj1 path, get a notice whose OK
                // button reboots. The others get a confirm dialog where cancel re-enables the
                // upgrade button and confirm reboots. In both cases the reboot is followed by the
                // hub_restart message.
                if (updateWithoutSd || deviceInfo.isMj1Supported()) {
                    getHelper().showMessageDialog(R.string.update_hint_device_downloadSuccess1, R.string.ok, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                            rebootAndExit();
                            getHelper().showMessage(R.string.hub_restart);
                        }
                    });
                } else {
                    getHelper().showConfirmDialog(R.string.update_hint_device_downloadSuccess3, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                            upgradeButton.setEnabled(true);
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                            rebootAndExit();
                            getHelper().showMessage(R.string.hub_restart);
                        }
                    });
                }
            }
        }, 500L);
    }
}
