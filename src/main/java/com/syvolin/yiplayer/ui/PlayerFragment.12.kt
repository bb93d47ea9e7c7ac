package com.syvolin.yiplayer.ui

import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.config.P2pResolutionJson
import com.dorvania.yicamera.view.VerticalSeekBar
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.ScreenUtils
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.camera.sdk.PanDirection
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import java.util.HashMap

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, BaseAdapter2.OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {
  private var fromCloud = false
  private var controlMode = 0
  private var currentIndex = 0
  private var pendingSeekPosition = 0
  private var videoContainerHeight = 0

  private var isShared: Boolean = false
  private var hasPanControl = false

  private var forceLightSwitch = false

  lateinit var deviceDataSource: DeviceManager
  lateinit var userDataSource: UserSettings
  private var isCenterSpeakPopup = false

  private class TextViewHolder {
    var textView: TextView? = null
  }

  private var playMode = 0
  private lateinit var playerViewModel: PlayViewModel
  private var screenReceiver: ScreenBroadcastReceiver? = null
  private var isPinVerified = false
  private var fastSpeedIndex = false
  private var resolutionPopup: PopupWindow? = null
  private var hasDeviceAlarm = false
  private var cameraHistoryProgress = 0L
  private var cameraDevice: P2pResolutionJson? = null
  private var cloudFlag = false
  private var cachedViews: HashMap<*, *>? = null
  private var pendingSeekTime = 0
  private var deviceInfo2: DeviceInfo2? = null
  private var autoPlay = true
  private var currentDeviceId = ""
  private var currentSpeed = 0

  private var lastTimestamp: Long = 0L

  private lateinit var mainHandler: Handler
  private var hideControlsTask: Runnable? = null

  private fun applyLandscapeLayout() {
    requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)
        .setProgress(lastTimestamp)
    requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setInitScale(1f)
    // Landscape goes fullscreen, and applyPortraitLayout clears the same flag.
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Copies the portrait zoom slider position so the zoom level carries over into landscape.
    requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).progress =
        requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).progress
    isCenterSpeakPopup = true
    // Height is the 16:9 height for the long side, clamped to the short side and centered. For
    // example, 2340x1080 gives 2340*9/16 = 1316, clamped to 1080 with top margin 0. A 1600x1200
    // screen gives 900 with top margin (1200-900)/2 = 150.
    val screenWidth = ScreenUtils.getScreenLongSide(activity!!)
    var height = screenWidth * 9 / 16

    // 获取屏幕的短边长度
    val screenShortSide = ScreenUtils.getScreenShortSide(activity!!)
    // 如果视频高度大于短边，则限制高度为短边
    if (height > screenShortSide) {
      height = screenShortSide
    }
    // 计算垂直偏移量以实现居中
    val topMargin = (screenShortSide - height) / 2
    val videoContainerLayoutParams =
        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
    videoContainerLayoutParams.topMargin = topMargin
    requireView().findViewById<FrameLayout>(R.id.flVideoContainer).layoutParams =
        videoContainerLayoutParams
    if (!fromCloud) requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).layOutLandscape()
    if (deviceInfo2 != null) {
      // This reads as controlpannelSupport || (isShared && hasPanControl).
      if (deviceInfo2!!.supportsFeature(DeviceFeature.controlpannelSupport) ||
          isShared && hasPanControl) {
        // The direction control is shown directly only when the config keys match, notifications
        // are enabled and autoPlay is on. Otherwise the panel button shows, and the control
        // follows the button's selected state.
        if (CloudModule.getModuleConfig().getConfigKey() ==
            CloudConstants.CloudConfigManager.getPanelConfigKey() &&
            userDataSource.isNotificationEnabled && autoPlay) {
          requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
          requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
              View.VISIBLE
        } else {
          if (autoPlay) {
            requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.VISIBLE
          } else {
            requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
          }
          if (requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).isSelected && autoPlay) {
            requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                View.VISIBLE
          } else {
            requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility =
                View.GONE
          }
        }
      } else {
        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
      }
    } else {
      requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).visibility = View.GONE
      requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).visibility = View.GONE
    }
    setPlayTabVisibility(View.GONE)
    if (playMode == 0) {
      requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.VISIBLE
      requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.VISIBLE
      requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.GONE
      requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).setMode(1)
      // In camera mode this replaces the lastTimestamp progress set at the start of the method.
      requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)
          .setProgress(cameraHistoryProgress)
      // With autoPlay on, the landscape history seek bar stays hidden even after its mode and
      // progress are set.
      if (autoPlay) {
        requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).visibility =
            View.GONE
      }
    } else {
      requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.VISIBLE
      requireView().findViewById<LinearLayout>(R.id.llCloudControlLand).visibility = View.VISIBLE
      requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.GONE
      requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.GONE
      requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand).setMode(1)
    }
  }

  private fun openAlarmAndSaveDevice() {
    val camera: AntsCamera = playerViewModel.getCombinedPlayer().antsCamera
    camera.commandHelper.doOpenOrCloseAlarm(true, null)
    // Shared devices keep playing. For other devices deviceInfo2 must be non-null here, or the !!
    // throws.
    if (!isShared) {
      PlayerHolder.getInstance().stopPlayback(deviceInfo2!!)
    }
  }

  private fun applyPortraitLayout() {
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    isCenterSpeakPopup = false
    // Multiplying before dividing keeps the integer math exact, since 300/375 alone would be 0. A
    // short side of 1080 gives 1080*300/375 = 864.
    videoContainerHeight = ScreenUtils.getScreenShortSide(context!!) * 300 / 375
    val videoContainerLayoutParams1 =
        requireView().findViewById<FrameLayout>(R.id.flVideoContainer).layoutParams
    videoContainerLayoutParams1.height = videoContainerHeight
    videoContainerLayoutParams1.width = FrameLayout.LayoutParams.MATCH_PARENT
    // Cloud playback hides the play tab in portrait as well as in landscape.
    if (!fromCloud) {
      requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).layOutPortrait()
      setPlayTabVisibility(View.VISIBLE)
    } else {
      setPlayTabVisibility(View.GONE)
    }
    if (playMode == 0) {
      requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.GONE
      requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.GONE
      requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.VISIBLE
      requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.VISIBLE
      requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.GONE
      requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.GONE
    } else {
      requireView().findViewById<FrameLayout>(R.id.flCloudControlLand).visibility = View.GONE
      requireView().findViewById<LinearLayout>(R.id.llCloudControlLand).visibility = View.GONE
      requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility = View.VISIBLE
      val findCloudInfo = findCloudInfo()
      // The cloud control row appears only if some camera has bound in-service cloud or recorded
      // video.
      if (findCloudInfo != null) {
        requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.VISIBLE
      } else {
        requireView().findViewById<LinearLayout>(R.id.llCloudControl).visibility = View.GONE
      }
      // The cloud setting icon is hidden when the user has no camera devices.
      if (deviceDataSource.getCameraDevices().isEmpty()) {
        requireView().findViewById<ImageView>(R.id.ivCloudSetting).visibility = View.GONE
      } else {
        requireView().findViewById<ImageView>(R.id.ivCloudSetting).visibility = View.VISIBLE
      }
      requireView().findViewById<FrameLayout>(R.id.flCameraControlLand).visibility = View.GONE
      requireView().findViewById<FrameLayout>(R.id.flCameraControl).visibility = View.GONE
    }
  }

  private fun findCloudInfo(): DeviceCloudInfo? {
    var findCloudInfo: DeviceCloudInfo? = null
    // The loop does not stop at the first match, so the last matching device wins. The result is
    // null when the list is empty or nothing matches, and a device with a null name throws.
    for (device in deviceDataSource.getCameraDevices()) {
      val deviceCloudInfo =
          com.syvolin.cloud.newCloud.download.CloudManager.getInstance2()
              .getDeviceCloudInfo(device.getName()!!)
      // && binds tighter than ||, so a device matches if it is in service and bound, or if it has
      // video.
      if (deviceCloudInfo != null &&
          (deviceCloudInfo.isInService() && deviceCloudInfo.hasBind() ||
              deviceCloudInfo.hasVideo()) ) {
        findCloudInfo = deviceCloudInfo
      }
    }
    return findCloudInfo
  }

  private fun showBorderTips() {
    // Tips are shown only while autoPlay is on.
    if (!autoPlay) {
      return
    }
    requireView().findViewById<TextView>(R.id.tvCameraBorderTips).visibility = View.VISIBLE
    // The tip hides itself 1500 ms after being shown.
    mainHandler.postDelayed({
      requireView().findViewById<TextView>(R.id.tvCameraBorderTips).visibility = View.GONE
    }, 1500)
  }

  /**
   * Maps 0..3 to left, right, up and down. Any other value is logged and returns 0.
   */
  private fun toPanDirectionCode(direction: Int): Int {
    when (direction) {
      0 -> return PanDirection.PTZ_DIRECTION_LEFT.directionCode
      1 -> return PanDirection.PTZ_DIRECTION_RIGHT.directionCode
      2 -> return PanDirection.PTZ_DIRECTION_UP.directionCode
      3 -> return PanDirection.PTZ_DIRECTION_DOWN.directionCode
      else -> AntsLog.e("PlayerFragment", "switch getDirectionCode default")
    }
    return 0
  }

  private val dismissRunnable = Runnable { }

  private fun resetIdleTimer() {
    playerViewModel.setPlaybackRangeLast12Hours()
    // Removing before posting leaves a single pending timeout, so each call restarts the full 60
    // seconds.
    handler.removeCallbacks(dismissRunnable)
    handler.postDelayed(dismissRunnable, 60000L)
  }

  private var panDirectionRunnable: Runnable? = null
}
