package com.syvolin.yiplayer.ui

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.tutk.IOTC.AVFrame
import com.syvolin.base.BaseApplication
import com.syvolin.base.adapter.listener.ItemClickListener
import com.syvolin.base.bean.AppDataSource
import com.syvolin.base.bean.DeviceDataSource
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.UserDataSource
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.log.AppLogger
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSettingFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.StoragePermissionManager
import com.syvolin.yiplayer.callback.PlayerCallback
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_player.*

class PlayerFragment : BaseUiFragment(),
    View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView,
    ItemClickListener, CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {
    private var fromCloud: Boolean = false
    private var alertTime: Long = 0L
    private var disposable: Disposable? = null
    private var fromMulti: Boolean = false
    private var isShared: Boolean = false
    private var hasPanControl: Boolean = false
    private var forceLightSwitch: Boolean = false
    lateinit var deviceDataSource: DeviceDataSource
    lateinit var userDataSource: UserDataSource
    lateinit var appDataSource: AppDataSource
    private var playMode: Int = 0
    private var lastFrame: AVFrame? = null
    private lateinit var playerViewModel: PlayViewModel
    private var deviceUid: String? = null
    private lateinit var playbackFragment: PlaybackFragment
    private lateinit var messageFragment: PlayerMessageFragment
    private lateinit var ptzControlFragment: PTZControlFragment
    private var pendingResolution: Int = 0
    private lateinit var timelapsedSettingFragment: TimelapsedSettingFragment
    private lateinit var cloudFragment: SdcardFragment
    private var suspendVideoPlayer: AntsVideoPlayer3? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var popupWindow: PopupWindow? = null
    private var secondaryPopupWindow: PopupWindow? = null
    private var hasShownTip: Boolean = false
    private var popupTextView: TextView? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var itemTitles: Array<String> = arrayOf()
    private var isFirstShow: Boolean = true
    private var autoPlay2: Boolean = true
    private var tutorialUrl: String =
        "http://media.example/videos/cloud_storage_tutorial_en_us.mp4"
    private var currentDeviceId: String? = ""
    private var initialScale: Float
    private var lastActionTime: Long
    private var mainHandler: Handler
    private val permissions: Array<String>
    private var hideControlsTask: Runnable
    private var hideProgressTask: Runnable
    private val deviceAdapter: DeviceAdapter

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AntsLog.d("PlayerFragment", "onConfigurationChanged = " + newConfig.orientation)
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Every other orientation value gets the
        // portrait layout.
        if (newConfig.orientation == 2) {
            this.applyLandscapeLayout()
        } else {
            this.applyPortraitLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerHolder.getPlayerComponent().register(this)
        StoragePermissionManager.getInstance()
            .setContext(BaseApplication.getInstance().getApplicationContext())
        // Fragment arguments are required here. Without them, the !! throws before any field is
        // set.
        val uid = arguments!!.getString("uid")
        this.deviceUid = uid
        if (uid != null) {
            // deviceInfo2 stays null when no uid is passed. onDestroy then skips releasing the
            // camera and closing the stream.
            this.deviceInfo2 = this.deviceDataSource.findDevice(uid)
        }
        if (CloudManager.getModuleConfig()
                .getRegion() == CloudConstants.getDefaultRegion()
        ) {
            if (this.userDataSource.isNotificationEnabled()) {
                // initialScale is lowered to 0.64 only in the default region with notifications
                // enabled. It is the lower zoom bound used in onProgressChanged.
                this.initialScale = 0.64f
            }
        }
        this.isShared = arguments!!.getBoolean("WIFI_AP")
        val info = this.deviceInfo2
        if (info != null) {
            PlayerHolder.getCameraInterface().setSpeaker(info, this.isShared)
        }
        this.currentDeviceId = arguments!!.getString("DID")
        this.hasPanControl = arguments!!.getBoolean("SUPPORT_PTZ")
        this.forceLightSwitch = arguments!!.getBoolean("SUPPORT_LIGHT")
        this.fromCloud = arguments!!.getBoolean("FROM_CLOUD")
        this.fromMulti = arguments!!.getBoolean("FROM_MULTI")
        // alertTime is -1 when no alert time is passed.
        this.alertTime = arguments!!.getLong("alert_time", -1)
        this.tutorialUrl = arguments!!.getString(
            "CLOUD_INTRO_PATH",
            "http://media.example/videos/cloud_storage_tutorial_en_us.mp4"
        )
        // FROM_CLOUD wins over FROM_MULTI: cloud selects playMode 1, multi selects 0. Otherwise
        // playMode keeps its current value and a player listener is installed.
        if (this.arguments != null && arguments!!.getBoolean("FROM_CLOUD", false)) {
            AppLogger.d("PlayerFragment", "from cloud type = hls")
            this.playMode = 1
        } else if (this.fromMulti) {
            AppLogger.d("PlayerFragment", "from multi type = p2p")
            this.playMode = 0
        } else {
            PlayerHolder.getCameraInterface()
                .setPlayerListener(object : PlayerCallback {

                })
        }
        this.playbackFragment =
            PlaybackFragment()
        val bundlePlayback = Bundle()
        if (this.arguments != null) {
            bundlePlayback.putBoolean(
                "FROM_CLOUD",
                arguments!!.getBoolean("FROM_CLOUD")
            )
        }
        if (this.deviceUid != null) {
            bundlePlayback.putString("uid", this.deviceUid)
        }
        this.playbackFragment.setArguments(bundlePlayback)
        val uid1 = this.deviceUid
        if (uid1 != null) {
            // These lateinit fragments are created only when a uid exists. Reading them otherwise
            // throws. Shared devices get cloudFragment only. Other devices get
            // timelapsedSettingFragment and messageFragment instead.
            this.ptzControlFragment = PTZControlFragment.newInstance(uid1, this.hasPanControl)
            this.ptzControlFragment.setControllerListener(object :
                PTZControlFragment.ControllerListener {
                override fun onPanoramaChanged(enable: Boolean, type: Int) {
                    // Callbacks are applied only when isAutoPlay holds for this fragment.
                    if (isAutoPlay(this@PlayerFragment)) {
                        this@PlayerFragment.showPanoramicTip(enable, type)
                    }
                }

                override fun onCruiseChanged(enable: Boolean) {
                    if (isAutoPlay(this@PlayerFragment)) {
                        this@PlayerFragment.updateCruiseIcons(enable)
                    }
                }

                override fun onMotionTrackChanged(enable: Boolean) {
                    if (isAutoPlay(this@PlayerFragment)) {
                        this@PlayerFragment.updateMotionTrackIcons(enable)
                    }
                }
            })
            if (this.isShared) {
                this.cloudFragment = SdcardFragment.newInstance(uid1)
            } else {
                this.timelapsedSettingFragment =
                    TimelapsedSettingFragment.newInstance(uid1)
                this.timelapsedSettingFragment.setLeftTimeListener(object :
                    TimelapsedSettingFragment.TimelapseLeftTimeListener {
                    override fun onLeftTime(leftTimes: Int) {
                        this@PlayerFragment.updateTimelapseIcon(leftTimes)
                    }
                })
                this.messageFragment =
                    PlayerMessageFragment.newInstance(uid1)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate: View = inflater.inflate(R.layout.fragment_player, container, false)
        return inflate
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both handlers are cleared so queued tasks do not run after destruction.
        mainHandler.removeCallbacksAndMessages(null)
        getHandler().removeCallbacksAndMessages(null)
        if (deviceInfo2 != null) {
            // This pairs with setSpeaker in onCreate, which also ran only when deviceInfo2 was
            // found.
            PlayerHolder.getCameraInterface().release()
            playerViewModel.closeStream()
            if (introVideo != null) {
                introVideo.stopPlayback()
                introVideo.destroyPlayer()
                introVideo.release(
                    true
                )
            }
        }
        unregisterScreenReceiver()
        cancelDisposable()
        disposable = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When hidden, the intro video is paused and hidden. It is not made visible again when the
        // fragment is shown.
        if (hidden) {
            if (introVideo != null) {
                introVideo.pause()
                introVideo.visibility = View.GONE
            }
            playerViewModel.pause()
        } else {
            playerViewModel.resume()
        }
    }

    // The index i is compared with pendingResolution, which holds the last chosen list position.
    // Choosing the same entry again only hides the list. i must be a valid index into
    // getCameraDevices().
    override fun onItemClick(adapterView: View?, i: Int) {
        if (i != this.pendingResolution) {
            this.pendingResolution = i
            // The stream is paused before the device and uid change and resumed only after setUid,
            // so playback restarts on the newly chosen camera.
            this.playerViewModel.pause()
            this.deviceInfo2 = this.deviceDataSource.getCameraDevices()[i]
            this.deviceUid = this.deviceInfo2!!.getName()
            this.refreshDeviceName()
            this.deviceAdapter.notifyDataSetChanged()
            tvCloudTimestamp.visibility = View.GONE
            tvCloudTimestampLand.visibility = View.GONE
            this.updateConnectView()
            // The pincode overlay is shown only when the signal strength is exactly 1. Any other
            // value hides it.
            if (this.deviceInfo2!!.getSignalStrength() == 1) {
                flPincode.visibility = View.VISIBLE
            } else {
                flPincode.visibility = View.GONE
            }
            this.playerViewModel.setUid(this.deviceUid!!)
            this.playerViewModel.resume()
        }
        rvDeviceList.visibility = View.GONE
    }

    override fun onMotionClick(v: View?, event: MotionEvent?) {
        // Taps change control visibility only while autoPlay2 is true.
        if (this.autoPlay2) {
            this.updateControlVisibility()
        }
    }

    override fun onPause() {
        super.onPause()
        if (introVideo != null) {
            introVideo.pause()
            introVideo.visibility = View.GONE
        }
        // While the floating player window is showing, that player is resumed instead of pausing
        // the view model.
        if (SuspendPlayerWindow.isShowing()) {
            this.suspendVideoPlayer!!.resume()
        } else {
            this.playerViewModel.pause()
        }
        // Recording is stopped, audio is muted and the mic and talk buttons are deselected, so
        // none of them stay on after the fragment leaves the screen.
        this.stopRecording(true)
        this.playerViewModel.refreshStream()
        this.playerViewModel.setMuted(true)
        tvCameraMic?.isSelected = false
        tvCameraMicLand?.isSelected = false
        tvCameraTalk.isSelected = false
        tvCameraTalkLand.isSelected = false
        // A snapshot is saved only if at least one frame has been received.
        if (this.lastFrame != null && this.autoPlay2) {
            this.saveLastSnapshot2()
        }
        if (PlayerHolder.getCameraInterface().isPlaying()) {
            PlayerHolder.getCameraInterface().pause()
        }
        // Pending hide tasks are dropped so they cannot run while paused.
        getHandler().removeCallbacks(this.hideProgressTask)
        getHandler().removeCallbacks(this.hideControlsTask)
    }

    // Values outside 1..100 are clamped first, so the zoom never leaves initialScale..4. With
    // initialScale 0.64, progress 1 gives 0.64, 50 gives about 2.30 and 100 gives 4.0.
    override fun onProgressChanged(seekBar: SeekBar?, i: Int, z: Boolean) {
        var progress = i
        if (progress < 1) {
            progress = 1
        } else if (progress > 100) {
            progress = 100
        }
        AntsLog.e("PlayerFragment", "progress set $progress")
        // Progress 1..100 maps linearly onto the zoom range initialScale..4
        videoPlayer.requestZoom(
            (progress - 1) * (4 - this.initialScale) / 99.0f + this.initialScale
        )
        AntsLog.e(
            "PlayerFragment",
            "request zoom " + videoPlayer.getmScaleFactor()
        )
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }
}
