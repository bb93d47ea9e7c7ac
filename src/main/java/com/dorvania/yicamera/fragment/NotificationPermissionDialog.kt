/*
 * Builds a centered dialog as wide as the screen minus a 50dp margin on each side and as tall as
 * its content, with close, confirm and other buttons. Only the confirm button opens the system's
 * details settings screen for this app. Every click dismisses the dialog.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.dorvania.yicamera.R
import com.syvolin.base.BaseApplication
import com.syvolin.base.ui.BaseDialogFragment
import com.syvolin.base.util.ScreenUtils

class NotificationPermissionDialog : BaseDialogFragment(), View.OnClickListener {

    private fun openAppSettings() {
        // Opens the system details page for the host activity's package, given as a "package:"
        // URI.
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:${activity?.packageName}")
        // NEW_TASK lets the settings screen start in its own task. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep it off the back stack and out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_dialog_notification_manager
    }

    override fun getGravity(): Int {
        return Gravity.CENTER
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvConfirm).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvOther).setOnClickListener(this)
    }

    override fun getDialogWidth(): Int {
        // E.g. a 1080px-wide screen with the 50dp margin at 150px gives 1080 - 300 = 780px.
        return ScreenUtils.helper.getScreenWidth(BaseApplication.getInstance()) - resources.getDimensionPixelSize(R.dimen.layout_margin_50dp) * 2
    }

    override fun getDialogHeight(): Int {
        return WindowManager.LayoutParams.WRAP_CONTENT
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.syvolin.babycam.R.id.tvConfirm -> {
                openAppSettings()
            }
        }
        // Runs after any click, and the allow-state-loss variant still closes the dialog if its
        // state was already saved.
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
