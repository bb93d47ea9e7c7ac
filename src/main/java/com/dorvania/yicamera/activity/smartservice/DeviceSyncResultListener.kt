/*
 * Receives the camera's reply to a device sync trigger and ignores both the response and any error
 * code.
 */
package com.dorvania.yicamera.activity.smartservice

import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.camera.sdk.CameraCommandHelper

internal class DeviceSyncResultListener : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp> {

    override fun onResult(resp: AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp) {
    }

    override fun onError(code: Int) {
    }
}
