/*
 * Shows a camera's memory-card recordings as a strip of video days, a timeline seek bar of events
 * and a list of alert images for the chosen day. Data arrives from the activity-scoped
 * PlayViewModel through the PlayerControlListener callbacks: onCloudPlaybackReady fills the date
 * strip and seek bar, onTimeUpdate moves the bar, and onVideoDaysLoaded replaces the day list.
 * User actions go back to the view model: picking a day sets the play time, settling the seek bar
 * schedules a delayed seek, and tapping an alert seeks to its time. onCreateView resolves the
 * device and camera from the "uid" argument, and onActivityCreated then binds the view model
 * before initViews reads it.
 */
package com.syvolin.yiplayer.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.DateUtils
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.AntsCameraManage
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.CombinedPlayer
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.R
import com.syvolin.cloud.newCloud.adapter.CloudImageAdapter
import com.syvolin.yiplayer.view.CameraHistorySeekBar2
import com.syvolin.yiplayer.view.ScrollDateView
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_sdcard.*
import java.util.Date

class SdcardFragment : BaseUiFragment(), CameraHistorySeekBar2.OnProgressChangeListener, CombinedPlayer.PlayerControlListener, AdapterView.OnItemClickListener {
    /**
     * Not assigned in this class; onCreateView reads it only after injectPlaybackView has run.
     */
    lateinit var deviceDataSource: DeviceManager
    /**
     * Set in onActivityCreated, so any method that touches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playerViewModel: PlayViewModel
    // 设备唯一标识
    private var deviceUid : String? = null
    /**
     * Index into the date strip's days, set by the position listener and by onCloudPlaybackReady;
     * onProgressSettled uses it to index getCloudVideoDays().
     */
    private var dayIndex = 0
    private var device : DeviceInfo2? = null
    /**
     * The first onCloudPlaybackReady sets the whole date list and position; later calls only
     * refresh dates and events.
     */
    private var seekBarInitialized = false
    private lateinit var imageAdapter : CloudImageAdapter
    private var antsCamera : AntsCamera? = null
    /**
     * Read by seekRunnable when it fires, not when it is posted, so a newer settled time replaces
     * an older pending one.
     */
    private var lastSeekTime = 0L
    /**
     * When true, seekAndEnableAfterDelay returns without seeking.
     */
    private var isSeeking = false
    private val TAG = "SdcardFragment"
    private val videoDays = ArrayList<CloudVideoDay>()
    /**
     * Backing list of imageAdapter, changed in place and followed by notifyDataSetChanged;
     * onItemClick indexes it with the row position.
     */
    private val cloudImageInfoList = ArrayList<CloudImageInfo>()
    /**
     * Cleared by each loadAlertsForDay so an earlier day's request is dropped, and disposed in
     * onDestroy.
     */
    private val disposables = CompositeDisposable()
    // 30 days  millisecond
    private val thirtyDaysMillis = 1L * 30 * 24 * 60 * 60 * 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerHolder.playerComponent.injectPlaybackView(this)
    }

    companion object {
        /**
         * Stores the uid under "uid", the key onCreateView reads back.
         */
        fun newInstance(uid: String) : SdcardFragment{
            val bundle = Bundle()
            bundle.putString("uid", uid)
            val fragment = SdcardFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        PlayerHolder.playerComponent.injectPlaybackView(this)
        // Both !! throw if the argument is missing or no device matches the uid, so newInstance is
        // the expected way to create this fragment.
        this.deviceUid = arguments!!.getString("uid")
        this.device =  deviceDataSource.findDevice(this.deviceUid!!)
        val cameraInterface = PlayerHolder.cameraInterface
        // Builds a P2P device from the found device and looks up its camera; loadAlertsForDay asks
        // this camera for alert events.
        antsCamera = AntsCameraManage.getAntsCamera(cameraInterface.createP2PDevice(this.device!!))
        return inflater.inflate(R.layout.fragment_sdcard, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing cancels any running alert request before the container is disposed for good.
        disposables.clear()
        disposables.dispose()
        // Drops a pending seekRunnable or delayed seek-bar enable so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden){
            AppLogger.logDebugWithTag(TAG, "onhidden, do nothing")
            return
        }

        // Replays the view model's current state on reshow because onCloudPlaybackReady ignores
        // calls while hidden; the quality value is passed where onCloudPlaybackReady expects the
        // day index.
        var list = playerViewModel.getCloudVideoDays() as ArrayList<CloudVideoDay>
        var quality = playerViewModel.getVideoQuality()
        var events = playerViewModel.getRecordList() as ArrayList<SeekBarEvent>
        onCloudPlaybackReady(list, quality, events)
        updateViewVisibility()
        playerViewModel.resume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AppLogger.logDebugWithTag(TAG, "on activity created set viewmodel")
        // ViewModelProviders.of(activity) returns the instance kept by the activity, so fragments
        // of that activity share it; the listener is registered before initViews reads the view
        // model.
        this.playerViewModel = ViewModelProviders.of(activity!!).get(PlayViewModel::class.java)
        this.playerViewModel.setControlListener(this)
        initViews()
    }

    /**
     * Without a storage card only the status text shows; tvEmpty is hidden too so no "empty" hint
     * appears.
     */
    private fun updateViewVisibility(){
        if (playerViewModel.hasStorageCard(device!!)) {
            tvStatus.visibility = View.GONE
            sdcardDateView.visibility = View.VISIBLE
            cameraVideoSeekBar.visibility = View.VISIBLE
        }else{
            tvStatus.visibility = View.VISIBLE
            sdcardDateView.visibility = View.GONE
            cameraVideoSeekBar.visibility = View.GONE
            tvEmpty.visibility = View.GONE
        }
    }

    private fun seekPlayerTo(millisecond: Long) {
        if (device == null){
            return
        }
        AntsLog.d("PlayerFragment", "seek to:" + DateUtils.formatClockTimeWithSeconds(millisecond))
        // Converts the local millisecond time into the device's time before asking the view model
        // to play from there.
        val p2pTime = DateUtils.convertFromLocal(millisecond, device!!.isCharging())

        playerViewModel.playFrom(p2pTime)
    }

    private val seekRunnable = Runnable {
        seekAndEnableAfterDelay(lastSeekTime)
    }

    /**
     * Seeks now, then after 10000 ms re-enables the seek bar only if the device is open and the
     * camera is not playing.
     */
    private fun seekAndEnableAfterDelay(second : Long) {
        if (isSeeking){
            return
        }
        seekPlayerTo(second)
        doInUI(Runnable{
            if (device!!.isOpen && !PlayerHolder.cameraInterface.isPlaying()) {
                cameraVideoSeekBar.isEnabled = true
            }
        }, 10000)

    }

    private fun initViews() {
        imageAdapter = CloudImageAdapter(context, cloudImageInfoList)
        imageAdapter.hideImage(true)
        cameraVideoSeekBar.setMode(0)
        // Rejects positions outside the day list, e.g. with 3 days, position 3 logs and returns
        // before dayIndex changes.
        sdcardDateView.setPositionChangeListener(object  : ScrollDateView.OnPositionChangeListener{
            override fun onPositionChanged(position: Int, fromUser : Boolean) {
                if (position < 0 || position >= sdcardDateView.getVideoDays().size){
                    AppLogger.logErrorWithTag(TAG, "position is incorrect " + position + " + day size = "+ sdcardDateView.getVideoDays().size)
                    return
                }
                dayIndex = position
                val day = sdcardDateView.getVideoDays()[dayIndex]
                // 用户选择日期时 seek 到第一个视频事件的开始位置
                if (fromUser && day.seekBarEventList.isNotEmpty()){
                    playerViewModel.setPlayTime(day.seekBarEventList[0].startTime)
                }
                if (day.seekBarEventList.isEmpty()) {
                    // Passing the day's empty list leaves the seek bar showing no events for that
                    // day.
                    cameraVideoSeekBar.setEvents(day.seekBarEventList)
                }
                playerViewModel.setVolume(position)
                loadAlertsForDay(position)
                AppLogger.logDebugWithTag(TAG, "sdcard date changed position = " + position)
            }
        } )

        alertListView.adapter = imageAdapter
        // The list shows tvEmpty on its own whenever the adapter has no rows.
        alertListView.emptyView = findView(R.id.tvEmpty) as TextView?
        alertListView.onItemClickListener = this
        if (!TextUtils.isEmpty(deviceUid)) {
            // Seek-bar callbacks are only wired when a uid is present.
            cameraVideoSeekBar.setOnProgressChangeListener(this)
        }
        sdcardDateView.setVideoDays(playerViewModel.getCloudVideoDays())
    }

    private fun loadAlertsForDay(index: Int) {
        if (index >= sdcardDateView.getVideoDays().size || index < 0){
            AppLogger.logErrorWithTag(TAG, "index invalid " + index)
            return
        }
        // Cancels the previous day's request so a late reply cannot overwrite this day's list.
        disposables.clear()
        // 判断是否存在视频
        if (!sdcardDateView.getVideoDays()[index].isHasVideo) {
            tvEmpty.visibility = View.VISIBLE
            cloudImageInfoList.clear()
            imageAdapter.notifyDataSetChanged()
            return
        }

        // A day covers timeStamp through timeStamp + 86399 seconds inclusive, e.g. 1,000,000 to
        // 1,086,399.
        val fromSecond = sdcardDateView.getVideoDays()[index].timeStamp.toInt()
        // 一天结束时间戳 86400
        val toSecond = (sdcardDateView.getVideoDays()[index].timeStamp + 1 * 60 * 60 * 24 - 1).toInt()
        // 异步查询事件列表
        disposables.add(
                Observable.create<List<CloudImageInfo>> {

                    antsCamera?.commandHelper?.getAlertEvents(fromSecond, toSecond, object : CameraCommandHelper.OnGetAlertsCommandResponse {
                        override fun onGetAlerts(responseFlag: Int) {
                        }
                    })
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                        .subscribe(Consumer {
                            // Replaces the contents in place so the adapter sees the new rows on
                            // notify; a null result leaves the list empty.
                            cloudImageInfoList.clear()
                            it?.let { list->
                                cloudImageInfoList.addAll(list)
                            }
                            if (cloudImageInfoList.isEmpty()) {
                                tvEmpty?.visibility = View.VISIBLE
                            }else{
                                tvEmpty?.visibility = View.GONE
                            }
                            imageAdapter.notifyDataSetChanged()
                        }, Consumer {
                            // On failure the old day's alerts are cleared rather than kept, and
                            // the empty hint shows.
                            AppLogger.logErrorWithTag(TAG, "get alert failed " + it)
                            cloudImageInfoList.clear()
                            imageAdapter.notifyDataSetChanged()
                            tvEmpty?.visibility = View.VISIBLE
                        })
        )
    }

    override fun onImagesLoaded(imageList: MutableList<CloudImageInfo>?) {
        TODO("Not yet implemented")
    }

    override fun onTimeUpdate(currentTime: Long) {
        AppLogger.logDebugWithTag(TAG, "set p2p progress " + currentTime)
        cameraVideoSeekBar.progress = currentTime
    }

    override fun onVideoDaysLoaded(videoDays: ArrayList<CloudVideoDay>) {
        this.videoDays.clear()
        this.videoDays.addAll(videoDays)
        // Safe call because this callback may arrive when the view is not present.
        sdcardDateView?.setVideoDays(videoDays)
    }

    override fun onRecordingChanged(recording: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onProgress2(progress: Int) {
        // Moves the date strip only when the index is below the day count.
        if (sdcardDateView.getVideoDays() != null && sdcardDateView.getVideoDays().size > progress) {
            sdcardDateView.setPosition(progress)
        }

    }

    override fun onFinished() {
        TODO("Not yet implemented")
    }

    override fun onCloudVideoSelected(videoDays: ArrayList<CloudVideoDay>, videoUrl: String, errorCode: Int) {
        TODO("Not yet implemented")
    }

    override fun onDraggingChanged(dragging: Boolean) {
        AppLogger.logDebugWithTag(TAG, "draging state changed " + dragging)
        // The dragging flag is passed on to the view model's hardware-decode setting.
        playerViewModel.setHardwareDecode(dragging)
    }

    override fun onProgressSettled(time: Long) {
        // Within 30 days of now and on a day with events, the seek is debounced: settling at t and
        // again 400 ms later removes the first post, so one seek runs 1000 ms after the second.
        if (Date().time - time <= thirtyDaysMillis && !playerViewModel.getCloudVideoDays()[dayIndex].seekBarEventList.isEmpty()) {
            lastSeekTime = time
            handler.removeCallbacks(seekRunnable)
            handler.postDelayed(seekRunnable, 1000)
            playerViewModel.setSeekStep(-1L)
            return
        }

        // Past that window or on an eventless day, the bar stays enabled with a storage card and
        // is disabled otherwise, including when device is null.
        device?.let {
            if (playerViewModel.hasStorageCard(it)){
                return
            }
        }

        cameraVideoSeekBar.isEnabled = false
    }

    override fun onProgressChanged(position: Long, fromUser: Boolean) {
        if (fromUser) {
            // Only user drags feed the seek step; onProgressSettled resets it to -1.
            playerViewModel.setSeekStep(position)
        }
    }

    override fun onLoadFailed() {
        TODO("Not yet implemented")
    }

    override fun onPlayStarted() {
        TODO("Not yet implemented")
    }

    override fun onPlayStopped() {
        TODO("Not yet implemented")
    }

    override fun onCloudPlaybackReady(cloudVideoDays: ArrayList<CloudVideoDay>?, videoQuality: Int, eventArrayList: ArrayList<SeekBarEvent>) {
        AppLogger.logDebugWithTag(TAG, "set camera events " + cloudVideoDays?.size)
        // Ignored while hidden; onHiddenChanged replays the view model state when the fragment is
        // shown again.
        if (cloudVideoDays == null || isHidden){
            AppLogger.logErrorWithTag(TAG, "camera video day is null, return directly")
            return
        }
        // The view work runs later through handler, so dayIndex changes only when the posted block
        // runs.
        handler?.post(Runnable {
            dayIndex = videoQuality
            if (!seekBarInitialized) {
                AppLogger.logDebugWithTag(TAG, "first init camera seek bar")
                seekBarInitialized = true
                sdcardDateView?.setVideoDays(cloudVideoDays)
                sdcardDateView?.setPosition(dayIndex)
                cameraVideoSeekBar?.setEvents(eventArrayList)
            } else {
                AppLogger.logDebugWithTag(TAG, "update camera seek bar")

                sdcardDateView?.refreshDates()
                cameraVideoSeekBar?.setEvents(eventArrayList)
            }
        })
    }

    override fun onPincodeRequired(required: Boolean) {
        TODO("Not yet implemented")
    }

    fun onAlertsCleared() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Alert taps are refused with a tip while the camera reports it is playing.
        if (PlayerHolder.cameraInterface.isPlaying()){
            helper.showTip(R.string.camera_playback_recording_tip)
            return
        }
        when (parent) {
            alertListView -> {
                // position indexes cloudImageInfoList directly, since the adapter is built on that
                // same list.
                val info : CloudImageInfo = cloudImageInfoList[position]
                // Seeks playback to the tapped alert's creation time.
                playerViewModel.seekTo(info.createTime)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes playback and rechecks the storage card each time the fragment resumes.
        playerViewModel.resume()
        updateViewVisibility()
    }

    override  fun onDevicesLoaded(list: ArrayList<SeekBarEvent>){

    }
}
