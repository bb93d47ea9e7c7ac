/*
 * Shows a help guide for cable-based pairing; its next button opens CableNSDActivity through
 * toActivity.
 */
package com.dorvania.yicamera.activity.cable

import android.os.Bundle
import android.view.View
import com.dorvania.yicamera.R
import com.syvolin.base.ui.SimpleBarRootActivity

/**
 * 用于网络线配网的帮助引导界面
 */
class CableConnectHelpActivity : SimpleBarRootActivity() {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                toActivity(CableNSDActivity::class.java)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_connect_help)
        setTitle(R.string.connected_reset_camera)
        setBaseLineTitleBarColor(resources.getColor(R.color.color_F8F7F6))
        // The click listener is this activity, so taps reach onClick, which reacts only to
        // btn_next.
        findView<View>(R.id.btn_next).setOnClickListener(this)
    }
}
