/*
 * Exposes cloud playback state as LiveData: a loading flag, a playback URL and a thumbnail URL.
 * Both fetch methods set loading to true and subscribe to CloudManager's record lookup for a
 * device and time range. When the lookup ends, they clear loading and publish the emitted string
 * to their own LiveData, or null on error. AutoDispose binds the subscriptions to this view model.
 * refreshCloudVideos only asks CloudImageManager whether images are cached and discards the
 * answer.
 */
package com.syvolin.yiplayer.viewmodel

import androidx.lifecycle.MutableLiveData
import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.cloud.newCloud.download.CloudImageManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.yiplayer.PlayerHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class CloudPlaybackViewModel : AutoDisposeViewModel() {

    @Inject
    lateinit var userDataSource: UserSettings

    @Inject
    lateinit var deviceDataSource: DeviceManager
    val loading = MutableLiveData<Boolean>()
    val playbackUrl = MutableLiveData<String?>()
    val thumbnailUrl = MutableLiveData<String?>()

    private val cloudRepository: CloudImageManager

    /**
     * Injection has to come first: CloudImageManager is built from the two lateinit fields, and
     * reading them before injectCloudViewModel fills them throws. This also requires that
     * PlayerHolder.init has already set playerComponent.
     */
    init {
        PlayerHolder.playerComponent.injectCloudViewModel(this)
        cloudRepository = CloudImageManager(userDataSource,deviceDataSource)
    }


    fun refreshCloudVideos(deviceId: String, startTime: Long, endTime: Long) {
        cloudRepository.hasCachedImages(deviceId, startTime, endTime)
    }

    fun fetchPlaybackUrl(deviceId: String, startTime: Long, endTime: Long) {
        loading.setValue(true)
        CloudManager.getInstance().getCloudVideoRecords(deviceId, startTime, endTime)
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this)).subscribe(object : BaseObserver<String>() {
                override fun onError(e: Throwable) {
                    loading.setValue(false)
                    // null tells observers the lookup failed, as distinct from a received string.
                    playbackUrl.setValue(null)
                }

                override fun onNext(map: String) {
                    loading.setValue(false)
                    playbackUrl.setValue(map)
                }

            })
    }

    fun fetchThumbnailUrl(deviceId: String, startTime: Long, endTime: Long) {
        loading.setValue(true)
        CloudManager.getInstance().getCloudVideoRecords(deviceId, startTime, endTime)
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this)).subscribe(object : BaseObserver<String>() {
                override fun onError(e: Throwable) {
                    loading.setValue(false)
                    thumbnailUrl.setValue(null)
                }

                override fun onNext(map: String) {
                    loading.setValue(false)
                    thumbnailUrl.setValue(map)
                }

            })
    }


}
