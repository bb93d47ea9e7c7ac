/*
 * Handles an emitted Alert by taking its first URL pair as the front and back image addresses and
 * starting a PictureLoader for them. The local file path and the loader's id come from the
 * constructor's alert, while the URLs and the alert passed to the loader come from the emitted
 * one. Nothing loads when the pair is null or the rounded view has no context.
 */
package com.dorvania.yicamera.fragment

import android.widget.ImageView
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.view.RoundImageView2

class AlertImageObserver(private val ivImage: RoundImageView2, private val alert: Alert, private val imageView: ImageView?) : BaseObserver<Alert>() {

    override fun onNext(it: Alert) {
        val imageUrls = it.firstPair
        if (imageUrls != null && ivImage.context != null) {
            // Both pair members are cast to String, so a non-String value throws here.
            val imageUrl = imageUrls.first as String
            val backImageUrl = imageUrls.second as String
            val localPath: String = alert.getPicPathSingle(ivImage.context!!.applicationContext)
            PictureLoader(alert.alertId).loadAlertImage(
                    ivImage.context!!.applicationContext,
                    imageUrl, backImageUrl, localPath, ivImage, it, AlertImageLoadCallback(imageView, ivImage, alert))
        }
    }
}
