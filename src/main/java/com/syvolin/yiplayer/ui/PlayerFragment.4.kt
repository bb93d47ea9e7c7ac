package com.syvolin.yiplayer.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.bean.SimInfo
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.data.paging.LoadMoreListener
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView, LoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionCallback {

    private var currentTabId: Int = 0

    private var deviceInfo2: DeviceInfo2? = null

    private var listAdapter: SpeedAdapter? = null

    private var micPopup: PopupWindow? = null

    private var resolutionPopup: PopupWindow? = null

    private var ptzFragment: PTZControlFragment? = null

    private var deviceUid: String? = null

    private var playerViewModel: PlayViewModel? = null

    private var playMode: Int = 0

    lateinit var deviceInfo: DeviceBuilder

    private var lastTimestamp: Long = 0

    private var lastUpdateTime: Long = 0

    lateinit var deviceDataSource: DeviceManager

    private var isShared: Boolean = false

    private var fromCloud: Boolean = false

    private fun updateCloudSpeedView() {
        deviceUid?.let { uid ->
            deviceInfo2 = deviceDataSource.findDevice(uid)
            val orderInfo2 = deviceDataSource.getAlertSettings(uid)
            // Copied to a local because deviceInfo2 is a mutable property and cannot be smart-cast
            // after the null check.
            val dInfo = deviceInfo2
            if (dInfo != null && orderInfo2 != null) {
                // The portrait and landscape speed labels are always given the same visibility.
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
            val z = deviceInfo2
            // SIM info is only fetched for own devices that carry a SIM card
            if (z != null && !fromCloud && z.supportsFeature(DeviceFeature.simcardSupport) && !isShared) {
                PlayerHolder.getInstance().fetchSimInfo(z, object : Callback2<SimInfo> {
                    override fun onSuccess(t: SimInfo) {
                        setSimInfo(this@PlayerFragment, t)
                        // The SIM result is stored even when the fragment has been detached; only
                        // the follow-up call is skipped then.
                        if (isDetached) return
                        callT3(this@PlayerFragment)
                    }

                    // Failure is only logged; no view is changed.
                    override fun onError(code: Int, msg: String?) {
                        AppLogger.errorWithTag("PlayerFragment", "get sim info failed $code  $msg")
                    }
                })
            }
        } ?: run {
            requireView().findViewById<TextView>(R.id.tvCloudSpeed).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).visibility = View.GONE
        }
    }

    private fun animateSlide(v: View, isX: Boolean, value: Float) {
        // The view's animator is shared between animations, so the start delay is reset to avoid
        // inheriting one from an earlier animation.
        v.animate().setStartDelay(0).apply {
            // The value is an absolute translation target, not an offset from the current
            // position.
            if (isX) translationX(value)
            else translationY(value)
        }.setInterpolator(DecelerateInterpolator(3f)).setDuration(500).start()
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }

    companion object {
        @JvmStatic
        fun getTimeOffset(fragment: PlayerFragment): Long = fragment.lastTimestamp

        @JvmStatic
        fun setCurrentTabId(fragment: PlayerFragment, tabId: Int) {
            fragment.currentTabId = tabId
        }
    }
}
