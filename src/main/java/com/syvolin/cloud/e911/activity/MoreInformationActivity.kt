/*
 * Shows two links, each of which logs a statistics event and then opens H5Activity with a "path"
 * extra. The extra is resolved through AppParams from a CloudConfigManager path. onCreate injects
 * the dependencies first, then points both text views at this activity's onClick.
 */
package com.syvolin.cloud.e911.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.di.AppParams
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Initializer
import javax.inject.Inject

class MoreInformationActivity : SimpleBarRootActivity() {

    @Inject
    lateinit var appParams: AppParams

    @Inject
    lateinit var yiStatistic: DeviceBuilder


    override fun onClick(v: View) {
        // Any other view id does nothing, so only the two views registered in onCreate lead
        // anywhere.
        when (v.id) {
            R.id.tvDisconnect -> {
                yiStatistic.build(this).event("e911_information_disconnect").send()
                startActivity(
                    Intent(
                        this, H5Activity::class.java
                    ).putExtra("path", appParams.getParam(CloudConstants.CloudConfigManager.getE911DisconnectPath()))
                )
            }

            R.id.tvFaq -> {
                yiStatistic.build(this).event("e911_information_faq").send()
                startActivity(
                    Intent(
                        this, H5Activity::class.java
                    ).putExtra("path", appParams.getParam(CloudConstants.CloudConfigManager.getE911FaqPath()))
                )
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // appParams and yiStatistic are lateinit and are only assigned here, and onClick reads
        // both of them.
        E911Initializer.e911Component.injectMoreInformation(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cl_activity_more_information)
        setTitle(R.string.activity_title_more_information)
        findViewById<TextView>(R.id.tvDisconnect).setOnClickListener(this)
        findViewById<TextView>(R.id.tvFaq).setOnClickListener(this)
    }


}
