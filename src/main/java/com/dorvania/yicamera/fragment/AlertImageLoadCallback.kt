package com.dorvania.yicamera.fragment

import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.j.ResultCallback
import com.syvolin.log.AntsLog

/**
 * Runs after an expired alert's info has been refreshed. It downloads the image only when the
 * refresh reports true and the fragment is still attached to an activity. Failures are ignored.
 */
class AlertImageLoadCallback(private val info: AlertInfo, private val fragment: FaceListFragment, private val listener: PictureLoader.LoadCallback) : ResultCallback<Boolean> {
    override fun onSuccess(result: Boolean?) {
        if (result!!) {
            val firstImageUrls = info.getFirstImageUrls()
            if (firstImageUrls != null && fragment.activity != null) {
                val url = firstImageUrls.first
                val passwordInfo = firstImageUrls.second
                val imagePath = info.getImagePath(fragment.activity!!.applicationContext)
                AntsLog.d(fragment.TAG, "loadAlertImageFromServer start ImageLoadTask")
                PictureLoader().loadTarImage(fragment.activity!!.applicationContext, url, passwordInfo, imagePath, listener)
            }
        }
    }

    override fun onFailure() {
    }

}
