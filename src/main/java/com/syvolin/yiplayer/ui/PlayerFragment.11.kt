package com.syvolin.yiplayer.ui

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.config.P2pResolutionJson
import com.dorvania.yicamera.view.VerticalSeekBar
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.PreferenceUtil
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date
import java.util.Random

class PlayerFragment : BaseUiFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
    PlayerView, BaseAdapter2.OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    private companion object {
        private const val TAG = "PlayerFragment"
        private const val SEEK_DELAY = 10_000L
    }

    private var deviceInfo2: DeviceInfo2? = null

    private lateinit var playerViewModel: PlayViewModel
    private var deviceUid: String? = null
    lateinit var deviceInfo: DeviceBuilder
    private val touchListener: View.OnTouchListener


    private var isShared = false
    private var isDragging = false
    private var cloudEnabled = false
    private var autoPlay = true
    private var isFullScreen2 = false
    private var cameraClosed = false
    private var hasDeviceAlarm = false
    private var cloudFlag = false
    private var isDeviceUtc = false
    private var fastSpeedIndex = false

    private var playMode = 0
    private var currentIndex2: Int
    private val pendingResolution: Int
    private val resolutionHigh: Int
    private val lowResolution: Int

    private var cameraIndex = 0
    private val maxRetries: Int
    private var initialScale: Float
    private val defaultResolution: Int
    private var pendingSeekTime = 0

    private var speedPopup: PopupWindow? = null
    private var rotatePopup: PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var resolutionPopup: PopupWindow? = null
    private var videoPlayer: AntsVideoPlayer3? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null

    private var statusText: TextView? = null
    private var tutorialUrl = "http://cdn.example/publicfiles/homecam/gesture/HomeCamera_CloudStorage_Tutorial_en_us.mp4"

    private val deviceAdapter: DeviceAdapter
    private val clearSeekTipTask: Runnable
    private val cloudNetworkFailedRunnable: Runnable

    private var options = emptyArray<String>()

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private fun loadE911Info() {
        // Fetches only when nothing is cached. Both paths end in requestE911Help.
        if (E911Manager.instance.getE911Info() == null) {
            E911Manager.instance.fetchE911Info()
                .w(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(getScopeProvider()))
                .b(object : BaseObserver<E911Info>() {
                    override fun onNext(e911Info: E911Info) {
                        requestE911Help()
                    }
                })
        } else {
            requestE911Help()
        }
    }

    private fun checkPinCode() {
        val device = deviceInfo2
        if (device == null) {
            AppLogger.d("PlayerFragment", "no device info, ignore pincode check")
            return
        }
        // Signal strength 1 opens the pin code check, and its result comes back under request code
        // 1001. Any other value only resets the freeze counters.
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
            // The counters are reset to their defaults, start -1 and tries 1, when either has
            // moved away from them. The keys are per device because each ends with deviceUid.
            if (startTime >= 0 || tryTimes > 1) {
                PreferenceUtil.getInstance().putLong("freeze_time_start$deviceUid", -1L)
                PreferenceUtil.getInstance().putInt("freeze_try_times$deviceUid", 1)
            }
        }
    }

    /**
     * Returns early with no device or a locked device. Sets fastSpeedIndex to whether this play
     * should drop from the high resolution, and starts that drop only when canReduce is true.
     */
    private fun resolveP2pResolution(isPeak: Boolean, p2pJson: P2pResolutionJson?, canReduce: Boolean) {
        val device = deviceInfo2 ?: return
        if (device.isLocked()) return

        AntsLog.d(TAG, "p2pResolution isPeak=$isPeak mUIResolution=$currentIndex2")
        // Cleared on every call, so a decision from an earlier play never carries over.
        fastSpeedIndex = false
        // Value is 0..99, so a rate of 30 in the config matches about 30 plays in 100.
        val randomVal = Random().nextInt(100)
        AntsLog.d(TAG, "p2pResolution val=$randomVal mP2pResolutionJson.normalRate=${p2pJson?.normalRate}")

        val p2pCamera = playerViewModel.getCombinedPlayer().p2pPlayer.antsCamera
        val sessionInfo = p2pCamera.getSessionInfo()
        AntsLog.d(TAG, "p2pResolution sessionInfo.modeDes = ${sessionInfo.modeDes}")

        // An empty mode becomes "Unknown", which never matches Relay or TCP, so such sessions keep
        // their resolution. Only a non-empty mode sets cloudFlag.
        if (TextUtils.isEmpty(sessionInfo.modeDes)) {
            sessionInfo.modeDes = "Unknown"
        } else {
            cloudFlag = true
        }

        // Relay and TCP sessions drop resolution for a random share of plays, set by the config rates
        if (sessionInfo.modeDes == "Relay" || sessionInfo.modeDes == "TCP") {
            // At peak, any resolution other than high always counts as reduced. High counts only
            // when the random value is below peakRate. p2pJson must be non-null here and in the
            // normal-rate branch.
            if (isPeak) {
                val highResCondition = (currentIndex2 == resolutionHigh && randomVal < p2pJson?.peakRate!!) ||
                                        currentIndex2 != resolutionHigh
                fastSpeedIndex = highResCondition
            } else if (randomVal < p2pJson!!.normalRate) {
                fastSpeedIndex = true
            }
        }

        // The drop is started only from the high resolution. For example, peakRate 40 with
        // randomVal 12 while at high starts it, and randomVal 55 does not.
        if (currentIndex2 == resolutionHigh && fastSpeedIndex && canReduce) {
            pendingSeekTime = 5
            onProgress(5)
        }

        AntsLog.d(TAG, "p2pResolution isReduceResolution=$fastSpeedIndex")
    }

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

        // Cloud controls need both the enabled flag and cloudEnabled.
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

        // Outside the default region, or when playMode is not 0, the zoom bars are left as they
        // are.
        if (CloudManager.getModuleConfig().getRegion() != CloudConstants.CloudConfigManager.getDefaultRegion() || playMode != 0) {
            return
        }

        requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).isEnabled = enabled
        requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).isEnabled = enabled

        // isFullScreen2 is set on the first pass, so the zoom is set up only once. Later calls
        // only toggle the bars.
        if (!isFullScreen2) {
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setInitScale(initialScale)
            isFullScreen2 = true
            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).requestZoom(initialScale)

            val scaleSeekBar = requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar)
            val currentScale = requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).getmScaleFactor()
            // Map the zoom factor between the initial scale and 4 onto the bar's 1..100 range
            scaleSeekBar.setProgress(
                ((currentScale - initialScale) * 99.0f / (4 - initialScale) + 1.0f).toInt()
            )

            // The landscape bar copies the portrait bar, so both show the same zoom.
            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand)
                .setProgress(requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).getProgress())
        }
    }

    private fun dismissPopupWindows2() {
        if (rotatePopup?.isShowing == true) {
            rotatePopup!!.dismiss()
        }
        if (speedPopup?.isShowing == true) {
            speedPopup?.dismiss()
        }
        if (micPopup?.isShowing == true) {
            micPopup?.dismiss()
        }
    }

    private fun seekInternal(position: Long) {
        // Popups are closed and the controls are disabled before the seek starts. This keeps the
        // user from acting on the player while it seeks.
        dismissPopupWindows2()
        updateCameraUi()
        setControlsEnabled(false)

        val retryLayout = requireView().findViewById<FrameLayout>(R.id.flRetry)
        retryLayout.setVisibility(View.GONE)
        Date().getTime()

        AntsLog.d(TAG, "seek to:" + DateUtils2.formatTime(position))

        // The player seeks in device time, so the position is converted using whether the device
        // runs on UTC.
        val deviceTime = DateUtils2.toDeviceTime(position, isDeviceUtc)
        playerViewModel.seekTo(deviceTime)
    }

    private fun seekWithDelay(position: Long) {
        // Seeks are ignored while the bar is being dragged.
        if (isDragging) return
        seekInternal(position)
        // After SEEK_DELAY, which is 10 s, the recording is refreshed if auto play is on and
        // nothing is playing yet.
        doInUI(object : Runnable {
            override fun run() {
                if (shouldAutoPlay && !PlayerHolder.getInstance().isPlaying()) {
                    refreshRecording(true)
                }
            }
        }, SEEK_DELAY)
    }
}
