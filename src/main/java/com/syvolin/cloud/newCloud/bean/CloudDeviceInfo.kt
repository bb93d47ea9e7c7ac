/*
 * Holds an eiNumber string paired with its DeviceCloudInfo; @Keep preserves it when code is
 * shrunk.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

@Keep
data class CloudDeviceInfo(
    var eiNumber: String,
    var deviceCloudStatus: DeviceCloudInfo
)
