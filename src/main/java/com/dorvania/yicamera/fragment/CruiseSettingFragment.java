/*
 * Shows and edits a camera's pan-tilt cruise settings: an on/off switch, a cruise mode and a daily
 * cruise time window. onCreate resolves the device, camera and command helper from the "uid"
 * argument. Once the view exists, the controls are filled from the camera's cached PTZ info, and
 * then device info is requested from the camera so the controls refill on success. Each edit first
 * writes the shared ptzInfo object and the label, then sends the command; on error the earlier
 * values are put back and a failure message is shown.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.List;

/**
 * Acts as its own listener for the cruise switch and for clicks on the label, mode and time rows.
 */
public class CruiseSettingFragment extends BaseUiFragment implements zjSwitch.OnSwitchChangedListener, View.OnClickListener {
    private zjSwitch cruiseSwitch;
    private TextView tvCruiseMode;
    private TextView tvCruiseTime;
    private TextView tvCruiseTimeSpecific;
    private TextView tvCruiseModeSpecific;
    private ImageView cruiseModeIcon;
    private ImageView cruiseTimeIcon;
    private LinearLayout cruiseModeLayout;
    private LinearLayout cruiseTimeLayout;


    private String uid;
    private CameraCommandHelper commandHelper;
    /**
     * Holds the same object as the camera's cached deviceInfo.pizInfo, assigned in loadPtzInfo, so
     * every write here also changes that cached state; curiseState 1 means cruise is on.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfo;
    private DeviceInfo deviceInfo;
    private AntsCamera camera;

    /**
     * Also sets the switch's checked state, so one call keeps the switch, both rows and their
     * icons in step.
     */
    private void setControlsEnabled(boolean enabled) {
        cruiseSwitch.setChecked(enabled);
        cruiseModeLayout.setEnabled(enabled);
        cruiseTimeLayout.setEnabled(enabled);
        cruiseModeIcon.setSelected(enabled);
        cruiseTimeIcon.setSelected(enabled);
        tvCruiseMode.setEnabled(enabled);
        tvCruiseTime.setEnabled(enabled);
        tvCruiseModeSpecific.setEnabled(enabled);
        tvCruiseTimeSpecific.setEnabled(enabled);
    }

    /**
     * The response data is not read; a successful reply only triggers loadPtzInfo to refill the
     * controls from the camera's cache, while an error just hides the loading indicator.
     */
    private void fetchDeviceInfo() {
        if (camera == null || camera.getCommandHelper() == null) {
            return;
        }
        showLoading();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                dismissLoading();
                loadPtzInfo();
            }

            @Override
            public void onError(int error) {
                dismissLoading();
            }
        });
    }

    /**
     * The uid is stored under the "uid" key, which onCreate reads back.
     */
    public static CruiseSettingFragment newInstance(String uid) {
        CruiseSettingFragment cruiseSettingFragment = new CruiseSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        cruiseSettingFragment.setArguments(bundle);
        return cruiseSettingFragment;
    }

    /**
     * Mode 0 shows the preset text; any other value shows the full-cruise text.
     */
    private void updateCruiseModeText(byte mode) {
        if (mode == 0) {
            tvCruiseModeSpecific.setText(R.string.camera_cruise_setting_preset);
        } else {
            tvCruiseModeSpecific.setText(R.string.cruise_setting_cruise_mode_full);
        }
    }

    /**
     * Times are seconds since midnight. For example, 0 and 86400 show the full-day text, while
     * 28800 and 72000 show formatHour(8) + "-" + formatHour(20). Integer division drops minutes,
     * so 30600 (8:30) shows hour 8. The method returns early when detached, because getString
     * needs an attached context.
     */
    private void updateCruiseTimeText(int startTime, int endTime) {
        if (getActivity() == null) {
            return;
        }
        String showingText = "";
        if (startTime == 0 && endTime == 3600 * 24) {
            showingText = getString(R.string.cruise_setting_cruise_time_full);
        } else {
            showingText = DateTimeUtil.formatHour(startTime / 3600) + "-" + DateTimeUtil.formatHour(endTime / 3600);
        }
        tvCruiseTimeSpecific.setText(showingText);
    }

    /**
     * The new state is written to ptzInfo only after the camera confirms it. On error, the switch
     * and rows are set back to the opposite of the requested state.
     */
    private void sendCruiseState(final boolean enabled) {
        if (commandHelper == null) {
            return;
        }
        commandHelper.setPtzCruiseState(enabled, new CameraCommandHelper.OnCommandResponse<byte[]>() {

            @Override
            public void onResult(byte[] data) {
                if (ptzInfo != null) {
                    ptzInfo.curiseState = (byte) (enabled ? 1 : 0);
                }
            }

            @Override
            public void onError(int error) {
                setControlsEnabled(!enabled);
                cruiseSwitch.setChecked(!enabled);
                getHelper().showMessage(R.string.set_failed);
            }
        });
    }

    /**
     * Updates ptzInfo and the label before the reply arrives and keeps the old mode for rollback.
     * ptzInfo is read without a null check, so loadPtzInfo must already have found PTZ info. The
     * statistic is sent only when userClick is true.
     */
    public void setCruiseMode(final byte mode, boolean userClick) {
        if (commandHelper == null) {
            return;
        }
        if (deviceInfo != null && userClick) {
            StatisticHelper.reportDomeCameraCruiseState(getActivity(), mode == 0, deviceInfo.deviceModel);
        }
        final byte oldCruiseMode = ptzInfo.cruiseMode;
        ptzInfo.cruiseMode = mode;
        updateCruiseModeText(mode);
        commandHelper.setPtzPresetModeAndTime(mode, 0, new CameraCommandHelper.OnCommandResponse<byte[]>() {

            @Override
            public void onResult(byte[] data) {
                if (ptzInfo != null) {
                    ptzInfo.cruiseMode = mode;
                }
            }

            @Override
            public void onError(int error) {
                if (ptzInfo != null) {
                    ptzInfo.cruiseMode = oldCruiseMode;
                    updateCruiseModeText(ptzInfo.cruiseMode);
                }
                getHelper().showMessage(R.string.set_failed);
            }
        });
    }

    /**
     * Both rows ignore clicks until PTZ info is loaded and cruise is on (curiseState not 0).
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cruise_mode_ll) {
            if (ptzInfo == null) {
                return;
            }
            if (ptzInfo.curiseState == 0) {
                return;
            }
            List<Integer> presetList = camera.getCameraInfo().deviceInfo.presets;
            // A null preset list counts as zero presets for the mode dialog.
            int presetCount = presetList != null ? presetList.size() : 0;
            CruiseModeDialogFragment2.newInstance(ptzInfo.cruiseMode, presetCount).show(getChildFragmentManager());
        } else if (id == R.id.cruise_time_ll) {
            if (ptzInfo == null) {
                return;
            }
            if (ptzInfo.curiseState == 0) {
                return;
            }
            CruiseModeDialogFragment.newDefaultInstance(ptzInfo.startTime, ptzInfo.endTime).show(getChildFragmentManager());
        } else if (id == R.id.llCruiseSetting) {
            // Clicking the label row flips the switch and then runs the same handling as a direct
            // switch change.
            cruiseSwitch.setChecked(!cruiseSwitch.isChecked());
            onSwitchChanged(cruiseSwitch, cruiseSwitch.isChecked());
        }
    }

    /**
     * A missing or empty uid closes the hosting activity; otherwise the device, its camera and the
     * camera's command helper are looked up once here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString("uid");
        }
        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            commandHelper = camera.getCommandHelper();
        } else {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cruise_setting, container, false);
    }

    /**
     * Turning cruise on for a timelapse-capable device with a nonzero remaining lapse time shows a
     * hint and returns without sending anything.
     */
    @Override
    public void onSwitchChanged(final zjSwitch switchView, final boolean isChecked) {
        if (isChecked && deviceInfo.isTimelapseSupported() && camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().deviceInfo != null) {
            if (camera.getCameraInfo().deviceInfo.v1_lapse_left_time != 0) {
                getHelper().showDialog(R.string.timelapse_hint_openLater, R.string.system_got, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {

                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                        // The right button flips the switch back, undoing the attempted change.
                        switchView.setChecked(!switchView.isChecked());
                    }
                });
                return;
            }
        }
        // Only the cruise switch updates the controls, sends the state and reports the statistic.
        if (switchView == cruiseSwitch) {
            AntsLog.d("CruiseSettingFragment", "onSwitchChanged mSwitchCruise");
            setControlsEnabled(isChecked);
            sendCruiseState(isChecked);
            if (deviceInfo != null) {
                StatisticHelper.reportDomeCameraCruiseSwitch(getActivity(), isChecked, deviceInfo.deviceModel);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LabelLayout labelLayout = view.findViewById(R.id.llCruiseSetting);
        labelLayout.setOnClickListener(this);

        // The switch is the indicator view of the label row.
        cruiseSwitch = (zjSwitch) labelLayout.getIndicatorView();
        cruiseSwitch.setOnSwitchChangedListener(this);
        // The switch starts off until loadPtzInfo reads the real state.
        cruiseSwitch.setChecked(false);

        tvCruiseMode = findView(R.id.cruise_mode);
        tvCruiseModeSpecific = findView(R.id.cruise_mode_specific);
        cruiseModeIcon = findView(R.id.cruise_mode_icon);
        cruiseModeLayout = findView(R.id.cruise_mode_ll);
        cruiseModeLayout.setOnClickListener(this);

        tvCruiseTime = findView(R.id.cruise_time);
        tvCruiseTimeSpecific = findView(R.id.cruise_time_specific);
        cruiseTimeIcon = findView(R.id.cruise_time_icon);
        cruiseTimeLayout = findView(R.id.cruise_time_ll);
        cruiseTimeLayout.setOnClickListener(this);

        // The cached PTZ info is shown at once; fetchDeviceInfo then refreshes it after the camera
        // replies.
        loadPtzInfo();
        fetchDeviceInfo();
    }

    /**
     * Works like setCruiseMode: ptzInfo and the label change first, and the old window is kept for
     * rollback on error. ptzInfo must already be loaded.
     */
    public void setCruiseTime(final int startTime, final int endTime) {
        if (commandHelper == null) {
            return;
        }
        if (deviceInfo != null) {
            // Only 0 to 86400 seconds counts as all-day for the statistic.
            boolean allTime = startTime == 0 && endTime == 3600 * 24;
            StatisticHelper.reportDomeCameraCruiseTimeState(getActivity(), allTime, deviceInfo.deviceModel);
        }

        final int oldStartTime = ptzInfo.startTime;
        final int oldEndTime = ptzInfo.endTime;

        ptzInfo.startTime = startTime;
        ptzInfo.endTime = endTime;
        updateCruiseTimeText(startTime, endTime);
        commandHelper.setPTZCruisePeriod(startTime, endTime, new CameraCommandHelper.OnCommandResponse<byte[]>() {
            @Override
            public void onResult(byte[] data) {
                if (ptzInfo != null) {
                    ptzInfo.startTime = startTime;
                    ptzInfo.endTime = endTime;
                }
            }

            @Override
            public void onError(int error) {
                if (ptzInfo != null) {
                    ptzInfo.startTime = oldStartTime;
                    ptzInfo.endTime = oldEndTime;
                    updateCruiseTimeText(ptzInfo.startTime, ptzInfo.endTime);
                }
                getHelper().showMessage(R.string.set_failed);
            }
        });
    }

    /**
     * Copies the cached PTZ info into the controls. If the camera, its device info or its PTZ info
     * is missing, it stops and leaves the controls unchanged.
     */
    public void loadPtzInfo() {
        if (camera == null) {
            return;
        }
        if (camera.getCameraInfo().deviceInfo == null) {
            return;
        }
        ptzInfo = camera.getCameraInfo().deviceInfo.pizInfo;
        if (ptzInfo == null) {
            return;
        }
        // The switch and rows are on only when curiseState is exactly 1.
        setControlsEnabled(ptzInfo.curiseState == 1);
        updateCruiseModeText(ptzInfo.cruiseMode);
        updateCruiseTimeText(ptzInfo.startTime, ptzInfo.endTime);
    }
}
