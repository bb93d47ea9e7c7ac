/*
 * Handles a tap on a bound device by showing a confirm dialog through the adapter's activity. Here
 * the "yes" action sits on the left button. Pressing it shows a loading indicator and asks the
 * activity to unbind the item's uid from the activity's babyId.
 */
package com.syvolin.babycam.mybaby

import android.view.View
import com.syvolin.babycam.R
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog

internal class BindedDeviceClickListener(val mAdapter: BindedDevicesAdapter, private val item: DeviceInfo2?) : View.OnClickListener {
    override fun onClick(v: View) {
        //提示是否要取消绑定该设备
        mAdapter.activity.helper.showConfirmDialog(
                R.string.baby_service_device_management_popup_head,
                R.string.baby_service_device_management_popup_content,
                R.string.system_yes,
                R.string.cancel,
                object : OnDialogButtonClickListener {

                    // The left button carries "yes", the reverse of the available-device dialog,
                    // where confirm is on the right.
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                        //取消绑定
                        mAdapter.activity.showLoading()
                        // A null item throws here via !! only once the user confirms.
                        mAdapter.activity.unBindDeviceToBabyId(item!!.uid, mAdapter.activity.babyId)
                    }

                    // The right button carries the cancel text, and nothing is called.
                    override fun onDialogRightBtnClick(dialog: SimpleDialog) {

                    }
                })
    }
}
