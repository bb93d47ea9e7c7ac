package com.syvolin.yiplayer.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.config.P2pResolutionJson
import com.dorvania.yicamera.l.a.Marker
import com.dorvania.yicamera.util.FileUtils
import com.dorvania.yicamera.util.FloatWindowUtil
import com.dorvania.yicamera.view.PulsePopupWindow
import com.dorvania.yicamera.view.VerticalSeekBar
import com.syvolin.base.AppEventBus
import com.syvolin.base.BaseApplication
import com.syvolin.base.EventCenter
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.adapter.listener.ItemClickListener
import com.syvolin.base.config.AppConfig as AppDataSource
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager as DeviceDataSource
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.bean.UserSettings as UserDataSource
import com.syvolin.base.bean.UserSettings as UserManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.BitmapUtil2
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.PreferenceUtil
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.camera.sdk.PanDirection
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSettingFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.P2PPlayer
import com.syvolin.yiplayer.PhoneModelChecker
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.StoragePermissionManager
import com.syvolin.yiplayer.callback.PlayerCallback
import com.syvolin.yiplayer.record.VideoRecorder
import com.syvolin.yiplayer.view.CameraHistorySeekBar2
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import com.tutk.IOTC.AVFrame
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.xiaomi.fastvideo.PhotoView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_player.*
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Acts as its own click, seek-bar, player-view, history-seek-bar and direction listener, so one
 * onClick switches on view ids, and the two onItemClick overloads split the cloud speed list (the
 * AdapterView form) from the device list (the view and position form).
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView,
        OnLoadMoreListener, CameraHistorySeekBar2.OnProgressChangeListener,
        DirectionCtrlView.DirectionListener {
    /**
     * Closes the floating player when the screen turns off. registerScreenReceiver registers it
     * from showFloatingWindow and unregisterScreenReceiver drops it in onDestroy; every other
     * action is ignored.
     */
    inner class ScreenBroadcastReceiver : BroadcastReceiver() {
        private var action: String? = null
        override fun onReceive(context: Context, intent: Intent) {
            action = intent.action
            if (Intent.ACTION_SCREEN_OFF == action) {
                if (SuspendPlayerWindow.isShowing()) {
                    // playerViewModel is lateinit, so checking isInitialized avoids the exception
                    // a read before onCreate assigns it would throw.
                    if (this@PlayerFragment::playerViewModel.isInitialized) {
                        playerViewModel.refreshStream()
                    }
                    // The stream is refreshed before the window goes, the same order the window's
                    // own close button uses in showFloatingWindow.
                    SuspendPlayerWindow.hide(activity)
                }
            }
        }
    }

    /**
     * Row holder for SpeedAdapter, kept in the row view's tag so a recycled row reuses its
     * TextView instead of searching for it again.
     */
    private class TextViewHolder {
        var textView: TextView? = null
    }

    // Holds the text view of one row in the list adapter
    private class ViewHolder {
        var textView: TextView? = null
    }

    // Leaves touches on the popup content unconsumed
    private object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
    }

    /**
     * Fills the cloud speed popup from options and colours the active row green. The constructor's
     * context is not declared as a property, so context inside getView resolves to the fragment's
     * own context, and resources is the fragment's as well.
     */
    private inner class SpeedAdapter(context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            // options stays empty until initViews or the cloud speed click fills it, so the list
            // has no rows before a device is found.
            return options.size
        }

        override fun getItem(position: Int): Any {
            return options[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses view when the ListView passes a recycled row; only a fresh row is inflated and
         * given a new TextViewHolder tag.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val speed = options[position]
            val convertView: View
            val holder: TextViewHolder
            if (view == null) {
                holder = TextViewHolder()
                // Inflated with a null parent, so the row root's layout attributes are not applied
                // by the list.
                convertView = LayoutInflater.from(context).inflate(R.layout.cl_video_speed_item, null)
                val textView = convertView.findViewById<View>(R.id.tvItemSpeed) as TextView
                holder.textView = textView
                convertView.tag = holder
            } else {
                holder = view.tag as TextViewHolder
                convertView = view
            }
            holder.textView?.text = speed
            // In camera mode the highlight follows cameraSpeedIndex; otherwise it follows
            // currentIndex, which initViews sets to the last row and the cloud speed item click
            // updates. With five labels after initViews, row 4 is the green one.
            if (playMode == 0) {
                if (cameraSpeedIndex == position) {
                    holder.textView?.setTextColor(resources.getColor(R.color.text_green))
                } else {
                    holder.textView?.setTextColor(resources.getColor(R.color.white))
                }
            } else {
                if (currentIndex == position) {
                    holder.textView?.setTextColor(resources.getColor(R.color.text_green))
                } else {
                    holder.textView?.setTextColor(resources.getColor(R.color.white))
                }
            }
            return convertView
        }
    }

    /**
     * Public lateinit fields are filled from outside; onCreate calls injectPlayerFragment(this)
     * before its first read of userDataSource and deviceDataSource, and a read before assignment
     * throws. This one builds the renew-page event in showCloudTempTip.
     */
    lateinit var deviceInfo: DeviceBuilder

    /**
     * Its isNotificationEnabled flag, together with the default-platform check, shows the zoom
     * bars, hides the suspend buttons, forces the stored quality and shortens the update prompt
     * interval to one day.
     */
    lateinit var userDataSource: UserSettings

    lateinit var deviceUidBean: DeviceManager

    /**
     * Cloud playback multiplier chosen in the speed list: 1, 2, 4, 8, 16 or 32. It starts at 0,
     * which the cloud speed item click treats like any speed other than 1.
     */
    private var mode: Int = 0

    /**
     * Obtained through ViewModelProviders.of(activity) in onCreate, so every fragment of the same
     * activity shares this PlayViewModel.
     */
    private lateinit var playerViewModel: PlayViewModel

       /**
        * Uid from the "uid" argument; picking another row in the device list replaces it with that
        * device's getName().
        */
       private var deviceUid: String? = null

    // Fragment
    private lateinit var playbackFragment: PlaybackFragment

    /**
     * Created in onCreate only for own devices with a uid; the message tab shows it, and while it
     * is null that tab switch commits nothing.
     */
    private var messageFragment: PlayerMessageFragment? = null

    /**
     * Returned for the device tab by the tab listener; while it is null that tab commits no
     * transaction and speedIndex keeps the previous tab id.
     */
    private var ptzFragment: PTZControlFragment? = null

    /**
     * Created in onCreate only for devices that are not shared; showDeviceInfo checks
     * isInitialized before forwarding device info to it.
     */
    private lateinit var timelapsedSettingFragment: TimelapsedSettingFragment

    private var benifitFragment: Fragment? = null

    /**
     * Last camera playback timestamp in milliseconds taken from event 26, -1 until the first one
     * arrives. updateSeekBarProgress and applyLandscapeLayout move the landscape timeline to it.
     */
    private var lastTimestamp: Long = -1L

    /**
     * Built by initViews over flVideoContainer; until then every ?. call on it is skipped, so
     * showProgress and hideProgress show or hide nothing.
     */
    private var bufferingView: LoadingOverlay? = null

    /**
     * Light menu popup built by initViews; toggleBrightnessPopup opens it and dismissPopupWindows
     * closes it with the other popups.
     */
    private var menuPopup: PopupWindow? = null

    // View
    private var resolutionPopup: PopupWindow? = null

    /**
     * The 1X, 4X and 8X chooser opened by the camera speed buttons through showSdSpeedPopup; it
     * stays null when initViews finds no device.
     */
    private var speedSelectPopup: PopupWindow? = null

    /**
     * Cloud speed list popup, 150 px wide, opened above the cloud speed button.
     */
    private var speedPopup: PopupWindow? = null

    private var speed4xOption: TextView? = null

    private var speed1xOption: TextView? = null

    /**
     * Holds the light menu's open option; refreshLightIcons gives it the highlight colour when
     * selectedIndex is 1 and white otherwise.
     */
    private var connectErrorText: TextView? = null

    /**
     * Normal and high rows of the quality popup; showPlayModePopup hides the row that matches
     * currentResolution.
     */
    private var normalResolutionOption: View? = null

    private var highResolutionOption: View? = null

    private var cameraControlView: View? = null

    /**
     * ListView inside the cloud speed popup, fed by listAdapter; its item clicks arrive in the
     * AdapterView form of onItemClick.
     */
    private var speedListView: ListView? = null

    private var listAdapter: SpeedAdapter? = null

       /**
        * Device record for deviceUid, looked up by onCreate, initViews, updateCloudSpeedView and
        * refreshDeviceName, or taken from the device list. It is null when the uid is absent or
        * unknown, and many reads below use !! and throw in that case.
        */
       private var deviceInfo2: DeviceInfo2? = null

    /**
     * Copy of the view model's flag LiveData, written by the observer in observerData.
     */
    private var isPlaying = false

    /**
     * From the "alert_time" argument, -1 when absent. A positive value, with isCloudAvailable
     * true, makes onActivityCreated check the cloud tab and tell playbackFragment to start at that
     * time.
     */
    private var alertTime: Long = 0

    /**
     * External storage read and write permissions checked before recording and snapshots;
     * permissions and the companion qualityNames accessor return this same array.
     */
    private val qualityNames = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Selected row of the cloud speed list. initViews sets it to the last index, and the cloud
     * speed item click ignores a pick of the same row.
     */
    private var currentIndex = 0

    /**
     * Value sent for normal quality. setCameraResolutionP2P sends it in place of any requested
     * type while isReduceResolution is true, and setCameraSpeed falls back to it when a fast speed
     * meets high quality.
     */
    private var lowResolution: Int = 2

    /**
     * Content view of the cloud speed popup, inflated once in initViews.
     */
    private var contentView: View? = null

    /**
     * The Auto quality choice. The camera takes 0 for auto, 1 for high and 2 for normal.
     */
    private var defaultResolution: Int = 0

    // 常量
    private var resolutionHigh: Int = 1

    /**
     * Read by onDirectionChanged: while it is false, a running timelapse blocks pan commands and
     * shows a dialog instead.
     */
    private var isFullScreen = false

    /**
     * Starts true. It decides live-only views: light icons, the direction pad, border tips, the
     * timelapse animation and the cruise and motion icons. isAutoPlay is a separate flag with its
     * own uses.
     */
    private var autoPlay = true

    // 设备更新信息
    private val updateInfo = DeviceUpdateInfo()

    // 状态变量
    private var hasMotionSupport = false

    private var cameraTryFirst = true

    /**
     * 开始录像的时间
     */
    private var recordStartTime: Long = 0

    /**
     * SIM details from fetchSimInfo in updateCloudSpeedView; updateFlowInfo draws the data bars
     * from it, and the expired-flow click may open its carrierName.
     */
    private var simInfo: SimInfo? = null

    /**
     * Light state from the camera: 0 off, 1 on, 2 auto, -1 until showDeviceInfo or a switch
     * response sets it. hideProgress, updateCameraUi, updateConnectView and onInfoChanged also
     * compare it with 0 and TAB_CLOUD to pick camera or cloud views.
     */
    private var selectedIndex = -1

    private var tutorialVideoUrl = "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4"

    /**
     * From the "WIFI_AP" argument. When true, the message, timelapse and cloud tabs, E911, the
     * firmware check and the SIM fetch are skipped, the light icon needs forceLightSwitch, and the
     * AP settings route and AP update dialog are used.
     */
    private var isShared = false

    /**
     * Set once in onResume, which toggles the bars that first time; hideControlsRunnable also
     * requires it before showing the camera timestamp.
     */
    private var isFirstFrame = false

    /**
     * True while a pan direction is held; directionRunnable reposts itself only while it stays
     * true, and stopDirectionControl clears it.
     */
    private var cameraClosed = false

    /**
     * Set by loadP2pResolution when the current time falls inside a configured peak period, then
     * passed as isPeak to resolveP2pResolution.
     */
    private var hasDeviceAlarm = false

    /**
     * From the "DID" argument; keys the daily AP update check and goes to AP routes and firmware
     * lookups.
     */
    private var currentDeviceId: String? = ""

       /**
        * From the "FROM_CLOUD" argument. It starts cloud mode, hides the tab row, turns the
        * navigation icon into a device-list toggle and skips the pin check.
        */
       private var fromCloud = false

    private var isFirstLoad = false

    /**
     * Guards the one-time default quality choice in onResume. It is also set when buffering passes
     * 25% and when resolveP2pResolution sees a non-empty session mode.
     */
    private var cloudFlag = false

    /**
     * True while the user drags the camera timeline; seekWithDelay does nothing until
     * onDraggingChanged clears it.
     */
    private var isDragging = false

    /**
     * Last frame passed to renderFrame. startRecording reads its width to fix the quality, and
     * onPause saves a snapshot only when a frame exists.
     */
    private var lastFrame: AVFrame? = null

    /**
     * Property read by hideControlsRunnable and the cloud timestamp code; the isLandscape()
     * function below reads the current configuration instead.
     */
    private var isLandscape = false

    private var lastProgress = 0

    private val resolutionListSize: Int = 0

    private val mFontSizeIndex: Int = 0

    /**
     * Set to 5 by resolveP2pResolution when it decides to lower high quality.
     */
    private var pendingSeekTime = 0

    private val mDragPosition: Int = 0

    private val mThumbnailPosition: Int = 0

    private val mDefaultQuality: Int = 0

    private var mCurrQuality: Int = 0

    private var mMinutesShow = false

    private var isCenterSpeakPopup = false

    private var resolutionConfig: P2pResolutionJson? = null

    private var playVideoFail = false

    private var mLuminValue = 0

    private var mRadianceValue: Int = 0

    /**
     * Icon at the top of the light menu; refreshLightIcons sets its image to the current light
     * state.
     */
    private var cameraIcon: ImageView? = null

    /**
     * Holds the light menu's auto option; it takes the highlight colour when selectedIndex is 2.
     */
    private var dateText: TextView? = null

    private var speed8xOption: TextView? = null

    /**
     * Holds the light menu's close option; it takes the highlight colour when selectedIndex is 0.
     */
    private var cloudRetryView: TextView? = null

    /**
     * Auto quality value, 0; showPlayModePopup and startRecording compare currentResolution with
     * it.
     */
    private var autoResolution = 0

    private var quolityPopup: PopupWindow? = null

    /**
     * Last device info passed to showDeviceInfo; a close_camera value of 1 keeps the camera speed
     * row hidden whenever the bars change.
     */
    private var deviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null

    private var currentTabId: Int = 0

    /**
     * Whether the portrait camera bar is slid in; updateControlVisibility flips it,
     * hideControlsRunnable clears it and setPanoramicPending writes it.
     */
    private var cameraControlVisible = false

    /**
     * Landscape counterpart of cameraControlVisible; setTimelapsePending writes it.
     */
    private var cameraControlLandVisible = false

    // landscape layout
    private var cloudControlLandVisible = false

    private var videoRatio: Float = 0f

    /**
     * How long showReconnectProgress waits, 20 s, before hideProgressTask removes the overlay.
     */
    private val connectTimeoutMs: Long = 20000

    private val menuClickListener: View.OnClickListener = this

    private val qualityOptions: Array<String> = arrayOf()

    private val speedOptions: Array<String> = arrayOf()

    /**
     * Each speed row passes its multiplier (1, 4 or 8) to setCameraResolutionPlayer, which sends
     * it through setVideoQuality, then relabels through setCameraSpeed; every accepted pick closes
     * all popups.
     */
    private val speedClickListener =
        View.OnClickListener { view ->
            when (view.id) {
                R.id.tv1X -> {
                    setCameraResolutionPlayer(SPEED_INDEX_1X, true)
                    setCameraSpeed(SPEED_INDEX_1X)
                }
                R.id.tv4X -> {
                    setCameraResolutionPlayer(SPEED_INDEX_4X, true)
                    setCameraSpeed(SPEED_INDEX_4X)
                }
                R.id.tv8X -> {
                    // On an online device that fails matchesVersion("fast_video"), 8X returns
                    // early, so nothing changes and the chooser stays open because
                    // dismissPopupWindows is skipped.
                    if (deviceInfo2 != null && deviceInfo2!!.isOnline && !deviceInfo2!!.matchesVersion("fast_video")) return@OnClickListener
                    setCameraResolutionPlayer(SPEED_INDEX_8X, true)
                    setCameraSpeed(SPEED_INDEX_8X)
                }
            }
            dismissPopupWindows()
        }

    /**
     * Each quality row sends the request over P2P, reruns the peak-hour reduction check, relabels
     * the buttons and stores the choice with setPlaybackMode. resolveP2pResolution runs before
     * setCameraResolutionUI, so it still sees the previous currentResolution.
     */
    private val qualityClickListener =
        View.OnClickListener { view ->
            when (view.id) {
                R.id.tvNormal -> {
                    setCameraResolutionP2P(lowResolution, true)
                    resolveP2pResolution(hasDeviceAlarm, mP2pResolutionJson, true)
                    setCameraResolutionUI(lowResolution, true)
                    // The !! holds here because initViews builds this popup only when deviceInfo2
                    // was found.
                    PlayerHolder.cameraInterface.setPlaybackMode(deviceInfo2!!,
                        lowResolution)
                    dismissPopupWindows()
                }
                R.id.tvHigh -> {
                    setCameraResolutionP2P(resolutionHigh, true)
                    resolveP2pResolution(hasDeviceAlarm, mP2pResolutionJson, true)
                    setCameraResolutionUI(resolutionHigh, true)
                    PlayerHolder.cameraInterface.setPlaybackMode(deviceInfo2!!,
                        resolutionHigh)
                    dismissPopupWindows()
                }
                R.id.tvAuto -> {
                    setCameraResolutionP2P(defaultResolution, true)
                    resolveP2pResolution(hasDeviceAlarm, mP2pResolutionJson, true)
                    setCameraResolutionUI(defaultResolution, true)
                    PlayerHolder.cameraInterface.setPlaybackMode(deviceInfo2!!,
                        defaultResolution)
                    dismissPopupWindows()
                }
            }
        }

    private var isFullScreenFromRotationSensor = false

    private var mDirectionControledOnDevice: Int = 0

    // Disposable
    private var disposable: Disposable? = null

    /**
     * From the "FROM_MULTI" argument; it forces camera mode in onCreate and the landscape layout
     * in onActivityCreated.
     */
    private var fromMulti = false

    /**
     * Assigned hideControlsRunnable in onCreate; onResume posts it after hideDelay and onPause
     * removes it.
     */
    private var hideControlsTask: Runnable? = null

    private val refreshTask = Runnable {
    }

    private var isPlayEncryptVideo: Boolean = false

    private var beFromShare = false

    private var isOldFollow = false

    private var mIsAlertVoicePlaying: Boolean = false

    /**
     * Quality currently shown on the quality buttons, written by setCameraResolutionUI and by the
     * default choice in onResume and event 1.
     */
    private var currentResolution = 0

    private val hideControlsDelayMs: Long = 5000

    private val refreshIntervalMs: Long = 1000

    /**
     * Runs hideControls2 once the viewer stays idle; resetIdleTimer pushes it 60 s ahead each time
     * the controls are shown.
     */
    private val dismissRunnable = Runnable {
        hideControls2()
    }

    private var panDirectionRunnable: Runnable? = null

    /**
     * Target time stored by onProgressSettled when a seek lands within SEEK_DELAY of now.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Posted by showReconnectProgress connectTimeoutMs later and removed in onPause, so the
     * reconnect overlay goes after 20 s unless something hides it sooner.
     */
    private var hideProgressTask: Runnable = Runnable { hideProgress() }

    private var mFlagTriggerSnapshot: Boolean = false

    /**
     * updateSeekTip(-1) hides the seek tip and refreshes the connect views; updateSeekBarProgress
     * posts it 1 s after moving the bar, and timeline changes cancel it.
     */
    private val clearSeekTipTask: Runnable = object : Runnable {
        override fun run() {
            updateSeekTip(-1L)
        }
    }

    private val dismissDurationTask: Runnable = dismissRunnable

    private var mSimInfoFlag: Boolean = false

    private val stateCallback: Any = this

    private var selectedTabId: Int = 0

    private val playerTouchListener: View.OnTouchListener = NoOpTouchListener

    /**
     * Player of the floating window, taken from SuspendPlayerWindow in showFloatingWindow; onPause
     * resumes it while the window shows, and saveLastSnapshot snaps from it.
     */
    private var videoPlayer: AntsVideoPlayer3? = null

    /**
     * Created on first registration and set back to null when unregistered, so
     * unregisterScreenReceiver acts at most once per registration.
     */
    private var screenReceiver: ScreenBroadcastReceiver? = null

    private var cloudPtz2EnterTappedBeforeOpen = false

    private val clickIntervalMs: Long = 500

    private var preTime: Long = 0

    /**
     * Shows a retryable network error if, when it runs, the cloud view has still not opened its
     * media; event 11 and showCloudError remove it.
     */
    private val cloudNetworkFailedRunnable: Runnable = object : Runnable {
        override fun run() {
            val cloudView = view?.findViewById<CloudVideoView>(R.id.cloudView)
            if (cloudView != null && !cloudView.isMediaOpened()) {
                hideProgress()
                showCloudError(true, R.string.network_connectNetworkFailed)
            }
        }
    }

       private var notInList = false

    /**
     * Remaining cloud days rounded up, written by isCloudExpiringSoon.
     */
    private var connectMode = 0

    /**
     * Whether the camera keeps UTC time, decided in showDeviceInfo; seekInternal passes it to
     * DateUtils2.convertFromLocal.
     */
    private var isDeviceUtc = false

    private var albumTipPending = false

    private var alarm = false

    private var motion = false

    /**
     * Supplies the camera and shared device lists, lookups by uid and alert settings.
     */
    lateinit var deviceDataSource: DeviceManager

    lateinit var deviceBuilder: DeviceBuilder

    private var isMuted = false

    // 1 为云播放，其他为相机
    private var playMode = 0

    private var hasShownGuide = false

    private var pendingResolution = 0

    /**
     * Counts reconnect attempts started by reconnectRunnable; events 0, 1 and 26 set it back to 0.
     */
    private var reconnectCount = 0

    private var rgSpeed: PopupWindow? = null

    private var rgResolution: PopupWindow? = null

    /**
     * Pan code sent by directionRunnable, mapped from the direction pad by toPanDirectionCode.
     */
    private var directionCode = 0

    private var rgLight: PopupWindow? = null

    /**
     * Cloud speed labels: the 2x array when the device supports Speed2XSupport, otherwise the
     * standard one. SpeedAdapter and the cloud speed item click index into it.
     */
    private var options: Array<String> = arrayOf()

    private var isPhoneWaked = true

    /**
     * Speed multipliers; speed1x, speed4x and speed8x repeat them, and currentSpeed is compared
     * with them.
     */
    private val SPEED_INDEX_1X: Int = 1

    private val SPEED_INDEX_4X: Int = 4

    private val SPEED_INDEX_8X: Int = 8

    /**
     * Current camera speed multiplier. It starts at 0, which matches no option, so
     * showSdSpeedPopup leaves the rows as laid out until a speed is chosen, and
     * showPlayModePopup's SIM rule treats it like 1X because maxRetries is also 0.
     */
    private var currentSpeed = 0

    // 变量
    private var initialScale = 1f

    /**
     * Made with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs the fragment. uiHandler points at it, and renderFrame sends message 10006 through
     * it.
     */
    private var messageHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10002 -> {
                    // msg.obj must be an Int string resource id; it becomes the toast text before
                    // loading is dismissed.
                    helper.showToast(msg.obj as Int)
                    dismissLoading()
                }
                10006 -> showBorderTips()
            }
        }
    }

    /**
     * Maps close, open and auto to switchLight 0, 1 and 2 and sends the command only when that
     * differs from selectedIndex, so picking the current state sends nothing.
     */
    private val lightClickListener =
        View.OnClickListener { view ->
            var needCallSet = false
            when (view.id) {
                R.id.tvLightClose -> {
                    if (selectedIndex != 0) {
                        switchLight = 0
                        needCallSet = true
                    }
                }
                R.id.tvLightOpen -> {
                    if (selectedIndex != 1) {
                        switchLight = 1
                        needCallSet = true
                    }
                }
                R.id.tvLightAuto -> {
                    if (selectedIndex != 2) {
                        switchLight = 2
                        needCallSet = true
                    }
                }
            }
            // rgLight is dismissed whether or not a command went out.
            if (needCallSet) sendSwitchLightCommand()
            rgLight?.dismiss()
        }

    /**
     * Record audio permission needed by the speak, mic and talk buttons; a missing grant is
     * requested with code 108.
     */
    private val audioPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO
    )

    // Hides the control bar of the current mode (cloud or camera) and orientation.
    private val hideControlsRunnable: Runnable = object : Runnable {
        override fun run() {
            // playMode 1 selects the cloud bars, otherwise the camera bars; within each, the
            // isLandscape property picks the landscape or portrait bar.
            if (playMode == 1) {
                if (isLandscape) {
                    if (cloudControlLandVisible) {
                        val llCloudControlLand = requireView().findViewById<LinearLayout>(R.id.llCloudControlLand)
                        // Landscape bars slide to a translation of -58 dp and portrait bars to +46
                        // dp; animateSlide sets an absolute translation, not a relative move.
                        animateSlide(llCloudControlLand, false, -ScreenUtils.dp2px(58.0f, activity!!).toFloat())
                        requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvCloudTimestampLand).visibility = View.GONE
                        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand).visibility = View.GONE
                    }
                    cloudControlLandVisible = false
                } else {
                    if (cloudControlVisible) {
                        val llCloudControl = requireView().findViewById<LinearLayout>(R.id.llCloudControl)
                        animateSlide(llCloudControl, false, ScreenUtils.dp2px(46.0f, activity!!).toFloat())
                        requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility =
                            if (deviceInfo2!!.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE else View.GONE
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp).visibility = View.VISIBLE
                    }
                    cloudControlVisible = false
                }
            } else if (isLandscape) {
                if (cameraControlLandVisible) {
                    val llCameraControlLand = requireView().findViewById<LinearLayout>(R.id.llCameraControlLand)
                    animateSlide(llCameraControlLand, false, -ScreenUtils.dp2px(58.0f, activity!!).toFloat())
                    requireView().findViewById<LinearLayout>(R.id.llCameraStatusLand).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llCameraSpeedLand).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                    requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).visibility = View.GONE
                    if (VideoRecorder.getInstance().isRecording()) {
                        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.GONE
                    }
                }
                cameraControlLandVisible = false
            } else {
                if (cameraControlVisible) {
                    val llCameraControl = requireView().findViewById<LinearLayout>(R.id.llCameraControl)
                    animateSlide(llCameraControl, false, ScreenUtils.dp2px(46.0f, activity!!).toFloat())
                    requireView().findViewById<LinearLayout>(R.id.llCameraStatus).visibility =
                        if (isAutoPlay) View.VISIBLE else View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility =
                        if (!isAutoPlay && isFirstFrame && playerViewModel.isPreviewing()) View.VISIBLE else View.GONE
                    if (VideoRecorder.getInstance().isRecording()) {
                        requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.GONE
                        // A close_camera value of 1 in the last device info keeps the speed row
                        // hidden; without any device info the row is shown.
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
                    // The battery row needs live mode and a battery-only device.
                    val llPower = requireView().findViewById<LinearLayout>(R.id.llPower)
                    llPower.visibility =
                        if (isAutoPlay && deviceInfo2 != null && deviceInfo2!!.supportsFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
                }
                cameraControlVisible = false
            }
            // controlsVisible is cleared in every branch, even when the bar was already hidden.
            controlsVisible = false
        }
    }

    private val connectTimeout: Long = 20000

    /**
     * Delay of reconnectTimeoutTask after a buffering update below 100%: 30 s.
     */
    private val reconnectTimeout: Long = 30000

    /**
     * Cancels a pending reconnect, disconnects and, in camera mode, reports a network error with
     * code -3003 through onError2.
     */
    private var connectTimeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            AppLogger.info("PlayerFragment", "connect timed out ")
            handler.removeCallbacks(reconnectRunnable)
            playerViewModel.disconnect()
            if (playMode == 0) {
                onError2("", -3003, AntsCamera.ERROR_NETWORK)
            }
        }
    }

    /**
     * Reloads the stream. Without a stored view password it first asks requestStatus for one; a
     * received password is set before reloading, and a failure still reloads. Each path adds one
     * to reconnectCount.
     */
    private var reconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            AppLogger.info("PlayerFragment", "enter reconnnect runnable")
            if (TextUtils.isEmpty(deviceInfo2?.viewPassword)) {
                val observable = Observable.create(ObservableOnSubscribe<String> { emitter ->
                    PlayerHolder.cameraInterface.requestStatus(deviceInfo2!!, ViewPasswordRetryCallback(emitter))
                })
                // AutoDispose disposes the subscription when scopeProvider's scope ends, so a late
                // answer is dropped.
                observable.`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(object : BaseObserver<String>() {
                        override fun onNext(t: String) {
                            playerViewModel.setDevicePassword(t)
                            playerViewModel.reloadStream()
                            reconnectCount = reconnectCount + 1
                        }
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            playerViewModel.reloadStream()
                            reconnectCount = reconnectCount + 1
                        }
                    })
            } else {
                playerViewModel.reloadStream()
                reconnectCount = reconnectCount + 1
            }
        }
    }

    /**
     * Seeks to cameraHistoryProgress through seekWithDelay, so nothing happens while a drag is in
     * progress.
     */
    private val seekRunnable: Runnable = object : Runnable {
        override fun run() {
            seekWithDelay(cameraHistoryProgress)
        }
    }

    /**
     * Re-runs updateConnectView.
     */
    private val retryTask: Runnable = object : Runnable {
        override fun run() {
            updateConnectView()
        }
    }

    /**
     * Lists deviceDataSource's camera devices; each row shows device.ip, a share icon when
     * hasSdCard is true, and green text for the uid being played.
     */
    private val deviceAdapter = object : BaseAdapter2(R.layout.item_playback_device) {
        // Both methods read the list on each call, so notifyDataSetChanged picks up a changed
        // list.
        override fun getItemCount(): Int = deviceDataSource.getCameraDevices().size
        public override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
            val device = deviceDataSource.getCameraDevices()[position]
            val textView = holder.getTextView(R.id.tvName)
            textView.text = device.ip
            if (device.hasSdCard()) textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
            else textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if (device.uid == deviceUid) textView.setTextColor(resources.getColor(R.color.text_green))
            else textView.setTextColor(resources.getColor(R.color.white))
        }
    }

    /**
     * Hold-to-speak handler for the speak buttons. Down starts speaking when record audio is
     * granted or requests it with code 108; up or cancel stops. It returns true for every event,
     * because a view that does not consume the down event receives no up event.
     */
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    AntsLog.d("touch", "down")
                    try {
                        // While the view model reports paused, the down event is consumed and
                        // nothing starts.
                        if (playerViewModel.isPaused()) return true
                        val context: FragmentActivity? = activity
                        if (PermissionHelper.checkPermissions(context, *audioPermissions)) {
                            startSpeaking()
                        } else {
                            val permissionHelper = PermissionHelper.forActivity(activity)
                            permissionHelper.requestPermissions(this, 108, null, *audioPermissions)
                        }
                    } catch (e: Exception) {
                        AntsLog.d("PlayerFragment", "speak down error:$e")
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    AntsLog.d("touch", "speak up")
                    try {
                        // Up stops speaking only while the view model reports paused, the same
                        // condition stopSpeaking checks.
                        if (!playerViewModel.isPaused()) return true
                        stopSpeaking()
                    } catch (e: Exception) {
                        AntsLog.d("PlayerFragment", "speak up error:$e")
                    }
                }
            }
            return true
        }
    }

    // 30 days in milliseconds
    private val lastUpdateTime2 = 30L * 24 * 3600 * 1000

    // Repeats the pan command every second while a direction is held.
    private var directionRunnable: Runnable = object : Runnable {
        override fun run() {
            if (cameraClosed) {
                val p2pPlayer: P2PPlayer = playerViewModel.getCombinedPlayer().p2PPlayer
                val camera: AntsCamera = p2pPlayer.camera
                camera.commandHelper.sendPanDirection(directionCode, 0)
                AntsLog.d("PlayerFragment", "directionCode :$directionCode")
                handler.postDelayed(this, 1000L)
            }
        }
    }

    private var autoResolutionOption: View? = null

    private var speakPopup: PopupWindow? = null

    private var hintText: TextView? = null

    private var mSDSpeedPopWindow: PopupWindow? = null

    /**
     * True while the controls are shown: showControls sets it and hideControls2 clears it.
     * onMotionClick, onPause's snapshot and the portrait timestamp all check it.
     */
    private var controlsShown = true

    /**
     * Set by showControls and cleared by hideControls2, hideControlsRunnable and event 13; event 9
     * shows the cloud error only while it is true.
     */
    private var controlsVisible = false

    /**
     * hideFragments checks isInitialized before touching it, and the companion getter throws while
     * it is unset.
     */
    private lateinit var playerMessageFragment: PlayerMessageFragment

    private var cameraDevice: P2pResolutionJson? = null

    /**
     * Fallback speed for updateSpeedVisibility when the speed buttons are hidden; starts at 0.
     */
    private var cameraIndex = 0

    /**
     * Value 0, compared with currentSpeed in showPlayModePopup.
     */
    private val maxRetries: Int = 0

    private var controlMode = 0

    /**
     * Set by showCloudError to its show argument; setControlsEnabled enables the cloud buttons
     * only while it is true.
     */
    private var cloudEnabled = false

    private var currentSeekIndex = 0

    private var currSpeedIndex = 0

    private var statsDisposable: io.reactivex.disposables.Disposable? = null

    lateinit var deviceManager: DeviceManager

    lateinit var userManager: UserManager

    private var fragType = 0

    private var avFrame: AVFrame? = null

    private var deviceUuid: String? = null

    private var localPlaybackFragment: Fragment? = null

    /**
     * Created in onCreate when a uid exists; its panorama, cruise and motion callbacks update
     * icons only in live mode, and showDeviceInfo passes it each device info.
     */
    private var ptzControlFragment: PTZControlFragment? = null

    /**
     * Set when the pin page returns RESULT_OK.
     */
    private var isPinVerified = false

    /**
     * Id of the last tab committed by the tab row listener. A re-check of the same id is ignored,
     * and a refused switch checks this id again.
     */
    private var speedIndex = 0

    private var channelIndex: Int = 0

    private var cloudEnabled2 = false

    private var isRecording = false

    private var mSubscription: io.reactivex.disposables.Disposable? = null

    /**
     * Parsed from the "P2P_RESOLUTION_JSON" preference by loadP2pResolution; holds the peak and
     * normal reduction rates and the peak periods.
     */
    private var mP2pResolutionJson: P2pResolutionJson? = null

    /**
     * Returned by the companion deviceInfo accessor.
     */
    private var uDeciceInfo: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null

    /**
     * From the "SUPPORT_LIGHT" argument; lets a shared device show the light icons and the current
     * light state.
     */
    private var forceLightSwitch = false

    /**
     * Last time shown or dragged on the seek tip, -1 when none. updateSeekTip uses it to pick the
     * arrow direction and onProgressChanged updates it.
     */
    private var lastTimeoutMs = -1L

    lateinit var equipmentInfo: DeviceInfo

    /**
     * Runs updateControlVisibility; that method reposts this task 5 s after each run, and user
     * drags on a timeline push it back again.
     */
    private val controlLayoutRunnable = Runnable { updateControlVisibility() }

    /**
     * Intro video source, replaced in onCreate by the "CLOUD_INTRO_PATH" argument; the intro click
     * plays it.
     */
    private var tutorialUrl = "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4"

    private var cloudTipAvailable = false

    //是否播放录像
    private var isPlayBack = false

    /**
     * 0 gives initPlayer the camera view, any other value the cloud view.
     */
    private var playerType = 0

    /**
     * Copies defaultResolution when the fragment is constructed; setCameraResolutionUI compares
     * with it to show the auto label.
     */
    private var resolutionAuto: Int = defaultResolution

    private lateinit var sdcardFragment: SdcardFragment

    /**
     * While true, setCameraResolutionP2P requests lowResolution whatever type it was given.
     */
    private var isReduceResolution = false

    /**
     * Light mode requested by the light menu: 0 close, 1 open, 2 auto.
     */
    private var switchLight = 0

    private val speed1x: Int = SPEED_INDEX_1X

    private val speed4x: Int = SPEED_INDEX_4X

    private val speed8x: Int = SPEED_INDEX_8X

    private val dayEndMs: Long = 24L * 3600 * 1000

    private var delayedTask: Runnable? = null

    private var pendingTask: Runnable? = null

    private val updateTask: Runnable = refreshTask

    private var zoomInitialized = false

    /**
     * Reduction decision of the last resolveP2pResolution call.
     */
    private var fastSpeedIndex = false

    private var pendingSeekPosition = 0

    /**
     * Portrait video height: the screen's short side times 300/375, so a 1080 px short side gives
     * 864 px.
     */
    private var videoContainerHeight = 0

    /**
     * From the "SUPPORT_PTZ" argument; lets a shared device show the landscape pan controls and is
     * passed to PTZControlFragment.
     */
    private var hasPanControl = false

    /**
     * Latest camera timeline position from onProgressChanged; seekRunnable seeks to it and
     * applyLandscapeLayout restores the landscape bar from it.
     */
    private var cameraHistoryProgress = 0L

    private var cachedViews: HashMap<*, *>? = null

    /**
     * Alias of the base class handler; refreshHandler is another alias of it.
     */
    private val mainHandler: Handler get() = handler

    /**
     * True when event 38 delivered a non-empty event list; it then sets the enabled state of the
     * cloud mic, snap, fullscreen and speed buttons.
     */
    private var audioMuted = false

    /**
     * Read by seekWithDelay, updateCameraUi and event 26; starts false.
     */
    private var shouldAutoPlay = false

    private var controlView: View? = null

    private var timerDisposable: io.reactivex.disposables.Disposable? = null

    private var viewMode = 0

    private var deviceId: String? = null

    private var deviceSelectPopup: PopupWindow? = null

    private var popupIconView: ImageView? = null

    private var titleView: TextView? = null

    private var messageView: TextView? = null

    private var hintView: TextView? = null

    private var selectedPosition = -1

    private var seekPosition = 0

    private val videoTouchListener: View.OnTouchListener = touchListener

    private var popupWindow: PopupWindow? = null

    private var textView: TextView? = null

    // portrait layout
    private var cloudControlVisible = false

       private var isStarted = false

    lateinit var yiStatistic: DeviceBuilder

    private var resolutionJson: P2pResolutionJson? = null

    private var menuPopupWindow: PopupWindow? = null

    private var isDebug = false

    private var lastPosition = 0

    private var tipPopupWindow: PopupWindow? = null

    private var curSpeedIndex = 0

    private var pageIndex = 0

    /**
     * Compared in event 1: above 2, the buffering wait gives up, reloads the stream and reports a
     * network error instead of rescheduling.
     */
    private var playerState = 0

    /**
     * Compared in event 7 with the newly reported play state.
     */
    private var playState = 0

    private val maxRetryCount: Int = 3

    private var alarmVideoLevel = 1

    private var cloudVisible = false

    private var cameraVisible = false

    private var pausedState = false

    /**
     * Live-mode flag, false at construction. It gates the live badge, talk buttons, light icons
     * and PTZ callbacks, and makes event 29 only log; it is separate from autoPlay.
     */
    private var isAutoPlay = false

    /**
     * While false, buffering that reaches 25% triggers the default quality choice in event 1.
     */
    private var rotateAllowed = false

    /**
     * Event 35 shows the pin overlay and disables controls only while this is true.
     */
    private var seekPending = false

    private var resumeRecordLand = true

    private var menuItems: Array<String> = arrayOf()

    private var tipsPopup: PopupWindow? = null

    private var tvTitle: TextView? = null

    private var tvMessage: TextView? = null

    private var tvTips: TextView? = null

    private var ivIcon: ImageView? = null

    private val menuItemClickListener: View.OnClickListener = this

    private val tipsClickListener: View.OnClickListener = this

    /**
     * Shows the reconnect overlay, then posts reconnectRunnable; event 1 schedules it
     * reconnectTimeout after a buffering update, and events 0, 1 and 26 cancel it.
     */
    private val reconnectTimeoutTask: Runnable = Runnable {
        showReconnectProgress()
        handler.post(reconnectRunnable)
    }

    /**
     * Hides the overlay; event 0 posts it 1 s later as a second pass after the immediate
     * hideProgress.
     */
    private val dismissTask: Runnable = Runnable { hideProgress() }

    private val playerEventListener: PlayerView = this

    private val borderTipsRunnable = Runnable { showBorderTips() }

    private lateinit var initialDelayTime: Runnable

    private var mCloudFlag: Boolean = false

    private var morePopup: PopupWindow? = null

    private var localFile: Boolean = false

    private var playbackState: Int = 0

    private var orientation: Int = 0

    private var speedLevel: Int = 1

    private var pendingUid: String? = null

    private var speedList: Array<String> = arrayOf()

    private val refreshHandler: Handler get() = handler

    // Seeks closer to "now" than this are handled by the delayed refresh task
    private val maxSeekDistance: Long = SEEK_DELAY

    /**
     * Points at messageHandler, so messages sent here reach its handleMessage.
     */
    private val uiHandler: Handler get() = messageHandler

    /**
     * Edge flags for the pan borders: a tip is sent only on the frame that first reaches a border,
     * and the flag resets once a frame leaves it.
     */
    private var xBorderReached = false

    private var yBorderReached = false

    private var panDirection = 0

    private var mSpeedSelectView: View? = null

    private var currentQuality = 0

    private var playerInited = false

    private var isCloudFragmentCreated = false

    private var isSdCardFragmentCreated = false

    private var mRecordPopup: PopupWindow? = null

    private var mResolutionPopup: PopupWindow? = null

    private var sdSpeedPopup: PopupWindow? = null

    private var mSpeedListView: ListView? = null

    private var mVoicePopup: PopupWindow? = null

    lateinit var appDataSource: AppDataSource

    /**
     * SdcardFragment created in onCreate for shared devices only; the SD-card tab shows it.
     */
    private lateinit var cloudFragment: SdcardFragment

    private var suspendVideoPlayer: AntsVideoPlayer3? = null

    private var secondaryPopupWindow: PopupWindow? = null

    private var hasShownTip: Boolean = false

    private var popupTextView: TextView? = null

    private var itemTitles: Array<String> = arrayOf()

    private var isFirstShow: Boolean = true

    private var lastActionTime: Long = 0

    private val permissions: Array<String> = qualityNames

    /**
     * Delay, 5 s, before onResume's hideControlsTask runs.
     */
    private val hideDelay: Long = 5000

    private var resolution = 0

    var muted = false

    var fullscreen = false

    var seeking = false

    /**
     * Set true by the cloud and SD-card tabs and false by the other tabs and by updateConnectView.
     * While true, showControls keeps the camera bars hidden and the tab switch skips resume.
     */
    var playbackPaused = false

    /**
     * Camera speed row highlighted by SpeedAdapter in camera mode.
     */
    private var cameraSpeedIndex: Int = 0

    /**
     * Shows or dismisses the play mode popup. The row matching currentResolution is hidden, so the
     * current choice is not offered again.
     */
    private fun showPlayModePopup(anchor: View, locationMode: Int) {
        // Works as a toggle: a tap while the popup shows closes it. resolutionPopup must already
        // exist, which needs initViews to have found the device.
        if (resolutionPopup!!.isShowing) {
            resolutionPopup!!.dismiss()
        } else {
            // autoResolution, lowResolution and resolutionHigh are 0, 2 and 1; any other
            // currentResolution leaves the rows as they were last set.
            if (currentResolution == autoResolution) {
                autoResolutionOption!!.visibility = View.GONE
                normalResolutionOption!!.visibility = View.VISIBLE
                highResolutionOption!!.visibility = View.VISIBLE
            } else if (currentResolution == lowResolution) {
                autoResolutionOption!!.visibility = View.VISIBLE
                normalResolutionOption!!.visibility = View.GONE
                highResolutionOption!!.visibility = View.VISIBLE
            } else if (currentResolution == resolutionHigh) {
                autoResolutionOption!!.visibility = View.VISIBLE
                normalResolutionOption!!.visibility = View.VISIBLE
                highResolutionOption!!.visibility = View.GONE
            }
            // On SIM-card devices, highResolutionOption stays hidden while currentSpeed equals maxRetries or
            // speed1x, whatever the branch above chose.
            if (deviceInfo2 != null && deviceInfo2!!.supportsFeature(DeviceFeature.simcardSupport) && (currentSpeed == maxRetries || currentSpeed == speed1x)) {
                highResolutionOption!!.visibility = View.GONE
            }

            // 获取contentView
            val contentView = resolutionPopup!!.contentView
            // Measuring with UNSPECIFIED gives the content's natural height before it is shown,
            // which the offset below needs.
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // 计算位置
            val xOffset: Int
            val yOffset: Int
            // onClick passes 1 for the portrait button and 0 for the landscape one; mode 1 uses
            // screen coordinates, mode 0 window coordinates.
            if (locationMode == 1) {
                val location = IntArray(2)
                anchor.getLocationOnScreen(location)
                xOffset = location[0]
                // The popup's top is the anchor's top minus the content height, so it sits just
                // above the button: an anchor at y 1500 with a 300 px popup gives y 1200.
                yOffset = location[1] - contentView.measuredHeight
                resolutionPopup!!.setBackgroundDrawable(ColorDrawable(0x40000000.toInt()))
            } else {
                val location = IntArray(2)
                anchor.getLocationInWindow(location)
                xOffset = location[0]
                yOffset = location[1] - contentView.measuredHeight
                AntsLog.d("PlayerFragment", "----------- tvVideolocation[0] = ${location[0]}")
                AntsLog.d("PlayerFragment", "----------- tvVideolocation[1] = ${location[1]}")
                AntsLog.d("PlayerFragment", "----------- view.getHeight()= ${anchor.height}")
                resolutionPopup!!.setBackgroundDrawable(ColorDrawable(0x40000000.toInt()))
            }

            // NO_GRAVITY makes x and y plain offsets from the top-left.
            resolutionPopup!!.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset)
        }
    }

    /**
     * Hides every child fragment plus playbackFragment and playerMessageFragment, so only the
     * fragment the caller shows afterwards stays visible.
     */
    private fun hideFragments(transaction: FragmentTransaction) {
        childFragmentManager?.fragments?.let {
            for (fragment in it) {
                transaction.hide(fragment)
            }
        }
        if (playbackFragment != null && playbackFragment.isAdded) {
            transaction.hide(playbackFragment)
        }
        // isInitialized keeps the lateinit read from throwing while the message fragment is unset.
        if (::playerMessageFragment.isInitialized && playerMessageFragment != null && playerMessageFragment.isAdded) {
            transaction.hide(playerMessageFragment)
        }
    }

    /**
     * Toggles the camera speed chooser and hides the row of the current speed; speedSelectPopup
     * must exist, which needs initViews to have found the device.
     */
    private fun showSdSpeedPopup(anchor: View, locationMode: Int) {
        if (speedSelectPopup!!.isShowing) {
            speedSelectPopup?.dismiss()
        } else {
            if (currentSpeed == speed1x) {
                speed1xOption!!.visibility = View.GONE
                speed4xOption!!.visibility = View.VISIBLE
                speed8xOption!!.visibility = View.VISIBLE
            } else if (currentSpeed == speed4x) {
                speed4xOption!!.visibility = View.GONE
                speed1xOption!!.visibility = View.VISIBLE
                speed8xOption!!.visibility = View.VISIBLE
            } else if (currentSpeed == speed8x) {
                speed8xOption!!.visibility = View.GONE
                speed4xOption!!.visibility = View.VISIBLE
                speed1xOption!!.visibility = View.VISIBLE
            }

            // 获取弹窗视图
            val contentView = speedSelectPopup!!.contentView
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // 计算位置
            val xOffset: Int
            val yOffset: Int
            // Mode 1 comes from the portrait speed button and uses screen coordinates, mode 0
            // window coordinates; both put the chooser's bottom at the button's top.
            if (locationMode == 1) {
                val location = IntArray(2)
                anchor.getLocationOnScreen(location)
                xOffset = location[0]
                yOffset = location[1] - contentView.measuredHeight
            } else {
                // 窗口坐标
                val location = IntArray(2)
                anchor.getLocationInWindow(location)
                xOffset = location[0]
                yOffset = location[1] - contentView.measuredHeight
            }

            speedSelectPopup?.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset)
        }
    }

    /**
     * Posts to the UI thread, re-enables the controls, hides the overlay and the cloud retry row,
     * and sets the cloud audio.
     */
    private fun hideProgress() {
        runOnUiThread {
            AppLogger.d("PlayerFragment", "hide progress")
            setControlsEnabled(true)

            bufferingView?.hide()
            requireView()!!.findViewById<LinearLayout>(R.id.llCloudConnectRetry).setVisibility(View.GONE)
            // With selectedIndex at TAB_CLOUD the cloud view is made visible first, so the mute
            // check below finds it visible in that case.
            if (selectedIndex == 1 && requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility != View.VISIBLE) {
                requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility = View.VISIBLE
            }
            if (selectedIndex == 1 && requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility == View.VISIBLE) {
                // A selected cloud mic means sound on; in every other case the cloud view is
                // muted.
                if (requireView()!!.findViewById<TextView>(R.id.tvCloudMic).isSelected) {
                    requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(false)
                } else {
                    requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(true)
                }
            } else {
                requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(true)
            }
        }
    }

    /**
     * Shows the buffering overlay; hideProgress takes it away again.
     */
    private fun showProgress() {
        runOnUiThread {
            // The message is reset each time because event 1 appends a percentage to it.
            bufferingView?.setMessage(getString(R.string.camera_buffing))
            bufferingView?.show()
        }
    }

    /**
     * Does nothing while the window already shows.
     */
    private fun showFloatingWindow() {
        if (!SuspendPlayerWindow.isShowing()) {
            // The screen receiver closes the window when the screen turns off.
            registerScreenReceiver()
            SuspendPlayerWindow.show(activity,deviceUid)
            videoPlayer = SuspendPlayerWindow.getPlayer()
            SuspendPlayerWindow.getView().findViewById<View>(R.id.imageCloseSuspend)
                .setOnClickListener {
                    playerViewModel.refreshStream()
                    SuspendPlayerWindow.hide(activity)
                }
            // The "isHardDecode" preference falls back to true only when checkWhiteBlackList
            // returns 1, and isHdSupported makes the final call on hard decoding.
            val type = PhoneModelChecker.getInstance().checkWhiteBlackList()
            val isHdOpen = PreferenceManager.getInstance().getBoolean(
                "isHardDecode",
                type == 1
            )
            val hardDecode = PhoneModelChecker.getInstance().isHdSupported(type, isHdOpen)
            // The device's macAddress goes to init, so deviceInfo2 must be set here.
            videoPlayer?.init(activity, hardDecode, deviceInfo2!!.macAddress,null, null)
            // The window's player is laid out at 214 by 121 dp.
            videoPlayer?.layOutPortrait(
                ScreenUtils.dpToPxInt(214f, activity!!),
                ScreenUtils.dpToPxInt(121f, activity!!)
            )

            // Opening the home screen with ACTION_MAIN and CATEGORY_HOME sends the app to the
            // background so only the floating window stays.
            val intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        }
    }

    /**
     * Shows the renew countdown once a second. interval starts at once with tick 0 and take limits
     * it to totalSeconds ticks; each tick but the last shows totalSeconds minus the tick, and the
     * last disposes. With 3 the tip shows 3, then 2, then stops; zero or less emits nothing.
     */
    private fun startCountdown(totalSeconds: Long) {
        // A previous countdown is disposed first so only one runs.
        cancelDisposable()
        disposable = Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .take(totalSeconds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(Consumer<Long> { t ->
                if (t == totalSeconds - 1) {
                    if (disposable != null && !disposable!!.isDisposed) {
                        disposable!!.dispose()
                    }
                    disposable = null
                } else {
                    showRenewTip(totalSeconds - t)
                }
            })
    }

    /**
     * Offers the AP upgrade at most once a day per device id, and only when nowVersion is
     * non-empty and newVersion sorts before it. String.compareTo compares character by character,
     * so "2.0" sorts before "2.1" and "10.0" sorts before "9.0".
     */
    private fun showApUpdateDialog(nowVersion: String, newVersion: String) {
        // 每天检查一次升级弹窗
        val lastCheckTime: Long =
            PreferenceManager.getInstance().getLong("LAST_SHOW_AP_UPDATE_TIME" + currentDeviceId!!, 0)
        // A stored time of 0 means never shown; 86400000 ms is one day.
        if ((lastCheckTime == 0L || System.currentTimeMillis() - lastCheckTime > 86400000)
            && !TextUtils.isEmpty(nowVersion)
            && newVersion.compareTo(nowVersion) < 0) {
            // 记录更新检查时间
            PreferenceManager.getInstance()
                .putLong("LAST_SHOW_AP_UPDATE_TIME" + currentDeviceId!!, System.currentTimeMillis())

            // 显示升级对话框
            helper.showDialog(
                R.string.camera_update, R.string.cancel, R.string.camera_version_update,
                object : OnDialogButtonClickListener {
                    override fun onDialogRightBtnClick(simpleDialogFragment: SimpleDialog) {
                        // The right button opens the AP upgrade route with the device id; the left
                        // one only closes.
                        ARouter.getInstance().build("/ap/upgrade")
                            .withString("did", currentDeviceId!!).navigation()
                    }

                    override fun onDialogLeftBtnClick(simpleDialogFragment: SimpleDialog) {
                    }
                })
        }
    }

    /**
     * Refreshes deviceInfo2 from deviceUid and shows the cloud speed buttons only when the device
     * and its alert settings both exist and the device supports cloud speed adjustment.
     */
    private fun updateCloudSpeedView() {
        deviceUid?.let { uid ->
            deviceInfo2 = deviceDataSource.findDevice(uid)
            val orderInfo2 = deviceDataSource.getAlertSettings(uid)
            val dInfo = deviceInfo2
            if (dInfo != null && orderInfo2 != null) {
                requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility =
                    if (dInfo.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE
                    else View.GONE
                requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility =
                    if (dInfo.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE
                    else View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility = View.GONE
            }
            // SIM info is only fetched for own devices that carry a SIM card
            if (dInfo != null && !fromCloud && dInfo.supportsFeature(DeviceFeature.simcardSupport) && !isShared) {
                PlayerHolder.cameraInterface.fetchSimInfo(dInfo, object : Callback2<SimInfo> {
                    override fun onSuccess(t: SimInfo) {
                        simInfo = t
                        // simInfo is stored before the detached check, so a detached fragment
                        // still keeps the value.
                        if (isDetached) return
                        updateFlowInfo()
                    }

                    override fun onError(code: Int, msg: String?) {
                        AppLogger.errorWithTag("PlayerFragment", "get sim info failed $code  $msg")
                    }
                })
            }
        } ?: run {
            // This branch runs only when deviceUid is null: the let block ends in a statement, so
            // it yields Unit, never null.
            requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility = View.GONE
        }
    }

    /**
     * Animates to an absolute X or Y translation over 500 ms with a decelerate factor of 3;
     * calling it twice with the same value leaves the view where it is.
     */
    private fun animateSlide(v: View, isX: Boolean, value: Float) {
        v.animate().setStartDelay(0).apply {
            if (isX) translationX(value)
            else translationY(value)
        }.setInterpolator(DecelerateInterpolator(3f)).setDuration(500).start()
    }

    // Updates the player controls when the play mode or the live state changes.
    private fun observerData() {
        // On a mode change the overlay is shown, the camera or cloud views are swapped and the
        // player is reopened; outside live mode with no preview, the no-SD-card message replaces
        // the player.
        playerViewModel.getPlayModeLiveData().observe(this, Observer<Int> { t ->
            AppLogger.d("PlayerFragment", "observe player type changed $t")
            playMode = t
            showProgress()
            applyModeVisibility()
            initPlayer()
            if (!playerViewModel.isPreviewing() && !isAutoPlay) {
                showConnectErrorRes(R.string.yiiot_no_SD_card)
            } else {
                updateSpeedVisibility(isAutoPlay)
            }
        })

        // A null flag value throws at the !!; without a device the observer stops after storing
        // the flag.
        playerViewModel.getFlagLiveData().observe(this, Observer<Boolean> { isLive ->
            isPlaying = isLive!!
            AppLogger.info("PlayerFragment", "change live status isLive = $isAutoPlay")
            if (deviceInfo2 == null) {
                return@Observer
            }
            // Live mode shows the live badge, mic, talk and quality controls; the other branch
            // hides them and lets the preview state decide the timestamp and speed.
            if (isAutoPlay) {
                if (E911Manager.instance.e911InUse) {
                    // The E911 icon needs E911 in use and a device of the user's own (not shared).
                    if (!isShared) {
                        view!!.findViewById<ImageView>(R.id.ivE911).visibility = View.VISIBLE
                    }
                }
                view!!.findViewById<TextView>(R.id.tvLive).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvLiveLand).visibility = View.VISIBLE
                // The suspend buttons are hidden only when both hold: the module runs on the default
                // platform and notifications are enabled (initViews' rule). Every other case shows them.
                if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform()
                        && userDataSource.isNotificationEnabled) {
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspend).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspendLand).visibility = View.GONE
                } else {
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspend).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspendLand).visibility = View.VISIBLE
                }
                view!!.findViewById<ImageView>(R.id.tvCameraMic).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraMicLand).visibility = View.VISIBLE
                // isWifiConnected picks the toggle talk buttons; otherwise the hold-to-speak
                // buttons show.
                if (deviceInfo2!!.isWifiConnected()) {
                    view!!.findViewById<ImageView>(R.id.tvCameraTalk).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraTalkLand).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraSpeak).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.tvCameraSpeakLand).visibility = View.GONE
                } else {
                    view!!.findViewById<ImageView>(R.id.tvCameraSpeak).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraSpeakLand).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraTalk).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.tvCameraTalkLand).visibility = View.GONE
                }
                view!!.findViewById<FrameLayout>(R.id.flTalk).visibility = View.VISIBLE
                view!!.findViewById<FrameLayout>(R.id.flTalkLand).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvCameraResolution).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvCameraResolutionLand).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvSpeed).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvSpeedLand).visibility = View.VISIBLE
                // Shared devices show the light icons only with forceLightSwitch, own devices only
                // with lightSwitchSupport; neither branch hides them.
                if (isShared) {
                    if (forceLightSwitch) {
                        view!!.findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
                    }
                } else {
                    if (deviceInfo2!!.supportsFeature(DeviceFeature.lightSwitchSupport)) {
                        view!!.findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
                    }
                }
                view!!.findViewById<LinearLayout>(R.id.llCameraStatus).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.llCameraStatusLand).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.llPower).visibility =
                        if (isAutoPlay && deviceInfo2 != null && deviceInfo2!!.supportsFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
                view!!.findViewById<LinearLayout>(R.id.llPowerLand).visibility =
                        if (isAutoPlay && deviceInfo2 != null && deviceInfo2!!.supportsFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.llPower).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.llPowerLand).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.llCameraStatus).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.llCameraStatusLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.ivLight).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.ivLightLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.ivE911).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvLive).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvLiveLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSuspend).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSuspendLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraMic).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraMicLand).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraTalk).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraTalkLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSpeak).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSpeakLand).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.flTalk).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.flTalkLand).visibility = View.GONE
                // Without a preview the no-SD-card message shows and the quality, timestamp and
                // speed labels go.
                if (!playerViewModel.isPreviewing()) {
                    showConnectErrorRes(R.string.yiiot_no_SD_card)
                    view!!.findViewById<TextView>(R.id.tvCameraResolution).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tvCameraResolutionLand).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tvSpeed).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tvSpeedLand).visibility = View.GONE
                }
            }
            // Runs for both states so the camera speed buttons follow the live flag.
            updateSpeedVisibility(isAutoPlay)
        })
    }

    /**
     * Reuses one receiver instance and registers it for screen-off only.
     */
    private fun registerScreenReceiver() {
        if (screenReceiver == null) screenReceiver = ScreenBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        activity?.registerReceiver(screenReceiver, intentFilter)
    }

    private fun initViews() {
        // The intro video hides itself on error or on completion; returning true reports the error
        // as handled.
        requireView().findViewById<CloudVideoView>(R.id.introVideo).setOnErrorListener(object : IMediaPlayer.OnErrorListener
        {
            override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                requireView().findViewById<CloudVideoView>(R.id.introVideo).setVisibility(GONE)
                return true
            }
        })
        requireView().findViewById<CloudVideoView>(R.id.introVideo).setOnCompletionListener(object : IMediaPlayer.OnCompletionListener
        {
            override fun onCompletion(mp: IMediaPlayer?) {
                requireView().findViewById<CloudVideoView>(R.id.introVideo).setVisibility(GONE)

            }

        })
        if(CloudConstants.CloudConfigManager.getDefaultPlatform()==com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform){


            if (userDataSource.isNotificationEnabled) {
                requireView().findViewById<ImageView>(R.id.tvCameraSuspend).setVisibility(GONE)
                requireView().findViewById<ImageView>(R.id.tvCameraSuspendLand).setVisibility(GONE)
            }
        }
        // On the default platform with notifications on, the zoom bars show in camera mode.
        if(CloudConstants.CloudConfigManager.getDefaultPlatform()==com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform){

            if (userDataSource.isNotificationEnabled && playMode == 0) {
                requireView().findViewById<LinearLayout>(R.id.llScale).setVisibility(VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.llScaleLand).setVisibility(VISIBLE)


            }
        }

        // The light menu's auto, open and close options all share lightClickListener. Their views are
        // stored in dateText, connectErrorText and cloudRetryView as named.
        val menuView = View.inflate(context, R.layout.layout_light, null)
        dateText = menuView.findViewById<TextView>(R.id.tvLightAuto)
        connectErrorText = menuView.findViewById<TextView>(R.id.tvLightOpen)
        cloudRetryView = menuView.findViewById<TextView>(R.id.tvLightClose)
        cameraIcon = menuView.findViewById<ImageView>(R.id.ivWindowLight)
        connectErrorText?.setOnClickListener(lightClickListener)
        cloudRetryView?.setOnClickListener(lightClickListener)
        dateText?.setOnClickListener(lightClickListener)
        // Focusable and outside-touchable, so a tap outside closes the light menu and fires the
        // dismiss listener below.
        menuPopup = PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        menuPopup?.isFocusable = true
        menuPopup?.isOutsideTouchable = true

        // After the light menu closes, the light icons return only if the device supports the
        // light switch or forceLightSwitch holds. getDevice(this) must be non-null here, or the !!
        // throws.
        menuPopup?.setOnDismissListener {
            var device = deviceInfo2!!;
            if (device.supportsFeature(DeviceFeature.lightSwitchSupport) || forceLightSwitch) {
                requireView().findViewById<ImageView>(R.id.ivLight).setVisibility(VISIBLE)
                requireView().findViewById<ImageView>(R.id.ivLightLand).setVisibility(VISIBLE)
            }
        }
        requireView().findViewById<ImageView>(R.id.ivZoomIn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivZoomInLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivZoomOut).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivZoomOutLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.ivLight).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivLightLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).setOnClickListener(this)

        // Only the default platform wires the zoom bars; they call onProgressChanged(SeekBar),
        // which maps progress to a zoom factor.
        if(CloudConstants.CloudConfigManager.getDefaultPlatform()==com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform){

            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).setOnSeekBarChangeListener(this)
            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).setOnSeekBarChangeListener(this)


            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setOnScaleChangeListener(object : AntsVideoPlayer3.OnScaleChangeListener {})
        }


        requireView().findViewById<FrameLayout>(R.id.flRetry).setOnClickListener(this)
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).setOnProgressChangeListener(this)
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand).setOnProgressChangeListener(this)


        requireView().findViewById<FrameLayout>(R.id.flPincode).setOnClickListener(this)

                requireView().findViewById<CloudVideoView>(R.id.introVideo).initVideoView()
        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).setOnClickListener(this)

        // Both landscape timelines use mode 1, as applyLandscapeLayout also sets.
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand).setMode(1)
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).setMode(1)

        requireView().findViewById<ImageView>(R.id.ivNavigation).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivCameraNavigation).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCameraNavigationLand).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCloudNavigationLand).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDeviceName).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCloudNameLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivCloudSetting).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSpeed).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCameraSpeed).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCameraSpeedLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSuspend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudSuspendLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudMic).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudMicLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSnap).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudSnapLand).setOnClickListener(this)


        requireView().findViewById<TextView>(R.id.tvCloudFullscreen).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraRecord).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCameraResolution).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCameraResolutionLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSuspend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraSuspendLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraFullscreen).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraMic).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraMicLand).setOnClickListener(this)


        // Speak buttons take the hold-to-talk touch listener; talk buttons are plain toggles
        // handled in onClick.
        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).setOnTouchListener(touchListener)


        requireView().findViewById<ImageView>(R.id.tvCameraTalk).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraTalkLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.ivCameraSetting).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCloudSetting).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSnapLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSnap).setOnClickListener(this)





        // The buffering overlay covers the video container.
        bufferingView = LoadingOverlay(context, requireView().findViewById<FrameLayout>(R.id.flVideoContainer))
        bufferingView?.setMessage(getString(R.string.camera_buffing))
        requireView().findViewById<ImageView>(R.id.ivNavigation).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDeviceName)!!.setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvRecordTime)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRecordTimeLand)?.setOnClickListener(this)

        // In cloud mode the navigation icon becomes a list toggle and the tab row is hidden.
        if (fromCloud) {
            requireView().findViewById<ImageView>(R.id.ivNavigation).setImageResource(R.drawable.ic_playback_list)

            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).setVisibility(GONE)
            if(CloudConstants.CloudConfigManager.getDefaultPlatform()==com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform){

                // Without a uid the purchase intro follows shouldShowPurchase alone.
                if (TextUtils.isEmpty(deviceUid)) {
                    var introlayout = requireView().findViewById<RelativeLayout>(R.id.flCloudIntro);
                    if (!CloudManager.getInstance().shouldShowPurchase()) {
                        introlayout.setVisibility(View.GONE)
                    } else {
                        introlayout.setVisibility(View.VISIBLE)
                    }
                } else {
                    val deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)
                    var introlayout = requireView().findViewById<RelativeLayout>(R.id.flCloudIntro);
                    // A device with a bound service or uploaded videos never sees the intro;
                    // otherwise shouldShowPurchase decides.
                    if (deviceCloudInfo != null && (deviceCloudInfo.hasBind() || deviceCloudInfo.hasVideo())) {
                        introlayout.setVisibility(View.GONE)
                    } else if (!CloudManager.getInstance().shouldShowPurchase()) {
                        introlayout.setVisibility(GONE)
                    } else {
                        introlayout.setVisibility(VISIBLE)
                    }

                }
            }

        } else {
            // The E911 button needs the US region, an online device and an own device; deviceInfo2
            // must be set here or the !! throws.
            if (E911Manager.instance.isUsRegion && deviceInfo2!!.isOnline && !isShared) {
                requireView().findViewById<ImageView>(R.id.ivE911).setVisibility(VISIBLE)
                requireView().findViewById<ImageView>(R.id.ivE911).setOnClickListener(this)

            }
            requireView().findViewById<ImageView>(R.id.ivNavigation).setImageResource(R.drawable.cloud_fullscreen_back_icon)

        }
        applyModeVisibility()
        // Without a uid every name label shows the no-device text.
        if (TextUtils.isEmpty(deviceUid)) {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setText(R.string.system_noDevice)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setText(R.string.system_noDevice)
            requireView().findViewById<TextView>(R.id.tvCameraName).setText(R.string.system_noDevice)


            requireView().findViewById<TextView>(R.id.tvCameraNameLand) .setText(R.string.system_noDevice)

        } else {
            deviceInfo2 = deviceDataSource.findDevice(deviceUid!!)
            val deviceInfo = deviceInfo2

            if (deviceInfo != null) {
                requireView().findViewById<TextView>(R.id.tvDeviceName).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCloudNameLand).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCameraName).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCameraNameLand).setText(deviceInfo.ip)
                // hasSdCard adds the share icon at the end of each name label.
                if (deviceInfo!!.hasSdCard()) {
                    requireView().findViewById<TextView>(R.id.tvDeviceName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)

                    requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.cloud_share_icon, 0)
                } else {
                    requireView().findViewById<TextView>(R.id.tvDeviceName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).run {
            layoutManager = LinearLayoutManager(this@PlayerFragment.context)
            adapter = deviceAdapter
        }
        deviceAdapter.setItemClickListener(this);

        // Sets hasDeviceAlarm for the current time before any quality choice reads it.
        loadP2pResolution()

        listAdapter = SpeedAdapter(requireContext())
        // All popups below, and the speed options, are built only when the device was found.
        // Otherwise options stays empty, and speedPopup, resolutionPopup and speedSelectPopup stay null.
        deviceInfo2?.let {
            options = if (it.supportsFeature(DeviceFeature.Speed2XSupport)) {
                resources.getStringArray(R.array.video_speed_2x_type)
            } else {
                resources.getStringArray(R.array.video_speed_type)
            };

            contentView = LayoutInflater.from(context).inflate(R.layout.cl_video_speed_select_popupwindow, null);
            requireView().findViewById<TextView>(R.id.tvCloudSpeed)!!.measure(0, 0)
            // The cloud speed popup is 150 px wide and as tall as its content.
            speedPopup = createPopupWindow(contentView!!, 150, WindowManager.LayoutParams.WRAP_CONTENT, false)
            speedListView = contentView!!.findViewById<View>(R.id.speedList) as ListView;
            contentView!!.findViewById<View>(R.id.llVideoSpeed).setBackgroundResource(R.drawable.ic_video_speed_bg);
            speedListView?.setAdapter(listAdapter);
            speedListView?.setOnItemClickListener(this);
            // Selects the last speed label, for example index 4 of five labels.
            currentIndex = (options.size - 1);
            speedPopup!!.setOnDismissListener { }

            val scrollBarLand = requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)
            // The landscape timeline starts at the current time.
            scrollBarLand.setProgress(System.currentTimeMillis());

            // This resolution chooser holds the normal, high and auto options in normalResolutionOption,
            // highResolutionOption and autoResolutionOption. All three share qualityClickListener.
            var resolutionOptionsView = LayoutInflater.from(context).inflate(R.layout.widget_resolution_select, null)
            normalResolutionOption = resolutionOptionsView.findViewById<View>(R.id.tvNormal);
            highResolutionOption = resolutionOptionsView.findViewById<View>(R.id.tvHigh);
            autoResolutionOption = resolutionOptionsView.findViewById<View>(R.id.tvAuto);
            normalResolutionOption?.let { it.setOnClickListener(qualityClickListener) };
            highResolutionOption?.let { it.setOnClickListener(qualityClickListener) };
            autoResolutionOption?.let { it.setOnClickListener(qualityClickListener) };
            resolutionPopup = PopupWindow(resolutionOptionsView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            resolutionPopup?.setFocusable(true)
            resolutionPopup?.isOutsideTouchable = true
            resolutionPopup?.setBackgroundDrawable(ColorDrawable(0x40000000))
            // This speed chooser holds the 1X, 4X and 8X options in speed1xOption, speed4xOption and
            // speed8xOption, all sharing speedClickListener. It is kept in speedSelectPopup.
            var speedOptionsView = LayoutInflater.from(context).inflate(R.layout.widget_speed_select, null)
            speed1xOption = speedOptionsView.findViewById<TextView>(R.id.tv1X);
            speed4xOption = speedOptionsView.findViewById<TextView>(R.id.tv4X);
            speed8xOption = speedOptionsView.findViewById<TextView>(R.id.tv8X);
            speed1xOption?.let { it.setOnClickListener(speedClickListener) };
            speed4xOption?.let { it.setOnClickListener(speedClickListener) };
            speed8xOption?.let { it.setOnClickListener(speedClickListener) };
            speedSelectPopup = PopupWindow(speedOptionsView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            speedSelectPopup?.setFocusable(true)
            speedSelectPopup?.isOutsideTouchable = true
            speedSelectPopup?.setBackgroundDrawable(ColorDrawable(0x40000000))
        }


    }

    /**
     * Grabs the current frame from the camera view, saves it scaled with the device's 720-to-1080
     * flag, then posts a Marker event and runs savePlayback. Exceptions are printed, not shown.
     */
    private fun takeSnapshot() {
        try {
            val playerView = requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
            playerView.snap(object : PhotoView.PhotoSnapCallback {
                override fun onSnap(bitmap: Bitmap?) {
                    // A null bitmap ends the save.
                    if (bitmap == null) return
                    ImageUtils.saveBitmapAsyncScaled(
                        bitmap,
                        false,
                        context,
                        deviceInfo2!!.supportsFeature(DeviceFeature.f720To1080Support),
                        object : ImageUtils.OnSaveListener {
                            override fun onSaved(filePath: String) {
                                EventCenter.getInstance().post(Marker())
                                savePlayback(filePath)
                            }
                        }
                    )
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the live configuration, unlike the isLandscape property.
     */
    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Does nothing while paused. Turns the speaker on and shows the pulse popup while the speak
     * button is held.
     */
    private fun startSpeaking() {
        if (playerViewModel.isPaused()) return
        AntsLog.d("PlayerFragment", "start speaking")
        getHelper().setSpeakerOn(activity, true)
        playerViewModel.release()
        // The popup is built once with wrap-content size and reused on later calls.
        if (speakPopup == null) {
            speakPopup = PulsePopupWindow(
                View.inflate(getActivity(), R.layout.widget_speak_popup, null),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
        // isCenterSpeakPopup is true in the landscape layout.
        if (isCenterSpeakPopup) {
            // Gravity.CENTER centres the popup on the window with no offset.
            speakPopup?.showAtLocation(
                requireView().findViewById<RelativeLayout>(R.id.rlVideoView),
                Gravity.CENTER,
                0,
                0
            )
        } else {
            val location = IntArray(2)
            requireView().findViewById<RelativeLayout>(R.id.rlVideoView).getLocationOnScreen(location)
            // x is half the video width minus 50 dp and y the view's vertical centre on screen
            // minus 50 dp; a 1080 px wide view at 3 px per dp gives x 390.
            val x = requireView().findViewById<RelativeLayout>(R.id.rlVideoView).width / 2 - ScreenUtils.dpToPxInt(
                50.0f,
                activity!!
            )
            val y = location[1] + requireView().findViewById<RelativeLayout>(R.id.rlVideoView).height / 2 - ScreenUtils.dpToPxInt(
                50.0f,
                activity!!
            )
            speakPopup?.showAtLocation(
                requireView().findViewById<RelativeLayout>(R.id.rlVideoView),
                Gravity.NO_GRAVITY,
                x,
                y
            )
        }
        // Both speak buttons stay selected while speaking; stopSpeaking clears them.
        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).isSelected = true
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).isSelected = true
    }

    /**
     * Rounds the remaining service time up to whole days into connectMode; true when notifications
     * are on and at most 7 days remain.
     */
    private fun isCloudExpiringSoon(): Boolean {
        val bean: NearlysevendayBean? =
            CloudManager.getInstance().getNearlySevenDayBeanData()
        val remainingTime = if (bean != null) {
            bean.endTime - System.currentTimeMillis()
        } else {
            0L
        }
        // 36 hours left gives 1.5, rounded up to 2; no bean gives 0, and an ended service gives 0
        // or less, so both count as expiring.
        connectMode = Math.ceil((remainingTime * 1.0 / (24 * 60 * 60 * 1000)).toDouble()).toInt()
        return userDataSource.isNotificationEnabled && connectMode <= 7
    }

    /**
     * Does nothing unless recording. A successful stop after at least 2 s saves to the album when
     * a file path exists; a shorter one is discarded as too short, and a failed stop is discarded
     * with a failure message.
     */
    private fun stopRecording(success: Boolean) {
        if (!VideoRecorder.getInstance().isRecording()) return
        // setLooping receives the success flag before the recorder stops.
        playerViewModel.setLooping(success)
        VideoRecorder.getInstance().stopRecord()
        requireView().findViewById<ImageView>(R.id.tvCameraRecord).isSelected = false
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).isSelected = false
        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.GONE
        setCloudSeekBarEnabled(true)
        if (success) {
            // A 1.5 s clip is discarded; 2 s or more is kept.
            if (System.currentTimeMillis() - recordStartTime >= 2000L) {
                if (!TextUtils.isEmpty(VideoRecorder.getInstance().getRecordFilePath())) {
                    VideoRecorder.getInstance().saveToAlbum()
                    showAlbumTip(true, getString(R.string.camera_playback_saved), true)
                } else {
                    // Message 10002 carries the failure string id for the toast.
                    handler.sendMessage(handler.obtainMessage(10002, R.string.camera_record_fail))
                }
            } else {
                VideoRecorder.getInstance().discardRecord()
                getHelper().showMessage(R.string.camera_record_too_short)
            }
        } else {
            VideoRecorder.getInstance().discardRecord()
            getHelper().showMessage(R.string.camera_record_fail)
        }
    }

    /**
     * Acts only while the view model reports paused; it closes the pulse popup, hides the controls
     * and unselects the speak buttons.
     */
    private fun stopSpeaking() {
        if (!playerViewModel.isPaused()) return
        AntsLog.d("PlayerFragment", "stop speaking")
        speakPopup?.dismiss()
        playerViewModel.hideControls()
        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).isSelected = false
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).isSelected = false
    }

    /**
     * True only when the device supports timelapse, the combined player's camera chain carries
     * device info, and v1_lapse_left_time is non-zero.
     */
    private fun isTimelapseAvailable(): Boolean {
        if ((deviceInfo2 == null) ||
            !deviceInfo2!!.supportsFeature(DeviceFeature.timelapseSupport) ||
            (playerViewModel.getCombinedPlayer().p2PPlayer?.camera == null) ||
            (playerViewModel.getCombinedPlayer().p2PPlayer.camera?.cameraInfo == null) ||
            (playerViewModel.getCombinedPlayer().p2PPlayer.camera.cameraInfo.deviceInfo == null) ||
            (playerViewModel.getCombinedPlayer().p2PPlayer.camera.cameraInfo.deviceInfo.v1_lapse_left_time == 0)
        ) {
            return false
        }
        return true
    }

    /**
     * Reads the peak configuration and sets hasDeviceAlarm when the current HH:mm falls inside any
     * peak period, bounds included. peakPeriods must be non-null or the !! throws.
     */
    private fun loadP2pResolution() {
        val resolutionJson = PreferenceManager.getInstance().getString("P2P_RESOLUTION_JSON")
        mP2pResolutionJson = P2pResolutionJson(resolutionJson)
        AntsLog.d("PlayerFragment", "p2pResolution peakRate=" + mP2pResolutionJson?.peakRate + " normalRate=" + mP2pResolutionJson?.normalRate)
        val currentTime = SimpleDateFormat("HH:mm").format(Date())
        hasDeviceAlarm = false
        AntsLog.d("PlayerFragment", "p2pResolution currTime=$currentTime  mP2pResolutionJson.peakPeriods.size()=" + mP2pResolutionJson?.peakPeriods?.size)
        var num = 0
        val periodCount = mP2pResolutionJson?.peakPeriods?.size!!
        while (num < periodCount) {
            AntsLog.d("PlayerFragment", "p2pResolution StartTime=" + mP2pResolutionJson?.peakPeriods?.get(num)?.startTime + "" + " EndTime=" + mP2pResolutionJson?.peakPeriods?.get(num)?.endTime)
            try {
                // Each "HH:mm" parse gives that minute of the epoch's first day, so periods
                // compare by minute of day: 19:00 to 23:00 holds at 20:15. A period whose end
                // comes before its start, such as one across midnight, cannot match.
                val start = SimpleDateFormat("HH:mm").parse(mP2pResolutionJson?.peakPeriods?.get(num)?.startTime)
                val end = SimpleDateFormat("HH:mm").parse(mP2pResolutionJson?.peakPeriods?.get(num)?.endTime)
                val current = SimpleDateFormat("HH:mm").parse(currentTime)
                AntsLog.d("PlayerFragment", "current.getTime()=" + current.time + " start.getTime()=" + start.time + " end.getTime()=" + end.time)
                if (current.time >= start.time && current.time <= end.time) {
                    hasDeviceAlarm = true
                    break
                }
            } catch (e: ParseException) {
                // A period that fails to parse is skipped and the loop goes on.
                e.printStackTrace()
            }
            num++
        }
    }

    /**
     * Sends the E911 alert. Success shows a cancellable single-button dialog, failure an OK and
     * Cancel dialog that cannot be cancelled; both dismiss the activity's loading indicator.
     */
    private fun requestE911Help() {
        E911Manager.instance.onE911Clicked(
            activity as BaseActivity,
            deviceUid,
            object  : E911Manager.AlertCallback {
                override fun onSuccess() {
                    val sDialog =
                        SimpleDialog.createDefault()
                    sDialog.setMessage(getString(R.string.e911_send_success))
                    sDialog.setTitleGravity(Gravity.NO_GRAVITY)
                    sDialog.setRightText(getString(R.string.ok))
                    sDialog.markSingleButton()
                    sDialog.setCancelableFlag(true)
                    sDialog.show(fragmentManager)
                    (activity as BaseActivity?)!!.dismissLoading()
                }

                override fun onFailure() {
                    val sDialog =
                        SimpleDialog.createDefault()
                    sDialog.setMessage(getString(R.string.e911_send_fail))
                    sDialog.setTitleGravity(Gravity.NO_GRAVITY)
                    sDialog.setRightText(getString(R.string.ok))
                    sDialog.setLeftText(getString(R.string.cancel))
                    sDialog.setCancelableFlag(false)
                    sDialog.show(fragmentManager)
                    (activity as BaseActivity?)!!.dismissLoading()
                }
            },
            2
        )
    }

    /**
     * Unregisters only a receiver this fragment registered, then drops it so a second call does
     * nothing.
     */
    private fun unregisterScreenReceiver() {
        if (screenReceiver != null) {
            activity?.unregisterReceiver(screenReceiver)
            screenReceiver = null
        }
    }

    /**
     * Shows the seek tip at ms and sets the arrow pair by direction since lastTimeoutMs: an
     * earlier time takes one drawable pair, a later one the other, an equal one changes nothing.
     * ms of -1 hides the tip and refreshes the connect view; lastTimeoutMs stores ms either way,
     * so after -1 the next call skips the tip.
     */
    private fun updateSeekTip(ms: Long) {
        if (lastTimeoutMs != -1L) {
            val clockTime = DateUtils2.formatClockTimeWithSeconds(ms)
            requireView().findViewById<LinearLayout>(R.id.llSeekTip).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvSeek).text = clockTime
            if (ms - lastTimeoutMs < 0) {
                requireView().findViewById<ImageView>(R.id.ivSeekLeft).setImageResource(R.drawable.ic_hf_zuo_nor)
                requireView().findViewById<ImageView>(R.id.ivSeekRight).setImageResource(R.drawable.ic_hf_you_pre)
            } else if (ms - lastTimeoutMs > 0) {
                requireView().findViewById<ImageView>(R.id.ivSeekLeft).setImageResource(R.drawable.ic_hf_zuo_pre)
                requireView().findViewById<ImageView>(R.id.ivSeekRight).setImageResource(R.drawable.ic_hf_you_nor)
            }
        }
        if (ms == -1L) {
            requireView().findViewById<LinearLayout>(R.id.llSeekTip).visibility = View.GONE
            updateConnectView()
        }
        lastTimeoutMs = ms
    }

    /**
     * Besides hiding views it pauses the view model, disables the controls and clears the timeline
     * events.
     */
    private fun hideControls2() {
        controlsShown = false
        handler.removeCallbacks(dismissRunnable)
        // With no activity nothing in this block runs, but controlsShown and the cancelled callback
        // have already changed.
        activity?.runOnUiThread {
            requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).setEvents(null)
            setControlsEnabled(false)
            playerViewModel?.pause()
            hideProgress()
            controlsVisible = false
            requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.GONE
            if (playbackPaused) requireView().findViewById<View>(R.id.bottomMaskView)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivLight).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivLightLand).visibility = View.GONE
            // Swallows clicks on the mask while the controls are hidden
            requireView().findViewById<View?>(R.id.bottomMaskView)?.setOnClickListener { }
            requireView().findViewById<TextView>(R.id.tvLive).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvLiveLand).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCameraName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llScaleLand).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llScale).visibility = View.GONE
            // updateTabs(false) hides the device and timelapse tabs and moves selection off them.
            updateTabs(false)
        }
    }

    /**
     * deviceUid must be non-null; an unknown uid leaves the labels unchanged.
     */
    private fun refreshDeviceName() {
        deviceInfo2 = deviceDataSource.findDevice(deviceUid!!)
        val device = deviceInfo2 ?: return

        requireView().findViewById<TextView>(R.id.tvDeviceName).text = device.ip
        requireView().findViewById<TextView>(R.id.tvCloudNameLand).text = device.ip

        if (device.hasSdCard()) {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
        } else {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun showControls() {
        // The idle timer restarts first, so hideControls2 runs 60 s after this call unless the
        // controls are shown again.
        resetIdleTimer()
        controlsShown = true
        activity?.runOnUiThread {
            controlsVisible = true
            if (isAutoPlay) {
                requireView().findViewById<TextView>(R.id.tvLive).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvLiveLand).visibility = View.VISIBLE
                refreshLightIcons()
            } else {
                requireView().findViewById<TextView>(R.id.tvLive).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvLiveLand).visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tvCameraName).visibility = View.VISIBLE
            // playbackPaused keeps the camera bars hidden for the cloud and SD-card tabs.
            if (!playbackPaused) {
                requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.VISIBLE
            }
            view?.findViewById<View>(R.id.bottomMaskView)?.visibility = View.GONE
            if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() && userDataSource.isNotificationEnabled) {
                requireView().findViewById<LinearLayout>(R.id.llScale).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llScaleLand).visibility = View.VISIBLE
            }
            updateTabs(true)
        }
    }

    /**
     * Returns without change when there is no device, the device cannot show the light (shared
     * without forceLightSwitch, own without lightSwitchSupport) or selectedIndex is still -1.
     */
    private fun refreshLightIcons() {
        val device = deviceInfo2 ?: return
        if (isShared) {
            if (!forceLightSwitch || selectedIndex == -1) return
        } else if (!device.supportsFeature(DeviceFeature.lightSwitchSupport) || selectedIndex == -1) {
            return
        }
        if (autoPlay) {
            requireView().findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
        }
        // The icon follows selectedIndex, and only the matching menu option gets color_light: 0
        // close, 1 open, 2 auto.
        when (selectedIndex) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.ivLight).setImageResource(R.drawable.ic_light_off)
                requireView().findViewById<ImageView>(R.id.ivLightLand).setImageResource(R.drawable.ic_light_off)
                cameraIcon?.setImageResource(R.drawable.ic_light_off)
                dateText?.setTextColor(resources.getColor(R.color.white))
                cloudRetryView?.setTextColor(resources.getColor(R.color.color_light))
                connectErrorText?.setTextColor(resources.getColor(R.color.white))
            }

            1 -> {
                requireView().findViewById<ImageView>(R.id.ivLight).setImageResource(R.drawable.ic_light_on)
                requireView().findViewById<ImageView>(R.id.ivLightLand).setImageResource(R.drawable.ic_light_on)
                cameraIcon?.setImageResource(R.drawable.ic_light_on)
                dateText?.setTextColor(resources.getColor(R.color.white))
                cloudRetryView?.setTextColor(resources.getColor(R.color.white))
                connectErrorText?.setTextColor(resources.getColor(R.color.color_light))
            }

            2 -> {
                requireView().findViewById<ImageView>(R.id.ivLight).setImageResource(R.drawable.ic_light_auto)
                requireView().findViewById<ImageView>(R.id.ivLightLand).setImageResource(R.drawable.ic_light_auto)
                cameraIcon?.setImageResource(R.drawable.ic_light_auto)
                dateText?.setTextColor(resources.getColor(R.color.color_light))
                cloudRetryView?.setTextColor(resources.getColor(R.color.white))
                connectErrorText?.setTextColor(resources.getColor(R.color.white))
            }
        }
    }

    /**
     * Camera mode shows the camera views. Cloud mode hides the cloud bar only when the device has
     * cloud info without videos and the service check has not run. All four timestamps are hidden;
     * later progress events show them again.
     */
    private fun applyModeVisibility() {
        if (playMode == 0) {
            rlVideoView.visibility = View.VISIBLE
            rlCloudView.visibility = View.GONE
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).visibility = View.VISIBLE
            flCameraControl.visibility = View.VISIBLE
            flCloudControl.visibility = View.GONE
        } else {
            rlVideoView.visibility = View.GONE
            rlCloudView.visibility = View.VISIBLE
            flCameraControl.visibility = View.GONE
            if (!TextUtils.isEmpty(deviceUid) && CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!) != null) {
                if (!CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)!!.hasVideo() && !CloudManager.getInstance().isServiceChecked) {
                    flCloudControl.visibility = View.GONE
                } else {
                    flCloudControl.visibility = View.VISIBLE
                }
            } else {
                flCloudControl.visibility = View.VISIBLE
            }
        }
        tvCameraTimestamp.visibility = View.GONE
        tvCameraTimestampLand.visibility = View.GONE
        tvCloudTimestamp.visibility = View.GONE
        tvCloudTimestampLand.visibility = View.GONE
    }

    /**
     * Moves the landscape bar to lastTimestamp and restarts the 1 s timer that clears the seek
     * tip.
     */
    private fun updateSeekBarProgress() {
        cameraVideoSeekBarLand.setProgress(lastTimestamp)
        handler.removeCallbacks(clearSeekTipTask)
        handler.postDelayed(clearSeekTipTask, 1000)
    }

    /**
     * Shows the overlay, cancels the view model's loading and schedules hideProgressTask
     * connectTimeoutMs (20 s) later, replacing any earlier schedule.
     */
    private fun showReconnectProgress() {
        AppLogger.errorWithTag("PlayerFragment", "reconnect, show progress")
        runOnUiThread(Runnable { showProgress() })
        playerViewModel.cancelLoading()
        handler.removeCallbacks(hideProgressTask)
        handler.postDelayed(hideProgressTask, connectTimeoutMs)
    }

    /**
     * Elapsed time since recordStartTime, the same text in both orientations.
     */
    private fun updateRecordTime() {
        val recordingTimeStr = DateUtils2.formatDuration(System.currentTimeMillis() - recordStartTime)
        tvRecordTime.text = recordingTimeStr
        tvRecordTimeLand.text = recordingTimeStr
    }

    /**
     * Saves the floating player's frame as a 640 by 360 JPEG in the cache directory, plus a
     * blurred copy when signalStrength is 1. It needs mounted external storage and a floating
     * player, and writes on a new thread.
     */
    private fun saveLastSnapshot() {
        if (getHelper().isExternalStorageMounted) {
            val dir = FileUtils.getExternalCacheRoot(requireContext()) + "/.ants/home/device_last_snapshot/"
            val dirFile = File(dir)
            // The directory is created before the player check, so it exists even when nothing is
            // saved.
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }
            val vPlayer = videoPlayer ?: return
            try {
                AntsLog.d("PlayerFragment", "saveLastSnapshot()")
                vPlayer.snap(object : PhotoView.PhotoSnapCallback {
                    override fun onSnap(bitmap: Bitmap?) {
                        AntsLog.d("PlayerFragment", "start save bitmap !")
                        bitmap ?: return
                        Thread(Runnable {
                            AntsLog.d("PlayerFragment", "start save bitmap !")
                            var fos: FileOutputStream? = null
                            var fosBlur: FileOutputStream? = null
                            try {
                                // The source bitmap is recycled right after scaling; only the
                                // scaled copy is written.
                                val realbmp = BitmapUtil2.scaleBitmap(bitmap, 640, 360)
                                bitmap.recycle()
                                // The nickname, the device's last-snapshot path, goes through
                                // snapshotFile, so a path outside dir throws. The catch below then
                                // skips the rest of the save.
                                fos = FileOutputStream(snapshotFile(dir, deviceInfo2!!.nickname))
                                realbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                fos.flush()
                                // 同时保存一份模糊处理后的截图
                                if (deviceInfo2!!.signalStrength == 1) {
                                    fosBlur = FileOutputStream(snapshotFile(dir, deviceInfo2!!.alias))
                                    // Blur radius 40 on the scaled copy, which is recycled once
                                    // both files are written.
                                    val blurbmp = ImageUtils.blur(realbmp, 40)
                                    blurbmp.compress(Bitmap.CompressFormat.JPEG, 100, fosBlur)
                                    fosBlur.flush()
                                    blurbmp.recycle()
                                }
                                realbmp.recycle()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                // Both streams close here and a Marker is posted afterwards
                                // whether or not the save worked.
                                try {
                                    fos?.close()
                                    fosBlur?.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                AppEventBus.getInstance().post(Marker())
                            }
                        }).start()
                    }
                })
            } catch (e: Error) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Resolves both paths to canonical form, which removes .. parts and follows links, and accepts
     * only a file strictly under dir. The appended separator stops /x/snap2 from passing for
     * /x/snap, and /x/snap/../a.jpg becomes /x/a.jpg and throws. A relative path resolves against
     * the working directory, not dir.
     */
    private fun snapshotFile(dir: String, path: String): File {
        val base = File(dir).canonicalFile
        val file = File(path).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IOException("Snapshot path outside $dir")
        }
        return file
    }

    /**
     * Does nothing without simInfo or the expired label. Now in seconds past lastUpdateTime marks
     * the plan expired: the label becomes clickable and camera playback stops. The bars show
     * subscriptionId as a percent of dataUsage, 0 when dataUsage is 0: 512 of 2048 gives 25, and
     * the text reads 512K/2M.
     */
    private fun updateFlowInfo() {
        val simInfo = simInfo ?: return
        val tvFlowExpired = tvFlowExpired ?: return
        if (System.currentTimeMillis() / 1000 > simInfo.lastUpdateTime) {
            tvFlowExpired.visibility = View.VISIBLE
            tvFlowExpired.setOnClickListener(this)
            if (playMode == 0) {
                playerViewModel.stopPlayback()
                hideProgress()
            }
        } else {
            tvFlowExpired.visibility = View.GONE
        }
        llFlow?.visibility = View.VISIBLE
        llFlowLand?.visibility = View.VISIBLE
        flowProgress?.progress = (if (simInfo.dataUsage == 0L) 0L else simInfo.subscriptionId * 100 / simInfo.dataUsage).toInt()
        flowProgressLand?.progress = (if (simInfo.dataUsage == 0L) 0L else simInfo.subscriptionId * 100 / simInfo.dataUsage).toInt()
        tvFlow?.text = formatSize(simInfo.subscriptionId) + "/" + formatSize(simInfo.dataUsage)
        tvFlowLand?.text = tvFlow.text
    }

    /**
     * 通知媒体库扫描文件
     */
    private fun scanMediaFile(context: Context, outFile: String, isVideo: Boolean) {
        // Asks the media scanner to index the file so galleries list it.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(outFile))
        context.sendBroadcast(intent)
    }

    private fun setCloseLayoutVisible(visible: Boolean) {
        if (visible) {
            llClose.visibility = View.VISIBLE
        } else {
            llClose.visibility = View.GONE
        }
    }

    /**
     * Requests a new quality over P2P, replaced by lowResolution while isReduceResolution holds.
     * Without a camera nothing happens; with resetUi the popups close and the camera UI resets
     * first. Controls stay disabled until a later event re-enables them.
     */
    private fun setCameraResolutionP2P(type: Int, resetUi: Boolean) {
        AntsLog.d("PlayerFragment", "p2pResolution setCameraResolutionP2P, type:$type isReduceResolution:$isReduceResolution")
        var currentType = type
        if (isReduceResolution) {
            currentType = lowResolution
        }
        val p2pPlayer: P2PPlayer = playerViewModel.getCombinedPlayer().p2PPlayer
        val camera: AntsCamera? = p2pPlayer.camera
        if (camera != null) {
            if (resetUi) {
                dismissPopupWindows2()
                updateCameraUi()
                bufferingView?.hide()
            }
            setControlsEnabled(false)
            playerViewModel.getCombinedPlayer().p2PPlayer.setVideoResolution(currentType)
        }
    }

    /**
     * Only updates the labels and records the choice. A value matching none of the three constants
     * leaves the labels unchanged but is still stored in currentResolution.
     */
    private fun setCameraResolutionUI(resolution: Int, isManual: Boolean) {
        AntsLog.d("PlayerFragment", "p2pResolution setCameraResolutionUI:$resolution, isManual:$isManual")
        if (resolution == resolutionAuto) {
            requireView().findViewById<TextView>(R.id.tvCameraResolution).setText(R.string.resolution_auto)
            requireView().findViewById<TextView>(R.id.tvCameraResolutionLand).setText(R.string.resolution_auto)
        } else if (resolution == resolutionHigh) {
            requireView().findViewById<TextView>(R.id.tvCameraResolution).setText(R.string.resolution_high)
            requireView().findViewById<TextView>(R.id.tvCameraResolutionLand).setText(R.string.resolution_high)
        } else if (resolution == lowResolution) {
            requireView().findViewById<TextView>(R.id.tvCameraResolution).setText(R.string.resolution_normal)
            requireView().findViewById<TextView>(R.id.tvCameraResolutionLand).setText(R.string.resolution_normal)
        }
        currentResolution = resolution

        // On H.265 devices high quality forces 1X: a 4X stream switched to high goes back to 1X.
        // No loop follows, since setCameraSpeed lowers quality only for speeds other than 1X.
        deviceInfo2?.takeIf { it.supportsFeature(DeviceFeature.h265Support) }?.let {
            if (resolution == resolutionHigh && currentSpeed != speed1x) {
                setCameraSpeed(speed1x)
                setCameraResolutionPlayer(speed1x, false)
            }
        }
    }

    /**
     * Sends the type through setVideoQuality when a camera exists; resetUi closes the popups and
     * shows the overlay, and the controls stay disabled until an event re-enables them.
     */
    private fun setCameraResolutionPlayer(type: Int, resetUi: Boolean) {
        AntsLog.d("PlayerFragment", "p2pResolution setCameraResolutionP2P, type:$type isReduceResolution:$isReduceResolution")
        val camera: AntsCamera? = playerViewModel.getCombinedPlayer().p2PPlayer?.camera
        if (camera != null) {
            if (resetUi) {
                dismissPopupWindows2()
                bufferingView?.setMessage(getString(R.string.camera_buffing))
                bufferingView?.show()
            }
            setControlsEnabled(false)
            playerViewModel.setVideoQuality(type)
        }
    }

    /**
     * Relabels the speed buttons and stores the speed; a value other than 1, 4 or 8 keeps the
     * labels but is still stored.
     */
    private fun setCameraSpeed(speed: Int) {
        if (speed == speed1x) {
            requireView().findViewById<TextView>(R.id.tvCameraSpeed).setText(R.string.system_play_1X)
            requireView().findViewById<TextView>(R.id.tvCameraSpeedLand).setText(R.string.system_play_1X)
        } else if (speed == speed4x) {
            requireView().findViewById<TextView>(R.id.tvCameraSpeed).setText(R.string.system_play_4X)
            requireView().findViewById<TextView>(R.id.tvCameraSpeedLand).setText(R.string.system_play_4X)
        } else if (speed == speed8x) {
            requireView().findViewById<TextView>(R.id.tvCameraSpeed).setText(R.string.system_play_8X)
            requireView().findViewById<TextView>(R.id.tvCameraSpeedLand).setText(R.string.system_play_8X)
        }
        currentSpeed = speed

        // Fast playback is not allowed at high resolution
        if (currentResolution == resolutionHigh && speed != speed1x) {
            // High quality at 4X becomes normal: the label first, then the P2P request without a
            // UI reset.
            setCameraResolutionUI(lowResolution, false)
            setCameraResolutionP2P(lowResolution, false)
        }
    }

    /**
     * Disposes and clears the countdown subscription; does nothing when none exists.
     */
    private fun cancelDisposable() {
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose()
            }
            disposable = null
        }
    }

    /**
     * 设置云操作是否可用
     */
    private fun setCloudControlsEnabled(enabled: Boolean) {
        requireView().findViewById<TextView>(R.id.tvCloudSpeed).setEnabled(enabled)
        requireView().findViewById<TextView>(R.id.tvCloudMic).setEnabled(enabled)
        requireView().findViewById<TextView>(R.id.tvCloudSnap).setEnabled(enabled)
        requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).setEnabled(enabled)
        requireView().findViewById<ImageView>(R.id.tvCloudMicLand).setEnabled(enabled)
        requireView().findViewById<ImageView>(R.id.tvCloudSnapLand).setEnabled(enabled)
    }

    private fun setCloudSeekBarEnabled(enabled: Boolean) {
        // Acts on the landscape camera timeline; recording disables it and stopping enables it.
        view?.findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)?.isEnabled = enabled
    }

    /**
     * Shows loading and sends the light mode; the reply's switch_light becomes selectedIndex, so
     * the icons follow the state the device reports. Auto (2) also resumes the view model, and an
     * error only dismisses loading.
     */
    private fun sendSwitchLightCommand() {
        showLoading()
        val camera: AntsCamera = playerViewModel.getCombinedPlayer().camera
        camera.commandHelper
            .setSwitchLight(switchLight,
                object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> {
                    override fun onResult(sMsgAVIoctrlDeviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) {
                        dismissLoading()
                        selectedIndex = sMsgAVIoctrlDeviceInfoResp.switch_light.toInt()
                        refreshLightIcons()
                        if (selectedIndex == 2) {
                            playerViewModel.resume()
                        }
                    }

                    override fun onError(errorCode: Int) {
                        dismissLoading()
                    }
                })
    }

    /**
     * Hands the view model the view for playerType and, when a uid exists, opens the camera from
     * time 0 with scopeProvider; without a uid only the mode is set. updateConnectView then sets
     * the overlay and retry views.
     */
    private fun initPlayer() {
        val playerGroup: View = if (playerType == 0) {
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
        } else {
            requireView().findViewById<CloudVideoView>(R.id.cloudView)
        }
        playerViewModel.setPlayModeAndView(playerType, playerGroup)
        val uid = deviceUid
        if (uid != null) {
            val context: Context = context!!
            val group: View = if (playerType == 0) {
                requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
            } else {
                requireView().findViewById<CloudVideoView>(R.id.cloudView)
            }
            playerViewModel.openCamera(uid, context, scopeProvider, group, 0L)
        }
        updateConnectView()
    }

    /**
     * Shows the cloud discount countdown or the remaining days tip during playback
     */
    private fun showCloudTempTip() {
        cancelDisposable()
        // Also refreshes connectMode with the remaining days.
        cloudTipAvailable = isCloudExpiringSoon()
        AntsLog.e("===", "=1111==")
        if (CloudManager.getInstance().getNearlySevenDayBeanData() != null && cloudTipAvailable) {
            AntsLog.e("===", "=222=isPlayBack=$isPlayBack")
            AntsLog.e("===", "=222=fromCloud=$fromCloud")
            // The tip shows only during playback.
            if (!isPlayBack) {
                requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.GONE
            } else {
                val clicked = CloudManager.getInstance().clickCloudTempTip
                AntsLog.e("===", "=\u83b7\u53d6clickCloudTempTip==$clicked")
                // A tip closed earlier stays hidden, and the function returns before the click
                // listener at the end is set.
                if (clicked) {
                    requireView().findViewById<TextView>(R.id.cloudTempTip).visibility = View.GONE
                    return
                }
                requireView().findViewById<TextView>(R.id.cloudTempTip).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_image_notice)
                    .setImageResource(R.drawable.ic_low_battery_notice_tip)
                requireView().findViewById<ImageView>(R.id.cloudTempArrow)
                    .setImageResource(R.drawable.ic_low_battery_notice_close_tip)
                requireView().findViewById<FrameLayout>(R.id.fl_cloudTempArrow).setOnClickListener {
                    requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.GONE
                    CloudManager.getInstance().clickCloudTempTip = true
                    AntsLog.e("===", "=\u8bbe\u7f6e\u5b8c666==" + CloudManager.getInstance().clickCloudTempTip)
                }
                val bean: NearlysevendayBean = CloudManager.getInstance().getNearlySevenDayBeanData()!!
                val endTime = bean.addSevenEndTime
                val bean1: NearlysevendayBean = CloudManager.getInstance().getNearlySevenDayBeanData()!!
                // While the discount period is active and not overdue, the countdown runs for the
                // seconds left, for example 90 for an end 90 s away.
                if (!bean1.isOverdue && endTime > System.currentTimeMillis()) {
                    AntsLog.e("===", "=aaa==")
                    requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.VISIBLE
                    startCountdown((endTime - System.currentTimeMillis()) / 1000)
                } else {
                    AntsLog.e("===", "=bbb==")
                    val bean2: NearlysevendayBean = CloudManager.getInstance().getNearlySevenDayBeanData()!!
                    // Otherwise the service end drives a days-left text.
                    val remaining = bean2.endTime - System.currentTimeMillis()
                    val dayMs: Long = 86400000
                    // Remaining days, rounded up
                    var days = remaining / dayMs
                    // 1.2 days left leaves a remainder, so 1 becomes 2; exactly 3 days stays 3.
                    if (remaining % dayMs != 0L) {
                        days += 1L
                    }
                    // No days left keeps the tip's space but hides it with INVISIBLE.
                    if (days <= 0L) {
                        AntsLog.e("===", "=ccc==")
                        requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.INVISIBLE
                    } else {
                        AntsLog.e("===", "=dddd==")
                        requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.cloudTempTip).text =
                            getString(R.string.distance_discount_left) + days + getString(R.string.day)
                    }
                }
            }
            // A tap reports the renew event and opens the renew page for this device, or with an
            // empty uid.
            requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).setOnClickListener {
                AntsLog.e("===", "=eeeee==")
                deviceInfo.build(requireContext()).setEvent("cloudChannel_renewPage")
                    .addParam("Tip3", "success").send()
                CloudManager.getInstance().openRenewPage("", deviceUid ?: "")
            }
        } else {
            AntsLog.e("===", "=fffff==")
        }
    }

    /**
     * Fetches the E911 info first when it is absent; the help request runs only after it arrives,
     * and errors stop at BaseObserver.
     */
    private fun loadE911Info() {
        if (E911Manager.instance.e911Info == null) {
            E911Manager.instance.requestE911Info()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<E911Info>() {
                    override fun onNext(e911Info: E911Info) {
                        requestE911Help()
                    }
                })
        } else {
            requestE911Help()
        }
    }

    /**
     * With no device nothing is checked. signalStrength 1 sends the user to the pin page with
     * request code 1001, answered in onActivityResult; otherwise stored freeze counters for this
     * uid are reset to -1 and 1.
     */
    private fun checkPinCode() {
        val device = deviceInfo2
        if (device == null) {
            AppLogger.d("PlayerFragment", "no device info, ignore pincode check")
            return
        }
        if (device.getSignalStrength() == 1) {
            ARouter.getInstance().build("/system/pincodesetting")
                .withString("uid", deviceInfo2!!.getName())
                .withString("pincodeType", "checkPincode")
                .navigation(getActivity(), 1001)
        } else {
            AntsLog.d(TAG, "checkPinCode uid=$deviceUid")
            val tryTimes = PreferenceUtil.getInstance()
                .getInt("freeze_try_times$deviceUid", 1)
            val startTime =
                PreferenceUtil.getInstance().getLong("freeze_time_start$deviceUid", -1L)
            if (startTime >= 0 || tryTimes > 1) {
                PreferenceUtil.getInstance().putLong("freeze_time_start$deviceUid", -1L)
                PreferenceUtil.getInstance().putInt("freeze_try_times$deviceUid", 1)
            }
        }
    }

    /**
     * Decides whether to lower quality for this play. A missing or locked device is skipped. For
     * relay or TCP sessions a random draw from 0 to 99 is compared with the configured rates;
     * other session modes never reduce.
     */
    private fun resolveP2pResolution(isPeak: Boolean, p2pJson: P2pResolutionJson?, canReduce: Boolean) {
        val device = deviceInfo2 ?: return
        if (device.isLocked()) return

        AntsLog.d(TAG, "p2pResolution isPeak=$isPeak mUIResolution=$currentResolution")
        fastSpeedIndex = false
        val randomVal = Random().nextInt(100)
        AntsLog.d(TAG, "p2pResolution val=$randomVal mP2pResolutionJson.normalRate=${p2pJson?.normalRate}")

        val p2pCamera = playerViewModel.getCombinedPlayer().p2PPlayer.camera
        val sessionInfo = p2pCamera.getSessionInfo()
        AntsLog.d(TAG, "p2pResolution sessionInfo.modeDes = ${sessionInfo.modeDes}")

        // An empty mode is written back to the session object as "Unknown"; a non-empty one also
        // sets cloudFlag.
        if (TextUtils.isEmpty(sessionInfo.modeDes)) {
            sessionInfo.modeDes = "Unknown"
        } else {
            cloudFlag = true
        }

        // Relay and TCP sessions drop resolution for a random share of plays, set by the config rates
        if (sessionInfo.modeDes == "Relay" || sessionInfo.modeDes == "TCP") {
            // At peak, any quality other than high reduces, and high reduces when the draw is
            // under peakRate. Off peak the draw must be under normalRate: with normalRate 30, a
            // draw of 12 reduces and 45 does not.
            if (isPeak) {
                val highResCondition = (currentResolution == resolutionHigh && randomVal < p2pJson?.peakRate!!) ||
                                        currentResolution != resolutionHigh
                fastSpeedIndex = highResCondition
            } else if (randomVal < p2pJson!!.normalRate) {
                fastSpeedIndex = true
            }
        }

        // Only a reduction from high with canReduce set acts, by setting pendingSeekTime and
        // calling onProgress, which hides the overlay.
        if (currentResolution == resolutionHigh && fastSpeedIndex && canReduce) {
            pendingSeekTime = 5
            onProgress(5)
        }

        AntsLog.d(TAG, "p2pResolution isReduceResolution=$fastSpeedIndex")
    }

    /**
     * Sets enabled state on the camera buttons, the cloud buttons (which also need cloudEnabled)
     * and the album tips. The zoom bars are handled only in camera mode on the default platform.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        view?.findViewById<ImageView>(R.id.tvCameraSuspend)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraSuspendLand)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.tvCameraResolution)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.tvCameraResolutionLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraRecord)?.isEnabled = enabled

        view?.findViewById<ImageView>(R.id.tvCameraRecordLand)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.tvCameraSpeed)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.tvCameraSpeedLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraMic)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraMicLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraSnap)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraSnapLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraSpeak)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraSpeakLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraTalk)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraTalkLand)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.tvCameraFullscreen)?.isEnabled = enabled

        view?.findViewById<TextView>(R.id.tvCloudFullscreen)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<TextView>(R.id.tvCloudMic)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<ImageView>(R.id.tvCloudMicLand)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<TextView>(R.id.tvCloudSnap)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<ImageView>(R.id.tvCloudSnapLand)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<TextView>(R.id.tvCloudSuspend)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<ImageView>(R.id.tvCloudSuspendLand)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<TextView>(R.id.tvCloudSpeed)?.isEnabled = enabled && cloudEnabled
        view?.findViewById<TextView>(R.id.tvCloudSpeedLand)?.isEnabled = enabled && cloudEnabled

        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.isEnabled = enabled
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.isEnabled = enabled

        if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform != CloudConstants.CloudConfigManager.getDefaultPlatform() || playMode != 0) {
            return
        }

        requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).isEnabled = enabled
        requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).isEnabled = enabled

        // zoomInitialized is set on the first pass, so the zoom is set up only once. Later calls
        // only toggle the bars.
        if (!zoomInitialized) {
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setInitScale(initialScale)
            zoomInitialized = true
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).requestZoom(initialScale)

            val scaleSeekBar = requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar)
            // With initialScale 1 and a current scale of 2.5, 1.5 × 99 / 3 + 1 = 50.5 gives
            // progress 50; the initial scale itself gives 1.
            val currentScale = requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).getmScaleFactor()
            // Map the zoom factor between the initial scale and 4 onto the bar's 1..100 range
            scaleSeekBar.setProgress(
                ((currentScale - initialScale) * 99.0f / (4 - initialScale) + 1.0f).toInt()
            )

            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand)
                .setProgress(requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).getProgress())
        }
    }

    /**
     * Closes the quality popup and both speed popups; the light menu is left open, unlike
     * dismissPopupWindows.
     */
    private fun dismissPopupWindows2() {
        if (resolutionPopup?.isShowing == true) {
            resolutionPopup!!.dismiss()
        }
        if (speedPopup?.isShowing == true) {
            speedPopup?.dismiss()
        }
        if (speedSelectPopup?.isShowing == true) {
            speedSelectPopup?.dismiss()
        }
    }

    /**
     * Prepares the UI for a seek (popups closed, overlay shown, controls disabled, retry hidden),
     * then converts the local time for a UTC device and seeks.
     */
    private fun seekInternal(position: Long) {
        dismissPopupWindows2()
        updateCameraUi()
        setControlsEnabled(false)

        val retryLayout = requireView().findViewById<FrameLayout>(R.id.flRetry)
        retryLayout.setVisibility(View.GONE)
        Date().getTime()

        AntsLog.d(TAG, "seek to:" + DateUtils2.formatDateTimeSeconds(position))

        val deviceTime = DateUtils2.convertFromLocal(position, isDeviceUtc)
        playerViewModel.seekTo(deviceTime)
    }

    /**
     * Skipped during a drag. After SEEK_DELAY (10 s) the stream is reloaded if shouldAutoPlay is
     * set and nothing is playing.
     */
    private fun seekWithDelay(position: Long) {
        if (isDragging) return
        seekInternal(position)
        doInUI(object : Runnable {
            override fun run() {
                if (shouldAutoPlay && !PlayerHolder.cameraInterface.isPlaying()) {
                    playerViewModel.reloadStream()
                }
            }
        }, SEEK_DELAY)
    }

    /**
     * Makes the video 16:9 of the long side, capped at the short side and centred. A 2340 by 1080
     * screen gives 1316, capped to 1080 with no margin; 1920 by 1200 gives 1080 with a 60 px top
     * margin.
     */
    private fun applyLandscapeLayout() {
      requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)
          .setProgress(lastTimestamp)
      requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setInitScale(1f)
      activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
          requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress
      // Marks landscape for the speak popup and the fullscreen toggle.
      isCenterSpeakPopup = true
      val screenWidth = ScreenUtils.getScreenLongSide(activity!!)
      var height = screenWidth * 9 / 16

      // 获取屏幕的短边长度
      val screenShortSide = ScreenUtils.getScreenShortSide(activity!!)
      // 如果视频高度大于短边，则限制高度为短边
      if (height > screenShortSide) {
        height = screenShortSide
      }
      // 计算垂直偏移量以实现居中
      val topMargin = (screenShortSide - height) / 2
      val videoContainerLayoutParams =
          RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
      videoContainerLayoutParams.topMargin = topMargin
      requireView().findViewById<FrameLayout>(R.id.flVideoContainer).layoutParams =
          videoContainerLayoutParams
      if (!fromCloud) requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).layOutLandscape()
      // The direction pad is for control-panel devices or shared devices with hasPanControl. On
      // the default platform with notifications in live mode it shows directly; otherwise the
      // panel button shows in live mode and the pad follows its selected state.
      if (deviceInfo2 != null) {
        if (deviceInfo2!!.supportsFeature(DeviceFeature.controlpannelSupport) ||
            isShared && hasPanControl) {
          if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() &&
              userDataSource.isNotificationEnabled && autoPlay) {
            requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
            requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                View.VISIBLE
          } else {
            if (autoPlay) {
              requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.VISIBLE
            } else {
              requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
            }
            if (requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).isSelected && autoPlay) {
              requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                  View.VISIBLE
            } else {
              requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                  View.GONE
            }
          }
        } else {
          requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility = View.GONE
          requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
        }
      } else {
        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
      }
      // The tab row is hidden in landscape.
      setPlayTabVisibility(View.GONE)
      if (playMode == 0) {
        requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.GONE
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).setMode(1)
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)
            .setProgress(cameraHistoryProgress)
        // In live mode the timeline is hidden.
        if (autoPlay) {
          requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).visibility =
              View.GONE
        }
      } else {
        requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCloudControlLand).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.GONE
        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand).setMode(1)
      }
    }

    /**
     * Opens the camera's alarm and, for own devices, calls stopPlayback on the device.
     */
    private fun openAlarmAndSaveDevice() {
      val camera: AntsCamera = playerViewModel.getCombinedPlayer().camera
      camera.commandHelper.doOpenOrCloseAlarm(true, null)
      if (!isShared) {
        PlayerHolder.cameraInterface.stopPlayback(deviceInfo2!!)
      }
    }

    /**
     * Clears fullscreen and sizes the video to 300/375 of the short side. Camera mode shows the
     * portrait camera bars; cloud mode shows the cloud bar only when some device has usable cloud
     * info, and the settings icon only when cameras exist.
     */
    private fun applyPortraitLayout() {
      activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      isCenterSpeakPopup = false
      videoContainerHeight = ScreenUtils.getScreenShortSide(context!!) * 300 / 375
      val videoContainerLayoutParams =
          requireView().findViewById<FrameLayout>(R.id.flVideoContainer).layoutParams
      videoContainerLayoutParams.height = videoContainerHeight
      videoContainerLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
      // The tab row returns in portrait except in cloud mode.
      if (!fromCloud) {
        requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).layOutPortrait()
        setPlayTabVisibility(View.VISIBLE)
      } else {
        setPlayTabVisibility(View.GONE)
      }
      if (playMode == 0) {
        requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.GONE
      } else {
        requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCloudControlLand).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.VISIBLE
        val findCloudInfo = findCloudInfo()
        if (findCloudInfo != null) {
          requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.VISIBLE
        } else {
          requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.GONE
        }
        if (deviceDataSource.getCameraDevices().isEmpty()) {
          requireView().findViewById<ImageView>(R.id.ivCloudSetting).visibility = View.GONE
        } else {
          requireView().findViewById<ImageView>(R.id.ivCloudSetting).visibility = View.VISIBLE
        }
        requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.GONE
      }
    }

    /**
     * Scans every camera device and returns the last one in list order whose cloud info is in
     * service and bound, or has videos; null when none match. A device with a null name throws at
     * the !!.
     */
    private fun findCloudInfo(): DeviceCloudInfo? {
      var findCloudInfo: DeviceCloudInfo? = null
      for (device in deviceDataSource.getCameraDevices()) {
        val deviceCloudInfo =
            com.syvolin.cloud.newCloud.download.CloudManager.getInstance()
                .getDeviceCloudInfo(device.getName()!!)
        if (deviceCloudInfo != null &&
            (deviceCloudInfo.isInService() && deviceCloudInfo.hasBind() ||
                deviceCloudInfo.hasVideo()) ) {
          findCloudInfo = deviceCloudInfo
        }
      }
      return findCloudInfo
    }

    /**
     * Live only: shows the border tip for 1.5 s.
     */
    private fun showBorderTips() {
      if (!autoPlay) {
        return
      }
      requireView().findViewById<TextView>(R.id.tvCameraBorderTips).visibility = View.VISIBLE
      mainHandler.postDelayed({
        requireView().findViewById<TextView>(R.id.tvCameraBorderTips).visibility = View.GONE
      }, 1500)
    }

    /**
     * 0 left, 1 right, 2 up, 3 down; any other value logs and gives 0.
     */
    private fun toPanDirectionCode(direction: Int): Int {
      when (direction) {
        0 -> return PanDirection.PTZ_DIRECTION_LEFT.directionCode
        1 -> return PanDirection.PTZ_DIRECTION_RIGHT.directionCode
        2 -> return PanDirection.PTZ_DIRECTION_UP.directionCode
        3 -> return PanDirection.PTZ_DIRECTION_DOWN.directionCode
        else -> AntsLog.e("PlayerFragment", "switch getDirectionCode default")
      }
      return 0
    }

    /**
     * Sets the view model's range to the last 720 hours, that is 30 days, and reschedules
     * hideControls2 for 60 s later.
     */
    private fun resetIdleTimer() {
      playerViewModel.setPlaybackRangeLast720Hours()
      handler.removeCallbacks(dismissRunnable)
      handler.postDelayed(dismissRunnable, 60000L)
    }

    /**
     * Hides progress, stores show in cloudEnabled, stops cloud playback and cancels the network
     * check, then shows the error text. show true makes the row and text clickable with a retry
     * icon, handled in onClick; false shows plain text. Cloud timestamps are hidden.
     */
    private fun showCloudError(show: Boolean, messageId: Int) {
        hideProgress()
        cloudEnabled = show
        requireView().findViewById<CloudVideoView>(R.id.cloudView).stopPlayback()
        if (handler != null) {
            handler!!.removeCallbacks(cloudNetworkFailedRunnable)
        }
        requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.tvCloudConnectError)
            .setVisibility(View.VISIBLE)
        if (show) {
            requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                .setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvCloudConnectError).setClickable(true)
            requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.cloud_connect_retry,
                    0,
                    0
                )
            requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                .setText(messageId)
        } else {
            requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                .setOnClickListener(null)
            requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                .setClickable(false)
            requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                .setText(messageId)
        }
        requireView().findViewById<TextView>(R.id.tvCloudTimestampLand)
            .setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.tvCloudTimestamp)
            .setVisibility(View.GONE)
    }

    /**
     * Shows the recording prompt for 1 s; taps while it shows do not extend it.
     */
    private fun showRecordingPrompt() {
        if (requireView().findViewById<TextView>(R.id.tvIsRecordingPrompt)
                .getVisibility() != View.VISIBLE
        ) {
            requireView().findViewById<TextView>(R.id.tvIsRecordingPrompt)
                .setVisibility(View.VISIBLE)
            doInUI(object : Runnable {
                override fun run() {
                    requireView().findViewById<TextView>(R.id.tvIsRecordingPrompt)
                        .setVisibility(View.GONE)
                }
            }, 1000L)
        }
    }

    /**
     * 启动相机录像（含分辨率切换逻辑）
     */
    private fun startRecording() {
        if (VideoRecorder.getInstance().isRecording()) return
        // In auto quality with a frame seen, quality is fixed from the frame width, except for the
        // mac value "y31": 1920 wide gives high, 640 wide gives normal.
        if (lastFrame != null && currentResolution == autoResolution) {
            val mac = deviceInfo2?.getMacAddress()
            if (mac != "y31") {
                val frame = lastFrame!!
                val res = if (frame.getVideoWidth() >= 1280) resolutionHigh else lowResolution
                setCameraResolutionP2P(res, false)
            }
        }
        playerViewModel.clearCache()
        // recordStartTime is set after startRecord, so the 2 s minimum in stopRecording counts
        // from here.
        VideoRecorder.getInstance().startRecord(autoPlay)
        recordStartTime = System.currentTimeMillis()
        setCloudSeekBarEnabled(false)
        updateRecordTime()
        updateControlVisibility()
        requireView().findViewById<ImageView>(R.id.tvCameraRecord).isSelected = true
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).isSelected = true
        // A recorder that did not start gets a failure message, while the record buttons stay
        // selected.
        if (!VideoRecorder.getInstance().isRecording()) {
            getHelper().showMessage(R.string.camera_record_fail)
        }
    }

    /**
     * Month/day then 24-hour time with seconds, in the default locale and time zone.
     */
    private fun formatTimestamp(timestamp: Long): String {
        return SimpleDateFormat("MM/dd HH:mm:ss").format(timestamp)
    }

    /**
     * Toggles the light menu. Before showing, the icons are refreshed and the portrait light icon
     * hidden until the dismiss listener restores it.
     */
    private fun toggleBrightnessPopup(anchor: View) {
        val isCurrentlyShowing = menuPopup!!.isShowing
        if (isCurrentlyShowing) {
            menuPopup?.dismiss()
        } else {
            refreshLightIcons()
            requireView().findViewById<ImageView>(R.id.ivLight).setVisibility(View.GONE)
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            val contentView = menuPopup?.contentView
            if (contentView != null) {
                val specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                contentView.measure(specW, specH)
            }
            // popupWidth and popupHeight hold the anchor's screen x and y, which become the menu's
            // top-left; Gravity 0 is NO_GRAVITY.
            val popupWidth = location[0]
            val popupHeight = location[1]
            menuPopup?.showAtLocation(anchor, 0, popupWidth, popupHeight)
        }
    }

    /**
     * Builds a focusable popup with an empty background; selectDevice picks the device-list
     * animation, otherwise the speed animation.
     */
    private fun createPopupWindow(
        contentView: View,
        width: Int,
        height: Int,
        selectDevice: Boolean
    ): PopupWindow {
        val popup = PopupWindow(contentView, width, height)
        popup.setFocusable(true)
        popup.setBackgroundDrawable(android.graphics.drawable.BitmapDrawable())
        popup.setAnimationStyle(
            if (selectDevice) R.style.popSelectDeviceAnimation
            else R.style.popVideoSpeedAnimation
        )
        contentView.setOnTouchListener(NoOpTouchListener)
        return popup
    }

    /**
     * On the UI thread: a closed camera (selectedIndex 0 without shouldAutoPlay) only logs.
     * Otherwise the seek tip and retry rows are cleared, the cloud or camera layout is chosen, and
     * the controls end disabled.
     */
    private fun updateCameraUi() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (selectedIndex == 0 && !shouldAutoPlay) {
                    AppLogger.errorWithTag("PlayerFragment", "camera closed")
                    return
                }
                requireView().findViewById<LinearLayout>(R.id.llSeekTip)
                    .setVisibility(View.GONE)
                if (bufferingView != null) {
                    bufferingView!!.setMessage(getString(R.string.camera_buffing))
                }
                requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                    .setVisibility(View.GONE)

                if (selectedIndex == 1) {
                    requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                        .setVisibility(View.GONE)
                    stopCloudVideo()
                    // No cameras or no usable cloud info shows the no-devices-in-service text
                    // without a retry icon and hides the overlay.
                    if (deviceDataSource.getCameraDevices().isEmpty() || findCloudInfo() == null) {
                        requireView().findViewById<ImageView>(R.id.ivConnectRetry)
                            .setVisibility(View.GONE)
                        requireView().findViewById<TextView>(R.id.tvCloudConnectError)
                            .setText(R.string.cloud_ServiceExpired_NoDevicesInService)
                        requireView().findViewById<TextView>(R.id.tvConnectError)
                            .setText(R.string.cloud_ServiceExpired_NoDevicesInService)
                        requireView().findViewById<FrameLayout>(R.id.flRetry)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                            .setVisibility(View.GONE)
                        bufferingView?.hide()
                    } else {
                        if (bufferingView != null) {
                            bufferingView!!.show()
                        }
                        requireView().findViewById<FrameLayout>(R.id.flRetry)
                            .setVisibility(View.GONE)
                    }
                    requireView().findViewById<LinearLayout>(R.id.llScale).setVisibility(View.GONE)
                    requireView().findViewById<LinearLayout>(R.id.llScaleLand)
                        .setVisibility(View.GONE)
                } else {
                    if (bufferingView != null) {
                        bufferingView!!.show()
                    }
                    requireView().findViewById<FrameLayout>(R.id.flRetry)
                        .setVisibility(View.GONE)
                    // A non-seekable stream shows the zoom and speed rows and, when previewing,
                    // the timestamp; otherwise the landscape timestamp follows isAutoPlay.
                    if (!playerViewModel.isSeekable()) {
                        requireView().findViewById<LinearLayout>(R.id.llScale)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.llCameraSpeed)
                            .setVisibility(View.VISIBLE)
                        if (playerViewModel.isPreviewing()) {
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp)
                                .setVisibility(View.VISIBLE)
                        }
                    } else if (!isAutoPlay) {
                        requireView().findViewById<TextView>(R.id.tvCameraTimestampLand)
                            .setVisibility(View.VISIBLE)
                    } else {
                        requireView().findViewById<TextView>(R.id.tvCameraTimestampLand)
                            .setVisibility(View.GONE)
                    }
                    if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() && userDataSource.isNotificationEnabled
                    ) {
                        requireView().findViewById<LinearLayout>(R.id.llScale)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.llScaleLand)
                            .setVisibility(View.VISIBLE)
                    }
                }
                setControlsEnabled(false)
            }
        })
    }

    // Toggles the control bar of the current mode and orientation with a slide animation,
    // then restarts the 5 second timer of controlLayoutRunnable.
    private fun updateControlVisibility() {

        // Camera mode reads orientation from isLandscape(). In portrait with neither live mode nor
        // a preview it returns before rescheduling.
        if (playMode != 1) {
            // 如果是相机模式
            if (isLandscape()) {
                if (cameraControlLandVisible) {
                    animateSlide(llCameraControlLand, false, -ScreenUtils.dpToPx(58.0f, activity!!).toFloat())
                    llPowerLand.visibility = View.GONE
                    llCameraStatusLand.visibility = View.GONE
                    llCameraSpeedLand.visibility = View.GONE
                    tvCameraTimestampLand.visibility = View.GONE
                    cameraVideoSeekBarLand.visibility = View.GONE
                    if (VideoRecorder.getInstance().isRecording()) {
                        tvRecordTimeLand.visibility = View.VISIBLE
                    } else {
                        tvRecordTimeLand.visibility = View.GONE
                    }
                } else {
                    // Showing the landscape bar: battery row for live battery-only devices,
                    // timeline and timestamp for recorded playback, status row for live.
                    animateSlide(llCameraControlLand, false, ScreenUtils.dpToPx(58.0f, activity!!).toFloat())
                    llPowerLand.visibility =
                        if (autoPlay && deviceInfo2?.supportsFeature(DeviceFeature.batteryOnly) == true) View.VISIBLE else View.GONE
                    cameraVideoSeekBarLand.visibility = if (autoPlay) View.GONE else View.VISIBLE
                    llCameraStatusLand.visibility = if (autoPlay) View.VISIBLE else View.GONE
                    llCameraSpeedLand.visibility = View.VISIBLE
                    tvCameraTimestampLand.visibility = if (autoPlay) View.GONE else View.VISIBLE

                    if (VideoRecorder.getInstance().isRecording()) {
                        llCameraSpeedLand.visibility = View.GONE
                        tvRecordTimeLand.visibility = View.VISIBLE
                    } else {
                        tvRecordTimeLand.visibility = View.GONE
                        // 开启状态才设置
                        deviceInfoResp?.let {
                            if (it.close_camera == 1) {
                                llCameraSpeedLand.visibility = View.GONE
                            } else {
                                llCameraSpeedLand.visibility = View.VISIBLE
                            }
                        } ?: kotlin.run {
                            llCameraSpeedLand.visibility = View.VISIBLE
                        }
                    }
                }
                cameraControlLandVisible = !cameraControlLandVisible
            } else {
                // 竖屏
                if (!autoPlay && !playerViewModel.isPreviewing()) {
                    return
                }
                if (cameraControlVisible) {
                    animateSlide(llCameraControl, false, ScreenUtils.dpToPx(46.0f, activity!!).toFloat())
                    llPower.visibility =  if (autoPlay && deviceInfo2?.supportsFeature(DeviceFeature.batteryOnly) == true) View.VISIBLE else View.GONE
                    llCameraStatus.visibility = if (autoPlay) View.VISIBLE else View.GONE
                    llCameraSpeed.visibility = View.VISIBLE
                    // The timestamp shows only when autoPlay is false, controlsShown is true and the
                    // player is previewing. If any of these fails, it stays hidden.
                    tvCameraTimestamp.visibility = if (autoPlay || !controlsShown || !playerViewModel.isPreviewing()) View.GONE else View.VISIBLE

                    if (VideoRecorder.getInstance().isRecording()) {
                        llCameraSpeed.visibility = View.GONE
                        tvRecordTime.visibility = View.VISIBLE
                    } else {
                        tvRecordTime.visibility = View.GONE
                        // 开启状态才设置
                        deviceInfoResp?.let {
                            if (it.close_camera == 1) {
                                llCameraSpeed.visibility = View.GONE
                            } else {
                                llCameraSpeed.visibility = View.VISIBLE
                            }
                        } ?: kotlin.run {
                            llCameraSpeed.visibility = View.VISIBLE
                        }
                    }
                } else {
                    animateSlide(llCameraControl, false, -ScreenUtils.dpToPx(46.0f, activity!!).toFloat())
                    llCameraStatus.visibility = View.GONE
                    llCameraSpeed.visibility = View.GONE
                    tvRecordTime.visibility = View.GONE
                    tvCameraTimestamp.visibility = View.GONE
                    llPower.visibility = View.GONE
                }
                cameraControlVisible = !cameraControlVisible
            }
        } else {
            if (isLandscape()) {
                if (cloudControlLandVisible) {
                    animateSlide(llCloudControlLand, false, -ScreenUtils.dpToPx(58.0f, activity!!).toFloat())

                    tvCloudSpeedLand.visibility = View.GONE
                    tvCloudTimestampLand.visibility = View.GONE
                    cloudVideoSeekBarLand.visibility = View.GONE
                } else {
                    animateSlide(llCloudControlLand, false, ScreenUtils.dpToPx(58.0f, activity!!).toFloat())

                    tvCloudSpeedLand.visibility =
                        if (deviceInfo2!!.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE else View.GONE
                    tvCloudTimestampLand.visibility = View.VISIBLE
                    cloudVideoSeekBarLand.visibility = View.VISIBLE
                }
                cloudControlLandVisible = !cloudControlLandVisible
            } else if (!TextUtils.isEmpty(deviceUid)) {
                val cloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)
                if (cloudInfo != null && cloudInfo.hasVideo()) {
                    if (cloudControlVisible) {
                        animateSlide(llCloudControl, false, ScreenUtils.dpToPx(46.0f, activity!!).toFloat())

                        tvCloudSpeed.visibility =
                            if (deviceInfo2!!.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust)) View.VISIBLE else View.GONE
                        tvCloudTimestamp.visibility = View.VISIBLE
                    } else {
                        animateSlide(llCloudControl, false, -ScreenUtils.dpToPx(46.0f, activity!!).toFloat())
                        tvCloudSpeed.visibility = View.GONE
                        tvCloudTimestamp.visibility = View.GONE
                    }
                    cloudControlVisible = !cloudControlVisible
                }
            }
        }
        // Every path reaching here restarts controlLayoutRunnable, so the bars toggle again after
        // 5 s.
        handler.removeCallbacks(controlLayoutRunnable)
        handler.postDelayed(controlLayoutRunnable, 5000)
    }

    /**
     * Stores the title as updateInfo.preVersion.
     */
    override fun showTitle(title: String) {
        updateInfo.preVersion = title
    }

    /**
     * visible false hides all four talk buttons; true shows the toggle pair when isWifiConnected,
     * else the hold pair.
     */
    private fun updateTalkIcons(visible: Boolean) {
        if (visible) {
            if (deviceInfo2!!.isWifiConnected()) {
                getView()!!.findViewById<ImageView>(R.id.tvCameraTalk)
                    .setVisibility(View.VISIBLE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraTalkLand)
                    .setVisibility(View.VISIBLE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraSpeak)
                    .setVisibility(View.GONE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraSpeakLand)
                    .setVisibility(View.GONE)
            } else {
                getView()!!.findViewById<ImageView>(R.id.tvCameraTalk)
                    .setVisibility(View.GONE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraTalkLand)
                    .setVisibility(View.GONE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraSpeak)
                    .setVisibility(View.VISIBLE)
                getView()!!.findViewById<ImageView>(R.id.tvCameraSpeakLand)
                    .setVisibility(View.VISIBLE)
            }
        } else {
            getView()!!.findViewById<ImageView>(R.id.tvCameraTalk).setVisibility(View.GONE)
            getView()!!.findViewById<ImageView>(R.id.tvCameraTalkLand)
                .setVisibility(View.GONE)
            getView()!!.findViewById<ImageView>(R.id.tvCameraSpeak).setVisibility(View.GONE)
            getView()!!.findViewById<ImageView>(R.id.tvCameraSpeakLand)
                .setVisibility(View.GONE)
        }
    }

    /**
     * Acts only for fastVideoSupport devices. Outside live mode the speed buttons show and the
     * player is reset; in live mode they hide and the speed falls back to cameraIndex when
     * curSpeedIndex differs.
     */
    private fun updateSpeedVisibility(visible: Boolean) {
        if (deviceInfo2?.supportsFeature(DeviceFeature.fastVideoSupport) == true) {
            AntsLog.d(
                "PlayerFragment",
                "--------- ${deviceInfo2!!.supportsFeature(DeviceFeature.fastVideoSupport)}"
            )
            if (!visible) {
                getView()!!.findViewById<TextView>(R.id.tvCameraSpeed)
                    .setVisibility(View.VISIBLE)
                getView()!!.findViewById<TextView>(R.id.tvCameraSpeedLand)
                    .setVisibility(View.VISIBLE)
                playerViewModel.resetPlayer()
            } else {
                getView()!!.findViewById<TextView>(R.id.tvCameraSpeed)
                    .setVisibility(View.GONE)
                getView()!!.findViewById<TextView>(R.id.tvCameraSpeedLand)
                    .setVisibility(View.GONE)
                // Fall back to the default speed when the speed controls are hidden
                if (curSpeedIndex != cameraIndex) {
                    setCameraSpeed(cameraIndex)
                    setCameraResolutionPlayer(cameraIndex, false)
                }
            }
        }
    }

    /**
     * On the UI thread, clears the retry rows, then returns early when the camera is closed
     * (selectedIndex 0 without autoPlay). Otherwise it sets the overlay and the cloud or camera
     * retry views and ends by clearing playbackPaused.
     */
    private fun updateConnectView() {
        runOnUiThread(Runnable {
            // Clear any retry overlays before deciding what to show
            if (getView()?.findViewById<LinearLayout?>(R.id.llCloudConnectRetry) != null) {
                getView()!!.findViewById<LinearLayout>(R.id.llCloudConnectRetry).visibility = View.GONE
            }
            getView()!!.findViewById<FrameLayout>(R.id.flRetry).visibility = View.GONE
            val shouldShow =
                selectedIndex != 0 || this@PlayerFragment.autoPlay
            if (shouldShow) {
                AppLogger.d("PlayerFragment", "show progress")
                // With no shared devices and no paused playback the overlay is hidden; otherwise
                // it shows.
                if (deviceDataSource.getSharedDevices().isEmpty() && !this@PlayerFragment.playbackPaused
                ) {
                    bufferingView?.hide()
                } else {
                    bufferingView?.show()
                }
                if (selectedIndex == TAB_CLOUD) {
                    // Cloud tab connect/retry UI logic
                    val hasCameras = deviceDataSource.getCameraDevices().isNotEmpty()
                    if (!hasCameras || findCloudInfo() == null) {
                        //暂无设备可用
                        getView()!!.findViewById<ImageView>(R.id.ivConnectRetry).visibility = View.GONE
                        getView()!!.findViewById<TextView>(R.id.tvCloudConnectError)
                            .setText(R.string.cloud_ServiceExpired_NoDevicesInService)
                        getView()!!.findViewById<TextView>(R.id.tvConnectError)
                            .setText(R.string.cloud_ServiceExpired_NoDevicesInService)
                        getView()!!.findViewById<FrameLayout>(R.id.flRetry)
                            .setVisibility(View.VISIBLE)
                        getView()!!.findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                            .visibility = View.VISIBLE
                        bufferingView?.hide()
                    } else {
                        bufferingView?.show()
                        getView()!!.findViewById<FrameLayout>(R.id.flRetry)
                            .setVisibility(View.GONE)
                    }
                    getView()!!.findViewById<LinearLayout>(R.id.llScale)
                        .setVisibility(View.GONE)
                    getView()!!.findViewById<LinearLayout>(R.id.llScaleLand)
                        .setVisibility(View.GONE)
                } else {
                    getView()!!.findViewById<FrameLayout>(R.id.flRetry)
                        .setVisibility(View.GONE)
                    if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() && userDataSource.isNotificationEnabled
                    ) {
                        getView()!!.findViewById<LinearLayout>(R.id.llScale)
                            .setVisibility(View.VISIBLE)
                        getView()!!.findViewById<LinearLayout>(R.id.llScaleLand)
                            .setVisibility(View.VISIBLE)
                    }
                }
            } else {
                AppLogger.errorWithTag("PlayerFragment", "camera closed")
                // The early return skips the playbackPaused reset at the end.
                return@Runnable
            }

            playbackPaused = false
        })
    }

    // Handles player events on the UI thread and updates the playback, cloud and device status views.
    override fun onInfoChanged(what: Int, data: Any?) {
        runOnUiThread {
            when (what) {
                // Event 0 (stream info): outside live mode a zero Byte pauses and may show
                // no-more-video; then reconnect state and timers are cleared and the overlay
                // hidden now and again after 1 s.
                0 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "receive video info changed islive model $isAutoPlay stream history $data"
                    )

                    // This assumes data is a Byte, and any other non-null type throws
                    // ClassCastException. device!! throws if device is null. The pause happens
                    // only outside auto-play mode and only when data is zero.
                    if (!isAutoPlay && data != null && (data as Byte) == 0.toByte()) {
                        AppLogger.log("receive live data")
                        playerViewModel.pause()
                        if (playerViewModel.hasStorageCard(
                                deviceInfo2!!
                            )
                        ) showConnectErrorRes(R.string.cloud_noMoreVideo)
                    }
                    reconnectCount = 0
                    handler.removeCallbacks(borderTipsRunnable)
                    handler.removeCallbacks(reconnectTimeoutTask)
                    handler.removeCallbacks(dismissTask)
                    handler.postDelayed(dismissTask, 1000)
                    hideProgress()
                    setControlsEnabled(true)
                    updateConnectView()

                }
                // Event 1 (buffering percent in data). Each update cancels the pending reconnect;
                // below 100, a playerState over 2 reloads and may report a network error,
                // otherwise reconnectTimeout is scheduled again. The overlay shows the percent, so
                // 40 appends "40%".
                1 -> {
                    val progress = data
                    handler.removeCallbacks(borderTipsRunnable)

                    // data is Any?, so this equality holds only for an Int equal to 100. A Long or
                    // a String "100" falls through to the buffering branch.
                    if (progress == 100) {
                        handler.removeCallbacks(reconnectTimeoutTask)
                    } else {
                        handler.removeCallbacks(reconnectTimeoutTask)
                        if (playerState > 2) {
                            AppLogger.e("PlayerFragment", "reconnect time out $playerState")
                            reconnectCount = 0
                            playerViewModel.reloadStream()
                            if (selectedIndex == 0) {
                                onError2("", -3003, AntsCamera.ERROR_NETWORK)
                            }

                        } else {
                            handler.postDelayed(reconnectTimeoutTask, reconnectTimeout)
                        }
                        bufferingView?.setMessage(getString(R.string.camera_buffing) + progress + "%")
                        if (!rotateAllowed) {
                            // progress is parsed from its text, so non-numeric data throws.
                            // Reaching 25% picks a default quality: the stored port on the default
                            // platform with notifications, high for a sleeping device, or normal
                            // for an unlocked device on relay or TCP.
                            if (progress!!.toString().toInt() >= 25) {
                                cloudFlag = true

                                if (userDataSource.isNotificationEnabled && deviceInfo2 != null && (deviceInfo2!!.port != -1)
                                    && com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform()
                                ) {
                                    AntsLog.e(
                                        "PlayerFragment",
                                        " use choosed resolution " + deviceInfo2?.port
                                    )
                                    // 如果有选择了分辨率
                                    currentResolution = deviceInfo2!!.port
                                    setCameraResolutionUI(currentResolution, false)
                                    setCameraResolutionP2P(currentResolution, false)

                                } else if (deviceInfo2 != null && deviceInfo2!!.isSleeping) {
                                    AntsLog.e(
                                        "PlayerFragment",
                                        " default hd"
                                    )
                                    currentResolution = resolutionHigh
                                    setCameraResolutionUI(currentResolution, false)
                                    setCameraResolutionP2P(currentResolution, false)

                                } else {
                                    val cameraModeDes =
                                        playerViewModel.getCombinedPlayer().p2PPlayer.camera?.getSessionInfo()
                                    if (deviceInfo2 != null && !deviceInfo2!!.isLocked
                                        && ("Relay" == cameraModeDes?.modeDes || "TCP" == (cameraModeDes?.modeDes
                                            ?: null))
                                    ) {
                                        currentResolution = lowResolution

                                        setCameraResolutionUI(currentResolution, false)
                                        setCameraResolutionP2P(currentResolution, false)
                                    }
                                }
                            }
                        }
                    }
                }
                // Event 3: the text of data is shown as the speed.
                3 -> {
                    requireView().findViewById<TextView>(R.id.tvSpeed).text =
                        data.toString()
                    requireView().findViewById<TextView>(R.id.tvSpeedLand).text =
                        data.toString()
                }
                7 -> {
                    // The views are refreshed only when data is an Int that differs from playState,
                    // and they are driven by the stored playState value.
                    if (data is Int && data != playState) {
                        updateControlVisibility()
                        applyModeVisibility()
                    }
                }
                // Event 9 (cloud failure): disables cloud controls and shows the retryable error
                // while controlsVisible, else a toast.
                9 -> {
                    hideProgress()
                    setCloudControlsEnabled(false)
                    if (controlsVisible) showCloudError(true, R.string.network_connectNetworkFailed) else {
                        helper.showMessage(R.string.cloud_playFailed)
                    }
                }
                10 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_TRACK_LAGGING:"
                    )
                }
                // Event 11: cloud rendering started, so the pending network check is cancelled.
                11 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_RENDERING_START:"
                    )
                    handler.removeCallbacks(cloudNetworkFailedRunnable)

                    hideProgress()
                    setCloudControlsEnabled(true)
                }
                // Event 12: only data equal to true shows the overlay and disables cloud controls.
                12 -> {
                    AppLogger.d("PlayerFragment", "MEDIA_INFO_BUFFERING_START:")
                    if (data == true) {
                        showProgress()
                        setCloudControlsEnabled(false)
                    }
                }
                // Event 13: buffering ended.
                13 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_BUFFERING_END:"
                    )
                    controlsVisible = false
                    hideProgress()
                }
                14 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_NETWORK_BANDWIDTH: $data"
                    )
                }
                15 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_BAD_INTERLEAVING:"
                    )
                }
                16 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_NOT_SEEKABLE:"
                    )
                }
                17 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_METADATA_UPDATE:"
                    )
                }
                18 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_UNSUPPORTED_SUBTITLE:"
                    )
                }
                19 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_SUBTITLE_TIMED_OUT:"
                    )
                }
                20 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_ROTATION_CHANGED: $data"
                    )
                }
                21 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_AUDIO_RENDERING_START:"
                    )
                }
                // Event 22 shows the controls and restarts the idle timer.
                22 -> {
                    showControls()
                }
                23 -> {
                    showCloudError(true, R.string.network_connectNetworkFailed)

                }
                // Event 25: no more cloud video, shown as non-clickable text.
                25 -> {
                    hideProgress()
                    requireView().findViewById<CloudVideoView>(R.id.cloudView)
                        .stopPlayback()
                    showCloudError(false, R.string.cloud_noMoreVideo)
                }
                // Event 26 (position in data): in cloud mode it must be a Long and updates the
                // cloud labels and landscape bar; otherwise it clears reconnect state and may show
                // the camera timestamp.
                26 -> if (selectedIndex == 1) {
                    AppLogger.d(
                        "PlayerFragment",
                        " hls set progress " + data
                    )
                    if (data != null) {
                        val label = formatTimestamp(data as Long)
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp)
                            .setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
                        requireView().findViewById<TextView>( R.id.tvCloudTimestampLand)
                            .setVisibility(if (isLandscape) View.VISIBLE else View.GONE)
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp)
                            .setText(label)
                        requireView().findViewById<TextView>( R.id.tvCloudTimestampLand)
                            .setText(label)
                        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand)
                            .setProgress((data as Number).toLong())
                    }
                } else {
                    AppLogger.d(
                        "PlayerFragment",
                        " p2p set progress $data"
                    )
                    hideProgress()
                    reconnectCount = 0
                    handler.removeCallbacks(reconnectTimeoutTask)
                    handler.removeCallbacks(borderTipsRunnable)
                    // Timestamps are shown only when data is non-null, auto-play is off,
                    // shouldAutoPlay is set and the view model is previewing. Every other case
                    // hides both labels.
                    if (data != null && !isAutoPlay &&  shouldAutoPlay) {
                        if(playerViewModel.isPreviewing()){
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp)
                                .setVisibility(if (playbackPaused )View.GONE else View.VISIBLE)
                            requireView().findViewById<TextView>( R.id.tvCameraTimestampLand)
                                .setVisibility(if (seeking) View.VISIBLE else View.GONE)
                            // data must be a Long here, because an Int value throws
                            // ClassCastException at this cast.
                            val label = formatTimestamp(data as Long)
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp)
                                .text = label
                            requireView().findViewById<TextView>(R.id.tvCameraTimestampLand)
                                .text = label
                            lastTimestamp = (data as Number).toLong()
                        }else{
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                        }

                    } else {
                        requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                    }
                }
                // Event 29: end of stream outside live mode; in live mode it is only logged.
                29 -> {
                    if (!isAutoPlay) {
                        if (selectedIndex == 1) {
                            showCloudError(false, R.string.cloud_noMoreVideo)
                        } else {
                            if (playerViewModel.hasStorageCard(
                                    deviceInfo2!!
                                )
                            ) showConnectErrorRes(R.string.cloud_noMoreVideo)
                            handler.removeCallbacks(borderTipsRunnable)
                        }
                    } else {
                        AppLogger.d("PlayerFragment", "live stream, ignore no more")
                    }
                }
                // Event 30 picks the cloud message: a current service with the device not in
                // service or unbound shows the associate reminder, bound with upload off shows
                // upload off, and anything else shows no video.
                30 -> {

                    AppLogger.d("PlayerFragment", "device cloud info ")
                    hideProgress()
                    // data must be a DeviceCloudInfo or null; any other type throws.
                    val transObj = data as DeviceCloudInfo?
                    if(CloudManager.getInstance().getCurrentService() != null
                        && (transObj?.isInService() != true || transObj?.hasBind() != true)) {
                        showCloudError(false, R.string.cloud_associate_remind)
                    }else if(transObj?.isOpenCloud() != true && (transObj?.hasBind() == true)){
                        showCloudError(false, R.string.cloud_videoUpload_off)
                    }else{
                        showCloudError(false, R.string.cloud_noVideo_Upload)
                    }
                }
                32 -> {
                    // data must be a non-null Long, and null throws NullPointerException.
                    updateSeekTip(data as Long)
                }
                // Event 33 resets the camera UI.
                33 -> {
                    updateCameraUi()
                }
                // Event 34: any available service shows the associate reminder, otherwise no
                // video.
                34 -> {
                    hideProgress()
                    if(CloudManager.getInstance().getAvailableService() != null){
                        showCloudError(false, R.string.cloud_associate_remind)
                    }else{
                        showCloudError(false, R.string.cloud_noVideo_Upload)
                    }
                }
                // Event 35: hides progress and, while seekPending, shows the pin overlay.
                35 -> {
                    hideProgress()
                    if(seekPending){
                        requireView().findViewById<FrameLayout>(R.id.flPincode)
                            .setVisibility(View.VISIBLE)
                        setControlsEnabled(false)
                    }
                }
                36 -> {
                    refreshDeviceName()
                }
                37 -> {
                    showProgress()
                }
                // Event 38: a non-empty list marks the cloud timeline and enables the cloud
                // buttons; anything else disables them.
                38 -> {
                    if (data != null && data is ArrayList<*> && !data.isEmpty()) {
                        audioMuted = true
                        requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudVideoSeekBarLand)
                            .setEvents(data.filterIsInstance<SeekBarEvent>())
                    } else {
                        audioMuted = false
                    }
                    requireView().findViewById<TextView>(R.id.tvCloudMic)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>(R.id.tvCloudSnap)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>(R.id.tvCloudFullscreen)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>( R.id.tvCloudSpeed)
                        .isEnabled = audioMuted
                }
                39 -> {
                    helper.showMessage(R.string.talk_mode_phone_mstar_aec_veriting)
                }
                40 -> {
                    helper.showMessage(R.string.talk_mode_phone_mstar_aec_verity_fail)
                }
                41 -> {
                    // data must be an Int. Portrait and landscape get the same value, for example
                    // 80 sets the bars to 80 and the labels to "80%".
                    requireView().findViewById<ProgressBar>(R.id.powerProgress)
                        .setProgress(data as Int)
                    requireView().findViewById<TextView>(R.id.tvPower)
                        .setText(
                            data.toString() + "%"
                        )
                    requireView().findViewById<ProgressBar>(R.id.powerProgressLand)
                        .setProgress(data as Int)
                    requireView().findViewById<TextView>(R.id.tvPowerLand)
                        .setText(
                            data.toString() + "%"
                        )
                }
                42 -> {
                    // data must be a non-null Boolean, and both charge icons follow it.
                    requireView().findViewById<ImageView>(R.id.ivCharge)
                        .setVisibility(if (data as Boolean) View.VISIBLE else View.GONE)
                    requireView().findViewById<ImageView>( R.id.ivChargeLand)
                        .setVisibility(if (data as Boolean) View.VISIBLE else View.GONE)
                }
                // Event 43: data must be an Int; it becomes the level of both signal drawables,
                // which picks the matching level-list image.
                43 -> {
                    val ivSignal = requireView().findViewById<ImageView>( R.id.ivSignal)
                    ivSignal.drawable.level = (data as Int)
                    val ivLandSignal = requireView().findViewById<ImageView>( R.id.ivSignalLand)
                    ivLandSignal.drawable.level = (data as Int)
                }
                else -> {
                }
            }
        }
    }

    /**
     * For shared devices a non-empty message is taken as the new version and compared with the
     * firmware info.
     */
    override fun showMessage(message: String?) {
        if (isShared && !TextUtils.isEmpty(message)) {
            showApUpdateDialog(PlayerHolder.cameraInterface.getFirmwareInfo(context!!, currentDeviceId!!, message!!), message)
        }
    }

    /**
     * Applies a device info reply: talk mode, timelapse, PTZ states, UTC flag, camera on or off,
     * stream quality, firmware check, AP update, cloud tab and light state. deviceInfo2 must be
     * set or the !! reads throw.
     */
    override fun showDeviceInfo(deviceInfo: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) {
        this.deviceInfoResp = deviceInfo
        AntsLog.d(TAG, "getDeviceInfo onResult!--------")
        AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.speak_mode ---- " + deviceInfo.speak_mode.toInt())
        AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.tfstat ---- " + deviceInfo.tfstat.toInt())
        // speak_mode 2 sets twoWayTalk, any other positive value clears it; a mismatch with
        // isWifiConnected is written back through setRecording before the talk buttons are
        // redrawn.
        if (deviceInfo.speak_mode.toInt() > 0) {
            val twoWayTalk: Boolean
            if (deviceInfo.speak_mode.toInt() == 2) {
                twoWayTalk = true
            } else {
                twoWayTalk = false
            }
            if (deviceInfo2 != null) {
                if (deviceInfo2!!.isWifiConnected != twoWayTalk) {
                    PlayerHolder.cameraInterface.setRecording(deviceInfo2!!, twoWayTalk)
                    AntsLog.d(TAG, "getDeviceInfo onResult! ---isLive----- " + autoPlay)
                }
            }
            updateTalkIcons(autoPlay)
            if (deviceInfo.v2_extend_version_rollback > 0) {
                updateInfo.supportRecover = true
            }
        }
        updateTimelapseIcon(deviceInfo.v1_lapse_left_time)
        if (deviceInfo.pizInfo != null) {
            AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.pizInfo!!.motionTrackState.toInt() ---- " + deviceInfo.pizInfo!!.motionTrackState.toInt())
            updateMotionTrackIcons(deviceInfo.pizInfo!!.motionTrackState.toInt() == 1)
            updateCruiseIcons(deviceInfo.pizInfo!!.curiseState.toInt() == 1)
        }
        // UTC time needs is_utc_time 1 and either a non-zero hardware version or interface version
        // 4 or above.
        if (deviceInfo.is_utc_time == 1 && (deviceInfo.hardware_version != 0 || deviceInfo.interface_version >= 4)) {
            isDeviceUtc = true
        } else {
            isDeviceUtc = false
        }
        // close_camera 1 hides the controls, turns audio off and cancels the hide tasks; otherwise
        // the controls show and audio is on.
        if (deviceInfo.close_camera == 1) {
            hideControls2()
            PlayerHolder.cameraInterface.setAudioEnabled(deviceInfo2!!, false)
            handler.removeCallbacks(hideControlsTask)
            handler.removeCallbacks(hideProgressTask)
        } else {
            showControls()
            PlayerHolder.cameraInterface.setAudioEnabled(deviceInfo2!!, true)
        }
        // frame_rate is passed as the stream quality.
        PlayerHolder.cameraInterface.setStreamQuality(deviceInfo2!!, deviceInfo.frame_rate.toByte())
        // Own online devices check for a firmware update.
        deviceInfo2?.let {
            if (it.isOnline() && !isShared) {
                val baseDeviceUpdateCallBack: Callback2<DeviceUpdateInfo> = object : Callback2<DeviceUpdateInfo> {
                    override fun onSuccess(info: DeviceUpdateInfo) {
                        updateInfo.needUpdate = info.needUpdate
                        updateInfo.forceUpdate = info.forceUpdate
                        updateInfo.version = info.version
                        updateInfo.message = info.message
                        updateInfo.downloadPath = info.downloadPath
                        updateInfo.multiMessage = info.multiMessage
                        updateInfo.sdFlag = info.sdFlag
                        updateInfo.silentUpgrade = info.silentUpgrade
                        if (!updateInfo.needUpdate) {
                            AppLogger.d(PlayerFragment.TAG, "no need to update")
                            return
                        }
                        AntsLog.d(PlayerFragment.TAG, " nCurrentVersion " + updateInfo.currentVersion)
                        if (updateInfo.needUpdate) {
                            val current: String = updateInfo.currentVersion
                            val serverVersion: String = updateInfo.version
                            // Versions compare as strings: a current "2.0.1" above server "2.0.0"
                            // stops here.
                            if (current.compareTo(serverVersion) > 0) {
                                AntsLog.E("current version is larger than server version, return")
                                return
                            }

                            helper.writePrefBoolean(PlayerFragment.NEED_UPDATE + deviceInfo2?.uid, true)

                            val now: Long = System.currentTimeMillis()
                            var promptIntervalDays: Int = 7
                            if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() && userDataSource.isNotificationEnabled) {
                                promptIntervalDays = 1
                            }
                            val promptTime: Long = helper.readLongPref(PlayerFragment.UPDATE_UPGRADE_PROMPT_TIME + deviceInfo2?.uid, 0)
                            if (updateInfo.forceUpdate || promptTime == 0L || DateUtils2.daysBetween(
                                    promptTime, now
                                ) >= promptIntervalDays
                            ) {
                                //存在以下几种情况，更新对话框
                                // 1 强制升级
                                // 2 设备没有保存上次设置的弹窗时间
                                // 3 超过设定天数后重新设置弹窗时间
                                helper.writePrefLong(PlayerFragment.UPDATE_UPGRADE_PROMPT_TIME + deviceInfo2?.uid, now)
                                AppLogger.log(PlayerFragment.TAG, " save dialog time " + DateUtils2.formatDateTimeMinutes(now))

                                val dialogCallback: OnDialogButtonClickListener = object : OnDialogButtonClickListener {
                                    override fun onDialogRightBtnClick(dialog: SimpleDialog) {

                                        val bundle = Bundle()
                                        bundle.putParcelable(
                                            PlayerFragment.CAMERA_UPDATE_INFO_PARCELABLE,
                                            updateInfo
                                        )
                                        ARouter.getInstance().build("/camera/upgrade")
                                            .withString("uid", deviceInfo2?.uid)
                                            .withBundle("bundle", bundle).navigation()
                                        if (updateInfo.forceUpdate) {
                                            activity?.let { it.finish()   }
                                        }
                                    }

                                    override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                                        if (updateInfo.forceUpdate) {
                                            activity?.let { it.finish()   }
                                        }
                                    }
                                }

                                if (updateInfo.forceUpdate) {
                                    helper.showResDialogCancelable(
                                        R.string.camera_update,
                                        R.string.camera_version_update, false, dialogCallback
                                    )
                                    AppLogger.log(PlayerFragment.TAG, " show false dialog ")
                                } else {
                                    helper.showMessageResDialog(
                                        R.string.camera_update,
                                        R.string.cancel, R.string.camera_version_update, dialogCallback
                                    )
                                    AppLogger.log(PlayerFragment.TAG, " show none false dialog ")
                                }
                            }
                        } else {
                            helper.writePrefBoolean(PlayerFragment.NEED_UPDATE + deviceInfo2?.uid, false)
                        }
                    }

                    override fun onError(code: Int, msg: String?) {}
                }
                playerViewModel.checkUpdate(updateInfo, baseDeviceUpdateCallBack)
            }
        }
        if (isShared && !TextUtils.isEmpty(this@PlayerFragment.currentDeviceId)) {
            val cmd = Observable.create(ObservableOnSubscribe<String> {
                playerViewModel.fetchUid(object : Callback2<String> {
                    override fun onSuccess(uid: String) {
                        it.onNext(uid)
                    }

                    override fun onError(code: Int, msg: String?) {}
                })
            })
            cmd.observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<String>() {
                    override fun onNext(t: String) {
                        showApUpdateDialog(
                            PlayerHolder.cameraInterface.getFirmwareInfo(
                                context!!,
                                currentDeviceId!!,
                                t
                            ), t
                        )
                    }
                })
        }
        if (deviceInfo2!!.isCharging() != isDeviceUtc) {
            AntsLog.d(TAG, "save isDeviceUtc:$isDeviceUtc")
            PlayerHolder.cameraInterface.setMuted(deviceInfo2!!, isDeviceUtc)
        }


        AntsLog.d("getDeviceInfo","----------- lapse_left_time------1")
        if (ptzControlFragment != null) {
            AntsLog.d("getDeviceInfo","----------- lapse_left_time------2")
            ptzControlFragment!!.applyDeviceInfo(deviceInfo)
        }

        if (::timelapsedSettingFragment.isInitialized) {
            AntsLog.d("getDeviceInfo","----------- lapse_left_time------3 ---" + deviceInfo.v1_lapse_left_time)
            timelapsedSettingFragment.onDeviceConnected(deviceInfo)
        }

      if (!deviceInfo2!!.supportsFeature(DeviceFeature.cloudSupport) && deviceInfo2!!.isExpired() && playerViewModel.isPreviewing() && !isShared) {
          requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.VISIBLE
      }

       if (deviceInfo2!!.supportsFeature(DeviceFeature.lightSwitchSupport) || forceLightSwitch) {
            selectedIndex = deviceInfo.switch_light
            refreshLightIcons()
        }
        }

    fun showRenewTip(seconds: Long) {
        val tmpSecond: Long = seconds
        val day: Int = (tmpSecond / (24 * 3600)).toInt()
        val hour: Int = ((tmpSecond % (24 * 3600)) / 3600).toInt()
        val minute: Int = ((tmpSecond % 3600) / 60).toInt()
        val second: Int = (tmpSecond % 60).toInt()
        val builder = StringBuilder(getString(R.string.renew_tip_only))
        if (day > 0) {
            builder.append(getString(R.string.renew_tip_day, day))
        }
        if (hour > 0) {
            builder.append(getString(R.string.renew_tip_hour, hour))
        }
        if (minute > 0) {
            builder.append(getString(R.string.renew_tip_minute, minute))
        }
        if (second > 0) {
            builder.append(getString(R.string.renew_tip_senond, second))
        }
        builder.append(getString(R.string.renew_tip_expire))
        val cloudTip = requireView().findViewById<TextView>(R.id.cloudTempTip)
        cloudTip.setText(builder)
    }

    fun updateTabs(isSuccess: Boolean) {
        if (isShared) {
            requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbMessageTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbSdcardTab).visibility = View.VISIBLE
        } else {
            deviceInfo2?.let {
                if (!isSuccess || (
                            !it.supportsFeature(DeviceFeature.controlpannelSupport)
                                    && !it.supportsFeature(DeviceFeature.motionCruiseSuppport)
                                    && !it.supportsFeature(DeviceFeature.presetSupport)
                                    && !it.supportsFeature(DeviceFeature.motionTrackSupport)
                            )
                ) {
                    requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility =
                        View.GONE
                } else {
                    hasMotionSupport = it.supportsFeature(DeviceFeature.motionCruiseSuppport)
                            || it.supportsFeature(DeviceFeature.motionTrackSupport)
                    requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility =
                        View.VISIBLE
                }
            } ?: run {
                requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility = View.GONE
            }

            if (isSuccess) {
                deviceInfo2?.let {
                    if (it.supportsFeature(DeviceFeature.timelapseSupport)) {
                        if (it.isOnline) {
                            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                                View.GONE
                        }
                    } else {
                        requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                            View.GONE
                    }
                } ?: run {
                    requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                        View.GONE
                }
            } else {
                requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility = View.GONE
            }

            deviceInfo2?.let {
                if (it.isExpired && isCloudAvailable()) {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
                }
            } ?: run {
                requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
            }
            // selectedTabId holds a tab view id. On failure a selected device or timelapse tab has
            // just been hidden, so selection moves to the message tab. The cloud tab is re-clicked
            // to reload it.
            if (!isSuccess) {
                if (selectedTabId == R.id.rbDeviceTab || selectedTabId == R.id.rbTimelapsedTab) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
                }
                if (selectedTabId == R.id.rbCloudTab) {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).callOnClick()
                }
            } else {
                if (selectedTabId == R.id.rbMessageTab || selectedTabId == R.id.rbCloudTab) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(selectedTabId)
                    findView<RadioButton>(selectedTabId).callOnClick()
                }
            }
        }
    }

    override fun showFileList(eventList: List<SeekBarEvent>?) {
        val seekBar = requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)
        seekBar.setEvents(eventList)
    }

    fun isCloudAvailable(): Boolean {
        if (isShared) return playerViewModel.hasStorageCard(deviceInfo2!!)
        deviceInfo2?.let {
            //设备支持储存卡
            if (playerViewModel.hasStorageCard(it) || it.supportsFeature(DeviceFeature.cloudSupport)) {
                if (it.isExpired) return true
                if (it.isOnline) return true
            }
        } ?: run {
            return true
        }
        return false
    }

    fun getListViewHeight(listView: ListView): Int {
        val listAdapter = listView.adapter ?: return 0
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val listItem: View = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        // With 3 rows of 40 px and a 2 px divider this gives 120 + (3 - 1) * 2 = 124.
        totalHeight += (listView.dividerHeight * (listAdapter.count - 1))
        AppLogger.d("PlayerFragment", "listViewHeight = $totalHeight")
        return totalHeight
    }

    override fun onError2(scope: String?, code: Int, msgCode: Int) {
        when (msgCode) {
            -1007 -> {
                PlayerHolder.cameraInterface.removeFile(deviceUid!!)
                showReconnectProgress()
                ""
            }
            AntsCamera.ERROR_CONNECT_MAX -> {
                getString(R.string.camera_connect_max) + "($code)"
            }
            -1005 -> {
                showReconnectProgress()
                ""
            }
            -1003 -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            AntsCamera.ERROR_SESSION_LOST -> {
                showReconnectProgress()
                ""
            }
            AntsCamera.ERROR_OFFLINE -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            AntsCamera.ERROR_NETWORK -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            AntsCamera.ERROR_PASSWORD -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            else -> ""
        }.let {
            if (PlayerHolder.cameraInterface.isPlaying()) stopRecording(true)
            if (it.isNotEmpty()) showConnectError(it)
        }
    }

    fun stopCloudVideo() {
        if (playMode == 1) {
            requireView().findViewById<CloudVideoView>(R.id.cloudView).stopPlayback()
        }
    }

    /**
     * 录像切片
     * @param pathName 录像切片路径
     */
    protected fun savePlayback(pathName: String?) {
        scanMediaFile(activity!!, pathName!!, false)
        StoragePermissionManager.getInstance()
            .checkStorage(pathName, false, object : StoragePermissionManager.GrantCallback {
                override fun onGranted(pathName: String?) {
                    TextUtils.isEmpty(pathName)
                    if (isResumed) {
                        showAlbumTip(true, getString(R.string.camera_playback_saved), false)
                    }
                }

            })
    }

    override fun onProgress(times: Int) {
        bufferingView?.hide()
    }

    fun updateCruiseIcons(isCruise: Boolean) {
        if (!autoPlay || isDetached || !isAdded) {
            view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility = View.GONE
            return
        }
        if (isLandscape()) {
            view?.findViewById<ImageView>(R.id.ivCruiseLand)?.visibility =
                if (isCruise) View.VISIBLE else View.GONE
            view?.findViewById<ImageView>(R.id.ivCruise)?.visibility = View.GONE
        } else {
            view?.findViewById<ImageView>(R.id.ivCruiseLand)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.ivCruise)?.visibility =
                if (isCruise) View.VISIBLE else View.GONE
        }
    }

    override fun onDraggingChanged(isDragging: Boolean) {
        AppLogger.d("PlayerFragment", "draging state changed $isDragging")
        if (playMode == 0) {
            this.isDragging = isDragging
            playerViewModel.setHardwareDecode(isDragging)
        } else {
            playerViewModel.setHardwareDecode(isDragging)
        }
    }

    fun updateMotionTrackIcons(isTrack: Boolean) {
        if (!autoPlay || isDetached || !isAdded) {
            view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility = View.GONE
            return
        }
        view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
        view?.findViewById<ImageView>(R.id.ivMotionTrackLand)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE

        view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
        view?.findViewById<ImageView>(R.id.ivMotionTrack)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
    }

    override fun onProgressSettled(targetSeekTime: Long) {
        if (playMode == 0) {
            handler.removeCallbacks(clearSeekTipTask)
            val currentSeekTime = Date().time
            requireView().findViewById<LinearLayout>(R.id.llSeekTip).visibility = View.GONE
            if (currentSeekTime - targetSeekTime <= maxSeekDistance
                && playerViewModel.getRecordList() != null && !playerViewModel.getRecordList()!!.isEmpty()) {
                lastUpdateTime = targetSeekTime
                refreshHandler.removeCallbacks(refreshTask)
                refreshHandler.postDelayed(refreshTask, 1000)
            } else {
                val seekBar =
                    requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)
                seekBar.setProgress(currentSeekTime)
                if (!playerViewModel.isPreviewing()) {
                    requireView().findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand).setEnabled(
                        false)
                    resolutionPopup?.dismiss()
                }
            }
        } else playerViewModel.seekTo(targetSeekTime)
    }

    fun updateTimelapseIcon(status: Int) {
        if (view?.findViewById<LinearLayout>(R.id.llCameraStatus) == null
            || view?.findViewById<LinearLayout>(R.id.llCameraStatusLand) == null
            || view?.findViewById<ImageView>(R.id.ivTimelapsingLand) == null
            || view?.findViewById<ImageView>(R.id.ivTimelapsing) == null
            || this.isDetached || !this.isAdded
        ) {
            view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility = View.GONE
            return
        }
        if (isLandscape()) {
            view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility =
                (if (status == 0) View.GONE else View.VISIBLE)
            val animationDrawable =
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.drawable as AnimationDrawable

            if (status != 0 && autoPlay) {
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.VISIBLE
                animationDrawable.start()
            } else {
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.GONE
                animationDrawable.stop()
            }
        } else {
            view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility =
                (if (status == 0) View.GONE else View.VISIBLE)
            val animationDrawable =
                view?.findViewById<ImageView>(R.id.ivTimelapsing)?.drawable as AnimationDrawable

            if (status != 0 && autoPlay) {
                view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility = View.VISIBLE
                animationDrawable.start()
            } else {
                view?.findViewById<ImageView>(R.id.ivTimelapsing)!!.visibility = View.GONE
                animationDrawable.stop()
            }
        }
    }

    override fun renderFrame(avFrame: AVFrame?) {
        lastFrame = avFrame
        if (avFrame!!.panState == null || !hasMotionSupport) {
            return
        }
        // Border hits are only reported while the camera is neither cruising nor tracking
        if (avFrame.panState.isCuriseState() || avFrame.panState.isMoveTrackState()) {
            return
        }
        if (avFrame.panState.isXBorderState()) {
            if (!xBorderReached) {
                xBorderReached = true
                uiHandler.sendMessage(uiHandler.obtainMessage(10006))
            }
        } else {
            xBorderReached = false
        }
        if (avFrame.panState.isYBorderState()) {
            if (!yBorderReached) {
                yBorderReached = true
                uiHandler.sendMessage(uiHandler.obtainMessage(10006))
            }
        } else {
            yBorderReached = false
        }
    }

    fun showAlbumTip(bindType: Boolean, text: String, appCheck: Boolean) {
        if (bindType) {
            if (isLandscape()) {
                if (playMode == 0) {
                    view?.findViewById<TextView>(R.id.albumTempTipLand)?.text =
                        text
                    view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(
                        R.drawable.ic_tip_right
                    )
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.setOnClickListener(
                        OpenAlbumClickListener(appCheck)
                    )
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.postDelayed(object : Runnable {
                        override fun run() {
                            view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility =
                                View.GONE
                        }
                    }, 2000)
                } else {
                    view?.findViewById<TextView>(R.id.clopudAlbumTempTip)!!.text =
                        text
                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.visibility = View.VISIBLE

                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.setOnClickListener(
                        OpenAlbumFromMenuClickListener(appCheck)
                    )

                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.postDelayed(object : Runnable {
                        override fun run() {
                            view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.visibility =
                                View.GONE
                        }
                    }, 2000)
                }
            } else {
                view?.findViewById<TextView>(R.id.albumTempTip)?.text =
                    text
                view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(
                    R.drawable.ic_tip_right
                )
                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.VISIBLE

                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.setOnClickListener(
                    OpenAlbumFromTopClickListener(appCheck)
                )
                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.postDelayed(object : Runnable {
                    override fun run() {
                        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility =
                            View.GONE
                    }
                }, 2000)
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility = View.GONE
        }
    }

    fun setPlayTabVisibility(visibility: Int) {
        view?.findViewById<RadioGroup>(R.id.rgPlayTab)?.visibility =
            visibility
    }

    fun stopDirectionControl() {
        AntsLog.d("PlayerFragment", "-------------------- onTouchUp")
        view?.findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView)!!.setBackgroundResource(R.drawable.bg_playback_panel_nor)
        cameraClosed = false
        uiHandler.removeCallbacks(directionRunnable)
        val player = playerViewModel.getCombinedPlayer()
        val camera = player.p2PPlayer.camera
        camera.commandHelper.stopPtzCtrl()
    }

    override fun onDirectionChanged(direction: Int) {
        if (isTimelapseAvailable() && !this.isFullScreen) {
            helper
                .showSingleButtonDialog(
                    R.string.timelapse_hint_rotateDisable,
                    R.string.ok,
                    object : OnDialogButtonClickListener {
                        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                        }

                        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                            setRecording(this@PlayerFragment, true)
                        }
                    })
            return
        }

        AntsLog.d("PlayerFragment", "-------------------- onTouchDirection")
        view?.findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView)!!.setBackgroundResource(R.drawable.bg_playback_panel)
        cameraClosed = true
        directionCode = toPanDirectionCode(direction)
        // The mapped direction is stored first because directionRunnable runs later on
        // uiHandler.
        uiHandler.post(directionRunnable)
    }

    /**
     * Shows the panoramic capture progress.
     * @param urlAvailable when false, the "uploading" album tip is shown as well.
     * @param percentage progress in percent; the label is hidden when it is not positive.
     */
    fun showPanoramicTip(urlAvailable: Boolean, percentage: Int) {
        if (!this.isAdded || this.isDetached) {
            return
        }
        if (isLandscape()) {
            if (percentage > 0) {
                view?.findViewById<TextView>(R.id.tvPanoramicLand)?.text =
                    ("$percentage%")

                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(if (urlAvailable) View.VISIBLE else View.GONE)

                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(View.GONE)
            } else {
                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(View.GONE)
            }
        } else {
            if (percentage > 0) {
                view?.findViewById<TextView>(R.id.tvPanoramic)?.text =
                    ("$percentage%")

                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(View.GONE)

                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(if (urlAvailable) View.VISIBLE else View.GONE)
            } else {
                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(View.GONE)
            }
        }

        if (urlAvailable) {
            return
        }
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.setVisibility(View.VISIBLE)

        view?.findViewById<TextView>(R.id.albumTempTip)
            ?.setText(getString(R.string.camera_panorama_capture_uploading))

        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.setOnClickListener(TimelapseAlbumClickListener)

        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.postDelayed(object : Runnable {
                override fun run() {
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
                        ?.setVisibility(View.GONE)
                }
            }, 2000)
    }

    fun setPanoramicPending(pending: Boolean) {
        this.cameraControlVisible = pending
    }

    fun setTimelapsePending(pending: Boolean) {
        this.cameraControlLandVisible = pending
    }

    fun setCloudTipPending(pending: Boolean) {
        this.cloudControlLandVisible = pending
    }

    fun setAlbumTipPending(pending: Boolean) {
        this.albumTipPending = pending
    }

    fun dismissPopupWindows() {
        if (null != this.speedPopup && this.speedPopup!!.isShowing()) {
            this.speedPopup?.dismiss()
        }
        if (null != this.resolutionPopup && this.resolutionPopup!!.isShowing()) {
            this.resolutionPopup?.dismiss()
        }
        if (null != this.speedSelectPopup && this.speedSelectPopup!!.isShowing()) {
            this.speedSelectPopup?.dismiss()
        }
        if (null != this.menuPopup && this.menuPopup!!.isShowing()) {
            this.menuPopup?.dismiss()
        }
    }

    override fun hideControls() {
        view?.findViewById<CameraHistorySeekBar2>(R.id.cameraVideoSeekBarLand)!!
            .setEvents(null)
    }

    override fun onProgressChanged(progress: Long, fromUser: Boolean) {
        if (playMode == 0) {
            handler.removeCallbacks(clearSeekTipTask)
            cameraHistoryProgress = progress
            val dateText = DateUtils2
                .formatDateTime(progress)
            if (!fromUser) {
                return
            }

            if (progress != -1L) {
                view?.findViewById<LinearLayout>(R.id.llSeekTip)!!.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tvSeek)!!.text = dateText

                if (lastTimeoutMs < progress) {
                    view?.findViewById<ImageView>(R.id.ivSeekLeft)!!.setImageResource(R.drawable.ic_hf_zuo_nor)
                } else if (lastTimeoutMs > progress) {
                    view?.findViewById<ImageView>(R.id.ivSeekRight)!!.setImageResource(R.drawable.ic_hf_you_nor)
                }
            }
            lastTimeoutMs = progress

            handler.removeCallbacks(controlLayoutRunnable)
            handler.postDelayed(controlLayoutRunnable, 5 * 1000L)
        } else {
            playerViewModel.setProgress(progress)
            if (fromUser) {
                handler.removeCallbacks(controlLayoutRunnable)
                handler.postDelayed(controlLayoutRunnable, 5 * 1000L)
                playerViewModel.setSeekStep(progress)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        playerViewModel.setPlayerListener(this)
        val rbDevice: RadioButton = requireView().findViewById(R.id.rbDeviceTab)
        rbDevice.setOnClickListener(this)
        updateTabs(true)
        updateCloudSpeedView()
        initViews()
        observerData()
        if (alertTime > 0L && isCloudAvailable()) {
            playbackFragment.setStartPlayingTime(alertTime)
            val rbCloud: RadioButton = requireView().findViewById(R.id.rbCloudTab)
            rbCloud.isChecked = true
        }
        if (isShared) {
            val rgTab: RadioGroup = requireView().findViewById(R.id.rgPlayTab)
            rgTab.check(R.id.rbDeviceTab)
        }
        playerViewModel.setAudioEnabled(arguments!!.getBoolean("is_need_pin_code", true))
        initPlayer()

        if (playMode == 1) {
            val device: RelativeLayout = requireView().findViewById(R.id.rlVideoView)
            device.visibility = View.GONE
            val cloud: FrameLayout = requireView().findViewById(R.id.rlCloudView)
            cloud.visibility = View.VISIBLE
        }

        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE && !fromMulti) {
            applyPortraitLayout()
        } else {
            applyLandscapeLayout()
        }

        if (!isShared && arguments != null && requireArguments().getBoolean("is_need_pin_code", true)) {
            if (fromCloud) {
                return
            }
            if (!TextUtils.isEmpty(deviceUid)) {
                checkPinCode()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) { // 密码验证
            if (resultCode == Activity.RESULT_OK) {
                isPinVerified = true
                val flPincode: FrameLayout? = view?.findViewById(R.id.flPincode)
                flPincode?.visibility = View.GONE
                playerViewModel.setAudioEnabled(false)
                if (deviceInfo2 != null) {
                    AntsLog.d(TAG, "updatePassword")
                    playerViewModel.setDevicePassword(deviceInfo2!!.viewPassword)
                }
            } else {
                if (activity is PlayerActivity) {
                    activity?.finish()
                }
            }
            if (fromCloud) {
                playerViewModel.setUid(deviceUid!!)
            }
        } else if (requestCode == 4011) {
            if (resultCode == Activity.RESULT_OK) {
                val cloudTime = data!!.getLongExtra("CLOUD_SEEK_TIME", 0)
                playbackFragment.parseStartPlayingTime(cloudTime)
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            val alertTime = data.getLongExtra("alert_time", -1L)
            if (alertTime > 0L && isCloudAvailable()) {
                val rbCloud: RadioButton = requireView().findViewById(R.id.rbCloudTab)
                rbCloud.isChecked = true

                if (playbackFragment.isPlayerInitialized()) {
                    playbackFragment.playAtTime(alertTime)
                } else {
                    playbackFragment.setStartPlayingTime(alertTime)
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {

            R.id.tvFlowExpired -> {
                val routerUrlStr: String = "/camera/4g"
                if (simInfo != null && (simInfo!!.slotIndex == 2 ||
                        simInfo!!.slotIndex == 3) && !TextUtils.isEmpty(simInfo!!.carrierName)
                ) {
                    val url = simInfo!!.carrierName
                    val uri: Uri = Uri.parse(url)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return
                }
                ARouter.getInstance()
                    .build(routerUrlStr)
                    .withString("uid", deviceUid)
                    .navigation()
            }

            R.id.ivLight, R.id.ivLightLand -> {
                toggleBrightnessPopup(view)
            }

            R.id.ivZoomIn -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress + 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.ivZoomInLand -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBarLand).progress + 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBarLand).progress
            }

            R.id.ivZoomOut -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress - 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.ivZoomOutLand -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress - 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.tvCameraPanelLand -> {
                requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).setSelected(
                    !requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).isSelected()
                )
                requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                    if (requireView().findViewById<ImageView>(R.id.tvCameraPanelLand)
                            .isSelected() && autoPlay
                    ) View.VISIBLE else View.GONE
            }

            R.id.ivE911 -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    showAlbumTempTip(getString(R.string.camera_playback_recording_tip))
                } else {
                    loadE911Info()
                }
            }

            R.id.llCloudConnectRetry -> {
                updateConnectView()
                playerViewModel.cancelLoading()
            }

            R.id.flRetry -> {
                if (requireView().findViewById<ImageView>(R.id.ivConnectRetry).visibility == View.VISIBLE) {
                    updateConnectView()
                    lastProgress = 0
                    if (!fromCloud && deviceInfo2 != null) {
                        if (!isShared) {
                            Observable.create(object : ObservableOnSubscribe<String> {
                                override fun subscribe(emitter: ObservableEmitter<String>) {
                                    PlayerHolder.cameraInterface.requestStatus(
                                        deviceInfo2!!, ViewPasswordErrorCallback(emitter)
                                    )
                                }
                            })
                                .`as`(AutoDispose.autoDisposable(scopeProvider))
                                .subscribe(object : BaseObserver<String>() {
                                    override fun onNext(t: String) {
                                        playerViewModel.setDevicePassword(t)

                                        playerViewModel.cancelLoading()
                                    }

                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        playerViewModel.cancelLoading()
                                    }
                                })
                        }
                    } else {
                        playerViewModel.cancelLoading()
                    }
                }
            }

            R.id.rbCloudTab -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    return
                } else if (autoPlay) {
                    updateConnectView()
                    playerViewModel.pause()
                    if (playbackFragment.isPlayerInitialized()) {
                        AppLogger.logDebugWithTag("PlayerFragment", "manual change to history")
                        playMode = playbackFragment.playerType
                        initPlayer()
                        playerViewModel.setLoading(false)
                        applyModeVisibility()
                    } else {
                        AppLogger.logDebugWithTag("PlayerFragment", "not inited, do nothing")
                        playerViewModel.setLoading(false)
                    }
                }
            }

            R.id.rbSdcardTab -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    return
                } else if (autoPlay) {
                    updateConnectView()
                    playerViewModel.pause()
                    initPlayer()
                    playerViewModel.setLoading(false)
                }
            }

            R.id.rbDeviceTab, R.id.rbMessageTab, R.id.rbTimelapsedTab -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    return
                } else if (!autoPlay) {
                    AppLogger.logDebugWithTag("PlayerFragment", "manual change to live")
                    playMode = 0
                    playerViewModel.setLoading(true)
                    initPlayer()
                    applyModeVisibility()
                }
            }

            R.id.tvDeviceName, R.id.tvCloudNameLand -> {
                if (!deviceUid.isNullOrEmpty() && fromCloud) {
                    requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility =
                        if (requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility == View.GONE) View.VISIBLE else View.GONE
                }
            }

            R.id.ivNavigation -> {
                if (fromCloud) {
                    if (!deviceUid.isNullOrEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility =
                            if (requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                } else {
                    activity?.finish()
                }
            }

            R.id.ivCloudSetting -> {
                if (deviceUid != null) {
                    if (requireView().findViewById<FrameLayout>(R.id.flPincode).visibility == View.GONE) {
                        if (fromCloud) {
                            ARouter.getInstance()
                                .build(
                                    "/cloud/my",
                                    "cloud"
                                )
                                .withString("uid", deviceUid)
                                .navigation()
                        } else {
                            if (deviceInfo2?.isOnline == true) {
                                ARouter.getInstance()
                                    .build("/system/camera_setting")
                                    .withString("uid", deviceUid)
                                    .withBoolean("is_need_pin_code", false)
                                    .navigation()
                            } else {
                                ARouter.getInstance()
                                    .build("/system/camera_share_setting")
                                    .withString("uid", deviceUid)
                                    .withBoolean("is_need_pin_code", false)
                                    .navigation()
                            }
                        }
                    }
                }
            }

            R.id.ivCameraSetting -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    showAlbumTempTip(getString(R.string.camera_playback_recording_tip))
                } else {
                    if (isShared) {
                        ARouter.getInstance()
                            .build("/ap/setting")
                            .withString("uid", deviceUid)
                            .withString("did", currentDeviceId)
                            .navigation()
                    } else if (deviceInfo2?.isOnline == true) {
                        ARouter.getInstance()
                            .build("/system/camera_setting")
                            .withString("uid", deviceUid)
                            .withBoolean("is_need_pin_code", false)
                            .navigation()
                    } else {
                        ARouter.getInstance()
                            .build("/system/camera_share_setting")
                            .withString("uid", deviceUid)
                            .withBoolean("is_need_pin_code", false)
                            .navigation()
                    }
                }
            }

            R.id.tvCameraSpeed, R.id.tvCameraSpeedLand -> {
                if (!PlayerHolder.cameraInterface.isPlaying())
                    showSdSpeedPopup(
                        view,
                        if (view === requireView().findViewById<TextView>(R.id.tvCameraSpeed)) 1 else 0
                    )
                else {
                    showRecordingPrompt()

                }
            }

            R.id.tvCloudSpeed, R.id.tvCloudSpeedLand -> {
                AppLogger.logDebugWithTag("PlayerFragment", "tvCloudSpeed")
                options = if (deviceInfo2!!.supportsFeature(DeviceFeature.Speed2XSupport)) {
                    resources.getStringArray(R.array.video_speed_2x_type)
                } else {
                    resources.getStringArray(R.array.video_speed_type)
                }
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                AppLogger.logDebugWithTag(
                    "PlayerFragment",
                    "onClick getPaddingLeft=" + requireView().findViewById<TextView>(R.id.tvCloudSpeed).getPaddingLeft() + " speedSelectView=" + mSpeedSelectView!!.measuredHeight + " locations{0}=" + location[0] + " locations[1]=" + location[1] + " measureListViewHeight=" + getListViewHeight(
                        mSpeedListView!!
                    ) + " px2dip=" + ScreenUtils
                        .pxToDp(getListViewHeight(mSpeedListView!!).toFloat(), activity!!)
                )
                speedPopup!!.showAtLocation(
                    view,
                    Gravity.NO_GRAVITY,
                    if (isLandscape()) location[0] - 100 else location[0],
                    location[1] - getListViewHeight(
                        mSpeedListView!!
                    )
                )
            }

            R.id.tvCloudSuspend -> {}

            R.id.cloudView,
            R.id.flCloudControl,
            R.id.flCloudControlLand -> {
                AppLogger.logDebugWithTag("PlayerFragment", "cloud view click")
                updateControlVisibility()
            }

            R.id.tvCloudFullscreen, R.id.tvCameraFullscreen -> {
                handler.removeCallbacks(controlLayoutRunnable)
                handler.post(controlLayoutRunnable)
                if (isCenterSpeakPopup) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    activity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }

            R.id.tvCloudSnap, R.id.tvCloudSnapLand -> {
                playerViewModel.disconnect()
                val snapshot =
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).getSnapshot()
                ImageUtils.saveBitmapAsync(
                    snapshot,
                    false,
                    context,
                    object : ImageUtils.OnSaveListener {
                        override fun onSaved(path: String?) {
                            AppEventBus.getInstance().post(Marker())
                            savePlayback(path)
                        }
                    })
            }

            R.id.tvCloudMic, R.id.tvCloudMicLand -> {
                requireView().findViewById<TextView>(R.id.tvCloudMic).setSelected(
                    !requireView().findViewById<TextView>(R.id.tvCloudMic).isSelected()
                )
                requireView().findViewById<ImageView>(R.id.tvCloudMicLand).setSelected(
                    !requireView().findViewById<ImageView>(R.id.tvCloudMicLand).isSelected()
                )
                if (!requireView().findViewById<TextView>(R.id.tvCloudMic).isSelected()) {
                    helper.updateAudioState(context, true)
                }
                requireView().findViewById<CloudVideoView>(R.id.cloudView)
                    .setMute(!requireView().findViewById<TextView>(R.id.tvCloudMic).isSelected())

            }

            R.id.tvRecordTime, R.id.tvRecordTimeLand -> {
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    stopRecording(true)
                }
            }

            R.id.tvCameraRecord, R.id.tvCameraRecordLand -> {
                if (PermissionHelper.checkPermissions(activity, *qualityNames)) {
                    if (!PlayerHolder.cameraInterface.isPlaying()) {
                        startRecording()
                    } else {
                        stopRecording(true)
                    }
                } else {
                    helper.showMessage(R.string.permission_set_storage)
                }
            }

            R.id.flPincode -> {
                ARouter.getInstance().build("/system/pincodesetting")
                    .withString("uid", deviceUid)
                    .withString("pincodeType", "checkPincode")
                    .navigation(activity, 1001)
            }

            R.id.tvCameraSuspend, R.id.tvCameraSuspendLand -> {
                if (FloatWindowUtil.isFloatWindowAllowed(activity)) {
                    showFloatingWindow()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity?.packageName)
                            )
                            startActivityForResult(intent, 2021)
                            helper.showMessage(R.string.permission_suspend_open)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            helper.showMessage(R.string.permission_suspend)
                        }
                    } else {
                        helper.showMessage(R.string.permission_suspend)
                    }
                }
            }

            R.id.tvCameraSnap, R.id.tvCameraSnapLand -> {
                if (PermissionHelper.checkPermissions(activity, *qualityNames)) {
                    takeSnapshot()
                } else {
                    helper.showMessage(R.string.permission_set_storage)
                }
            }

            R.id.tvCameraResolution, R.id.tvCameraResolutionLand -> {
                AntsLog.d("getDeviceInfo", "tvCameraResolution click")
                if (PlayerHolder.cameraInterface.isPlaying()) {
                    showRecordingPrompt()
                } else {
                    showPlayModePopup(
                        view,
                        if (view === requireView().findViewById<TextView>(R.id.tvCameraResolution)) 1 else 0
                    )
                }
            }

            R.id.flCloudIntro -> {
                requireView().findViewById<CloudVideoView>(R.id.introVideo).disableFitToScreen()
                requireView().findViewById<CloudVideoView>(R.id.introVideo).visibility =
                    View.VISIBLE
                requireView().findViewById<CloudVideoView>(R.id.introVideo)
                    .setVideoPath(tutorialUrl)
                requireView().findViewById<CloudVideoView>(R.id.introVideo).start()
            }

            R.id.ivCameraNavigation, R.id.ivCameraNavigationLand,R.id.ivNavigation, R.id.ivCloudNavigationLand-> {
                AntsLog.d(
                    "ivCameraNavigationLand",
                    "activity?.requestedOrientation = ${activity?.requestedOrientation}"
                )
                activity?.onBackPressed()

            }

            R.id.tvCameraMicLand, R.id.tvCameraMic -> {
                if (PermissionHelper.checkPermissions(activity, *audioPermissions)) {
                    if (playerViewModel.isLoading()) {
                        playerViewModel.refreshStream()
                        requireView().findViewById<ImageView>(R.id.tvCameraMic)
                            ?.setSelected(false)
                        requireView().findViewById<ImageView>(R.id.tvCameraMicLand)
                            ?.setSelected(false)
                    } else {
                        playerViewModel.playLive()
                        requireView().findViewById<ImageView>(R.id.tvCameraMic)?.setSelected(true)
                        requireView().findViewById<ImageView>(R.id.tvCameraMicLand)
                            ?.setSelected(true)
                    }
                } else {
                    PermissionHelper.forActivity(activity).requestPermissions(
                        this,
                        108,
                        null,
                        *audioPermissions
                    )
                }
            }

            R.id.tvCameraTalk, R.id.tvCameraTalkLand -> {
                if (PermissionHelper.checkPermissions(activity, *audioPermissions)) {
                    if (playerViewModel.isSeekable()) {
                        playerViewModel.setMuted(true)
                        requireView().findViewById<ImageView>(R.id.tvCameraTalk).isSelected = false
                        requireView().findViewById<ImageView>(R.id.tvCameraTalkLand).isSelected =
                            false
                        requireView().findViewById<ImageView>(R.id.tvCameraMic).isSelected = false
                        requireView().findViewById<ImageView>(R.id.tvCameraMicLand).isSelected =
                            false
                    } else {
                        playerViewModel.destroyPlayer()
                        requireView().findViewById<ImageView>(R.id.tvCameraTalk).isSelected = true
                        requireView().findViewById<ImageView>(R.id.tvCameraTalkLand).isSelected =
                            true
                        requireView().findViewById<ImageView>(R.id.tvCameraMic).isSelected = true
                        requireView().findViewById<ImageView>(R.id.tvCameraMicLand).isSelected =
                            true
                    }
                } else {
                    PermissionHelper.forActivity(activity).requestPermissions(
                        this,
                        108,
                        null,
                        *audioPermissions
                    )
                }
            }

        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AntsLog.d("PlayerFragment", "onConfigurationChanged = " + newConfig.orientation)
        // Every orientation value other than landscape gets the portrait layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.applyLandscapeLayout()
        } else {
            this.applyPortraitLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerHolder.playerComponent.injectPlayerFragment(this)
        // The view model is read from onViewCreated on (its first tab selection), before onActivityCreated.
        playerViewModel = ViewModelProviders.of(activity!!).get(PlayViewModel::class.java)
        hideControlsTask = hideControlsRunnable
        StoragePermissionManager.getInstance()
            .setContext(BaseApplication.getInstance().getApplicationContext())
        val uid = arguments!!.getString("uid")
        this.deviceUid = uid
        if (uid != null) {
            this.deviceInfo2 = this.deviceDataSource.findDevice(uid)
        }
        if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform()
        ) {
            if (this.userDataSource.isNotificationEnabled()) {
                this.initialScale = 0.64f
            }
        }
        this.isShared = arguments!!.getBoolean("WIFI_AP")
        val info = this.deviceInfo2
        if (info != null) {
            PlayerHolder.cameraInterface.setSpeaker(info, this.isShared)
        }
        this.currentDeviceId = arguments!!.getString("DID")
        this.hasPanControl = arguments!!.getBoolean("SUPPORT_PTZ")
        this.forceLightSwitch = arguments!!.getBoolean("SUPPORT_LIGHT")
        this.fromCloud = arguments!!.getBoolean("FROM_CLOUD")
        this.fromMulti = arguments!!.getBoolean("FROM_MULTI")
        this.alertTime = arguments!!.getLong("alert_time", -1)
        this.tutorialUrl = arguments!!.getString(
            "CLOUD_INTRO_PATH",
            "http://media.example/videos/cloud_storage_tutorial_en_us.mp4"
        )
        if (this.arguments != null && arguments!!.getBoolean("FROM_CLOUD", false)) {
            AppLogger.d("PlayerFragment", "from cloud type = hls")
            this.playMode = 1
        } else if (this.fromMulti) {
            AppLogger.d("PlayerFragment", "from multi type = p2p")
            this.playMode = 0
        } else {
            PlayerHolder.cameraInterface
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
        val currentUid = this.deviceUid
        if (currentUid != null) {
            this.ptzControlFragment = PTZControlFragment.newInstance(currentUid, this.hasPanControl)
            this.ptzControlFragment!!.setControllerListener(object :
                PTZControlFragment.ControllerListener {
                override fun onPanoramaChanged(enable: Boolean, type: Int) {
                    if (isAutoPlay) {
                        this@PlayerFragment.showPanoramicTip(enable, type)
                    }
                }

                override fun onCruiseChanged(enable: Boolean) {
                    if (isAutoPlay) {
                        this@PlayerFragment.updateCruiseIcons(enable)
                    }
                }

                override fun onMotionTrackChanged(enable: Boolean) {
                    if (isAutoPlay) {
                        this@PlayerFragment.updateMotionTrackIcons(enable)
                    }
                }
            })
            if (this.isShared) {
                this.cloudFragment = SdcardFragment.newInstance(currentUid)
            } else {
                this.timelapsedSettingFragment =
                    TimelapsedSettingFragment.newInstance(currentUid)
                this.timelapsedSettingFragment.setLeftTimeListener(object :
                    TimelapsedSettingFragment.TimelapseLeftTimeListener {
                    override fun onLeftTime(leftTimes: Int) {
                        this@PlayerFragment.updateTimelapseIcon(leftTimes)
                    }
                })
                this.messageFragment =
                    PlayerMessageFragment.newInstance(currentUid)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        if (deviceInfo2 != null) {
            PlayerHolder.cameraInterface.onRelease()
            playerViewModel.closeStream()
            if (introVideo != null) {
                introVideo.stopPlayback()
                introVideo.releaseSurface()
                introVideo.releasePlayer(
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

    // The position is compared with pendingResolution, which holds the last chosen list position.
    // Choosing the same entry again only hides the list. position must be a valid index into
    // getCameraDevices().
    override fun onItemClick(view: View?, position: Int) {
        if (position != this.pendingResolution) {
            this.pendingResolution = position
            this.playerViewModel.pause()
            this.deviceInfo2 = this.deviceDataSource.getCameraDevices()[position]
            this.deviceUid = this.deviceInfo2!!.getName()
            this.refreshDeviceName()
            this.deviceAdapter.notifyDataSetChanged()
            tvCloudTimestamp.visibility = View.GONE
            tvCloudTimestampLand.visibility = View.GONE
            this.updateConnectView()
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
        // Taps change control visibility only while controlsShown is true.
        if (this.controlsShown) {
            this.updateControlVisibility()
        }
    }

    override fun onPause() {
        super.onPause()
        if (introVideo != null) {
            introVideo.pause()
            introVideo.visibility = View.GONE
        }
        if (SuspendPlayerWindow.isShowing()) {
            this.videoPlayer?.resume()
        } else {
            this.playerViewModel.pause()
        }
        this.stopRecording(true)
        this.playerViewModel.refreshStream()
        this.playerViewModel.setMuted(true)
        tvCameraMic?.isSelected = false
        tvCameraMicLand?.isSelected = false
        tvCameraTalk.isSelected = false
        tvCameraTalkLand.isSelected = false
        if (this.lastFrame != null && this.controlsShown) {
            this.saveLastSnapshot()
        }
        if (PlayerHolder.cameraInterface.isPlaying()) {
            PlayerHolder.cameraInterface.pause()
        }
        handler.removeCallbacks(this.hideProgressTask)
        handler.removeCallbacks(this.hideControlsTask)
    }

    override fun onProgressChanged(seekBar: SeekBar?, requestedProgress: Int, fromUser: Boolean) {
        var progress = requestedProgress
        if (progress < 1) {
            progress = 1
        } else if (progress > 100) {
            progress = 100
        }
        AntsLog.e("PlayerFragment", "progress set $progress")
        // Progress 1..100 maps linearly onto the zoom range initialScale..4
        requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).requestZoom(
            (progress - 1) * (4 - this.initialScale) / 99.0f + this.initialScale
        )
        AntsLog.e(
            "PlayerFragment",
            "request zoom " + requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).getmScaleFactor()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbCloudTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbMessageTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbSdcardTab).setOnClickListener(this)
        requireView().findViewById<RadioGroup>(R.id.rgPlayTab).setOnCheckedChangeListener { _, checkedId ->
            if(speedIndex==checkedId){
                return@setOnCheckedChangeListener
            }
            // Switching tabs is refused while recording
            if(PlayerHolder.cameraInterface.isPlaying()){
                showAlbumTempTip( getString(R.string.camera_playback_recording_tip))
                requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(speedIndex)
                return@setOnCheckedChangeListener
            }

            val pagerFragment: Fragment? = when (checkedId) {
                R.id.rbDeviceTab -> {
                    playbackPaused = false
                    ptzFragment
                }

                R.id.rbMessageTab -> {
                    playbackPaused = false
                    messageFragment
                }

                R.id.rbCloudTab ->{
                    playbackPaused = true
                    playbackFragment
                }

                R.id.rbTimelapsedTab -> {
                    playbackPaused = false
                    timelapsedSettingFragment?.apply {
                        onDeviceConnected(deviceInfoResp)
                    }
                }

                R.id.rbSdcardTab -> {
                    playbackPaused = true
                    cloudFragment
                }
                else -> null
            }

            if(!playbackPaused)
                playerViewModel.resume()

            if (pagerFragment != null) {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                hideFragments(fragmentTransaction)
                if (pagerFragment.isAdded) {
                    fragmentTransaction.show(pagerFragment)
                } else {
                    fragmentTransaction.add(R.id.flBottomContainer, pagerFragment)
                }
                fragmentTransaction.commit()
                speedIndex = checkedId
            }
        }

        if(fromCloud){
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbCloudTab)
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flBottomContainer).layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            requireView().findViewById<FrameLayout>(R.id.flBottomContainer).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }else if(!isShared){
            deviceInfo2?.let {
                if(it.supportsFeature(DeviceFeature.controlpannelSupport)) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else if(it.supportsFeature(
                        DeviceFeature.motionCruiseSuppport,
                    )
                ){
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else if(it.supportsFeature(DeviceFeature.presetSupport)){
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
                }
            } ?: requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
        }else{
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
        }

        if(deviceDataSource.getSharedDevices().isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.GONE
            if(!isShared) {
                requireView().findViewById<ImageView>(R.id.ivCameraSetting).visibility = View.GONE
            }
        }

        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).setCrossScreen(false)
        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).setListener(this)
    }

    override fun onStart() {
        super.onStart()
        AppLogger.debugWithTag("PlayerFragment", "on start")
    }

    override fun onResume() {
        super.onResume()
        if(!isVisible && fromCloud){
            AppLogger.errorWithTag("PlayerFragment","Playfragment is not visible, return directly")
            return
        }
        AntsLog.d("getDeviceInfo", "-------------------getDeviceInfo-----onResume----1----")
        if (deviceInfo2 != null) {
            AntsLog.d("getDeviceInfo", "-------------------getDeviceInfo-----onResume----2----")
            requireView().findViewById<TextView>(R.id.tvCameraName).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvCameraNameLand).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvDeviceName).text = deviceInfo2!!.ip
            when(playMode){
                0 ->{
                    if (!autoPlay) {
                        if (!playerViewModel.isPreviewing())
                            handler.removeCallbacks(hideControlsTask)
                        else
                            handler.postDelayed(hideControlsTask, hideDelay)
                    }else{
                        handler.postDelayed(hideControlsTask, hideDelay)
                    }
                    // 切换默认分辨率
                    if(!cloudFlag) {
                        cloudFlag = true
                        // First choice is the stored port, used as the resolution index when
                        // notifications are on, port is not -1 and both resolution settings match.
                        // Next, a sleeping device gets high. Otherwise the relay/TCP rule below
                        // may apply, or currentResolution keeps its value.
                        if (userDataSource.isNotificationEnabled && deviceInfo2 != null && deviceInfo2?.port != -1 && com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform() ) {
                            AntsLog.e("PlayerFragment", " use choosed resolution ${deviceInfo2?.port}")
                            currentResolution = deviceInfo2!!.port
                            setCameraResolutionUI(currentResolution, false)
                            setCameraResolutionP2P(currentResolution, false)
                        } else if (deviceInfo2?.isSleeping == true) {
                            AntsLog.e("PlayerFragment", " default hd")
                                currentResolution = resolutionHigh
                                setCameraResolutionUI(currentResolution, false)
                                setCameraResolutionP2P(currentResolution, false)
                        } else {
                            val sessionInfo = playerViewModel.getCombinedPlayer().p2PPlayer.camera?.sessionInfo
                            // 非锁定设备在中继或TCP连接下默认低画质
                            if (deviceInfo2 != null && (!deviceInfo2!!.isLocked) && ("Relay" == sessionInfo?.modeDes || "TCP" == sessionInfo?.modeDes)) {
                                currentResolution = lowResolution
                                setCameraResolutionUI(currentResolution, false)
                                setCameraResolutionP2P(currentResolution, false)
                            }
                        }
                    }
                }
                else ->{
                    handler.removeCallbacks(hideControlsTask)
                }
            }

            playerViewModel.startPlayback()
            playerViewModel.resume()

            if (!fromCloud && deviceInfo2 != null) {
                if(!isShared){
                    Observable.create(object : ObservableOnSubscribe<String> {
                        override fun subscribe(emitter: ObservableEmitter<String>) {
                            PlayerHolder.cameraInterface.requestStatus(deviceInfo2!!,ViewPasswordLogCallback(emitter))
                        }
                    }).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>(){
                        override fun onNext(t: String) {
                            playerViewModel.setStreamPassword(t)
                        }
                    })
                }
            }

            if (playerViewModel.getDeviceInfoResp(deviceInfo2!!) != null) {
                showDeviceInfo(playerViewModel.getDeviceInfoResp(deviceInfo2!!)!!)
            }

            if (fromCloud && com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getDefaultPlatform()) {
                if (TextUtils.isEmpty(deviceUid)) {
                    if (CloudManager.getInstance().shouldShowPurchase()) {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.GONE
                    }
                } else {
                    val cloudInfo =
                        CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)
                    if (cloudInfo?.hasBind() == true && cloudInfo.isInService() || cloudInfo?.hasVideo() == true) {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.GONE
                    } else {
                        if (CloudManager.getInstance().shouldShowPurchase()) {
                            requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                                View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                                View.GONE
                        }
                    }
                }
            }

    if ((requireView().findViewById<CloudVideoView?>(
        R.id.introVideo
    ) != null && requireView().findViewById<CloudVideoView>(R.id.introVideo).visibility == View.VISIBLE)
            ) {

    }else {
        if(!isFirstFrame) {
            isFirstFrame = true
            updateControlVisibility()
        }
    }

            if(!isShared)
                showCloudTempTip()
        }
    }

    fun showConnectErrorRes(errRes: Int) {
        playerViewModel.pause()
        runOnUiThread {
            hideProgress()
            requireView().apply {
                findViewById<ImageView>(R.id.ivConnectRetry).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvConnectError).setText(errRes)
                findViewById<FrameLayout>(R.id.flRetry).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.llScale).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llScaleLand).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llCameraSpeed).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llCameraSpeedLand).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvCameraTimestamp).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvCameraTimestampLand).setVisibility(View.GONE)
            }
        }
    }

    fun showConnectError(error: String) {
        runOnUiThread {
            AntsLog.d("PlayerFragment", "fail to connect camera:$error")
            hideProgress()
            requireView().findViewById<ImageView>(R.id.ivConnectRetry).setVisibility(
                View.VISIBLE
            )
            requireView().findViewById<TextView>(R.id.tvConnectError).text = error
            requireView().findViewById<FrameLayout>(R.id.flRetry).visibility = View.VISIBLE
        }
    }

    // Formats a size given in kilobytes with a K, M or G suffix.
    fun formatSize(size: Long): String {
        var size = size
        var unitIndex = 0
        val units = arrayOf("K", "M", "G")
        while (size / 1024 > 0 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        return "$size${units[unitIndex]}"
    }

    fun showAlbumTempTip(tip: String) {
        view?.findViewById<TextView>(R.id.albumTempTip)?.text = tip
        view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(R.drawable.ic_low_battery_tip)
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.albumTempArrow)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.setOnClickListener { }
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.postDelayed({
            view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.albumTempArrow)?.visibility = View.VISIBLE
        }, 2000L)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        speedPopup?.dismiss()
        if (playMode == 1) {
            if (currentIndex == position) {
                return
            }
            currentIndex = position
            requireView().findViewById<TextView>(R.id.tvCloudSpeed).text = options[position]
            requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).text = options[position]
            if (deviceInfo2?.supportsFeature(DeviceFeature.cloud16XSupport) == true) {
                if (options[position] == this.getString(R.string.system_play_1X)) {
                    mode = 1
                } else {
                    mode = 16
                }
            } else if (deviceInfo2?.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust) == true) {
                val lastMode = mode
                if (options[currentIndex] == this.getString(R.string.system_play_1X)) {
                    mode = 1
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setClickType(0, 0)
                    playerViewModel.setChannel(mode, true)
                } else if (options[currentIndex] == this.getString(R.string.system_play_2X)) {
                    mode = 2
                } else if (options[currentIndex] == this.getString(R.string.system_play_4X)) {
                    mode = 4
                } else if (options[currentIndex] == this.getString(R.string.system_play_8X)) {
                    mode = 8
                } else if (options[currentIndex] == this.getString(R.string.system_play_16X)) {
                    mode = 16
                } else if (options[currentIndex] == this.getString(R.string.system_play_32X)) {
                    mode = 32
                }
                AppLogger.d("PlayerFragment", "lastVideoSpeed=$lastMode videoSpeed=$mode")
                if (lastMode == 1 && mode != 1) {
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setClickType(0, 0)
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setClickType(2, if (this.mode == 2) 2 else this.mode / 4)
                    playerViewModel.setChannel(mode, true)
                }
                if (lastMode != 1 && mode != 1) {
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setClickType(0, 0)
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setClickType(2, this.mode / 4)
                    playerViewModel.setSpeed(mode)
                }
            }
        }
    }

    override fun onPlayerReady(player: IMediaPlayer?) {}

    fun onDirectionReleased() {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    companion object {
        @JvmStatic
        fun getTimeOffset(fragment: PlayerFragment): Long = fragment.lastTimestamp

        @JvmStatic
        fun setCurrentTabId(fragment: PlayerFragment, tabId: Int) {
            fragment.currentTabId = tabId
        }

        @JvmStatic
        fun deviceInfo(playerFragment: PlayerFragment): AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? {
            return playerFragment.uDeciceInfo
        }

        @JvmStatic
        fun setRecording(playerFragment: PlayerFragment, recording: Boolean) {
            playerFragment.isRecording = recording
        }

        @JvmStatic
        fun qualityNames(playerFragment: PlayerFragment): Array<String> {
            return playerFragment.qualityNames
        }

        @JvmStatic
        fun setSubscription(

        playerFragment: PlayerFragment,

        subscription: io.reactivex.disposables.Disposable?

        ) {
            playerFragment.mSubscription = subscription
        }

        @JvmStatic
        fun formatTime(playerFragment: PlayerFragment, timestamp: Long): String {
            return playerFragment.formatTimestamp(timestamp)
        }

        @JvmStatic
        fun refreshSpeakingUi(playerFragment: PlayerFragment) {
            playerFragment.showBorderTips()
        }

        @JvmStatic
        fun getPlaybackFragment(playerFragment: PlayerFragment): PlaybackFragment {
            return playerFragment.playbackFragment
        }

        @JvmStatic
        fun applyPlaybackState(playerFragment: PlayerFragment, show: Boolean, messageId: Int) {
            playerFragment.showCloudError(show, messageId)
        }

        @JvmStatic
        fun getPlayerMessageFragment(playerFragment: PlayerFragment): PlayerMessageFragment {
            return playerFragment.playerMessageFragment
        }

        @JvmStatic
        fun resetControls(playerFragment: PlayerFragment) {
            playerFragment.updateCameraUi()
        }

        @JvmStatic
        fun getSelectedIndex(playerFragment: PlayerFragment): Int {
            return playerFragment.selectedIndex
        }

        @JvmStatic
        fun showControls(playerFragment: PlayerFragment) {
            playerFragment.updateControlVisibility()
        }

        private const val TAG = "PlayerFragment"

        private const val SEEK_DELAY = 10_000L

        /**
         * Value of selectedIndex for the cloud tab. Index 0 is the tab gated by autoPlay.
         */
        private const val TAB_CLOUD = 1

        private const val NEED_UPDATE = "NEED_UPDATE"

        private const val UPDATE_UPGRADE_PROMPT_TIME = "UPDATE_UPGRADE_PROMPT_TIME"

        private const val CAMERA_UPDATE_INFO_PARCELABLE = "CAMERA_UPDATE_INFO_PARCELABLE"
    }
}
