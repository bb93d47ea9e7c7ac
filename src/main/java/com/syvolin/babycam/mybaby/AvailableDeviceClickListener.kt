/*
 * Handles a tap on an available device by showing a confirm dialog through the adapter's activity.
 * Only the right button acts: it shows a loading indicator, then asks the activity to bind the
 * tapped item's uid to the activity's babyId.
 */
package com.syvolin.babycam.mybaby

import android.view.View
import com.syvolin.babycam.R
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog

internal class AvailableDeviceClickListener(val mAdapter: AvailableDevicesAdapter, private val item: DeviceInfo2?) : View.OnClickListener {
    override fun onClick(v: View) {
        //提示是否要绑定该设备
        mAdapter.activity.helper.showConfirmDialog(
                R.string.baby_service_device_management_popup_head_unconnect,
                R.string.baby_service_device_management_popup_content_unconnect,
                R.string.system_cancel,
                R.string.system_yes,
                object : OnDialogButtonClickListener {

                    // The left button carries the cancel text, and nothing is called, so the
                    // device stays unbound.
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog) {

                    }

                    override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                        //绑定
                        mAdapter.activity.showLoading()
                        // item is nullable, but !! makes it required here: a null item throws only
                        // once the user confirms.
                        mAdapter.activity.bindDeviceToBabyId(item!!.uid, mAdapter.activity.babyId)
                    }
                })
    }
}
