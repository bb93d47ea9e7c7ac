package com.syvolin.yiplayer.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.tutk.IOTC.AVFrame
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSettingFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.P2PPlayer
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.disposables.Disposable

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, BaseAdapter2.OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {
    private var fromCloud = false
    private var cloudTipAvailable = false
    private var disposable: Disposable? = null
    //是否播放录像
    private var isPlayBack = false
    private var isFirstFrame = false
    private var isDragging = false
    private var lastUpdateTime = 0L
    lateinit var deviceInfo: DeviceBuilder
    private var hasMotionSupport = false
    private var playerType = 0
    private var lastFrame: AVFrame? = null
    private var isLandscape = false
    private lateinit var playerViewModel: PlayViewModel
    private var isCenterSpeakPopup = false
    private var deviceUid: String? = null
    private var resolutionAuto: Int
    private lateinit var timelapsedSettingFragment: TimelapsedSettingFragment
    private lateinit var sdcardFragment: SdcardFragment
    private var bufferingView: LoadingOverlay? = null
    private var resolutionPopup: PopupWindow? = null
    private var isReduceResolution = false
    private var micPopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    private var connectErrorText: TextView? = null
    private var switchLight = 0
    private var deviceInfo2: DeviceInfo2? = null
    private val updateInfo = DeviceUpdateInfo()
    private val resolutionHigh: Int
    private val lowResolution: Int
    private var currentIndex2 = 0
    private val speed1x: Int
    private val speed4x: Int
    private val speed8x: Int
    private var currentSpeed = 0
    private val connectTimeoutMs: Long
    private val dayEndMs: Long
    private var delayedTask: Runnable? = null
    private var pendingTask: Runnable? = null
    private val updateTask: Runnable
    private val refreshTask: Runnable
    private val dismissRunnable: Runnable


    private class TextViewHolder {
        var textView: TextView? = null
    }

    /**
     * Requests a P2P resolution change. While isReduceResolution is set, any requested type is
     * replaced by lowResolution. Nothing happens when the player has no camera yet.
     */
    private fun setCameraResolutionP2P(type: Int, resetUi: Boolean) {
        AntsLog.d("PlayerFragment", "p2pResolution setCameraResolutionP2P, type:$type isReduceResolution:$isReduceResolution")
        var currentType = type
        if (isReduceResolution) {
            currentType = lowResolution
        }
        val p2pPlayer: P2PPlayer = playerViewModel.getCombinedPlayer().p2pPlayer
        val camera: AntsCamera? = p2pPlayer.antsCamera
        if (camera != null) {
            if (resetUi) {
                dismissPopupWindows2()
                updateCameraUi()
                bufferingView?.hide()
            }
            // Controls are disabled before the switch is sent, so no second change can be issued
            // while this one is pending.
            setControlsEnabled(false)
            playerViewModel.getCombinedPlayer().p2pPlayer.setVideoResolution(currentType)
        }
    }

    /**
     * Only updates the labels and records the choice. A value matching none of the three constants
     * leaves the labels unchanged but is still stored in currentIndex2.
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
        currentIndex2 = resolution

        // On H.265-capable devices, high resolution and fast playback exclude each other. Choosing
        // high forces the speed back to 1x. This cannot loop: setCameraSpeed(speed1x) never
        // re-enters the resolution switch below.
        deviceInfo2?.takeIf { it.supportsFeature(DeviceFeature.h265Support) }?.let {
            if (resolution == resolutionHigh && currentSpeed != speed1x) {
                setCameraSpeed(speed1x)
                setCameraResolutionPlayer(speed1x, false)
            }
        }
    }

    /**
     * Unlike setCameraResolutionP2P, this goes through the view model's quality setting, ignores
     * isReduceResolution, and shows the buffering overlay instead of hiding it.
     */
    private fun setCameraResolutionPlayer(type: Int, resetUi: Boolean) {
        AntsLog.d("PlayerFragment", "p2pResolution setCameraResolutionP2P, type:$type isReduceResolution:$isReduceResolution")
        val camera: AntsCamera? = playerViewModel.getCombinedPlayer()?.p2pPlayer?.antsCamera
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
        // Stored before the check below, so the high-resolution rule in setCameraResolutionUI sees
        // the new speed.
        currentSpeed = speed

        // Fast playback is not allowed at high resolution
        if (currentIndex2 == resolutionHigh && speed != speed1x) {
            setCameraResolutionUI(lowResolution, false)
            setCameraResolutionP2P(lowResolution, false)
        }
    }

    /**
     * Clearing the reference makes repeated calls no-ops.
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

    /**
     * Uses the nullable view, so calling this after the view is destroyed does nothing instead of
     * throwing.
     */
    private fun setCloudSeekBarEnabled(enabled: Boolean) {
        view?.findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)?.isEnabled = enabled
    }

    /**
     * The loading indicator is hidden on both result and error. The UI state is taken from the
     * device's reply, not from the requested switchLight value.
     */
    private fun sendSwitchLightCommand() {
        showLoading()
        val camera: AntsCamera = playerViewModel.getCombinedPlayer().antsCamera
        camera.commandHelper
            .setSwitchLight(switchLight,
                object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> {
                    override fun onResult(sMsgAVIoctrlDeviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) {
                        hideFragmentLoading()
                        setSwitchLightState(sMsgAVIoctrlDeviceInfoResp.switch_light)
                        resetPlaybackUi()
                        // Playback resumes only when the state read back from the reply is 2.
                        if (getSwitchLightState() == 2) {
                            resumeFromPause()
                        }
                    }

                    override fun onError(errorCode: Int) {
                        hideFragmentLoading()
                    }
                })
    }

    /**
     * playerType 0 selects the P2P player view and any other value selects the cloud view. The
     * view is bound even without a uid, but playback starts only when deviceUid is set, always
     * from position 0.
     */
    private fun initPlayer() {
        val playerGroup: ViewGroup = if (playerType == 0) {
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
        } else {
            requireView().findViewById<CloudVideoView>(R.id.cloudView)
        }
        playerViewModel.bindPlayerView(playerType, playerGroup)
        val uid = deviceUid
        if (uid != null) {
            // Throws if the fragment is no longer attached.
            val context: Context = context!!
            val group: ViewGroup = if (playerType == 0) {
                requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
            } else {
                requireView().findViewById<CloudVideoView>(R.id.cloudView)
            }
            playerViewModel.startPlay(uid, context, getScopeProvider(), group, 0L)
        }
        updateConnectView()
    }

    /**
     * Shows the cloud discount countdown or the remaining days tip during playback
     */
    private fun showCloudTempTip() {
        // Drops any earlier subscription before a new countdown may start.
        cancelDisposable()
        cloudTipAvailable = isCloudExpiringSoon()
        AntsLog.e("===", "=1111==")
        // When there is no bean or the cloud is not expiring soon, visibility is left as it was.
        if (CloudManager.instance.getNearlysevendayBean() != null && cloudTipAvailable) {
            AntsLog.e("===", "=222=isPlayBack=$isPlayBack")
            AntsLog.e("===", "=222=fromCloud=$fromCloud")
            if (!isPlayBack) {
                requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.GONE
            } else {
                val clicked = CloudManager.instance.clickCloudTempTip
                AntsLog.e("===", "=\u83b7\u53d6clickCloudTempTip==$clicked")
                // A previously dismissed tip stays hidden for later calls. This return also skips
                // attaching the renew click listener below.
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
                    CloudManager.instance.clickCloudTempTip = true
                    AntsLog.e("===", "=\u8bbe\u7f6e\u5b8c666==" + CloudManager.instance.clickCloudTempTip)
                }
                val bean: NearlysevendayBean = CloudManager.instance.getNearlysevendayBean()!!
                val endTime = bean.discountEndTime
                val bean1: NearlysevendayBean = CloudManager.instance.getNearlysevendayBean()!!
                // The discount countdown takes priority while the discount is unused and not yet
                // ended. The seconds are truncated, so 90,500 ms left gives 90.
                if (!bean1.isDiscountUsed && endTime > System.currentTimeMillis()) {
                    AntsLog.e("===", "=aaa==")
                    requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.VISIBLE
                    startCountdown((endTime - System.currentTimeMillis()) / 1000)
                } else {
                    AntsLog.e("===", "=bbb==")
                    val bean2: NearlysevendayBean = CloudManager.instance.getNearlysevendayBean()!!
                    val remaining = bean2.expireTime - System.currentTimeMillis()
                    val dayMs: Long = 86400000
                    // Remaining days, rounded up
                    var days = remaining / dayMs
                    if (remaining % dayMs != 0L) {
                        days += 1L
                    }
                    if (days <= 0L) {
                        AntsLog.e("===", "=ccc==")
                        // INVISIBLE keeps the tip's layout space, unlike the GONE used when not
                        // playing back.
                        requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.INVISIBLE
                    } else {
                        AntsLog.e("===", "=dddd==")
                        requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.cloudTempTip).text =
                            getString(R.string.distance_discount_left) + days + getString(R.string.day)
                    }
                }
            }
            // Attached on every path except the early return, including when the container is
            // hidden. Each click logs the renew event before opening the renew page.
            requireView().findViewById<LinearLayout>(R.id.llCloudTempTip).setOnClickListener {
                AntsLog.e("===", "=eeeee==")
                deviceInfo.create(context).setEventId("cloudChannel_renewPage")
                    .addParam("Tip3", "success").commit()
                CloudManager.instance.openRenewPage(null, deviceUid)
            }
        } else {
            AntsLog.e("===", "=fffff==")
        }
    }
}
