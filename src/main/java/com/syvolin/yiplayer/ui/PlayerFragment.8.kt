package com.syvolin.yiplayer.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {
    lateinit var deviceDataSource: DeviceManager
    private lateinit var playerViewModel: PlayViewModel
    private lateinit var ptzControlFragment: PTZControlFragment
    private var deviceUid: String? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var isShared = false
    private var forceLightSwitch = false
    private var cameraIcon: ImageView? = null
    private var dateText: TextView? = null
    private var connectErrorText: TextView? = null
    private var cloudRetryView: TextView? = null
    private var lastTimeoutMs = -1L
    private var autoPlay = true
    private var autoPlay2 = true
    private var selectedIndex = -1

    private val dismissRunnable = Runnable {
        hideControls2()
    }

    /**
     * Each call compares the new position with the previous one, so the arrow icons show whether
     * the seek moved earlier or later. For example, 8000 after 10000 swaps the icons one way and
     * 12000 swaps them the other way. An equal value leaves them as they are.
     */
    private fun updateSeekTip(ms: Long) {
        // -1 means there is no previous position, so the first call after a reset only records the
        // value and shows nothing.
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
        // This runs after the block above, so when ms is -1 the tip is always hidden, even if the
        // block had just made it visible.
        if (ms == -1L) {
            requireView().findViewById<LinearLayout>(R.id.llSeekTip).visibility = View.GONE
            updateConnectView()
        }
        // Storing -1 here re-arms the first-call behaviour for the next seek.
        lastTimeoutMs = ms
    }

    /**
     * dismissRunnable calls this method, so the pending callback is removed first to keep it from
     * hiding the controls a second time.
     */
    private fun hideControls2() {
        autoPlay2 = false
        handler.removeCallbacks(dismissRunnable)
        // With no activity nothing in this block runs, but autoPlay2 and the cancelled callback
        // have already changed.
        activity?.runOnUiThread {
            requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).reset()
            applyControlsEnabled(this, false)
            playerViewModel?.pause()
            resetPlayerState(this)
            setControlsHidden(this, true)
            requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.GONE
            if (isPaused(this)) requireView().findViewById<View>(R.id.bottomMaskView)?.visibility = View.VISIBLE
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
            updateTabs(false)
        }
    }

    private fun refreshDeviceName() {
        // Throws if deviceUid is null. If the device is not found, the old labels stay.
        deviceInfo2 = deviceDataSource.findDevice(deviceUid!!)
        val device = deviceInfo2 ?: return

        requireView().findViewById<TextView>(R.id.tvDeviceName).text = device.ip
        requireView().findViewById<TextView>(R.id.tvCloudNameLand).text = device.ip

        if (device.hasSdCard) {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
        } else {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun showControls() {
        // Restarts the auto-hide countdown before the controls become visible.
        resetIdleTimer()
        autoPlay2 = true
        activity?.runOnUiThread {
            setControlsHidden(this, false)
            if (isAutoPlay(this)) {
                requireView().findViewById<TextView>(R.id.tvLive).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvLiveLand).visibility = View.VISIBLE
                resetPlaybackUi(this)
            } else {
                requireView().findViewById<TextView>(R.id.tvLive).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvLiveLand).visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.tvCameraName).visibility = View.VISIBLE
            // Speed and control rows appear only while playback is not paused. Otherwise they keep
            // their current visibility.
            if (!playbackPaused) {
                requireView().findViewById<LinearLayout>(R.id.llCameraSpeed).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.VISIBLE
            }
            view?.findViewById<View>(R.id.bottomMaskView)?.visibility = View.GONE
            // Both conditions must hold for the scale rows to appear. Nothing here hides them when
            // the conditions fail.
            if (CloudManager.moduleConfig.getMode() == CloudConstants.getSupportedMode() && userDataSource.isNotificationEnabled) {
                requireView().findViewById<LinearLayout>(R.id.llScale).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llScaleLand).visibility = View.VISIBLE
            }
            updateTabs(true)
        }
    }

    private fun refreshLightIcons() {
        val device = deviceInfo2 ?: return
        // Shared devices need forceLightSwitch, and other devices need the light-switch feature.
        // Either way a selection other than -1 is required, or nothing changes.
        if (isShared) {
            if (!forceLightSwitch || selectedIndex == -1) return
        } else if (!device.supportsFeature(DeviceFeature.lightSwitchSupport) || selectedIndex == -1) {
            return
        }
        // When autoPlay is false, the icons below are still updated but not made visible.
        if (autoPlay) {
            requireView().findViewById<ImageView>(R.id.ivLight).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivLightLand).visibility = View.VISIBLE
        }
        // Each state gives color_light to exactly one text: 0 to cloudRetryView, 1 to
        // connectErrorText, 2 to dateText. The other two texts get white. Any other index changes
        // nothing.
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

    private class TextViewHolder {
        var textView: TextView? = null
    }
}
