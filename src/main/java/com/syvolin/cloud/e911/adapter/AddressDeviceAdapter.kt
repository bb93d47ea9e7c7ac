/*
 * Lists the devices tied to one address below a header row, looking up each one by uid in the
 * DeviceManager it is given. setData replaces the whole list and redraws it.
 */
package com.syvolin.cloud.e911.adapter

import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.adapter.HeaderAdapter
import com.syvolin.base.bean.DeviceManager
import com.syvolin.cloud.R
import com.syvolin.cloud.e911.bean.AddressDeviceInfo
import kotlinx.android.synthetic.main.cl_layout_emergency_device_item.view.*

class AddressDeviceAdapter(private val deviceDataSource: DeviceManager): HeaderAdapter(R.layout.cl_layout_emergency_device_item) {

    private val devices = ArrayList<AddressDeviceInfo>()
    // The count is one more than the list, so an empty list still shows the header alone, and
    // three devices give four rows.
    override fun getItemCount(): Int {
        return devices.size + 1
    }

    override fun onBindViewData(holder: CommonViewHolder, position: Int) {
        // position 0 is the header
        val device = deviceDataSource.findDevice(devices[position - 1].uid) ?: return
        holder.itemView.apply {
            tvDeviceIcon.setImageResource(device.volume)
            tvDeviceName.text = device.ip
        }
    }

    fun setData(list: List<AddressDeviceInfo>) {
        devices.clear()
        devices.addAll(list)
        notifyDataSetChanged()
    }

}
