package com.syvolin.yiplayer.ui

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.config.P2pResolutionJson
import com.tutk.IOTC.AVFrame
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.log.AppLogger
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import java.text.SimpleDateFormat

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    private var fromCloud = false
    private var audioMuted = false
    private var shouldAutoPlay = false
    private var controlView: View? = null
    private var cloudEnabled = false
    private var selectedIndex = 0
    private var timerDisposable: io.reactivex.disposables.b? = null
    private var recordStartTime = 0L
    lateinit var deviceDataSource: DeviceManager
    lateinit var deviceBuilder: DeviceBuilder
    private var viewMode = 0
    private var lastFrame: AVFrame? = null
    private lateinit var playerViewModel: PlayViewModel
    private var deviceId: String? = null
    private var autoResolution = 0
    private var messageFragment: PlayerMessageFragment? = null
    private var ptzControlFragment: PTZControlFragment? = null
    private var videoPlayer: AntsVideoPlayer3? = null
    private var speedPopup: PopupWindow? = null
    private var cameraDevice: P2pResolutionJson? = null
    private var deviceSelectPopup: PopupWindow? = null
    private var popupIconView: ImageView? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var hintView: TextView? = null
    private var menuPopup: PopupWindow? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var autoPlay = true
    private var selectedPosition = -1
    private val resolutionHigh: Int
    private val lowResolution: Int
    private var currentIndex2 = 0
    private var seekPosition = 0
    private var lastTimestamp = 0L

    /**
     * The fragment may be detached by the time this fires, so it does nothing without a context
     * rather than touching views.
     */
    private val cloudNetworkFailedRunnable = Runnable {
        if (context == null) return@Runnable
        showCloudError(true, R.string.cloudConnectError)
    }

    private val videoTouchListener: View.OnTouchListener

    /**
     * With show true the error is a tappable retry (icon plus click listener); with show false the
     * same message is shown inert. Both leave the retry area visible and hide the cloud
     * timestamps.
     */
    private fun showCloudError(show: Boolean, messageId: Int) {
        hideProgress()
        cloudEnabled = show
        requireView().findViewById<CloudVideoView>(R.id.cloudView).stopPlayback()
        // Drops any pending network-failure callback so this error is not shown a second time by
        // the delayed runnable.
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

    private fun showRecordingPrompt() {
        // Only starts the hide timer when the prompt is hidden, so repeated calls do not queue
        // several hide callbacks; the prompt stays up for 1000 ms.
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
        // Recording is not restarted while a recording is already running.
        if (PlayerHolder.instance.isRecording()) return
        // When the stream is on the auto resolution, it is pinned to a fixed one before recording,
        // chosen from the last frame's width. For example, a 1920-wide frame selects
        // resolutionHigh and a 640-wide frame selects lowResolution. Devices whose MAC string is
        // "y31" keep the auto setting.
        if (lastFrame != null && currentIndex2 == autoResolution) {
            val mac = deviceInfo2?.getMacAddress()
            if (mac != "y31") {
                val frame = lastFrame!!
                val res = if (frame.getVideoWidth() >= 1280) resolutionHigh else lowResolution
                setCameraResolutionP2P(res, false)
            }
        }
        playerViewModel.clearCache()
        PlayerHolder.instance.startRecord(autoPlay)
        // The start time is taken after startRecord so the elapsed time shown by updateRecordTime
        // counts from this point.
        recordStartTime = System.currentTimeMillis()
        setCloudSeekBarEnabled(false)
        updateRecordTime()
        updateControlVisibility()
        requireView().findViewById<ImageView>(R.id.tvCameraRecord).isSelected = true
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).isSelected = true
        // startRecord may not actually begin recording, so the state is checked again after the
        // call and the user is told when it failed.
        if (!PlayerHolder.instance.isRecording()) {
            getHelper().showMessage(R.string.camera_record_fail)
        }
    }

    private fun formatTimestamp(timestamp: Long): String {
        // Format.format accepts the Long as epoch milliseconds. The output has month/day and
        // 24-hour time but no year, in the default locale and time zone.
        return SimpleDateFormat("MM/dd HH:mm:ss").format(timestamp)
    }

    private fun toggleBrightnessPopup(anchor: View) {
        // menuPopup must already be created; this call acts as a toggle, closing the popup if it
        // is open.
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
                // Measuring with UNSPECIFIED lets the content take its natural size before the
                // popup is shown.
                val specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                contentView.measure(specW, specH)
            }
            val popupWidth = location[0]
            val popupHeight = location[1]
            // Gravity 0 makes the x/y values absolute screen coordinates, so the popup opens at
            // the anchor's top-left corner.
            menuPopup?.showAtLocation(anchor, 0, popupWidth, popupHeight)
        }
    }

    private fun createPopupWindow(
        contentView: View,
        width: Int,
        height: Int,
        selectDevice: Boolean
    ): PopupWindow {
        val popup = PopupWindow(contentView, width, height)
        // Focusable together with a background drawable lets the popup close on an outside touch
        // or the back key.
        popup.setFocusable(true)
        popup.setBackgroundDrawable(android.graphics.drawable.BitmapDrawable())
        popup.setAnimationStyle(
            if (selectDevice) R.style.popSelectDeviceAnimation
            else R.style.popVideoSpeedAnimation
        )
        // The listener returns false so touches on the content still reach its child views.
        contentView.setOnTouchListener(NoOpTouchListener)
        return popup
    }

    // Leaves touches on the popup content unconsumed
    private object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private fun updateCameraUi() {
        // View changes are posted to the UI thread, so this may be called from player callbacks.
        runOnUiThread(object : Runnable {
            override fun run() {
                // With index 0 and auto-play off the camera is treated as closed, and the UI is
                // left unchanged.
                if (selectedIndex == 0 && !shouldAutoPlay) {
                    AppLogger.errorWithTag("PlayerFragment", "camera closed")
                    return
                }
                requireView().findViewById<LinearLayout>(R.id.llSeekTip)
                    .setVisibility(View.GONE)
                if (cloudWidget != null) {
                    cloudWidget!!.setMessage(getString(R.string.camera_buffing))
                }
                requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                    .setVisibility(View.GONE)

                // Index 1 is the cloud branch: cloud playback is stopped first. If there are no
                // camera devices or no cloudInfo, the no-service message replaces the player
                // widget.
                if (selectedIndex == 1) {
                    requireView().findViewById<LinearLayout>(R.id.llCloudConnectRetry)
                        .setVisibility(View.GONE)
                    stopCloudVideo()
                    if (deviceDataSource.getCameraDevices().isEmpty() || cloudInfo == null) {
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
                        cloudWidget?.hide()
                    } else {
                        if (cloudWidget != null) {
                            cloudWidget!!.show()
                        }
                        requireView().findViewById<FrameLayout>(R.id.flRetry)
                            .setVisibility(View.GONE)
                    }
                    requireView().findViewById<LinearLayout>(R.id.llScale).setVisibility(View.GONE)
                    requireView().findViewById<LinearLayout>(R.id.llScaleLand)
                        .setVisibility(View.GONE)
                } else {
                    if (cloudWidget != null) {
                        cloudWidget!!.show()
                    }
                    requireView().findViewById<FrameLayout>(R.id.flRetry)
                        .setVisibility(View.GONE)
                    // In the non-seekable case the scale and speed controls are shown. The
                    // timestamp appears only while previewing.
                    if (!isSeekable) {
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
                    // This can turn the scale bars on even when the block above left them hidden.
                    // It needs a matching module region and notifications to be enabled.
                    if (CloudManager.getModuleConfig()
                            .getRegion() == CloudConstants.getRegion() && userDataSource.isNotificationEnabled
                    ) {
                        requireView().findViewById<LinearLayout>(R.id.llScale)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.llScaleLand)
                            .setVisibility(View.VISIBLE)
                    }
                }
                // Every path past the early return ends with the controls disabled.
                applyControlsEnabled(false)
            }
        })
    }
}
