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
 * PlayerHolder.init supplies the single implementation.
 */
interface CameraInterface {
    fun onVideoFrame(frame: AVFrame?, device: DeviceInfo2?)

    fun startPlayback(device: DeviceInfo2?)

    fun setPlayerListener(listener: PlayerCallback?)

    fun selectChannel(index: Int, device: DeviceInfo2?)

    fun onProgress(progress: Double, date: String)

    fun take(context: Context?, uid: String?, filePath: String?, p: Int)

    fun onAudioFrame(audio: AVFrame?, device: DeviceInfo2?)

    fun getCachePath(context: Context?, uid: String?, url: String?): String?

    fun setVoice(device: DeviceInfo2?, open: Boolean)

    fun playVideo()
    fun reset()

    /**
     * Cloud video lookup for the range startTime to endTime. The list handed to callback may
     * itself be null.
     */
    fun queryCloudVideos(
        uid: String?,
        fromTime: Boolean,
        url: String?,
        libIndex: List<Int>?,
        startTime: Long,
        endTime: Long,
        localRemote: Int,
        cacheId: Int,
        callback: TypedHolder<List<VideoItem>?>?
    )

    fun loadCloudList(callback: LoadCallback<List<CloudBaseBean>>?)

    fun sendIHPC(device: DeviceInfo2?, p: Int)

    /**
     * Unlike most members here, this and doorLockRemoteLockCtrl take a non-null device.
     */
    fun changeSdcard(devicee: DeviceInfo2, value: String?, changeSdcard: Callback2<String?>?)


    fun setRecord(device: DeviceInfo2?, p: Boolean)

    fun setStreamType(type: Int, device: DeviceInfo2?)

    fun getCurrPlayingUri(): String?
    fun checkUpdate(
        device: DeviceInfo2?,
        info: DeviceUpdateInfo?,
        callback: Callback2<DeviceUpdateInfo?>?
    )

    fun processClickEvent(item: VideoItem?)

    /**
     * Takes the P2PDevice that init builds, so init comes first for a given DeviceInfo2.
     */
    fun initCamera(device: P2PDevice?): AntsCamera
    /**
     * Builds the P2PDevice from the device description.
     */
    fun init(device: DeviceInfo2?): P2PDevice

    fun selectByIndexes(items: List<String>?, indexes: List<Int>?): List<String>?


    fun getIHPC(device: DeviceInfo2?, callback: Callback2<String?>?)

    fun doorLockRemoteLockCtrl(
        mCameraDevice: DeviceInfo2,
        lockStatus: String?,
        lockDecice: Callback2<JSONObject?>?
    )

    fun setMuteRecord(device: DeviceInfo2?, p: Boolean)


    fun startDoorbell(path: String?)

    fun getSimInfo(device: DeviceInfo2?, callback: Callback2<SimInfo?>?)

    fun changeFlip(device: DeviceInfo2?, mirror: Byte)


    fun getDeviceInfo(mCameraDevice: AntsCamera, deviceVersion: String?, callback: Callback2<JSONObject?>?)

    fun rook(device: DeviceInfo2?, deviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp?): String?
    fun setSpeaker(device: DeviceInfo2?, bl: Boolean)
    fun release()
    fun isPlaying(): Boolean

    fun processCloudEvent(uid: String?, item: VideoItem?, callback: LoadCallback<Boolean>?)
    fun pause()
    fun stop()
    fun setVolumeOpen(volumeOpen: Boolean)
    fun setLandscape(landscape: Boolean)
}
