package com.syvolin.yiplayer.ui

import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.tutk.IOTC.AVFrame
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserManager
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

class PlayerFragment : BaseUiFragment(), View.OnClickListener,
        AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlayerView,
        BaseAdapter2.OnLoadMoreListener,
        CameraHistorySeekBar.OnProgressChangeListener,
        CameraHistorySeekBar.SeekBarEventListener,
        DirectionCtrlView.DirectionListener {

    private var currentSeekIndex = 0
    private var contentView: View? = null
    private var currSpeedIndex = 0
    private var statsDisposable: io.reactivex.disposables.b? = null
    lateinit var deviceManager: DeviceManager
    private var isPlaying = false
    lateinit var userManager: UserManager
    private var fragType = 0
    private var avFrame: AVFrame? = null

    private lateinit var playerViewModel: PlayViewModel
    private var deviceUuid: String? = null
    private var localPlaybackFragment: LocalPlaybackFragment? = null
    private var ptzFragment: PTZControlFragment? = null

    private lateinit var videoPlayer: AntsVideoPlayer3

    private var isFullScreen = false

    private var resolutionPopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    private var menuPopup: PopupWindow? = null

    private val clearSeekTipTask: Runnable

    private class ViewHolder {
        var textView: TextView? = null
    }

    // Updates the player controls when the play mode or the live state changes.
    private fun observerData() {
        // Observing with the fragment as lifecycle owner delivers updates only while it is at
        // least started and removes the observer when it is destroyed.
        playerViewModel.getPlayModeLiveData().observe(this, Observer<Int> { t ->
            AppLogger.AppLog.d("PlayerFragment", "observe player type changed $t")
            // The speed index follows the new play mode value and is set before the controls are
            // refreshed and the player view is rebound.
            setSpeedIndex(t)
            refreshControls()
            updateViewVisibility()
            callBindPlayerView()
            // Without previewing or auto-play, the no-SD-card message is shown instead of
            // adjusting control visibility.
            if (!playerViewModel.isPreviewing() && !isAutoPlay) {
                showConnectErrorRes(R.string.yiiot_no_SD_card)
            } else {
                setControlVisibility(isAutoPlay)
            }
        })

        // isPlaying takes the emitted value before any other check, so it is updated even when the
        // early return below skips the view changes. A null emission throws here.
        playerViewModel.getFlagLiveData().observe(this, Observer<Boolean> { isLive ->
            isPlaying = isLive!!
            AppLogger.AppLog.info("PlayerFragment", "change live status isLive = $isAutoPlay")
            // With no deviceInfo, no controls change and setControlVisibility is not called for
            // this emission.
            if (deviceInfo == null) {
                return@Observer
            }
            // Every control is set in pairs, portrait and "Land", so both layouts match whichever
            // one is shown after rotation.
            if (isAutoPlay) {
                if (E911Manager.isE911Enabled()) {
                    // The E911 icon needs E911 enabled globally, support on the device, and a
                    // non-sub-device.
                    if (deviceInfo!!.isE911Supported() && !isSubDevice) {
                        // view!! throws if this runs while the fragment has no view. The same
                        // holds for every lookup below.
                        view!!.findViewById<ImageView>(R.id.ivE911).visibility = View.VISIBLE
                    }
                }
                view!!.findViewById<TextView>(R.id.tvLive).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvLiveLand).visibility = View.VISIBLE
                // The suspend buttons are hidden only when both hold: the region is the default
                // region and the device config asks to hide suspend. Every other case shows them.
                if (CloudManager.getInstance().getRegion() == CloudConstants.getDefaultRegion()
                        && getDeviceConfig().isSuspendHidden()) {
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspend).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspendLand).visibility = View.GONE
                } else {
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspend).visibility = View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.tvCameraSuspendLand).visibility = View.VISIBLE
                }
                view!!.findViewById<ImageView>(R.id.tvCameraMic).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraMicLand).visibility = View.VISIBLE
                // Talk and speak buttons are mutually exclusive. Talk-capable devices get the talk
                // button, all others get speak, in both orientations.
                if (deviceInfo!!.isTalkSupported()) {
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
                // Sub-devices decide the light button from isLightSupported, other devices from
                // the lightSwitchSupport feature. Neither branch hides the light button, so a
                // previously shown one stays visible.
                if (isSubDevice) {
                    if (isLightSupported) {
                        view!!.findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
                    }
                } else {
                    if (deviceInfo!!.hasFeature(DeviceFeature.lightSwitchSupport)) {
                        view!!.findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
                    }
                }
                view!!.findViewById<LinearLayout>(R.id.llCameraStatus).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.llCameraStatusLand).visibility = View.VISIBLE
                // The power indicator shows only for battery-only devices.
                view!!.findViewById<LinearLayout>(R.id.llPower).visibility =
                        if (isAutoPlay && deviceInfo != null && deviceInfo!!.hasFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
                view!!.findViewById<LinearLayout>(R.id.llPowerLand).visibility =
                        if (isAutoPlay && deviceInfo != null && deviceInfo!!.hasFeature(DeviceFeature.batteryOnly)) View.VISIBLE else View.GONE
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
                // The mic buttons stay visible in this branch too, unlike the other live-only
                // controls.
                view!!.findViewById<ImageView>(R.id.tvCameraMic).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraMicLand).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.tvCameraTalk).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraTalkLand).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSpeak).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.tvCameraSpeakLand).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.flTalk).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.flTalkLand).visibility = View.GONE
                // The no-SD-card message and the hiding of resolution, timestamp and speed happen
                // only when not previewing. While previewing, those views keep whatever visibility
                // they already had.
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
            // Runs after either branch, so control visibility follows isAutoPlay once the
            // individual views are set.
            setControlVisibility(isAutoPlay)
        })
    }

}
