package com.syvolin.babycam

import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.P2PDevice

/**
 * How the baby-cam module reaches a camera: the app hands in an implementation (CameraManagerProxy)
 * through BabyModuleManager.init.
 */
interface IAntsCameraManager {
    fun deviceInfoToP2pDevice(uid: String): P2PDevice
    fun getAntsCameraByDevice(device: P2PDevice): AntsCamera
}
