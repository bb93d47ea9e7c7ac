/*
 * An item-click handler for the available-device list that ignores every click.
 */
package com.syvolin.babycam.mybaby

import com.syvolin.babycam.SimpleRecyclerAdapter

object AvailableDeviceItemClickListener : SimpleRecyclerAdapter.OnItemClickListener {
    override fun onItemClick(position: Int) {

    }
}
