/*
 * Shows each saved address as a card below a header row, and each card holds its own nested list
 * of devices plus a button that shows or hides that list. Clicks leave through
 * OnAddressActionListener. Tapping the card selects the address, while tapping the nested header
 * or any device row asks for that address's detail. setData replaces all addresses and redraws.
 * Every card gets the same DeviceManager, which its nested adapter uses to resolve devices.
 */
package com.syvolin.cloud.e911.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.adapter.HeaderAdapter
import com.syvolin.base.bean.DeviceManager
import com.syvolin.cloud.R
import com.syvolin.cloud.e911.bean.AddressInfo
import kotlinx.android.synthetic.main.cl_layout_emergency_response_item.view.*

class EmergencyAddressAdapter(private val deviceDataSource: DeviceManager, private val onAddressEditListener: OnAddressActionListener) : HeaderAdapter(R.layout.cl_layout_emergency_response_item) {

    private val addresses = ArrayList<AddressInfo>()

    override fun getItemCount(): Int {
        return addresses.size+1
    }

    override fun onBindViewData(holder: CommonViewHolder, position: Int) {
        // position 0 is the header
        if (position > 0) {
            val address = addresses[position - 1]
            holder.itemView.apply {
                rvServiceDevice.layoutManager = LinearLayoutManager(context)
                rvServiceDevice.isNestedScrollingEnabled = false
                // A new device adapter and a new header view are built on every bind. Their
                // listeners close over this address, so a recycled card reports the address it now
                // shows.
                val deviceAdapter = AddressDeviceAdapter(deviceDataSource)
                val headerView = LayoutInflater.from(context).inflate(R.layout.cl_layout_device_header, null, false)
                deviceAdapter.setHeaderView(headerView)
                headerView.setOnClickListener{
                    onAddressEditListener.onAddressDetailRequested(address)
                }
                deviceAdapter.setItemClickListener { _, _ ->
                    onAddressEditListener.onAddressDetailRequested(address)
                }
                deviceAdapter.setData(address.deviceList)
                rvServiceDevice.adapter = deviceAdapter
                setOnClickListener {
                    onAddressEditListener.onAddressSelected(address)
                }
                // The text is line1, then a newline, then "city, " only when city is non-empty,
                // then state, a space and zip. For example, line1 A, city B, state C and zip D
                // give "A\nB, C D", and an empty city gives "A\nC D".
                val addressStr = StringBuilder()
                    .append(address.line1).append("\n")
                if (!TextUtils.isEmpty(address.city)){
                    addressStr.append(address.city).append(", ")
                }
                addressStr.append(address.state).append(" ").append(address.zip)
                tvAddress.text =  addressStr.toString()
                // Flips llDeviceList between VISIBLE and GONE and swaps the up and down arrow to
                // match. The open or closed state lives only in the view.
                ivAddressOperat.setOnClickListener {
                    if(llDeviceList.visibility == View.VISIBLE){
                        llDeviceList.visibility = View.GONE
                        ivAddressOperat.setImageResource(R.drawable.ic_emergency_response_down)
                    }else{
                        llDeviceList.visibility = View.VISIBLE
                        ivAddressOperat.setImageResource(R.drawable.ic_emergency_response_up)
                    }
                }
            }
        }

    }

    fun setData(list: List<AddressInfo>) {
        addresses.clear()
        addresses.addAll(list)
        notifyDataSetChanged()
    }

    // Carries the two kinds of card tap out to the host. The adapter keeps no selection of its
    // own.
    interface OnAddressActionListener {
        fun onAddressDetailRequested(address: AddressInfo)

        fun onAddressSelected(address: AddressInfo)
    }
}
