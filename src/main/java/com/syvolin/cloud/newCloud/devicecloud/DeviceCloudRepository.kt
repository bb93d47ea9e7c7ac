/*
 * Keeps one shared instance, built on first use of its private holder object. Its init block has
 * the cloud component inject deviceDataSource, so every lookup passes straight through to that
 * device manager once the instance exists.
 */
package com.syvolin.cloud.newCloud.devicecloud

import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.cloud.newCloud.CloudManager
import javax.inject.Inject

class DeviceCloudRepository private constructor() {

    companion object {
        val instance = SingletonHolder.instance

        @JvmStatic
        fun getDefault() = instance
    }

    @Inject
    lateinit var deviceDataSource: DeviceManager

    init {
        CloudManager.cloudComponent.injectLogger(this)
    }

    private object SingletonHolder {
        val instance = DeviceCloudRepository()
    }

    fun getDevice(uid: String): DeviceInfo2 = deviceDataSource.findDevice(uid)

    fun getDeviceList(): List<DeviceInfo2> = deviceDataSource.getApDevices()

    fun updateDeviceList(list: List<DeviceInfo2>) {

    }
}
