/*
 * Handles the enable-location dialog: cancel does nothing, and confirm opens the system location
 * source settings from the held activity.
 */
package com.syvolin.cloud.e911.location

import android.content.Intent
import android.provider.Settings

import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog

class SettingsDialogListener(private val activity: BaseActivity) : OnDialogButtonClickListener {
    override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
        //do nothing
    }

    override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
        //跳转设置，增加定位源
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Started without a result callback, so nothing reports back to the activity.
        activity.startActivity(intent)
    }

}
