package com.syvolin.base.bean

import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.P2PDevice
import org.json.JSONArray

/**
 * Setters report their result through the BaseObserver callback rather than a return value.
 */
interface DeviceManager {
    fun findDevice(uid: String): DeviceInfo2
    fun setDeviceName(uid: String, name: String, callback: BaseObserver<Boolean>)
    fun getAlertSettings(uid: String): OrderInfo2
    fun setDeviceSecret(uid: String, oldSecret: String, newSecret: String, callback: BaseObserver<Boolean>)
    fun fetchAlertSwitch(uid: String, key: String, callback: BaseObserver<AlertSwitchInfo>)
    /**
     * Conversion chain: a DeviceInfo2 becomes a P2PDevice, which toAntsCamera then turns into an
     * AntsCamera.
     */
    fun toP2PDevice(device: DeviceInfo2): P2PDevice
    fun toAntsCamera(p2PDevice: P2PDevice): AntsCamera

    fun getCachedDevices(): List<DeviceInfo2>
    fun getOnlineDevices(): List<DeviceInfo2>
    fun getCameraDevices(): List<DeviceInfo2>
    fun getSharedDevices(): List<DeviceInfo2>
    fun getApDevices(): List<DeviceInfo2>
    fun getDeviceJsonArray(): JSONArray
}
