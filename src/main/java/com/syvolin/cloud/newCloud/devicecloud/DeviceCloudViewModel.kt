package com.syvolin.cloud.newCloud.devicecloud

import androidx.lifecycle.n
import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.QuickViewInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers

class DeviceCloudViewModel : AutoDisposeViewModel() {

    val loading = n<Boolean>()

    val deviceCloudInfo = n<DeviceCloudInfo>()

    val cloudInfo = n<DeviceCloudInfo>()

    val quickViewInfo = n<QuickViewInfo>()

    val cloudVideoInfo = n<Map<String, Any>>()

    val silentCloudVideoInfo = n<Map<String, Any>>()

    val playUrl = n<String>()

    val errorUrl = n<String>()

    fun loadPlayUrl(uid: String, startTime: Long, endTime: Long) {
        loading.l(true)

        // AutoDispose ends the subscription when this view model's scope ends, so late results are
        // not delivered after it is cleared.
        CloudManager.getInstance()
            .getCloudVideoRecords(uid, startTime, endTime)
            .L(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<String>() {
                override fun onNext(map: String) {
                    loading.l(false)
                    playUrl.l(map)
                }

                // A failure publishes null on errorUrl and leaves playUrl unchanged, so errorUrl
                // observers must accept null.
                override fun onError(e: Throwable) {
                    loading.l(false)
                    errorUrl.l(null)
                }
            })
    }

    fun loadStreamUrl(uid: String, startTime: Long, endTime: Long) {
        loading.l(true)

        CloudManager.getInstance()
            .getCloudVideoRecords(uid, startTime, endTime)
            .L(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<String>() {
                override fun onNext(map: String) {
                    loading.l(false)
                    errorUrl.l(map)
                }

                override fun onError(e: Throwable) {
                    loading.l(false)
                    errorUrl.l(null)
                }
            })
    }

    fun loadDeviceCloudInfo(mUid: String) {

        // loading is lowered in both onNext and onError, so a failed query never leaves it stuck
        // at true.
        loading.l(true)
        CloudManager
            .getInstance()
            .queryDeviceCloudInfo(mUid)
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<DeviceCloudInfo>() {
                override fun onNext(deviceCloudInfo: DeviceCloudInfo) {
                    loading.l(false)
                    this@DeviceCloudViewModel.deviceCloudInfo.l(deviceCloudInfo)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    loading.l(false)
                    deviceCloudInfo.l(null)
                }

            })
    }

    /**
     * Same query as loadDeviceCloudInfo, but it never touches loading, and results and failures go
     * to cloudInfo only.
     */
    fun loadCloudInfo(mUid: String) {
        CloudManager
            .getInstance()
            .queryDeviceCloudInfo(mUid)
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<DeviceCloudInfo>() {
                override fun onNext(deviceCloudInfo: DeviceCloudInfo) {
                    cloudInfo.l(deviceCloudInfo)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    cloudInfo.l(null)
                }

            })
    }

    /**
     * 云视频
     * 快速查看
     */
    fun loadQuickViewInfo(mUid: String, startTime: Long, endTime: Long) {
        CloudManager
            .getInstance()
            .getQuickViewInfo(mUid, startTime, endTime)
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<QuickViewInfo>() {
                override fun onNext(quickViewInfo: QuickViewInfo) {
                    this@DeviceCloudViewModel.quickViewInfo.l(quickViewInfo)
                }

                // A failure publishes an empty QuickViewInfo rather than null, so observers always
                // receive an object.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    quickViewInfo.l(QuickViewInfo())
                }

            })
    }

    fun loadCloudVideoInfo(
        type: Int,
        uid: String,
        index: Int,
        startTime: Long,
        endTime: Long,
        flag: Boolean,
        pincode: String,
        enabled: Boolean
    ) {
        AppLogger.debug("start get cloud video info")

        CloudManager
            .getInstance()
            .getVideoUrlWithParse(type, uid, index, startTime, endTime, flag, pincode, enabled)
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<Map<String, Any>>() {
                override fun onNext(map: Map<String, Any>) {
                    AppLogger.debug("finish get cloud video info")
                    cloudVideoInfo.l(map)
                }

                // Failures are only logged. cloudVideoInfo keeps its previous value, so observers
                // see nothing change.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    AppLogger.error("get cloud video info error $e")
                }
            })
    }

    /**
     * Same request as loadCloudVideoInfo, published to silentCloudVideoInfo without logging.
     * onError is not overridden, so errors go to BaseObserver's default handling.
     */
    fun loadSilentCloudVideoInfo(
        type: Int,
        uid: String,
        index: Int,
        startTime: Long,
        endTime: Long,
        flag: Boolean,
        pincode: String,
        enabled: Boolean
    ) {
        CloudManager
            .getInstance()
            .getVideoUrlWithParse(type, uid, index, startTime, endTime, flag, pincode, enabled)
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(this))
            .b(object : BaseObserver<Map<String, Any>>() {
                override fun onNext(map: Map<String, Any>) {
                    silentCloudVideoInfo.l(map)
                }
            })
    }
}
