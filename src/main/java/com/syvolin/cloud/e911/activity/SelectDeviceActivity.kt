/*
 * Lets the user choose which online devices belong to one E911 address and sends only the changes
 * to the server. onCreate finds the address in the shared E911Manager list using the
 * "GOOGLE_ADDRESS" intent id and marks its current devices selected. It then collects devices tied
 * to other addresses and fills deviceMap with this address's devices plus unlinked online devices.
 * The adapter receives the objects from deviceMap. saveDeviceSelection compares their selected
 * flags with initialSelectedDevices, and on success it posts RetryState and closes the screen.
 */
package com.syvolin.cloud.e911.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.uber.autodispose.AutoDispose
import com.syvolin.base.AppEventBus
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.HttpObserver
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.adapter.DeviceSelectAdapter
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.bean.AddressDeviceInfo
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.e911.model.RetryState
import javax.inject.Inject

class SelectDeviceActivity : SimpleBarRootActivity() {

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    /**
     * A missing extra leaves this at 0.
     */
    private var selectedAddressId = 0
    private lateinit var addressInfo: AddressInfo

    @Inject
    lateinit var e911Service: E911Repository

    @Inject
    lateinit var deviceDataSource: DeviceManager

    /**
     * Holds the uids linked to this address when the screen opened and is the baseline for the
     * save diff. Its values are the same objects as in deviceMap, so only its keys matter.
     */
    private val initialSelectedDevices = HashMap<String, AddressDeviceInfo>()
    /**
     * Devices tied to other addresses, keyed by uid. They are passed to the adapter separately and
     * never enter deviceMap.
     */
    private val linkedDeviceMap = HashMap<String, AddressDeviceInfo>()
    /**
     * The selectable devices keyed by uid, which are the address's own devices followed by free
     * online devices.
     */
    private val deviceMap = HashMap<String, AddressDeviceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        E911Initializer.e911Component.injectSelectDevice(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cl_activity_select_device)
        setTitle(R.string.activity_title_select_device)
        yiStatistic.build(this).event("e911_select_device").send()
        selectedAddressId = intent.getIntExtra("GOOGLE_ADDRESS", 0)
        // An entry with this id must be in E911Manager.instance.allAddressInfo. Otherwise addressInfo
        // stays unset and reading it below throws.
        for (item in E911Manager.instance.allAddressInfo) {
            if (item.addressId == selectedAddressId) {
                addressInfo = item
                break
            }
        }


        // Devices already on this address start selected. These are the same objects held in
        // E911Manager.instance.allAddressInfo, so the flag is set there too.
        addressInfo.deviceList.forEach {
            it.selected = true
            initialSelectedDevices[it.uid] = it
            deviceMap[it.uid] = it
        }


        // Devices already linked to other addresses cannot be selected here
        for (item in E911Manager.instance.allAddressInfo) {
            // Skips the current address so its own devices do not count as linked elsewhere.
            if (addressInfo.addressId != item.addressId) {
                item.deviceList.forEach {
                    linkedDeviceMap[it.uid] = it
                }
            }
        }
        // Offline devices and devices whose macAddress equals "n10" are left out.
        deviceDataSource.getApDevices().filter {
            it.isOnline && it.macAddress != "n10"
        }.forEach { deviceInfo ->
            if (!linkedDeviceMap.containsKey(deviceInfo.uid) && !deviceMap.containsKey(deviceInfo.uid)) {
                val info = AddressDeviceInfo()
                info.uid = deviceInfo.uid
                deviceMap[info.uid] = info
            }
        }


        findViewById<RecyclerView>(R.id.rvSelectDevice).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvSelectDevice).adapter =
            DeviceSelectAdapter(deviceDataSource).also {
                it.setLinkedDevices(linkedDeviceMap.values.toList())
                // The list is a copy, but its values are the same AddressDeviceInfo objects that
                // saveDeviceSelection reads later.
                it.setUnlinkedEntries(ArrayList(deviceMap.entries))
            }
        findViewById<TextView>(R.id.tvSaveDevice).setOnClickListener(this)

        // Empty when the address has no devices and no free online device exists. Only the right
        // button acts: it opens camera type selection and closes this screen.
        if (deviceMap.isEmpty()) {
            helper.showMessageDialog(R.string.no_device_tip, R.string.system_confirm,
                object : OnDialogButtonClickListener {
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                    }

                    override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                        ARouter.getInstance().build("/camera/type_select").navigation()
                        this@SelectDeviceActivity.finish()
                    }

                }
            )
        }
    }

    private fun saveDeviceSelection() {
        // Both builders collect comma-separated uids with a trailing comma. For example, if A was
        // linked at open and the user deselects A and selects B, selected is "B," and unselected
        // is "A,".
        val unselectedDevices = StringBuilder()
        val selectedDevices = StringBuilder()

        // Only send devices whose link state differs from the address's current device list
        deviceMap.values.forEach { device ->
            if (device.selected && !initialSelectedDevices.containsKey(device.uid)) {
                selectedDevices.append(device.uid).append(",")
            } else if (!device.selected && initialSelectedDevices.containsKey(device.uid)) {
                unselectedDevices.append(device.uid).append(",")
            }
        }

        // When nothing changed, no request is sent and the screen stays open.
        if (unselectedDevices.isNotEmpty() || selectedDevices.isNotEmpty()) {
            showLoading()
            e911Service.updateDeviceAddresses(
                addressInfo.addressId,
                unselectedDevices.toString(),
                selectedDevices.toString()
            ).`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe(object : HttpObserver<String>() {
                override fun onSuccess(result: String) {
                    dismissLoading()
                    // Notifies event-bus listeners that the address's device links changed, then
                    // closes the screen.
                    AppEventBus.getInstance().post(RetryState())
                    finish()
                }

                // The screen stays open with its selection intact so the user can tap save again.
                override fun onFailure(error: OkHttpException?) {
                    dismissLoading()
                    helper.showToast(R.string.network_failed_request)
                }

            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvSaveDevice -> {
                saveDeviceSelection()
            }
        }
    }
}
