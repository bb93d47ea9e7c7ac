/*
 * On click, opens the ARouter "/system/album/timelapsed" route with alertPageType set to 1 and
 * canReturn set to true as extras.
 */
package com.syvolin.yiplayer.ui

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter

internal object TimelapseAlbumClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ARouter.getInstance().build("/system/album/timelapsed")
            .withInt("alertPageType", 1).withBoolean("canReturn", true).navigation()
    }
}
