package com.dorvania.yicamera.fragment

import com.dorvania.yicamera.R
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alertsupport.VideoDownloadTask
import com.dorvania.yicamera.base.StatisticHelper

/**
 * Receives the outcome of a VideoDownloadTask and records the alert's new status through
 * alertmodel. It then acts in the UI only if the alert is still the fragment's selected one (same
 * uniqueKey) and the activity is alive and not finishing. Success opens the downloaded local
 * video; failure shows a load-failed hint and opens the camera instead. Both paths report the
 * click statistic and forward the result.
 */
class AlertResultCallback(private val fragment: NewAlertFragment) : VideoDownloadTask.DownloadCallback {

    override fun onDownloadSuccess(info: Alert, result: String) {
        info.status = Alert.statusLoaded()
        fragment.alertmodel.deleteAlert(info)

        // selectedAlert must be non-null here, or the !! throws; a download for an alert the user
        // has since left updates status only.
        if (info.uniqueKey == fragment.selectedAlert!!.uniqueKey && fragment.activity != null && !fragment.activity!!.isFinishing) {
            // result is the local path handed back by the download task.
            fragment.forwardOpenLocalVideo(result, info)
            StatisticHelper.reportAlertVideoClick(fragment.activity, true)
            fragment.forwardDownloadResult(info, true)
        }
    }

    override fun onDownloadFailure(info: Alert) {
        info.status = Alert.statusIdle()
        fragment.alertmodel.deleteAlert(info)
        if (info.uniqueKey == fragment.selectedAlert!!.uniqueKey && fragment.activity != null && !fragment.activity!!.isFinishing) {
            fragment.helper.showMessage(R.string.alert_hint_loadFailed)
            fragment.forwardOpenCamera(info)
            StatisticHelper.reportAlertVideoClick(fragment.activity, false)
            fragment.forwardDownloadResult(info, false)
        }
    }
}
