/*
 * Decides, per emitted Alert, whether to fall back to the camera or start a video download. When
 * the emitted alert equals the one given at construction, loading is dismissed and the alert is
 * stored as idle. A failed click is then reported and the camera opens. Any other alert is stored
 * as loading and downloaded to its local video path, with AlertResultCallback handling the
 * outcome.
 */
package com.dorvania.yicamera.fragment

import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alert.AlertRepository2
import com.dorvania.yicamera.alertsupport.VideoDownloadTask
import com.dorvania.yicamera.base.StatisticHelper
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.BaseActivity

class AlertUpdateObserver(private val alert: Alert, private val fragment: NewAlertFragment, private val callback: AlertResultCallback) : BaseObserver<Alert>() {

    override fun onNext(t: Alert) {
        if (t == alert) {
            fragment.dismissLoading()
            alert.status = Alert.statusIdle()
            AlertRepository2.insertAlerts(arrayOf(alert))
            StatisticHelper.reportAlertVideoClick(fragment.activity, false)
            fragment.forwardDownloadResult(alert, false)
            fragment.forwardOpenCamera(alert)
        } else {
            fragment.adapter.notifyDataSetChanged()
            // Status is stored as loading before the download starts, so the refreshed list can
            // show it in progress.
            t.status = Alert.statusLoading()
            AlertRepository2.insertAlerts(arrayOf(t))
            val localPath = t.getVideoPath(fragment.activity!!)
            // Needs the fragment to be attached, since the activity is both unwrapped with !! and
            // cast to BaseActivity.
            VideoDownloadTask(t, fragment.activity as BaseActivity, callback).execute(t.videoUrls, localPath)
        }
    }
}
