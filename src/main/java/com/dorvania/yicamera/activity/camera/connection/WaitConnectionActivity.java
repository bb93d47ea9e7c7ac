/*
 * Shows the camera setup step that waits for the camera's voice prompt and then leads to Wi-Fi
 * configuration. On API 27 (O_MR1) and above, confirming first requires the location service to be
 * on and the location permissions to be held. It gets these through dialogs, the system settings
 * screen and a permission request, and the needsPermissionCheck flag makes onResume re-run the
 * check after the user returns. Below API 27 it goes straight to ConfigWifiActivity. A Config
 * event on the event bus finishes the screen, and page statistics are reported on create, click
 * and pause.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.cable.CableBindTutorialActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Config;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class WaitConnectionActivity extends CameraConnectionRootActivity implements View.OnClickListener {

    /**
     * Fine and coarse location are checked and requested together, always with request code 110.
     */
    private final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set when the user is sent to location settings or shown the permission request. It is
     * cleared after one check in onResume or on a grant.
     */
    private boolean needsPermissionCheck;
    private boolean locationEnabled;
    private boolean hasLocationPermission;
    Disposable connectionDisposable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_connection);
        setTitle(R.string.pairing_step_setupCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        TextView tvNOVoice = findView(R.id.tvNOVoice);
        tvNOVoice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNOVoice.setOnClickListener(this);
        findViewById(R.id.btnResetSucess).setOnClickListener(this);
        final ImageView cameraAnim = findView(R.id.ivCameraAnim);
        // The blink animation comes from the model-specific config for FirmwareCompat.productKey.
        // The posted runnable returns early when the image view has no drawable.
        cameraAnim.setImageResource(DeviceInfo.getConfigValue(FirmwareCompat.productKey, "blink"));
        cameraAnim.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable background = (AnimationDrawable) cameraAnim.getDrawable();
                if (background == null) {
                    return;
                }
                if (!background.isRunning()) {
                    background.start();
                }
            }
        });

        // Only the r40ga model turns on the underlined cable-binding link; for other models
        // tvCable keeps its layout visibility.
        if ("r40ga".equals(FirmwareCompat.productKey)) {
            TextView tvCable = findView(R.id.tvCable);
            tvCable.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvCable.setOnClickListener(this);
            tvCable.setVisibility(View.VISIBLE);
        }
        subscribeFinishEvent();
        StatisticHelper.reportYiEventSuccess(this, YiEvent.PageCameraConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResetSucess:
                // Only API 27 (O_MR1) and above go through the location checks; lower versions
                // open Wi-Fi setup at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    checkLocationAndPermission();
                } else {
                    startConfigWifi();
                }
                break;
            case R.id.tvCable:
                toActivity(CableBindTutorialActivity.class);
                finish();
                break;
            case R.id.tvNOVoice:
                // The current intent is reused with its extras, such as INTENT_FROM, so
                // ResetCameraActivity picks its next step from the same values this screen was
                // opened with.
                Intent intent = getIntent();
                intent.setClass(this, ResetCameraActivity.class);
                startActivity(intent);
                StatisticHelper.reportYiEventSuccess(this, YiEvent.PageCameraConfig_NoVoicePrompt);
                break;
        }
    }

    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            needsPermissionCheck = false;
            startConfigWifi();
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
        }
    };

    private void startConfigWifi() {
        // Finishing removes this step, so going back from the Wi-Fi screen returns to whatever is
        // below it.
        startActivity(new Intent(WaitConnectionActivity.this, ConfigWifiActivity.class));
        finish();
        StatisticHelper.reportYiEventSuccess(this, YiEvent.PageCameraConfig_HasVoicePrompt);
    }

    /**
     * Order of decisions: if the location service is off, a dialog leads to settings; if the
     * service is on but the permission is missing, an explanation comes before the request; if
     * both are present, Wi-Fi setup starts. For example, GPS off with the network provider on
     * still counts as enabled.
     */
    private void checkLocationAndPermission() {
        locationEnabled = false;
        hasLocationPermission = PermissionHelper.forActivity(this).hasAll(this.locationPermissions);

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled is enough; the service counts as disabled only when GPS
        // and network are both off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false;
        } else {
            AntsLog.D("location service enabled");
            locationEnabled = true;
        }

        if (!this.locationEnabled) {
            // The left button does nothing here, so choosing cancel leaves the flag unset and no
            // recheck happens on resume.
            getHelper().showButtonDialog(R.string.others_authority_GPS2, R.string.cancel, R.string.system_goSet, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    // re-check once the user comes back from the settings screen
                    needsPermissionCheck = true;
                }
            });
        } else if (!hasLocationPermission) {
            requestLocationPermission();
        } else {
            startConfigWifi();
        }
    }

    private void requestLocationPermission() {
        getHelper().showButtonDialog(R.string.others_authority_GPS2, R.string.cancel, R.string.system_continue, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                dialog.dismiss();
                // The flag is raised along with the request, so the next onResume repeats the
                // check even if the grant callback has not run yet.
                PermissionHelper.forActivity(WaitConnectionActivity.this).requestPermissions(null, 110, permissionCallback, locationPermissions);
                needsPermissionCheck = true;
            }
        });
    }

    private void subscribeFinishEvent() {
        // AutoDispose ties the subscription to the scope from getScopeProvider, and the stored
        // disposable is also disposed in onDestroy, where the isDisposed check skips a second
        // dispose.
        connectionDisposable = EventBus.getInstance().toObservable(Config.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<Config>() {
                    @Override
                    public void accept(Config config) throws Exception {
                        finish();
                    }
                });
    }

    private void disposeSubscription() {
        if (connectionDisposable != null && !connectionDisposable.isDisposed()) {
            connectionDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeSubscription();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pageDuration is inherited from the base activity; the time spent on this page is
        // reported on every pause, not only when the screen closes.
        StatisticHelper.reportYiEventDuration(this, YiEvent.PageSetupCameraPVTime, pageDuration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared right after the check, so each arming gives exactly one recheck on a
        // later resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && needsPermissionCheck) {
            checkPermissionsOnResume();
            needsPermissionCheck = false;
        }
    }

    /**
     * Unlike checkLocationAndPermission, this shows no dialogs. A still-disabled location service
     * only logs and returns, a missing permission goes straight to the system request, and a
     * complete setup starts Wi-Fi configuration.
     */
    private void checkPermissionsOnResume() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = false;
        } else {
            AntsLog.D("location service enabled");
            locationEnabled = true;
        }
        if (!this.locationEnabled) {
            AntsLog.D("location service disabled");
            return;
        }

        hasLocationPermission = PermissionHelper.forActivity(WaitConnectionActivity.this).hasAll(this.locationPermissions);
        if (!hasLocationPermission) {
            PermissionHelper.forActivity(WaitConnectionActivity.this).requestPermissions(null, 110, permissionCallback, locationPermissions);
        } else {
            startConfigWifi();
        }
    }
}
