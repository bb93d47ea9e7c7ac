/*
 * Opens the landscape player for the device named by the "uid" extra and then closes at once, so
 * this page never shows a screen of its own.
 */
package com.dorvania.yicamera.activity.camera

import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.BaseActivity

/**
 * 无界面中转页：根据uid打开横屏播放页后立即结束
 */
@Route(path = "/muti/fullscreen")
class JumpFullscreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceInfo =
            DeviceManager.getInstance().getDeviceByUid(intent.getStringExtra("uid"))
        // An unknown or missing uid starts nothing, but the page still finishes below.
        if (deviceInfo != null) {
            val playerIntent = Intent(this, LandscapePlayerActivity::class.java)
            playerIntent.putExtra("is_need_pin_code", false)
            playerIntent.putExtra("uid", deviceInfo.uid)
            playerIntent.putExtra("FORCE_LANDSCAPE", true)
            startActivity(playerIntent)
        }
        finish()
    }
}
