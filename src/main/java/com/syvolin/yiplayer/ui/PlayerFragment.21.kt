package com.syvolin.yiplayer.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.util.FloatWindowUtil
import com.dorvania.yicamera.view.VerticalSeekBar
import com.uber.autodispose.AutoDispose
import com.syvolin.base.AppEventBus
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.Marker
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.cloud.manager.CloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * This fragment drives the player screen and acts as the listener for its clicks, seek bars,
 * load-more, history seek bar and direction control.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {

    private var fromCloud = false
    private var isFullScreen = false
    private var mSpeedSelectView: View? = null
    private var connectMode = 0
    private var currentQuality = 0
    private var disposable: io.reactivex.disposables.b? = null
    private var isFirstFrame = false
    private var recordStartTime: Long = 0
    private var simInfo: SimInfo? = null
    private var isShared = false
    private var lastProgress = 0
    private var isPlaying = false
    lateinit var deviceInfo: DeviceBuilder
    private var playerInited = false
    private var isCenterSpeakPopup = false
    lateinit var deviceDataSource: DeviceManager
    private var isCloudFragmentCreated = false
    private var playMode = 0
    private lateinit var playerViewModel: PlayViewModel
    private var isSdCardFragmentCreated = false
    private var deviceUid: String? = null
    private lateinit var playbackFragment: PlaybackFragment
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var speedPopup: PopupWindow? = null
    private var mRecordPopup: PopupWindow? = null
    private var mResolutionPopup: PopupWindow? = null
    private var sdSpeedPopup: PopupWindow? = null
    private var textView: TextView? = null
    private var mSpeedListView: ListView? = null
    private var mVoicePopup: PopupWindow? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var options = arrayOf<String>()
    private var autoPlay = true
    private var isFirstLoad = true
    private var tutorialUrl =
        "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4"
    private var currentDeviceId = ""
    private val lowResolution = 0
    private val maxRetries: Int = 0
    /**
     * Storage permissions are checked before recording or taking a snapshot; they are spread into
     * checkPermissions with *.
     */
    private val qualityNames = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * The mic and talk buttons need this permission, and it is requested with code 108 when
     * missing.
     */
    private val audioPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO
    )
    /**
     * A single instance is kept so that removeCallbacks can drop a pending run before the same
     * runnable is posted again.
     */
    private val controlLayoutRunnable = Runnable { updateControlVisibility() }

    // Holds the text view of one row in the list adapter
    private class ViewHolder {
        var textView: TextView? = null
    }

    /**
     * A single handler serves every clickable view. Portrait and landscape twins share a branch,
     * so both copies react the same way.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.tvFlowExpired -> {
                val routerUrlStr: String = "/camera/4g"
                // When slotIndex is 2 or 3 and carrierName is non-empty, carrierName is opened as
                // a URI with ACTION_VIEW instead of the /camera/4g route. The return keeps the
                // route from opening as well.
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
                // Each zoom tap moves progress by 5, and the other orientation's bar is then set
                // to the same progress. SeekBar clamps progress to its range, so repeated taps
                // stop at the ends.
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress - 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.ivZoomInLand -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBarLand).progress - 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBarLand).progress
            }

            R.id.ivZoomOut -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress + 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.ivZoomOutLand -> {
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress + 5
                requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
                    requireView().findViewById<SeekBar>(R.id.scaleSeekBar).progress
            }

            R.id.tvCameraPanelLand -> {
                requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).setSelected(
                    !requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).isSelected()
                )
                // The direction pad shows only while the panel toggle is selected and autoPlay is
                // true. Otherwise it is GONE and takes no layout space.
                requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                    if (requireView().findViewById<ImageView>(R.id.tvCameraPanelLand)
                            .isSelected() && autoPlay
                    ) View.VISIBLE else View.GONE
            }

            R.id.ivE911 -> {
                // While the player reports isPlaying, the E911 info is not loaded and a tip is
                // shown instead.
                if (PlayerHolder.getPlayer().isPlaying) {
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
                // Retry acts only while the retry icon is visible, and lastProgress is reset to 0
                // before reconnecting.
                if (requireView().findViewById<ImageView>(R.id.ivConnectRetry).visibility == View.VISIBLE) {
                    updateConnectView()
                    lastProgress = 0
                    // Only a non-cloud, non-shared device with deviceInfo2 set re-requests status.
                    // A cloud session or a null deviceInfo2 just cancels loading, and a shared
                    // device takes no action here.
                    if (!fromCloud && deviceInfo2 != null) {
                        if (!isShared) {
                            // requestStatus is wrapped in an Observable so its callback can emit
                            // through the emitter. AutoDispose ties the subscription to
                            // scopeProvider, so no result arrives after that scope ends.
                            Observable.create(object : ObservableOnSubscribe<String> {
                                override fun subscribe(emitter: ObservableEmitter<String>) {
                                    PlayerHolder.getPlayer().requestStatus(
                                        deviceInfo2!!, ViewPasswordErrorCallback(emitter)
                                    )
                                }
                            })
                                .`as`(AutoDispose.autoDisposable(scopeProvider))
                                .subscribe(object : BaseObserver<String>() {
                                    // The emitted string is stored as the device password before
                                    // loading is cancelled.
                                    override fun onNext(t: String) {
                                        playerViewModel.devicePassword = t

                                        playerViewModel.cancelLoading()
                                    }

                                    // Loading is cancelled on error as well, so the loading state
                                    // does not stay set after a failed request.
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

            // Tab switches are ignored while the player reports isPlaying. The history tabs act
            // only when autoPlay is true, and the live tabs only when it is false.
            R.id.rbCloudTab -> {
                if (PlayerHolder.getPlayer().isPlaying) {
                    return
                } else if (autoPlay) {
                    updateConnectView()
                    playerViewModel.pause()
                    // playbackFragment is lateinit, so reading it before assignment throws
                    // UninitializedPropertyAccessException. playMode is copied from its playerType
                    // only once its player is initialized; otherwise only the loading flag is
                    // cleared.
                    if (playbackFragment.isPlayerInitialized) {
                        AppLogger.logDebugWithTag("PlayerFragment", "manual change to history")
                        playMode = playbackFragment.playerType
                        bindPlayerView()
                        playerViewModel.setLoading(false)
                        applyModeVisibility()
                    } else {
                        AppLogger.logDebugWithTag("PlayerFragment", "not inited, do nothing")
                        playerViewModel.setLoading(false)
                    }
                }
            }

            R.id.rbSdcardTab -> {
                if (PlayerHolder.getPlayer().isPlaying) {
                    return
                } else if (autoPlay) {
                    updateConnectView()
                    playerViewModel.pause()
                    bindPlayerView()
                    playerViewModel.setLoading(false)
                }
            }

            // playMode is reset to 0 for these tabs. Loading is set true before the player view is
            // rebound.
            R.id.rbDeviceTab, R.id.rbMessageTab, R.id.rbTimelapsedTab -> {
                if (PlayerHolder.getPlayer().isPlaying) {
                    return
                } else if (!autoPlay) {
                    AppLogger.logDebugWithTag("PlayerFragment", "manual change to live")
                    playMode = 0
                    playerViewModel.setLoading(true)
                    bindPlayerView()
                    applyModeVisibility()
                }
            }

            // The device list toggles only in a cloud session with a non-empty uid.
            R.id.tvDeviceName, R.id.tvCloudNameLand -> {
                if (!deviceUid.isNullOrEmpty() && fromCloud) {
                    requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility =
                        if (requireView().findViewById<RecyclerView>(R.id.rvDeviceList).visibility == View.GONE) View.VISIBLE else View.GONE
                }
            }

            // In a cloud session this icon toggles the device list; otherwise it finishes the
            // activity.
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
                    // Settings do not open while the flPincode overlay is visible. A cloud session
                    // goes to /cloud/my in CloudManager's route group. Other devices go to the
                    // camera setting when online, and to the share setting when offline or when
                    // deviceInfo2 is null.
                    if (requireView().findViewById<FrameLayout>(R.id.flPincode).visibility == View.GONE) {
                        if (fromCloud) {
                            ARouter.getInstance()
                                .build(
                                    "/cloud/my",
                                    CloudManager.getRouteGroup()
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
                if (PlayerHolder.getPlayer().isPlaying) {
                    showAlbumTempTip(getString(R.string.camera_playback_recording_tip))
                } else {
                    // Shared devices take /ap/setting with both uid and currentDeviceId. A null
                    // deviceInfo2 counts as offline here, since only isOnline == true picks the
                    // camera setting.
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
                if (!PlayerHolder.getPlayer().isPlaying)
                    // The last argument is 1 for the portrait tvCameraSpeed view and 0 for the
                    // landscape one, matched by reference with ===.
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
                // deviceInfo2, mSpeedSelectView, mSpeedListView, speedPopup and activity are
                // asserted non-null here, so this branch throws NullPointerException if any of
                // them is unset.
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
                // The popup sits above the tapped view: its y is the view's screen y minus the
                // list height, and in landscape x moves 100 px left. For example, a landscape view
                // at (400, 900) with a 300 px list shows the popup at (300, 600).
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
                // Removing any pending runnable before posting leaves only one control-visibility
                // update queued.
                handler.removeCallbacks(controlLayoutRunnable)
                handler.post(controlLayoutRunnable)
                // isCenterSpeakPopup makes the button request portrait; otherwise it requests
                // landscape.
                if (isCenterSpeakPopup) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    activity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }

            R.id.tvCloudSnap, R.id.tvCloudSnapLand -> {
                // disconnect runs before the snapshot is read from cloudView. After saving, a
                // Marker is posted on the event bus and the path, which may be null, goes to
                // savePlayback.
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
                // The portrait and landscape mic views each flip their own state. The portrait
                // view then decides mute: selected means sound on. Deselecting it also calls
                // updateAudioState.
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
                if (PlayerHolder.getPlayer().isPlaying) {
                    stopRecording(true)
                }
            }

            R.id.tvCameraRecord, R.id.tvCameraRecordLand -> {
                // Recording needs the storage permissions in qualityNames, and isPlaying decides
                // whether to start or stop.
                if (PermissionHelper.checkPermissions(activity, *qualityNames)) {
                    if (!PlayerHolder.getPlayer().isPlaying) {
                        startRecording()
                    } else {
                        stopRecording(true)
                    }
                } else {
                    helper.showMessage(R.string.permission_set_storage)
                }
            }

            R.id.flPincode -> {
                // The pin code check is started for a result with request code 1001.
                ARouter.getInstance().build("/system/pincodesetting")
                    .withString("uid", deviceUid)
                    .withString("pincodeType", "checkPincode")
                    .navigation(activity, 1001)
            }

            R.id.tvCameraSuspend, R.id.tvCameraSuspendLand -> {
                // The overlay settings screen exists from API 23 (M); below that only a message is
                // shown. The screen is started with request code 2021, and
                // ActivityNotFoundException covers devices that lack it.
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
                if (PlayerHolder.getPlayer().isPlaying) {
                    showRecordingPrompt()
                } else {
                    showPlayModePopup(
                        view,
                        if (view === requireView().findViewById<TextView>(R.id.tvCameraResolution)) 1 else 0
                    )
                }
            }

            R.id.flCloudIntro -> {
                // Intro mode is set and the view is shown before the tutorial path is loaded and
                // started.
                requireView().findViewById<CloudVideoView>(R.id.introVideo).setIntroMode(
                    true
                )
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
                    // With audio permission, a loading player refreshes the stream and both mic
                    // views are deselected; otherwise playLive runs and both are selected. Without
                    // permission the request uses code 108, the same code the talk button uses.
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
                    // isSeekable picks the branch. When true, it mutes and clears talk and mic on
                    // both layouts. When false, it destroys the player and selects all four views.
                    if (playerViewModel.isSeekable) {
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
}
