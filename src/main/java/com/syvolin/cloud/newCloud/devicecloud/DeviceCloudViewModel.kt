/*
 * Each load method starts an RxJava request on the CloudManager singleton, moves the reply to the
 * main thread and ties the subscription to this view model's lifetime with AutoDispose. The result
 * is then published on one of the MutableLiveData fields that the UI observes. Failure handling
 * differs by method: some publish null, loadQuickViewInfo publishes an empty QuickViewInfo,
 * loadCloudVideoInfo only logs, and loadSilentCloudVideoInfo leaves errors to BaseObserver. The
 * two delete entry points share one private helper and differ only in which LiveData receives the
 * outcome.
 */
package com.syvolin.cloud.newCloud.devicecloud

import androidx.lifecycle.MutableLiveData
import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.log.AppLogger
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.QuickViewInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers

class DeviceCloudViewModel : AutoDisposeViewModel() {

    /**
     * Only loadPlayUrl, loadStreamUrl, loadDeviceCloudInfo and the delete helper set this, true
     * before the request and false on both outcomes; the other loads never change it.
     */
    val loading = MutableLiveData<Boolean>()

    /**
     * Filled by loadDeviceCloudInfo, which also drives loading; cloudInfo below gets the same
     * query result through loadCloudInfo, which leaves loading alone.
     */
    val deviceCloudInfo = MutableLiveData<DeviceCloudInfo>()

    val cloudInfo = MutableLiveData<DeviceCloudInfo>()

    val quickViewInfo = MutableLiveData<QuickViewInfo>()

    /**
     * cloudVideoInfo and silentCloudVideoInfo come from the same getVideoUrlWithParse call; the
     * silent one is filled without logging and without its own error handling.
     */
    val cloudVideoInfo = MutableLiveData<Map<String, Any>>()

    val silentCloudVideoInfo = MutableLiveData<Map<String, Any>>()

    val playUrl = MutableLiveData<String>()

    val errorUrl = MutableLiveData<String>()

    // The server's answer to a delete, or null when it failed.
    val deleteDayResult = MutableLiveData<String>()

    /**
     * Same contract as deleteDayResult, but written by deleteVideos.
     */
    val deleteRangeResult = MutableLiveData<String>()

    /**
     * The String emitted by getCloudVideoRecords is published unchanged on playUrl.
     */
    fun loadPlayUrl(uid: String, startTime: Long, endTime: Long) {
        loading.setValue(true)

        // observeOn the main thread is required because every callback below uses setValue, which
        // must run on the main thread; the AutoDispose binding stops callbacks once the view model
        // is cleared.
        CloudManager.getInstance()
            .getCloudVideoRecords(uid, startTime, endTime)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<String>() {
                override fun onNext(map: String) {
                    loading.setValue(false)
                    playUrl.setValue(map)
                }

                // A failure publishes null on playUrl, so playUrl observers must accept null.
                override fun onError(e: Throwable) {
                    loading.setValue(false)
                    playUrl.setValue(null)
                }
            })
    }

    /**
     * Sends the same request as loadPlayUrl, but the reply, or null on failure, is published on
     * errorUrl.
     */
    fun loadStreamUrl(uid: String, startTime: Long, endTime: Long) {
        loading.setValue(true)

        CloudManager.getInstance()
            .getCloudVideoRecords(uid, startTime, endTime)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<String>() {
                override fun onNext(map: String) {
                    loading.setValue(false)
                    errorUrl.setValue(map)
                }

                override fun onError(e: Throwable) {
                    loading.setValue(false)
                    errorUrl.setValue(null)
                }
            })
    }

    fun loadDeviceCloudInfo(mUid: String) {

        loading.setValue(true)
        CloudManager
            .getInstance()
            .queryDeviceCloudInfo(mUid)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<DeviceCloudInfo>() {
                override fun onNext(deviceCloudInfo: DeviceCloudInfo) {
                    loading.setValue(false)
                    // The onNext parameter shadows the field, so the qualified this@ reference is
                    // needed to reach the LiveData.
                    this@DeviceCloudViewModel.deviceCloudInfo.setValue(deviceCloudInfo)
                }

                override fun onError(e: Throwable) {
                    // super.onError lets BaseObserver's own error handling run before the LiveData
                    // is reset; the playUrl and errorUrl observers above skip this call.
                    super.onError(e)
                    loading.setValue(false)
                    deviceCloudInfo.setValue(null)
                }

            })
    }

    fun loadCloudInfo(mUid: String) {
        CloudManager
            .getInstance()
            .queryDeviceCloudInfo(mUid)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<DeviceCloudInfo>() {
                override fun onNext(deviceCloudInfo: DeviceCloudInfo) {
                    cloudInfo.setValue(deviceCloudInfo)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    cloudInfo.setValue(null)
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
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<QuickViewInfo>() {
                override fun onNext(quickViewInfo: QuickViewInfo) {
                    // As in loadDeviceCloudInfo, the parameter shadows the field, so the qualified
                    // reference is needed.
                    this@DeviceCloudViewModel.quickViewInfo.setValue(quickViewInfo)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Failure publishes an empty QuickViewInfo instead of null, so observers of
                    // quickViewInfo always receive a non-null object.
                    quickViewInfo.setValue(QuickViewInfo())
                }

            })
    }

    /**
     * All eight arguments go unchanged to getVideoUrlWithParse, and the parsed map is published as
     * it arrives.
     */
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
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<Map<String, Any>>() {
                override fun onNext(map: Map<String, Any>) {
                    AppLogger.debug("finish get cloud video info")
                    cloudVideoInfo.setValue(map)
                }

                // The error is only logged, so cloudVideoInfo keeps its previous value and
                // observers see no change on failure.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    AppLogger.error("get cloud video info error $e")
                }
            })
    }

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
        // No onError override here, so a failure reaches only BaseObserver's default handling and
        // silentCloudVideoInfo is left unchanged.
        CloudManager
            .getInstance()
            .getVideoUrlWithParse(type, uid, index, startTime, endTime, flag, pincode, enabled)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<Map<String, Any>>() {
                override fun onNext(map: Map<String, Any>) {
                    silentCloudVideoInfo.setValue(map)
                }
            })
    }

    /**
     * Deletes a whole day of cloud video (times in seconds); the result goes to deleteDayResult.
     */
    fun deleteDayVideos(uid: String, startTime: Long, endTime: Long) {
        deleteCloudVideo(uid, startTime, endTime, deleteDayResult)
    }

    /**
     * Deletes the selected range of cloud video (times in seconds); the result goes to
     * deleteRangeResult.
     */
    fun deleteVideos(uid: String, startTime: Long, endTime: Long) {
        deleteCloudVideo(uid, startTime, endTime, deleteRangeResult)
    }

    /**
     * Shared by both delete entry points: it shows loading, runs the request, then hides loading
     * and publishes the reply or null on the LiveData passed as result.
     */
    private fun deleteCloudVideo(uid: String, startTime: Long, endTime: Long, result: MutableLiveData<String>) {
        loading.setValue(true)
        CloudManager
            .getInstance()
            .getCloudVideoRecords(uid, startTime, endTime)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<String>() {
                override fun onNext(value: String) {
                    loading.setValue(false)
                    result.setValue(value)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    loading.setValue(false)
                    result.setValue(null)
                }
            })
    }
}
