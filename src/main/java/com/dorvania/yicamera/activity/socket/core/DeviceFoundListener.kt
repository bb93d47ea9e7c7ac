/*
 * Receives each device that MulticastDiscoverer finds, delivered on the main thread.
 */
package com.dorvania.yicamera.activity.socket.core

import com.dorvania.yicamera.activity.n10.NSDInfo

interface DeviceFoundListener {
    fun onDeviceFound(serviceInfo : NSDInfo)
}
