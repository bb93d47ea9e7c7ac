/*
 * Acts as a picture-load callback that, on success, shows the alert's full picture path in the
 * optional image view through ImageLoader with default request options. The display is skipped
 * when that view is null or the rounded view has no context, and a failure only writes a log line.
 */
package com.dorvania.yicamera.fragment

import android.widget.ImageView
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.util.ImageLoader
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.view.RoundImageView2
import com.syvolin.log.AntsLog

class AlertImageLogCallback(private val imageView: ImageView?, private val ivImage: RoundImageView2, private val alert: Alert) : PictureLoader.LoadCallback {

    override fun onSuccess() {
        if (imageView != null && ivImage.context != null) {
            val context = ivImage.context
            ImageLoader.displayWithOptions(context, alert.getAllPicPath(ivImage.context!!.applicationContext), imageView, RequestOptions(), null)
        }
    }

    override fun onFailure() {
        AntsLog.d("", "------------")
    }
}
