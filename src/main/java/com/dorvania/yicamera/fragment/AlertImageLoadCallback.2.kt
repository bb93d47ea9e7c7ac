package com.dorvania.yicamera.fragment

import android.widget.ImageView
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.util.ImageLoader
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.view.RoundImageView2

class AlertImageLoadCallback(private val imageView: ImageView?, private val ivImage: RoundImageView2, private val alert: Alert) : PictureLoader.LoadCallback {

    /**
     * Shows the full picture in imageView once loading succeeds; nothing happens when imageView is
     * null or the view has no context.
     */
    override fun onSuccess() {
        if (imageView != null && ivImage.context != null) {
            val context = ivImage.context
            ImageLoader.displayWithOptions(context, alert.getAllPicPath(ivImage.context!!.applicationContext), imageView, RequestOptions(), null)
        }
    }

    override fun onFailure() {
    }
}
