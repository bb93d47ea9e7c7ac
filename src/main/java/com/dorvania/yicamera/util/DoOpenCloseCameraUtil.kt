/*
 * Switches queued devices on or off one at a time, picking a route from each device's type.
 * openCloseDevice and openCloseDevices store the target state in enabled, add devices to the
 * shared queue and start OpenCloseWorker. The worker polls every 100 ms and hands the next device
 * to a route only while ready is set. Type 3 cameras get a direct command over their own
 * connection. Type 1 devices have their alert switch read, changed and written back through an
 * RxJava chain. Type 4 devices use a single HTTP call, and other types are dropped. Each route
 * updates the DeviceInfo and reports to StateCallback before setting ready.
 */
package com.dorvania.yicamera.util

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.config2.RegionUrlSuffix
import com.dorvania.yicamera.db.DeviceManager
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.util.PreferenceManager
import com.syvolin.camera.sdk.CameraCommandHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Switches devices on or off one at a time. getDeviceType picks the route: 1 and 3 go through
 * handleOpenClose, and 4 goes through the sensor push flag (unbindDevice). Each result reaches StateCallback on the
 * main thread.
 */
class DoOpenCloseCameraUtil(private var lifecycle: Lifecycle?, private var callback: StateCallback?) : LifecycleObserver {

    private var currentDevice: DeviceInfo? = null
    private var worker: OpenCloseWorker? = null
    private val pollIntervalMs = 100L
    /**
     * This is one target state shared by the whole queue, so a later openCloseDevices call with a
     * different value also applies to devices still waiting from an earlier call.
     */
    private var enabled = true

    // Cleared while a request is running, so devices are handled one at a time.
    private var ready = AtomicBoolean(true)
    /**
     * Responses from HTTP callbacks and the camera SDK are posted through this main-looper
     * handler, so DeviceInfo changes and StateCallback calls happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var queue : LinkedBlockingQueue<DeviceInfo>? = null

    interface StateCallback {
        fun onStateChanged(dev: DeviceInfo, ok: Boolean)
    }

    /**
     * Background thread that takes one device at a time from the queue and starts its route. The
     * route's result handler sets ready again to release the next device.
     */
    inner class OpenCloseWorker : Thread() {
        @Volatile
        private var stopped = false

        fun requestStop() {
            stopped = true
        }

        override fun run() {
            super.run()
            while (!this.stopped) {
                if (queue != null && ready.get()) {
                    val localQueue = queue
                    if (localQueue != null && localQueue.size > 0) {
                        // ready is cleared before the route starts, and each route's success or
                        // failure handler is what sets it back.
                        ready.set(false)
                        currentDevice = localQueue.poll()
                        if (null != currentDevice) {
                            if (currentDevice!!.getDeviceType() == 1 || currentDevice!!.getDeviceType() == 3) {
                                handleOpenClose(enabled, currentDevice!!)
                            } else if (currentDevice!!.getDeviceType() == 4) {
                                sendOpenCloseRequest(enabled, currentDevice!!)
                            } else {
                                // An unsupported type releases ready at once, so the device is
                                // dropped without any StateCallback call.
                                ready.set(true)
                            }
                        }
                        // Skips the sleep so the loop checks again right away. It then sleeps
                        // until the route sets ready.
                        continue
                    }
                }
                try {
                    TimeUnit.MILLISECONDS.sleep((this@DoOpenCloseCameraUtil.pollIntervalMs))
                } catch (e: Exception) {
                }
            }
        }
    }

    init {
        lifecycle?.addObserver(this)
        DeviceManager.getInstance().getAllDevices().size
        queue = LinkedBlockingQueue()
    }

    /**
     * Type 4 route: the target state is sent as the string "1" for open or "0" for closed, keyed
     * by the device uid.
     */
    private fun sendOpenCloseRequest(open: Boolean, deviceInfo: DeviceInfo) {
        HttpClientFactory.getClient(false)
                .unbindDevice(deviceInfo.uid, if (open) "1" else "0", object : Callback2<Void?>() {
                    override fun onSuccess(serverType: Int, result: Void?) {
                        handler.post {
                            applySuccess(deviceInfo, open, this@DoOpenCloseCameraUtil)
                        }
                    }

                    override fun onFailure(serverType: Int, bundle: Bundle?) {
                        handler.post {
                            applyFailure(deviceInfo, this@DoOpenCloseCameraUtil)
                        }
                    }

                    // Across all routes, recordFlag 0 marks success and 2 marks failure. ready is
                    // set last, so the next device starts only after the callback has returned.
                    private fun applySuccess(deviceInfo: DeviceInfo, open: Boolean, thisRef: DoOpenCloseCameraUtil) {
                        // On this route, success stores the new state in isEncrypted.
                        deviceInfo.isEncrypted = open
                        deviceInfo.recordFlag = 0
                        if (thisRef.callback != null) {
                            thisRef.callback!!.onStateChanged(deviceInfo, true)
                        }
                        thisRef.ready.set(true)
                    }

                    private fun applyFailure(deviceInfo: DeviceInfo, thisRef: DoOpenCloseCameraUtil) {
                        deviceInfo.recordFlag = 2
                        if (thisRef.callback != null) {
                            thisRef.callback!!.onStateChanged(deviceInfo, false)
                        }
                        thisRef.ready.set(true)
                    }
                })
    }

    private fun startWorker() {
        worker.let {
            // A new thread starts only when there is no worker or the old one has finished. A live
            // worker picks new devices up from the same queue.
            if (it?.isAlive != true) {
                worker = OpenCloseWorker()
                worker!!.start()
            }
        }
    }

    /**
     * Wraps a single device in a one-element list so both entry points share the same queueing
     * path.
     */
    fun openCloseDevice(open: Boolean, deviceInfo: DeviceInfo) {
        val previousTask = ArrayList<DeviceInfo>()
        previousTask.add(deviceInfo)
        openCloseDevices(open, previousTask)
    }

    fun openCloseDevices(open: Boolean, deviceInfos: List<DeviceInfo>) {
        enabled = open
        for (device in deviceInfos) {
            queue?.add(device)
        }
        // After onStop the queue is null, so nothing is added and no worker starts.
        if (queue != null) startWorker()
    }

    private fun handleOpenClose(open: Boolean, deviceInfo: DeviceInfo) {
        if (deviceInfo.getDeviceType() == 3) {
            val abstractCamera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice())
            // The command helper is checked only after connect, and a missing helper is reported
            // as a failure.
            abstractCamera?.connect()
            // Failure is reported on the main thread and ready is released, so the worker moves on
            // without sending a command.
            if (abstractCamera?.commandHelper == null) {
                handler.post {
                    deviceInfo.recordFlag = 2
                    callback?.onStateChanged(deviceInfo, false)
                    ready.set(true)
                }
                return
            }
            abstractCamera?.commandHelper?.doOpenOrCloseVideo(open, object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> {
                override fun onResult(result: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) {
                    handler.post {
                        applySuccess(deviceInfo, open, this@DoOpenCloseCameraUtil)
                    }
                }

                override fun onError(code: Int) {
                    handler.post {
                        applyFailure(deviceInfo, this@DoOpenCloseCameraUtil)
                    }
                }

                private fun applySuccess(deviceInfo: DeviceInfo, open: Boolean, thisRef: DoOpenCloseCameraUtil) {
                    // On this route, success stores the new state in isLiveOn.
                    deviceInfo.isLiveOn = open
                    deviceInfo.recordFlag = 0
                    if (thisRef.callback != null) {
                        thisRef.callback!!.onStateChanged(deviceInfo, true)
                    }
                    thisRef.ready.set(true)
                }

                private fun applyFailure(deviceInfo: DeviceInfo, thisRef: DoOpenCloseCameraUtil) {
                    deviceInfo.recordFlag = 2
                    if (thisRef.callback != null) {
                        thisRef.callback!!.onStateChanged(deviceInfo, false)
                    }
                    thisRef.ready.set(true)
                }
            })
            return
        }

        // Type 1 route: the alert switch is read on the io scheduler, then flatMap writes the
        // changed copy back. The result is observed on the main thread, where doOnNext starts the
        // local save before AlertSwitchCallback reports success. A failure in either request ends
        // the chain in AlertSwitchCallback.onError.
        Observable.create<AlertSwitchInfo> { emitter ->
            this.queryAlertSwitch(deviceInfo, emitter)
        }
                .subscribeOn(Schedulers.io())
                .flatMap { info ->
                    this.buildAlertSwitchUpdate(open, deviceInfo, info)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {info ->
                    this.scheduleSaveAlertSettings(deviceInfo, info)
                }
                .subscribe(AlertSwitchCallback(deviceInfo, open, this))

    }

    private fun queryAlertSwitch(deviceInfo: DeviceInfo, emitter: ObservableEmitter<AlertSwitchInfo>) {
        // The client is chosen by isUsingThirdPartyServer, and the request is keyed by did and the
        // current user id, not by uid.
        val alertClient = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer())
        alertClient.getAlertSwitch(
            deviceInfo.did,
            UserManager.getInstance().getUserInfo().getUserId(),
            object : Callback2<AlertSwitchInfo>() {
                override fun onSuccess(
                    serverType: Int,
                    alertInfo: AlertSwitchInfo
                ) {
                    emitter.onNext(alertInfo)
                }

                override fun onFailure(
                    serverType: Int,
                    errorInfo: Bundle?
                ) {
                    // A failed read becomes an error so flatMap never runs and the chain goes
                    // straight to onError.
                    emitter.onError(RuntimeException())
                }
            })
    }

    private fun buildAlertSwitchUpdate(open: Boolean, deviceInfo: DeviceInfo, alertInfo: AlertSwitchInfo): ObservableSource<AlertSwitchInfo> {
        // The fetched object is changed in place, so only pushFlagVideo differs. Every other field
        // is sent back exactly as the server returned it.
        alertInfo.pushFlagVideo = if (open) "1" else "0"
        return Observable.create { emitter ->
            this.saveAlertSwitch(deviceInfo, alertInfo, emitter)
        }
    }

    private fun saveAlertSwitch(deviceInfo: DeviceInfo, alertInfo: AlertSwitchInfo, emitter: ObservableEmitter<AlertSwitchInfo>) {
        val alertClient = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer())
        alertClient.setAlertSwitch(
            deviceInfo.did,
            UserManager.getInstance().getUserInfo().getUserId(),
            alertInfo,
            !deviceInfo.isUsingThirdPartyServer(),
            object : Callback2<Void?>() {
                override fun onSuccess(
                    serverType: Int,
                    param: Void?
                ) {
                    // The object that was just written is emitted, so doOnNext and
                    // AlertSwitchCallback both see the updated pushFlagVideo.
                    emitter.onNext(alertInfo)
                }

                override fun onFailure(
                    serverType: Int,
                    errorInfo: Bundle?
                ) {
                    emitter.onError(RuntimeException())
                }
            })
    }


    /**
     * This is a nested, non-inner class, so it reaches callback and ready through the util
     * reference. On success it records the state in isGuest, which isLocked reads.
     */
    class AlertSwitchCallback(private val deviceInfo: DeviceInfo, private val open: Boolean, private val util: DoOpenCloseCameraUtil) : BaseObserver<AlertSwitchInfo>() {
        override fun onNext(alertInfo: AlertSwitchInfo) {
            deviceInfo.isGuest = open
            deviceInfo.recordFlag = 0
            if (util.callback != null) {
                util.callback!!.onStateChanged(deviceInfo, true)
            }
            util.ready.set(true)
        }

        /**
         * This handles a failure from either the read or the write. No local save happens on this
         * path, because doOnNext only sees successful values.
         */
        override fun onError(e: Throwable) {
            super.onError(e)
            deviceInfo.recordFlag = 2
            util.callback?.onStateChanged(deviceInfo, false)
            util.ready.set(true)
        }
    }

    private fun scheduleSaveAlertSettings(deviceInfo: DeviceInfo, info: AlertSwitchInfo) {
        // The save runs on its own on the io scheduler. AlertSwitchCallback sets ready without
        // waiting for it, so the next device can start before the save finishes.
        Schedulers.io().scheduleDirect {
            saveAlertSettings(deviceInfo, info)
        }
    }

    private fun saveAlertSettings(deviceInfo: DeviceInfo, info: AlertSwitchInfo) {
        // Each preference key is the device uid followed by the region-suffixed name, so the same
        // uid keeps separate values per region suffix.
        PreferenceManager.getInstance().putString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), info.flag)
        PreferenceManager.getInstance().putString(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_VIDEO_FLAG"), info.pushFlagVideo)
        PreferenceManager.getInstance().putInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_START_TIME"), info.startHour)
        PreferenceManager.getInstance().putInt(deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_END_TIME"), info.endHour)

        // Ask the camera to pull the updated settings from the server.
        val abstractCamera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice())
        abstractCamera?.connect()
        // The response is ignored either way, so a failed sync changes neither recordFlag nor
        // ready.
        abstractCamera?.commandHelper?.triggerDeviceSyncInfoFromServer(0,object: CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp>{
            override fun onResult(sMsgAVIoctrlTriggerDeviceSyncResp: AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp) {
            }
            override fun onError(code: Int) {
            }
        })

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        // callback is cleared first, so results that arrive after teardown still update DeviceInfo
        // but are no longer reported.
        this.callback = null
        lifecycle?.removeObserver(this)
        lifecycle = null
        queue?.clear()
        queue = null
        // This only sets a flag, so the thread exits after its current sleep of at most 100 ms.
        worker?.requestStop()
        worker = null
    }

}
