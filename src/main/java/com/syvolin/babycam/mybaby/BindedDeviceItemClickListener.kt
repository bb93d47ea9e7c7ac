/*
 * An item-click handler for the bound-device list that ignores every click.
 */
package com.syvolin.babycam.mybaby

import com.syvolin.babycam.SimpleRecyclerAdapter

object BindedDeviceItemClickListener : SimpleRecyclerAdapter.OnItemClickListener {

    override fun onItemClick(position: Int) {

    }
}
