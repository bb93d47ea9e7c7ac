package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alert.AlertViewModel;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.log.AntsLog;

/**
 * MainActivity's Alerts tab. It is the alert list of AlertFragment (filters by camera, type and
 * date; an edit bar that deletes or marks read), with the members that the Room-alert helpers
 * AlertUpdateObserver, AlertResultCallback and AlertListRefreshTask reach back into.
 */
public class NewAlertFragment extends AlertFragment {

    final String TAG = "NewAlertFragment";

    AlertViewModel alertmodel;

    /**
     * The alert opened last. Download callbacks of other alerts only update their status.
     */
    Alert selectedAlert;

    RecyclerView.Adapter adapter;

    boolean isHeaderRefreshing, isFooterRefreshing, isDateSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertmodel = new ViewModelProvider(this).get(AlertViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter = messageAdapter;
    }

    void postToUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    void forwardOpenLocalVideo(String path, Alert alert) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), MessageAlertVideoPlayActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("alertInfo", alert);
        intent.putExtra("nickname", getDeviceName(alert.getDeviceUid()));
        startActivity(intent);
    }

    /**
     * The device must be known and online; the live player then opens at the alert time.
     */
    void forwardOpenCamera(Alert alert) {
        if (getActivity() == null) return;
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(alert.getDeviceUid());
        if (deviceInfo == null) {
            getHelper().showToast(R.string.others_noDevice);
            return;
        }
        if (!deviceInfo.isOnline) {
            getHelper().showNetworkError(R.string.camera_hint_noConnection);
            return;
        }
        AntsLog.d(TAG, "Jump to camera:" + deviceInfo.uid + ", at time:" + alert.getTime());
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("uid", deviceInfo.uid);
        intent.putExtra("alert_time", alert.getTime());
        startActivity(intent);
    }

    /**
     * The same per-URL bookkeeping as AlertMessageFragment: -1 never recorded, 0 failed, 1
     * succeeded; the first outcome and a success after a failure are reported.
     */
    void forwardDownloadResult(Alert alert, boolean result) {
        if (alert != null && !TextUtils.isEmpty(alert.getVideoUrls())) {
            int status = getHelper().getInt("DOWNLOAD_ALERT_VIDEO" + alert.getVideoUrls(), -1);
            if (status == -1) {
                StatisticHelper.reportDownloadAlertVideo(getActivity(), result ? StatisticHelper.DownloadAlertVideoEvent.SUCCESS : StatisticHelper.DownloadAlertVideoEvent.FAILURE);
            } else if (status == 0 && result) {
                StatisticHelper.reportDownloadAlertVideo(getActivity(), StatisticHelper.DownloadAlertVideoEvent.SUCCESS_AFTER_FAILURE);
            }
            getHelper().putInt("DOWNLOAD_ALERT_VIDEO" + alert.getVideoUrls(), result ? 1 : 0);
        }
    }
}
