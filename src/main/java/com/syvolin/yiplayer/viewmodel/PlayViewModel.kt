/*
 * Exposes one CombinedPlayer to the UI layer, mostly by forwarding each call to a single player
 * method, often one whose name differs from the wrapper's. openCamera binds the player to a device
 * uid that it looks up through deviceDataSource. The playMode field is shared by setPlayMode,
 * setPlayModeAndView and openCamera, so the mode set beforehand decides whether openCamera
 * releases the player after init. Two LiveData objects publish the play mode and the loading flag
 * to observers. Separately, hasStorageCard and getDeviceInfoResp build a fresh camera object for
 * each query instead of using the player.
 */
package com.syvolin.yiplayer.viewmodel

import android.content.Context
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.log.AppLogger
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.P2PDevice
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.CombinedPlayer
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerListener

import java.util.Calendar
import java.util.Date

class PlayViewModel : AutoDisposeViewModel() {

    /**
     * Must be assigned before openCamera reads it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceDataSource: DeviceManager

    /**
     * One instance is reused for every device; openCamera destroys it when the uid changes.
     */
    private var combinedPlayer: CombinedPlayer = CombinedPlayer()
    /**
     * Mode 0 makes setPlayModeAndView pass true to switchPlayerType; mode 1 makes openCamera call
     * release right after the first init.
     */
    private var playMode = 0

    private val playModeLiveData = MutableLiveData<Int>()
    /**
     * Stays null until the first openCamera and is used only to detect a switch to another device.
     */
    private var currentUid:String? = null

    private val flagLiveData: MutableLiveData<Boolean> = MutableLiveData()

    init {
        // Runs at construction, before any caller can reach openCamera.
        PlayerHolder.playerComponent.injectRecordViewModel(this)
    }


    fun getCombinedPlayer(): CombinedPlayer {
        return combinedPlayer
    }

    fun getPlayerStatus(): Int {
        return combinedPlayer.status
    }

    /**
     * 720 hours is 30 days, so start is now minus 2,592,000,000 ms and end is the current time.
     */
    fun setPlaybackRangeLast720Hours() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.HOUR, -720)
        val start = calendar.timeInMillis
        val end = System.currentTimeMillis()
        combinedPlayer.seekTo2(start, end)
    }

    fun getFlagLiveData(): MutableLiveData<Boolean> {
        return flagLiveData
    }

    fun resetPlayer() {
        combinedPlayer.mute()
    }

    fun getPlayerListener(): PlayerListener? {
        return combinedPlayer.playerListener
    }

    fun getPlayModeLiveData(): MutableLiveData<Int> {
        return playModeLiveData

    }

    /**
     * The order matters: destroy if the device changed, then pause, rebind the render view and
     * record the uid, then either init or release.
     */
    fun openCamera(
        uid: String,
        context: Context,
        scopeProvider: AndroidLifecycleScopeProvider,
        bindView: View,
        startTime: Long
    ) {
        // On the first call currentUid is null, so nothing is destroyed, and reopening the same
        // uid keeps the player.
        if (currentUid!=null&&currentUid!=uid){
            combinedPlayer.destroy()
        }
        combinedPlayer.pause2()
        combinedPlayer.setRenderView(bindView)
        currentUid = uid
        // Init runs only for a player that is not yet initialized; an already initialized one gets
        // release() instead.
        if (!combinedPlayer.isInitialized) {
            combinedPlayer.init(
                deviceDataSource.findDevice(uid),
                context,
                scopeProvider,
                startTime
            )
            if (playMode == 1) {
                combinedPlayer.release()
            }
        } else {
            combinedPlayer.release()
        }
    }



    fun isPreviewing(): Boolean {
        return combinedPlayer.isReady
    }

    /**
     * Each call builds a new P2PDevice and camera; the !! throws NullPointerException if
     * createP2PDevice returns null.
     */
    fun hasStorageCard(deviceInfo: DeviceInfo2): Boolean {
        var p2PDevice: P2PDevice? = PlayerHolder.cameraInterface.createP2PDevice(deviceInfo)
        var mAntsCamera: AntsCamera? = PlayerHolder.cameraInterface.createCamera(p2PDevice!!)
        AppLogger.debugNoTag("playviewmodel mAntsCamera = ${mAntsCamera} deviceinfo = ${mAntsCamera?.cameraInfo?.deviceInfo}")
        // True only when the camera, its cameraInfo.deviceInfo and a tfstat other than 5 are all
        // present; for example, tfstat 5 gives false.
        return mAntsCamera != null && mAntsCamera.cameraInfo.deviceInfo != null && mAntsCamera.cameraInfo.deviceInfo.tfstat.toInt() != 5
    }

    fun isLoading(): Boolean {
        return combinedPlayer.isLoaded
    }

    /**
     * Reports the player's isBuffering flag.
     */
    fun isPaused(): Boolean {
        return combinedPlayer.isBuffering
    }

    /**
     * Reports the player's isEnded flag.
     */
    fun isSeekable(): Boolean {
        return combinedPlayer.isEnded
    }

    fun setProgress(progress: Long) {
        combinedPlayer.setTimeOffset(progress)
    }

    fun setSpeed(speed: Int) {
        combinedPlayer.setChannel(speed)
    }

    fun pause() {
        combinedPlayer.pause2()
    }

    fun cancelLoading() {
        combinedPlayer.reset()
    }

    fun setPlayerListener(playerListener: PlayerListener) {
        combinedPlayer.playerListener = playerListener
    }

    fun seekTo(position: Long) {
        combinedPlayer.seekTo(position)
    }

    fun playFrom(position: Long) {
        combinedPlayer.setPosition(position)
    }

    fun setControlListener(controlListener: CombinedPlayer.PlayerControlListener) {
        combinedPlayer.setControlListener(controlListener)
    }

    fun setPlayTime(time: Long) {
        combinedPlayer.setCurrentTime(time)
    }

    fun setAudioEnabled(enabled: Boolean) {
        // Forwards the flag to setNeedPincode on the player.
        combinedPlayer.setNeedPincode(enabled)
    }

    fun setVideoQuality(quality: Int) {
        // Passes the quality value to setVolume2.
        combinedPlayer.setVolume2(quality)
    }

    fun startPlayback() {
        combinedPlayer.start()
    }

    fun playLive() {
        combinedPlayer.resume()
    }

    fun clearCache() {
        combinedPlayer.unmute()
    }

    fun release() {
        // Calls play() on the player.
        combinedPlayer.play()
    }

    fun destroyPlayer() {
        // Calls pause() on the player.
        combinedPlayer.pause()
    }

    fun stopPlayback() {
        combinedPlayer.stop()
    }

    fun refreshStream() {
        combinedPlayer.stopStream()
    }

    fun setLooping(looping: Boolean) {
        combinedPlayer.setFullScreen(looping)
    }

    fun hideControls() {
        combinedPlayer.release2()
    }

    fun setMuted(muted: Boolean) {
        combinedPlayer.setRecording(muted)
    }

    fun setSeekStep(step: Long) {
        combinedPlayer.notifyProgress(step)
    }

    fun setChannel(channel: Int, enabled: Boolean) {
        combinedPlayer.setChannelMute(channel, enabled)
    }

    fun disconnect() {
        combinedPlayer.update()
    }

    fun setDevicePassword(password: String) {
        combinedPlayer.setStreamUrl(password)
    }

    fun setUid(uid: String) {
        combinedPlayer.setRecordPath(uid)
    }

    fun setStreamPassword(password: String) {
        combinedPlayer.setPincode(password)
    }

    fun setLoading(flag: Boolean) {
        // setValue must be called on the main thread, and observers see the flag before the
        // player's autoplay changes.
        flagLiveData.setValue(flag)
        combinedPlayer.setAutoPlay(flag)
    }

    fun setPlayMode(value: Int) {
        // Only stores and publishes the mode; the player type is switched only by
        // setPlayModeAndView.
        playMode = value
        playModeLiveData.setValue(playMode)
    }

    fun setPlayModeAndView(mode: Int, bindView: View) {
        playMode = mode
        // Mode 0 passes true to switchPlayerType and any other value passes false; this path does
        // not update playModeLiveData.
        if (mode == 0) {
            combinedPlayer.switchPlayerType(true)
        } else {
            combinedPlayer.switchPlayerType(false)
        }
        combinedPlayer.setRenderView(bindView)
    }

    fun setVolume(volume: Int) {
        combinedPlayer.setVolume(volume)
    }

    fun setStreamType(streamType: Int) {
        combinedPlayer.setDeviceChannel(streamType)
    }

    fun closeStream() {
        combinedPlayer.destroy()
    }

    fun resume() {
        combinedPlayer.release()
    }

    fun reloadStream() {
        combinedPlayer.stop2()
    }

    fun setHardwareDecode(value: Boolean) {
        // Forwards the hardware-decode value to setMuted.
        combinedPlayer.setMuted(value)
    }

    fun getVideoQuality(): Int {
        // Returns the player's bufferLength.
        return combinedPlayer.bufferLength
    }

    fun getDeviceInfoResp(deviceInfo: DeviceInfo2): AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? {
        // The same construction as hasStorageCard, with the same !! on the P2PDevice.
        var p2PDevice: P2PDevice? = PlayerHolder.cameraInterface.createP2PDevice(deviceInfo)
        var mAntsCamera: AntsCamera? = PlayerHolder.cameraInterface.createCamera(p2PDevice!!)
        // Returns null when the camera or its cameraInfo is null; otherwise it returns deviceInfo,
        // which may itself be null.
        return if (mAntsCamera?.cameraInfo != null) {
            mAntsCamera!!.cameraInfo.deviceInfo
        } else {
            null
        }
    }

    fun getRecordList(): List<SeekBarEvent>? {
        return combinedPlayer.devices
    }

    fun checkUpdate(deviceUpdateInfo: DeviceUpdateInfo, yiCallback: Callback2<DeviceUpdateInfo>) {
        // The result arrives later through yiCallback, not as a return value.
        combinedPlayer.updateDevice(deviceUpdateInfo, yiCallback)
    }

    fun fetchUid(yiCallback: Callback2<String>) {
        // Forwards to fetchPincode, so the callback receives what that call delivers.
        combinedPlayer.fetchPincode(yiCallback)
    }

    fun getCloudVideoDays(): List<CloudVideoDay> {
        return combinedPlayer.cloudVideoDays
    }




}
