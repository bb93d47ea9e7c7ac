package com.syvolin.yiplayer.ui

import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.config.P2pResolutionJson
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.cloud.constants.CloudConfigManager
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

/**
 * Player screen that toggles the talk, speed, retry and scale controls for the current device and
 * tab, keeping portrait and landscape copies of each control in step.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    private var isStarted = false
    private var cloudFlag = false
    private var currentIndex = 0

    lateinit var deviceDataSource: DeviceManager

    lateinit var yiStatistic: DeviceBuilder

    private var playMode = 0
    private lateinit var playerViewModel: PlayViewModel
    private var deviceUid: String? = null
    private var messageFragment: PlayerMessageFragment? = null
    private var ptzFragment: PTZControlFragment? = null
    private var popupWindow: PopupWindow? = null
    private var resolutionJson: P2pResolutionJson? = null
    private var menuPopupWindow: PopupWindow? = null
    private var isDebug = false
    private var textView: TextView? = null
    private var lastPosition = 0
    private var tipPopupWindow: PopupWindow? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var autoPlay = true
    private val updateInfo: DeviceUpdateInfo = DeviceUpdateInfo()
    private val cameraIndex: Int
    private var curSpeedIndex = 0
    private var pageIndex = 0
    private val clearSeekTipTask: Runnable

    private class TextViewHolder {
        var textView: TextView? = null
    }

    override fun showTitle(title: String) {
        updateInfo.preVersion = title
    }

    /**
     * When `visible` is true, deviceInfo2 must be non-null. Wi-Fi-connected devices get the talk
     * icons and others get the speak icons, never both. Passing false hides all four.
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


    private fun updateSpeedVisibility(visible: Boolean) {
        // A null deviceInfo2 compares as not equal to true, so without device info this method
        // leaves every control as it is.
        if (deviceInfo2?.supportsFeature(DeviceFeature.fastVideoSupport) == true) {
            AntsLog.d(
                "PlayerFragment",
                "--------- ${deviceInfo2!!.supportsFeature(DeviceFeature.fastVideoSupport)}"
            )
            // The speed controls are shown and the player is reset when `visible` is false.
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
                    // Speed and resolution are both reset to cameraIndex, so playback and the
                    // selected speed agree again.
                    setCameraSpeed(cameraIndex)
                    setCameraResolutionPlayer(cameraIndex, false)
                }
            }
        }
    }

    private fun updateConnectView() {
        // Every step touches views, so the whole update is posted to the UI thread.
        runOnUiThread(Runnable {
            // Clear any retry overlays before deciding what to show
            if (getView()?.findViewById<LinearLayout?>(R.id.llCloudConnectRetry) != null) {
                getView()!!.findViewById<LinearLayout>(R.id.llCloudConnectRetry).visibility = View.GONE
            }
            getView()!!.findViewById<FrameLayout>(R.id.flRetry).visibility = View.GONE
            // Any tab other than index 0 always updates. Tab 0 updates only when autoPlay is set.
            val shouldShow =
                mSelectedIndex != 0 || this@PlayerFragment.autoPlay
            if (shouldShow) {
                AppLogger.d("PlayerFragment", "show progress")
                // The cloud widget is hidden only when there are no shared devices and the player
                // is not paused. The cloud tab below may override this.
                if (deviceDataSource.getSharedDevices().isEmpty() && !this@PlayerFragment.isPaused
                ) {
                    cloudWidget?.hide()
                } else {
                    cloudWidget?.show()
                }
                if (mSelectedIndex == TAB_CLOUD) {
                    // Cloud tab connect/retry UI logic
                    val hasCameras = deviceDataSource.getCameraDevices().isNotEmpty()
                    // With no cameras or no cloudInfo, both error texts show the same no-devices
                    // message and the retry icon stays hidden.
                    if (!hasCameras || cloudInfo == null) {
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
                        cloudWidget?.hide()
                    } else {
                        cloudWidget?.show()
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
                    // Scale controls are shown only for the default cloud type with notifications
                    // enabled. Otherwise their visibility is left unchanged, not hidden.
                    if (CloudManager.getModuleConfig()
                            .getCloudType() == CloudConfigManager.getDefaultCloudType() && userDataSource.isNotificationEnabled
                    ) {
                        getView()!!.findViewById<LinearLayout>(R.id.llScale)
                            .setVisibility(View.VISIBLE)
                        getView()!!.findViewById<LinearLayout>(R.id.llScaleLand)
                            .setVisibility(View.VISIBLE)
                    }
                }
            } else {
                AppLogger.errorWithTag("PlayerFragment", "camera closed")
                // The early return skips the isPaused reset, so a closed camera keeps its paused
                // state.
                return@Runnable
            }

            // Cleared only after the widget check above, which therefore still sees the previous
            // paused state.
            isPaused = false
        })
    }

    companion object {
        /**
         * Value of mSelectedIndex for the cloud tab. Index 0 is the tab gated by autoPlay.
         */
        private const val TAB_CLOUD = 1
    }
}
