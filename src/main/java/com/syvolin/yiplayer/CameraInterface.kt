/*
 * Declares the operations the player module calls on the host app: receiving video and audio
 * frames and progress for a device; starting, pausing and stopping playback; changing stream,
 * channel, audio and recording settings; and querying device status, firmware, SIM data and cloud
 * videos. Some answers are returned directly. Others come back through Callback2 (onSuccess with
 * the value, or onError with a code and optional message), LoadCallback or TypedHolder.
 * PlayerHolder.init stores the one implementation in a lateinit field, so nothing may reach it
 * through PlayerHolder before init runs.
 */
package com.syvolin.yiplayer

import android.content.Context
import com.dorvania.yicamera.bean.SimInfo
import com.tutk.IOTC.AVFrame
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.P2PDevice
import com.syvolin.cloud.newCloud.util.LoadCallback
import com.syvolin.yiplayer.callback.PlayerCallback
import org.json.JSONObject

/**
 * Contract the player module uses to reach the host app's camera, cloud and device services.
 * PlayerHolder.init supplies the single implementation (the app's PlayerDelegate), whose members
 * these are.
 */
interface CameraInterface {
    /**
     * Each frame arrives together with its DeviceInfo2, so one implementation can tell frames from
     * different devices apart.
     */
    fun onVideoFrame(avFrame: AVFrame, deviceInfo: DeviceInfo2)

    fun onAudioFrame(avFrame: AVFrame, deviceInfo: DeviceInfo2)

    fun onProgress(progress: Double, uid: String)

    fun play()

    fun setStreamType(streamType: Int, deviceInfo: DeviceInfo2)

    /**
     * Returns its String directly, unlike fetchDeviceData, which delivers a String through
     * Callback2.
     */
    fun getFirmwareInfo(context: Context, did: String, version: String): String

    fun setDoorbellMode(mode: Boolean)

    fun setAudioEnabled(deviceInfo: DeviceInfo2, flag: Boolean)

    fun stopPlayback(deviceInfo: DeviceInfo2)

    fun filterCodes(deviceid: List<String>, categorys: List<Int>): List<String>

    fun getDeviceInfoText(deviceInfo: DeviceInfo2, deviceInfoReq: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp): String

    /**
     * The status string is not returned; it arrives through yiCallback.onSuccess, and failures
     * arrive through onError with a code.
     */
    fun requestStatus(deviceInfo: DeviceInfo2, yiCallback: Callback2<String>)

    fun getTimezone(): String

    fun pause()

    /**
     * The callback is nullable, so a caller may send the request without receiving the JSON reply.
     */
    fun requestDeviceInfo(antsCamera: AntsCamera, uid: String, callback: Callback2<JSONObject>?)

    /**
     * Sends the viewing PIN of the device to the cloud.
     */
    fun requestJson(deviceInfo: DeviceInfo2, pincode: String, callback: Callback2<JSONObject>?)

    fun updateCloudSetting(name: String, item: VideoItem, callback: LoadCallback<Boolean>)

    fun isPlaying(): Boolean

    fun setStreamQuality(deviceInfo: DeviceInfo2, p2pType: Byte)

    /**
     * Cloud video lookup for the range startTime to endTime.
     */
    fun queryCloudVideos(
        userName: String,
        prefix: Boolean,
        uid: String,
        categories: List<Int>,
        startTime: Long,
        endTime: Long,
        pageNo: Int,
        pageSize: Int,
        callback: TypedHolder<List<VideoItem>>
    )

    fun setLandscape(landscape: Boolean)

    fun stop()

    fun reset()

    fun removeFile(uid: String)

    fun checkUpdate(deviceInfo: DeviceInfo2, deviceUpdateInfo: DeviceUpdateInfo, yiCallback: Callback2<DeviceUpdateInfo>)

    fun fetchSimInfo(deviceInfo: DeviceInfo2, yiCallback: Callback2<SimInfo>)

    fun loadEvents(callback: LoadCallback<List<VoiceInfo>>)

    fun setRecording(deviceInfo: DeviceInfo2, flag: Boolean)

    fun setMuted(deviceInfo: DeviceInfo2, flag: Boolean)

    fun selectChannel(index: Int, deviceInfo: DeviceInfo2)

    fun saveSnapshot(context: Context, uid: String, p2pType: String, channel: Int)

    fun handleCloudEvent(item: VideoItem)

    fun fetchDeviceData(deviceInfo: DeviceInfo2, version: String, yiCallback: Callback2<String>)

    fun onRelease()

    /**
     * Takes the P2PDevice that createP2PDevice builds, so that comes first for a given DeviceInfo2.
     */
    fun createCamera(p2PDevice: P2PDevice): AntsCamera

    fun createP2PDevice(deviceInfo: DeviceInfo2): P2PDevice

    fun setPlaybackMode(deviceInfo: DeviceInfo2, flag: Int)

    fun setSpeaker(deviceInfo: DeviceInfo2, flag: Boolean)

    fun setPlayerListener(onRecordListener: PlayerCallback)
}
