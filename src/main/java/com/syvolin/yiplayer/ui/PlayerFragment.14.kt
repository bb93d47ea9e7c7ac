package com.syvolin.yiplayer.ui

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.ScreenUtils
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import kotlinx.android.synthetic.main.fragment_player.*

class PlayerFragment : BaseUiFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView,
    OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {

    lateinit var deviceDataSource: DeviceManager
    private lateinit var playerViewModel: PlayViewModel
    private var deviceUid: String? = null
    private var bufferingView: LoadingOverlay? = null
    private var popupWindow: PopupWindow? = null
    private var textView: TextView? = null

    private var autoPlay = true
    private var autoPlay2 = true
    private var selectedIndex = -1
    // landscape layout
    private var cloudControlLandVisible = false
    private var cameraControlLandVisible = false
    // portrait layout
    private var cloudControlVisible = false
    private var cameraControlVisible = false

    // 1 为云播放，其他为相机
    private var playMode = 0
    private var deviceInfo2: DeviceInfo2? = null

    private val controlLayoutRunnable: Runnable

    // Stays null until a response is stored, and that case is handled as a camera that is on.
    private var deviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null

    // Toggles the control bar of the current mode and orientation with a slide animation,
    // then restarts the 5 second timer of controlLayoutRunnable.
    private fun updateControlVisibility() {

        // Any playMode other than 1 takes this camera branch, including the initial 0.
        if (playMode != 1) {
            // 如果是相机模式
            if (isLandscape()) {
                // In landscape a true flag takes the hiding branch, while in portrait a true flag
                // takes the showing branch. Keep this in mind before changing either flag's start
                // value.
                if (cameraControlLandVisible) {
                    // The bar slides 58 dp in landscape and 46 dp in portrait. The sign of the
                    // offset picks the direction.
                    animateSlide(llCameraControlLand, false, -ScreenUtils.dpToPx(58.0f, activity!!).toFloat())
                    llPowerLand.visibility = View.GONE
                    llCameraStatusLand.visibility = View.GONE
                    llCameraSpeedLand.visibility = View.GONE
                    tvCameraTimestampLand.visibility = View.GONE
                    cameraVideoSeekBarLand.visibility = View.GONE
                    if (PlayerHolder.instance.isRecording()) {
                        tvRecordTimeLand.visibility = View.VISIBLE
                    } else {
                        tvRecordTimeLand.visibility = View.GONE
                    }
                } else {
                    animateSlide(llCameraControlLand, false, ScreenUtils.dpToPx(58.0f, activity!!).toFloat())
                    llPowerLand.visibility =
                        if (autoPlay && deviceInfo2?.supportsFeature(DeviceFeature.batteryOnly) == true) View.VISIBLE else View.GONE
                    // With autoPlay the status row shows, and the seek bar and timestamp hide.
                    // Without autoPlay it is the reverse.
                    cameraVideoSeekBarLand.visibility = if (autoPlay) View.GONE else View.VISIBLE
                    llCameraStatusLand.visibility = if (autoPlay) View.VISIBLE else View.GONE
                    llCameraSpeedLand.visibility = View.VISIBLE
                    tvCameraTimestampLand.visibility = if (autoPlay) View.GONE else View.VISIBLE

                    // While recording, the record time takes the place of the speed control,
                    // overriding the VISIBLE set just above.
                    if (PlayerHolder.instance.isRecording()) {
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
                // Flipped after the branch ran, so the next call takes the other branch.
                cameraControlLandVisible = !cameraControlLandVisible
            } else {
                // 竖屏
                if (!autoPlay && !playerViewModel.isPreviewing()) {
                    // Returns before the timer reset, so in this state the pending
                    // controlLayoutRunnable is left as it is.
                    return
                }
                if (cameraControlVisible) {
                    animateSlide(llCameraControl, false, ScreenUtils.dpToPx(46.0f, activity!!).toFloat())
                    llPower.visibility =  if (autoPlay && deviceInfo2?.supportsFeature(DeviceFeature.batteryOnly) == true) View.VISIBLE else View.GONE
                    llCameraStatus.visibility = if (autoPlay) View.VISIBLE else View.GONE
                    llCameraSpeed.visibility = View.VISIBLE
                    // The timestamp shows only when autoPlay is false, autoPlay2 is true and the
                    // player is previewing. If any of these fails, it stays hidden.
                    tvCameraTimestamp.visibility = if (autoPlay || !autoPlay2 || !playerViewModel.isPreviewing()) View.GONE else View.VISIBLE

                    if (PlayerHolder.instance.isRecording()) {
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

                    // deviceInfo2 must be set before this runs in cloud mode, or the !! throws.
                    // Camera mode only reads it through a safe call.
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
        // Removing before posting keeps at most one pending run, so every toggle pushes the
        // deadline a full 5000 ms ahead.
        handler.removeCallbacks(controlLayoutRunnable)
        handler.postDelayed(controlLayoutRunnable, 5000)
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }

}
