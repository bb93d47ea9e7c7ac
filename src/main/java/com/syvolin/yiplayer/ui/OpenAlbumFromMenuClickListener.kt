/*
 * On click, navigates through ARouter to "/system/album", with the isVideo constructor flag sent
 * as the IS_VIDEO boolean extra.
 */
package com.syvolin.yiplayer.ui

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter

internal class OpenAlbumFromMenuClickListener(private val isVideo: Boolean) : View.OnClickListener {
    override fun onClick(v: View?) {
        ARouter.getInstance().build("/system/album")
            .withBoolean("IS_VIDEO", isVideo).navigation()
    }
}
