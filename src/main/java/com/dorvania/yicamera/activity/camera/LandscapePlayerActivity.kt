/*
 * Landscape player whose back key simply closes the page.
 */
package com.dorvania.yicamera.activity.camera

/**
 * 横屏播放页面，返回键直接结束
 */
class LandscapePlayerActivity : PlayerActivity() {

    override fun onBackPressed() {
        finish()
    }
}
