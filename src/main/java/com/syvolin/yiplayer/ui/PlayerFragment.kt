package com.syvolin.yiplayer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.config.P2pResolutionJson
import com.tutk.IOTC.AVFrame
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSettingFragment
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

/**
 * The fragment implements all these listener interfaces so it can register itself directly with
 * its views, seek bars, list and direction control.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView,
        OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener,
        CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    // 屏幕关闭时，若悬浮窗正在显示，则暂停播放并关闭悬浮窗
    inner class ScreenBroadcastReceiver : BroadcastReceiver() {
        /**
         * This is overwritten on every broadcast and only read within the same onReceive call.
         */
        private var action: String? = null

        override fun onReceive(context: Context, intent: Intent) {
            action = intent.action
            // Comparing against the literal first means a null intent action simply fails the
            // match. Other broadcasts, and screen-off while the floating window is hidden, are
            // ignored.
            if ("android.intent.action.SCREEN_OFF" == action && SuspendPlayerWindow.isShowing()) {
                // The safe call skips the pause if the view model is not set yet, but the floating
                // window is still closed.
                playerViewModel?.pause()
                SuspendPlayerWindow.close(activity)
            }
        }
    }

    /**
     * This holds one TextView per list row. The field stays null until the row's view is bound.
     */
    private class TextViewHolder {
        var textView: TextView? = null
    }

    /**
     * Reading any of these lateinit fields before assignment throws
     * UninitializedPropertyAccessException, so they must be set before the fragment touches them.
     */
    lateinit var deviceInfo: DeviceBuilder
    lateinit var userDataSource: UserSettings
    lateinit var deviceUidBean: DeviceManager
    private var mode: Int = 0
    /**
     * This is null until a view model is attached, and callers have to tolerate that, as the
     * screen-off receiver does.
     */
    private var playerViewModel: PlayViewModel? = null
    private var deviceUid: String? = null
    private var playbackFragment: PlaybackFragment? = null
    private var messageFragment: PlayerMessageFragment? = null
    private var ptzFragment: PTZControlFragment? = null
    private var timelapsedSettingFragment: TimelapsedSettingFragment? = null
    private var benifitFragment: CloudPriviledgeFragment? = null
    /**
     * It starts at -1 rather than 0.
     */
    private var lastTimestamp: Long = -1L
    /**
     * This must be assigned before first use, like the lateinit fields above.
     */
    private lateinit var bufferingView: LoadingOverlay
    private var menuPopup: PopupWindow? = null
    private var rotatePopup: PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    private var statusText: TextView? = null
    private var leftTipView: TextView? = null
    private var connectErrorText: TextView? = null
    private var controlBar: View? = null
    private var bottomBar: View? = null
    private var cameraControlView: View? = null
    private var speedListView: ListView? = null
    private var listAdapter: SpeedAdapter? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var isPlaying: Boolean = false
    private var alertTime: Long = 0
    private var qualityNames: Array<String> = arrayOf()
    private var currentIndex: Int = 0
    private var lowResolution: Int = 0
    private var contentView: View? = null
    private var defaultResolution: Int = 1
    private var resolutionHigh: Int = 0
    private var isFullScreen = false
    /**
     * Playback is expected to start automatically unless this is cleared.
     */
    private var autoPlay = true

    // 设备更新信息
    private val updateInfo = DeviceUpdateInfo()
    private var hasMotionSupport: Boolean = false
    /**
     * This stays true until the first camera attempt has been made.
     */
    private var cameraTryFirst = true
    private var recordStartTime: Long = 0
    private var simInfo: SimInfo? = null
    /**
     * It starts at -1 because that is not a valid list position, so nothing counts as selected at
     * first.
     */
    private var selectedIndex = -1
    private var tutorialVideoUrl = "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4"
    private var isShared: Boolean = false
    private var isFirstFrame = false
    private var cameraClosed: Boolean = false
    private var hasDeviceAlarm: Boolean = false
    private var currentDeviceId: String = ""
    private var fromCloud: Boolean = false
    private var isFirstLoad = false
    private var cloudFlag = false
    private var isDragging: Boolean = false
    private var lastFrame: AVFrame? = null
    private var isLandscape = false
    private var lastProgress = 0
    private val resolutionListSize: Int
    private val mFontSizeIndex: Int
    private var pendingSeekTime: Int
    private val mDragPosition: Int
    private val mThumbnailPosition: Int
    private val mDefaultQuality: Int
    private var mCurrQuality: Int
    private var mMinutesShow = false
    private var isCenterSpeakPopup = false
    private var resolutionConfig: P2pResolutionJson? = null
    private var playVideoFail = false
    private var mLuminValue = 0
    private var mRadianceValue: Int
    private var cameraIcon: ImageView? = null
    private var dateText: TextView? = null
    private var durationText: TextView? = null
    private var cloudRetryView: TextView? = null
    private var autoResolution: Int = 0
    private var quolityPopup: PopupWindow? = null
    private var deviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null
    private var currentTabId: Int = 0
    private var cameraControlVisible = false
    private var cameraControlLandVisible = false
    private var cloudControlLandVisible = false
    private var videoRatio: Float
    private var connectTimeoutMs: Long
    private var handler: Handler?
    private val menuClickListener: View.OnClickListener
    private val qualityOptions: Array<String>
    private val speedOptions: Array<String>
    private val speedClickListener: View.OnClickListener
    private val qualityClickListener: View.OnClickListener
    private var isFullScreenFromRotationSensor = false
    private var mDirectionControledOnDevice: Int = 0
    private var disposable: io.reactivex.disposables.b? = null
    private var fromMulti = false
    private val hideControlsTask: Runnable
    private val refreshTask: Runnable
    private var isPlayEncryptVideo: Boolean = false
    private var beFromShare = false
    private var isOldFollow = false
    private var mIsAlertVoicePlaying: Boolean = false
    private var currentIndex2: Int = 0
    private val hideControlsDelayMs: Long
    private val refreshIntervalMs: Long
    private var dismissRunnable: Runnable?
    private var panDirectionRunnable: Runnable?
    private var lastUpdateTime: Long = 0
    private val hideProgressTask: Runnable
    private var mFlagTriggerSnapshot: Boolean = false
    private val clearSeekTipTask: Runnable
    private val dismissDurationTask: Runnable
    private var mSimInfoFlag: Boolean = false
    private val stateCallback: Any
    private var currentIndex3: Int = 0
    private val playerTouchListener: View.OnTouchListener
    private var videoPlayer: AntsVideoPlayer3? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var cloudPtz2EnterTappedBeforeOpen = false
    private val clickIntervalMs: Long
    private var preTime: Long = 0
    private var cloudNetworkFailedRunnable: Runnable?
}
