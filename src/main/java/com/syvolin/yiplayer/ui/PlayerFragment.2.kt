package com.syvolin.yiplayer.ui

import android.Manifest
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.P2PPlayer
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable

/**
 * The fragment acts as its own listener for clicks, list items, seek bars, paging, history seek
 * bar and direction control.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
    PlayerView, BaseAdapter2.OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {
    private var notInList = false
    private var hasMotionSupport = false
    private var isFirstFrame = false
    private var contentView: View? = null
    private var connectMode = 0
    private var fromCloud = false
    private var pendingSeekTime = 0
    private var isDeviceUtc = false
    private var disposable: Disposable? = null
    private var recordStartTime: Long = 0
    private var albumTipPending = false
    private var isFullScreen = false
    private var alarm = false
    private var motion = false
    private var lastProgress = 0
    lateinit var deviceDataSource: DeviceManager
    lateinit var deviceBuilder: DeviceBuilder
    private var isMuted = false
    private var playMode = 0
    private var isDragging = false
    private lateinit var playerViewModel: PlayViewModel
    private var hasShownGuide = false
    private var deviceUid: String? = null
    private var pendingResolution = 0
    private var playbackFragment: PlaybackFragment? = null
    private var messageFragment: PlayerMessageFragment? = null
    private var reconnectCount = 0
    private var videoPlayer: AntsVideoPlayer3? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var rgSpeed: PopupWindow? = null
    private var rgResolution: PopupWindow? = null
    private var directionCode = 0
    private var connectErrorText: TextView? = null
    private var statusText: TextView? = null
    private var rgLight: PopupWindow? = null
    private var options: Array<String> = arrayOf()
    private var isPhoneWaked = true

    private val resolutionHigh: Int = 1
    private val lowResolution: Int = 2
    /**
     * Initialised once from pendingResolution at construction, when it is still 0; later changes
     * to pendingResolution do not update it, so the Auto quality choice sends whatever value this
     * holds.
     */
    private var defaultResolution = pendingResolution

    /**
     * Each speed index equals its multiplier (1, 4, 8).
     */
    private val SPEED_INDEX_1X: Int = 1
    private val SPEED_INDEX_4X: Int = 4
    private val SPEED_INDEX_8X: Int = 8

    private var currentSpeed = 1
    private var currentIndex3 = -1
    private var initialScale = 1f

    /**
     * Set at construction time, not at first use.
     */
    private var lastTimestamp: Long = System.currentTimeMillis()

    /**
     * Handler() with no Looper binds to the Looper of the thread that constructs the fragment.
     */
    private var messageHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10002 -> {
                    // msg.obj must be an Int here; any other payload throws ClassCastException.
                    helper.showToast(msg.obj as Int)
                    hideFragmentLoading()
                }

                10006 -> refreshSpeakingUi()
            }
        }
    }

    private val lightClickListener =
        View.OnClickListener { view ->
            var needCallSet = false
            when (view.id) {
                R.id.tvLightClose -> {
                    // Indices: 0 is close, 1 is open, 2 is auto.
                    if (selectedIndex3 != 0) {
                        setSelectedIndex(0)
                        needCallSet = true
                    }
                }

                R.id.tvLightOpen -> {
                    if (selectedIndex3 != 1) {
                        setSelectedIndex(1)
                        needCallSet = true
                    }
                }

                R.id.tvLightAuto -> {
                    if (selectedIndex3 != 2) {
                        setSelectedIndex(2)
                        needCallSet = true
                    }
                }
            }
            // The light switch command is sent only when the choice actually changes; tapping the
            // current option just closes the popup.
            if (needCallSet) callLoadSwitchLight()

            rgLight?.dismiss()
        }

    private val qualityNames = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private val audioPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO
    )

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private val speedClickListener =
        View.OnClickListener { view ->
            when (view.id) {
                R.id.tv1X -> {
                    changePlaySpeed(SPEED_INDEX_1X)
                    updateSpeedText(SPEED_INDEX_1X, true)
                }

                R.id.tv4X -> {
                    changePlaySpeed(SPEED_INDEX_4X)
                    updateSpeedText(SPEED_INDEX_4X, true)
                }

                R.id.tv8X -> {
                    // 8X is refused only for an online device that lacks the "fast_video" version
                    // match. Returning here also skips dismissPopupsStatic, so the popup stays
                    // open. A null or offline device is allowed through.
                    if (device != null && device!!.isOnline && !device!!.matchesVersion("fast_video")) return@OnClickListener
                    changePlaySpeed(SPEED_INDEX_8X)
                    updateSpeedText(SPEED_INDEX_8X, true)
                }
            }
            dismissPopupsStatic()
        }


    private val qualityClickListener =
        View.OnClickListener { view ->
            when (view.id) {
                R.id.tvNormal -> {
                    changeResolution(lowResolution, true)
                    applyDeviceState(isRetryPending, currentCamera, true)
                    updateResolutionText(lowResolution, true)
                    // device!! throws if no device is set when a quality option is tapped.
                    PlayerHolder.instance.cameraInterface.setPlaybackMode(device!!,
                        lowResolution)
                    dismissPopupsStatic()
                }

                R.id.tvHigh -> {
                    changeResolution(resolutionHigh, true)
                    applyDeviceState(isRetryPending, currentCamera, true)
                    updateResolutionText(resolutionHigh, true)
                    PlayerHolder.instance.cameraInterface.setPlaybackMode(device!!,
                        resolutionHigh)
                    dismissPopupsStatic()
                }

                R.id.tvAuto -> {
                    changeResolution(defaultResolution, true)
                    applyDeviceState(isRetryPending, currentCamera, true)
                    updateResolutionText(defaultResolution, true)
                    PlayerHolder.instance.cameraInterface.setPlaybackMode(device!!,
                        defaultResolution)
                    dismissPopupsStatic()
                }
            }
        }

    private val cloudNetworkFailedRunnable: Runnable = object : Runnable {
        override fun run() {
            // Does nothing if the fragment has no view or the cloud view has already finished
            // loading.
            val cloudView = view?.findViewById<CloudVideoView>(R.id.cloudView)
            if (cloudView != null && cloudView.isLoading()) {
                resetPlayerState()
                applyPlaybackState(true, R.string.network_connectNetworkFailed)
            }
        }
    }

    // Hides the control bar of the current mode (cloud or camera) and orientation.
    private val hideControlsRunnable: Runnable = object : Runnable {
        override fun run() {
            // playMode 1 drives the cloud control bars; every other value drives the camera bars.
            // Landscape bars slide by -58dp and portrait bars by +46dp.
            if (playMode == 1) {
                if (isLandscape) {
                    if (cloudControlLandShown) {
                        // requireView throws if the runnable fires after the fragment's view is
                        // gone.
                        val llCloudControlLand = requireView().findViewById<LinearLayout>(R.id.llCloudControlLand)
                        animateControlBar(llCloudControlLand, false, -ScreenUtils.dp2px(58.0f, activity!!).toFloat())
                        requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvCloudTimestampLand).visibility = View.GONE
                        requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand).visibility = View.GONE
                    }
                    // The shown flag is cleared even when the bar was already hidden, and
                    // onControlsHidden always runs at the end.
                    cloudControlLandShown = false
                } else {
                    if (cloudControlShown) {
                        val llCloudControl = requireView().findViewById<LinearLayout>(R.id.llCloudControl)
                        animateControlBar(llCloudControl, false, ScreenUtils.dp2px(46.0f, activity!!).toFloat())
                        requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility =
                            if (device!!.hasFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE else View.GONE
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp).visibility = View.VISIBLE
                    }
                    cloudControlShown = false
                }
            } else if (isLandscape) {
                if (cameraControlLandShown) {
                    val llCameraControlLand = requireView().findViewById<LinearLayout>(R.id.llCameraControlLand)
                    animateControlBar(llCameraControlLand, false, -ScreenUtils.dp2px(58.0f, activity!!).toFloat())
                    requireView().findViewById<LinearLayout>(R.id.llCameraStatusLand).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llCameraSpeedLand).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                    requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).visibility = View.GONE
                    if (PlayerHolder.instance.cameraInterface.isRecording()) {
                        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.GONE
                    }
                }
                cameraControlLandShown = false
            } else {
                if (cameraControlShown) {
                    val llCameraControl = requireView().findViewById<LinearLayout>(R.id.llCameraControl)
                    animateControlBar(llCameraControl, false, ScreenUtils.dp2px(46.0f, activity!!).toFloat())
                    requireView().findViewById<LinearLayout>(R.id.llCameraStatus).visibility =
                        if (showCameraStatus) View.VISIBLE else View.GONE
                    // Made visible first, then hidden again below while recording or when the
                    // device reports close_camera == 1.
                    requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility =
                        if (!showCameraStatus && firstFrameShown && playerViewModel.isVideoPlaying()) View.VISIBLE else View.GONE
                    if (PlayerHolder.instance.cameraInterface.isRecording()) {
                        requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.GONE
                        if (deviceInfoResp != null) {
                            val resp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp = deviceInfoResp!!
                            if (resp.close_camera == 1) {
                                requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                            }
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                        }
                    }
                    val llPower = requireView().findViewById<LinearLayout>(R.id.llPower)
                    llPower.visibility =
                        if (showCameraStatus && device != null && device!!.hasFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
                }
                cameraControlShown = false
            }
            onControlsHidden()
        }
    }

    /**
     * Timeouts in milliseconds: 20 s for connecting, 30 s for reconnecting.
     */
    private val connectTimeout: Long = 20000
    private val reconnectTimeout: Long = 30000

    private var connectTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            AppLogger.info("PlayerFragment", "connect timed out ")
            // Cancels any queued reconnect before disconnecting, so a reconnect cannot start again
            // after the timeout has given up.
            handler.removeCallbacks(reconnectRunnable)
            playerViewModel.disconnect()
            // Only playMode 0 reports the timeout as an error; other modes just disconnect
            // silently.
            if (playMode == 0) {
                onError2("", -3003, -1000)
            }
        }
    }

    /**
     * If no password is known yet, it is fetched asynchronously first. A reconnect is still
     * attempted when that fetch fails, just without a new password. reconnectCount grows by one on
     * every path.
     */
    private var reconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            AppLogger.info("PlayerFragment", "enter reconnnect runnable")
            if (!hasPassword) {
                val observable = Observable.create(ObservableOnSubscribe<String> { emitter ->
                    PlayerHolder.instance.cameraInterface.getPassword(device!!, ViewPasswordRetryCallback(emitter))
                })
                // AutoDispose ends the subscription with scopeProvider's scope, so a password that
                // arrives after the scope ends triggers no reconnect.
                observable.`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(object : BaseObserver<String>() {
                        override fun onNext(t: String) {
                            playerViewModel.setPassword(t)
                            playerViewModel.reconnect()
                            reconnectCount = reconnectCount + 1
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            playerViewModel.reconnect()
                            reconnectCount = reconnectCount + 1
                        }
                    })
            } else {
                playerViewModel.reconnect()
                reconnectCount = reconnectCount + 1
            }
        }
    }

    private val seekRunnable: Runnable = object : Runnable {
        override fun run() {
            // seekTime is read when the runnable runs, not when it is posted, so the latest value
            // wins.
            seekToTime(seekTime)
        }
    }

    private val clearSeekTipTask: Runnable = object : Runnable {
        override fun run() {
            hideAlbumTip()
        }
    }

    private val retryTask: Runnable = object : Runnable {
        override fun run() {
            triggerRetry()
        }
    }

    private val deviceAdapter = object : BaseAdapter2(R.layout.item_playback_device) {
        // The count is read from the live device list on every call, so it always matches
        // onBindViewData's indexing.
        override fun getItemCount(): Int = deviceDataSource.getDeviceList().size

        public override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
            // Throws ClassCastException if the list holds anything other than DeviceInfo2.
            val d = deviceDataSource.getDeviceList()[position] as DeviceInfo2
            val textView = holder.getTextView(R.id.tvName)
            textView.text = d.ip
            // Both branches set the drawable and text colour explicitly because recycled rows keep
            // their previous state.
            if (d.hasSdCard()) textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
            else textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // The row for the device currently playing (matching uid) is shown green.
            if (d.uid == deviceUid) textView.setTextColor(resources.getColor(R.color.text_green))
            else textView.setTextColor(resources.getColor(R.color.white))
        }
    }

    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    AntsLog.d("touch", "down")
                    try {
                        // Down does nothing while paused; up below acts only while paused.
                        if (playerViewModel.isPaused) return true
                        val context: FragmentActivity? = activity
                        if (PermissionHelper.checkPermissions(context, *audioPermissions)) {
                            refreshPlayerControls()
                        } else {
                            val permissionHelper = PermissionHelper.forActivity(activity)
                            // 108 is the request code the permission result arrives with.
                            permissionHelper.requestPermissions(this, 108, null, *audioPermissions)
                        }
                    } catch (e: Exception) {
                        AntsLog.d("PlayerFragment", "speak down error:$e")
                    }
                }

                MotionEvent.ACTION_UP -> {
                    AntsLog.d("touch", "speak up")
                    try {
                        if (!playerViewModel.isPaused) return true
                        refreshPlaybackView()
                    } catch (e: Exception) {
                        AntsLog.d("PlayerFragment", "speak up error:$e")
                    }
                }
            }
            // Every event is consumed, so the view keeps receiving the matching ACTION_UP after
            // ACTION_DOWN.
            return true
        }
    }

    // 30 days in milliseconds
    private val lastUpdateTime2 = 30L * 24 * 3600 * 1000

    // Repeats the pan command every second while a direction is held.
    private var directionRunnable: Runnable = object : Runnable {
        override fun run() {
            // Repeating stops on its own once the direction is released, because the runnable is
            // not reposted.
            if (isDirectionPressed) {
                val p2pPlayer: P2PPlayer = playerViewModel.getCombinedPlayer().p2pPlayer
                val camera: AntsCamera = p2pPlayer.antsCamera
                camera.commandHelper.sendPanDirection(directionCode, 0)
                AntsLog.d("PlayerFragment", "directionCode :$directionCode")
                directionHandler.postDelayed(this, 1000L)
            }
        }
    }
}

/**
 * Bridges the password callback into the Observable: a success emits one value and a failure
 * terminates the stream. The stream never completes, so it ends by error or by disposal.
 */
private class ViewPasswordRetryCallback : OnSetPasswordListener {
    override fun onComplete(d: Int, str: String) {
        emitter!!.onNext(str)
    }

    override fun onError(str: String, code: Int, CameraID: Int, device: DeviceInfo2, platform: Int) {
        emitter!!.onError(Throwable(str))
    }

    private var emitter: ObservableEmitter<String>? = null

    constructor(emitter: ObservableEmitter<String>) {
        this.emitter = emitter
    }
}
