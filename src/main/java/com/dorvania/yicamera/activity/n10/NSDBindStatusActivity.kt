/*
 * Shows the device-search step of pairing and, when the launching intent carries a "uid" extra,
 * fills a serial-number line from it; the back button is the only click it handles, and it
 * finishes the activity.
 */
package com.dorvania.yicamera.activity.n10

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.dorvania.yicamera.R
import com.syvolin.base.ui.SimpleBarRootActivity
import kotlinx.android.synthetic.main.activity_nsd_status.*

class NSDBindStatusActivity : SimpleBarRootActivity(), View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            com.dorvania.yicamera.yilife.R.id.btn_back -> finish()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nsd_status)
        setTitle(R.string.pairing_step_findDevice)
        needTransparent = true
        // Without the extra the serial line is set to GONE, so it takes no space in the layout.
        if (intent!=null&&intent.hasExtra("uid")){
            tvDeviceSn.text=getString(R.string.paring_n10_bind_device_sn,intent.getStringExtra("uid"))
            tvDeviceSn.visibility=View.VISIBLE
        }else{
            tvDeviceSn.visibility=View.GONE
        }
        btn_back.setOnClickListener(this)
    }

}
