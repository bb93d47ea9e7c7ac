/*
 * Wraps a DeviceInfo2 and answers most DeviceInfo2 queries by forwarding them to it, while adding
 * a selection flag and a few player-specific checks. Each getter reads the wrapped object at call
 * time, so after deviceInfo is replaced, every later answer comes from the new object.
 * supportsOption and isHidden do not forward; they always return false. The extra helpers check
 * DeviceFeature support or whether the wrapped object is the app's DeviceInfo.
 */
package com.syvolin.yiplayer

import com.dorvania.yicamera.bean.DeviceInfo
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2

/**
 * deviceInfo is a var, so a new DeviceInfo2 can be assigned to the same wrapper; selected keeps
 * its value across the swap.
 */
class DeviceInfoWrapper constructor(var deviceInfo: DeviceInfo2) : DeviceInfo2 {
    /**
     * Every override reads the wrapped property again on each call; nothing is cached in the
     * wrapper.
     */
    override fun getDid(): String = deviceInfo.did

    override fun isBound(): Boolean = deviceInfo.isBound

    override fun isOnline(): Boolean = deviceInfo.isOnline

    override fun supportsFeature(feature: DeviceFeature): Boolean {
        return deviceInfo.supportsFeature(feature)
    }


    override fun matchesVersion(isNewDevice: String?): Boolean {
        return deviceInfo.matchesVersion(isNewDevice)
    }

    override fun isExpired(): Boolean = deviceInfo.isExpired

    override fun getTimezone(): String = deviceInfo.timezone

    override fun isCloudDisabled(): Boolean = deviceInfo.isCloudDisabled

    override fun refresh() {
        deviceInfo.refresh()
    }

    override fun getShowDid(): String = deviceInfo.showDid

    override fun hasSdCard(): Boolean = deviceInfo.hasSdCard()

    override fun isRecording(): Boolean = deviceInfo.isRecording()

    override fun isCharging(): Boolean = deviceInfo.isCharging()

    override fun isSleeping(): Boolean = deviceInfo.isSleeping()


    override fun getUid(): String = deviceInfo.uid

    override fun getPinCode(): String = deviceInfo.pinCode

    override fun getViewPassword(): String = deviceInfo.viewPassword

    override fun getNickName(): String = deviceInfo.nickName

    override fun isShared(): Boolean = deviceInfo.isShared

    override fun getVolume(): Int = deviceInfo.volume

    override fun getLastDeviceSnapPath(): String = deviceInfo.lastDeviceSnapPath

    override fun getPort(): Int = deviceInfo.port

    override fun isLocked(): Boolean = deviceInfo.isLocked()

    override fun getBatteryLevel(): Int = deviceInfo.batteryLevel

    override fun getLastBlurDeviceSnapPath(): String = deviceInfo.lastBlurDeviceSnapPath

    override fun getSignalStrength(): Int = deviceInfo.signalStrength

    override fun isWifiConnected(): Boolean = deviceInfo.isWifiConnected


    /**
     * Returns false for every option string, including null, without consulting the wrapped
     * device.
     */
    override fun supportsOption(cloudshare: String?): Boolean {
        return false
    }

    /**
     * Local UI state that is neither forwarded to nor read from the wrapped device;
     * SelectedDevices stores wrappers, so this flag stays with them.
     */
    var selected: Boolean = false

    override fun getModel(): String = deviceInfo.model

    override fun isOpen(): Boolean {
        return deviceInfo.isOpen
    }

    /**
     * Always false, whatever the wrapped device reports.
     */
    override fun isHidden(): Boolean {
        return false
    }

    override fun getFirmwareVersion(): String = deviceInfo.firmwareVersion

    override fun getCoverUrl(): String = deviceInfo.coverUrl

    override fun getMacAddress(): String = deviceInfo.macAddress

    override fun getName(): String = deviceInfo.name

    override fun getAlias(): String = deviceInfo.alias

    override fun isSharing(): Boolean = deviceInfo.isSharing

    override fun getStatus(): Int = deviceInfo.status

    override fun getSerialNumber(): String = deviceInfo.serialNumber

    override fun getNickname(): String = deviceInfo.nickname

    override fun getIp(): String = deviceInfo.ip

    override fun isAvailable(): Boolean = deviceInfo.isAvailable

    /**
     * Tap-to-move is offered to devices with the PTZ control panel.
     */
    fun isPtzSupported(): Boolean = deviceInfo.supportsFeature(DeviceFeature.controlpannelSupport)

    /**
     * V1 devices skip lens-cover detection.
     */
    fun isLensCoverCheckDisabled(): Boolean = (deviceInfo as? DeviceInfo)?.isV1 == true

    /**
     * The firmware tag is built locally only from the app's DeviceInfo; any other device looks it
     * up by its version.
     */
    fun needsVersionLookup(): Boolean = deviceInfo !is DeviceInfo
}
