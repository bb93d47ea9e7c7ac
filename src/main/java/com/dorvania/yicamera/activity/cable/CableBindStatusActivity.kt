/*
 * Shows the waiting page of cable-based pairing while the device joins the local network, with an
 * optional serial number line and a back button that closes the page.
 */
package com.dorvania.yicamera.activity.cable

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorvania.yicamera.yilife.R
import com.syvolin.base.ui.SimpleBarRootActivity

/**
 * 用于网络线配网 网关 / n10
 * 显示等待设备连接进局域网
 */
class CableBindStatusActivity : SimpleBarRootActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        // Only the back button is handled here, and it simply closes this page.
        when (v.id) {
            R.id.btn_back -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.dorvania.yicamera.R.layout.activity_cable_nsd_status)
        setTitle(com.dorvania.yicamera.R.string.pairing_step_findDevice)
        setBaseLineTitleBarColor(resources.getColor(com.dorvania.yicamera.R.color.color_F8F7F6))
        needTransparent = true;
        // The serial number line is filled from the "uid" extra and shown only when that extra is
        // present; otherwise it is hidden so no empty label appears.
        if (this.intent != null && this.intent.hasExtra("uid")) {
            findViewById<TextView>(com.dorvania.yicamera.R.id.tvDeviceSn).setText(this.getString(com.dorvania.yicamera.R.string.paring_n10_bind_device_sn, this.intent.getStringExtra("uid")))
            findViewById<TextView>(com.dorvania.yicamera.R.id.tvDeviceSn).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(com.dorvania.yicamera.R.id.tvDeviceSn).visibility = View.GONE
        }
        findViewById<Button>(com.dorvania.yicamera.R.id.btn_back).setOnClickListener(this)
    }
}
