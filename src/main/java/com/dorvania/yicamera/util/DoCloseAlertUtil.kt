/*
 * Sends a delete-alerts request for each queued device, one request at a time, and reports the
 * totals once every request has answered. checkAlerts resets the counters, queues each device
 * whose alarmMode equals 5, and starts AlertWorker. The worker polls the shared queue every 100 ms
 * and calls checkDeviceAlert only while ready is set. The request runs on the io scheduler and its
 * result arrives on the main thread, where ready is set again and one counter grows. onStop runs
 * on the lifecycle's ON_STOP and drops callback, queue and worker.
 */
package com.dorvania.yicamera.util

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.bean.BaseObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor registers this object with lifecycle, if one is given, so ON_STOP tears it down;
 * with a null lifecycle, teardown happens only through an explicit onStop or an empty checkAlerts.
 */
class DoCloseAlertUtil(private var lifecycle: Lifecycle?, private var callback: ResultCallback?) : LifecycleObserver {
    private var worker: AlertWorker? = null
    private var currentDevice: DeviceInfo? = null
    /**
     * Number of devices queued by the latest checkAlerts; onNext compares successCount plus
     * failCount against it to decide when the run is finished.
     */
    private var totalCount = 0
    private var successCount = 0
    private var failCount = 0
    private val pollIntervalMs = 100L

    // Cleared while a request is running, so devices are handled one at a time.
    private var ready = AtomicBoolean(true)
    private var queue: LinkedBlockingQueue<DeviceInfo>? = null

    interface ResultCallback {
        fun onResult(totalCount: Int, successCount: Int, failCount: Int)
    }

    /**
     * Background thread that polls the queue and starts the next request whenever the previous one
     * has released ready.
     */
    inner class AlertWorker : Thread() {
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
                        ready.set(false)
                        // ready is cleared before polling, so the worker takes nothing else until
                        // onNext sets it back.
                        currentDevice = localQueue.poll()
                        val deviceInfo = currentDevice
                        if (deviceInfo != null) {
                            checkDeviceAlert(deviceInfo)
                        }
                        // Skips the sleep. ready is now false, so the next pass falls through to
                        // the sleep until a result arrives.
                        continue
                    }
                }
                // An interruption is ignored; the loop ends only after requestStop.
                try {
                    TimeUnit.MILLISECONDS.sleep((this@DoCloseAlertUtil.pollIntervalMs))
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun startWorker() {
        // A new thread starts only when there is no worker or the old one has finished; a live
        // worker already polls the same queue and picks up the new devices.
        worker.let {
            if (it?.isAlive != true) {
                this.worker = AlertWorker()
                this.worker?.start()
            }
        }
    }

    private fun checkDeviceAlert(deviceInfo: DeviceInfo) {
        Observable.create<Boolean> { emitter ->
            HttpClientFactory.getClient(false)
                    .deleteAlerts(deviceInfo.uid, object : Callback2<Void?>() {
                        override fun onSuccess(serverType: Int, param: Void?) {
                            emitter.onNext(true)
                        }

                        override fun onFailure(serverType: Int, bundle: Bundle?) {
                            emitter.onNext(false)
                        }
                    })
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<Boolean>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }

                    override fun onNext(isSuccess: Boolean) {
                        ready.set(true)
                        if (isSuccess) {
                            successCount++
                        } else {
                            failCount++
                        }
                        // Example: with totalCount 3, results true, false, true give 1+0, 1+1,
                        // then 2+1 = 3, so onResult(3, 2, 1) fires once, on the last answer.
                        if (successCount + failCount == this@DoCloseAlertUtil.totalCount && callback != null) {
                            callback!!.onResult(totalCount, successCount, failCount)
                        }
                    }
                })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        this.callback = null
        lifecycle?.removeObserver(this)
        lifecycle = null
        val localQueue = queue
        localQueue?.clear()
        queue = null
        // requestStop only sets a flag, so the thread exits after its current sleep of at most 100
        // ms.
        worker?.requestStop()
        worker = null
    }

    init {
        lifecycle?.addObserver(this)
        queue = LinkedBlockingQueue()
    }

    fun checkAlerts() {
        totalCount = 0
        successCount = 0
        failCount = 0
        for (deviceInfo in DeviceManager.getInstance().getAllDevices()) {
            if (deviceInfo.alarmMode == 5) {
                queue?.add(deviceInfo)
                totalCount++
            }
        }
        if (totalCount != 0) {
            startWorker()
        } else {
            // With no matching devices, the caller still gets one (0, 0, 0) result, and teardown
            // happens at once.
            callback?.onResult(0, 0, 0)
            onStop()
        }
    }
}
