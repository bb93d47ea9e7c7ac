package com.syvolin.yiplayer.ui

import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.common.listener.ProgressListener
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.StoragePermissionManager
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import java.util.Date

class PlayerFragment : BaseUiFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView,
    ProgressListener, CameraHistorySeekBar.OnDragListener,
    CameraHistorySeekBar.OnProgressChangeListener, DirectionCtrlView.OnDirectionListener {

    private var refreshHandler: Handler
    private val refreshTask: Runnable
    private val clearSeekTipTask: Runnable

    private var rotatePopup: PopupWindow? = null
    /**
     * 0 -> playList 播放列表 1 -> cloudPlayList 云列表
     */
    private var playMode = 0

    private var lastUpdateTime: Long = 0

    // Seeks closer to "now" than this are handled by the delayed refresh task
    private val maxSeekDistance: Long
    private var deviceUid: String? = null

    private var autoPlay = true

    private var deviceInfo2: DeviceInfo2? = null

    private var isShared: Boolean = false

    private var tutorialUrl = "http://cdn.example/publicfiles/homecam/gesture/CloudStorage_Tutorial_en_us.mp4"

    private lateinit var playerViewModel: PlayViewModel

    private var isDragging: Boolean = false

    private var screenReceiver: ScreenBroadcastReceiver? = null

    private var hasMotionSupport: Boolean = false

    private var currentIndex3: Int = 0

    private var bufferingView: LoadingOverlay? = null

    private var channelIndex: Int = 0

    private class ViewHolder {
        var textView: TextView? = null
    }

    /**
     * Shared devices get only the SD card tab. Otherwise each tab depends on isSuccess and on the
     * device features.
     */
    fun updateTabs(isSuccess: Boolean) {
        if (isShared) {
            requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbMessageTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbSdcardTab).visibility = View.VISIBLE
        } else {
            deviceInfo2?.let {
                // The device tab needs success and at least one of the control panel, cruise,
                // preset or motion track features. hasMotionSupport is only updated when the tab
                // is shown.
                if (!isSuccess || (
                            !it.supportsFeature(DeviceFeature.controlpannelSupport)
                                    && !it.supportsFeature(DeviceFeature.motionCruiseSuppport)
                                    && !it.supportsFeature(DeviceFeature.presetSupport)
                                    && !it.supportsFeature(DeviceFeature.motionTrackSupport)
                            )
                ) {
                    requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility =
                        View.GONE
                } else {
                    hasMotionSupport = it.supportsFeature(DeviceFeature.motionCruiseSuppport)
                            || it.supportsFeature(DeviceFeature.motionTrackSupport)
                    requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility =
                        View.VISIBLE
                }
            } ?: run {
                requireView().findViewById<RadioButton>(R.id.rbDeviceTab).visibility = View.GONE
            }

            if (isSuccess) {
                deviceInfo2?.let {
                    if (it.supportsFeature(DeviceFeature.timelapseSupport)) {
                        if (it.isOnline) {
                            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                                View.GONE
                        }
                    } else {
                        requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                            View.GONE
                    }
                } ?: run {
                    requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility =
                        View.GONE
                }
            } else {
                requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).visibility = View.GONE
            }

            deviceInfo2?.let {
                // The cloud tab needs both an expired device and isCloudAvailable().
                if (it.isExpired && isCloudAvailable()) {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
                }
            } ?: run {
                requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.GONE
            }
            // currentIndex3 holds a tab view id. On failure a selected device or timelapse tab has
            // just been hidden, so selection moves to the message tab. The cloud tab is re-clicked
            // to reload it.
            if (!isSuccess) {
                if (currentIndex3 == R.id.rbDeviceTab || currentIndex3 == R.id.rbTimelapsedTab) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
                }
                if (currentIndex3 == R.id.rbCloudTab) {
                    requireView().findViewById<RadioButton>(R.id.rbCloudTab).callOnClick()
                }
            } else {
                // On success the message or cloud tab is re-checked and clicked so its content
                // reloads.
                if (currentIndex3 == R.id.rbMessageTab || currentIndex3 == R.id.rbCloudTab) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(currentIndex3)
                    findView<RadioButton>(currentIndex3).callOnClick()
                }
            }
        }
    }

    override fun showFileList(eventList: MutableList<SeekBarEvent>?) {
        val seekBar = requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)
        seekBar.setEvents(eventList)
    }

    fun isCloudAvailable(): Boolean {
        // For shared devices only the storage card decides, and deviceInfo2 must be non-null. A
        // missing deviceInfo2 on an unshared device counts as available.
        if (isShared) return playerViewModel.hasStorageCard(deviceInfo2!!)
        deviceInfo2?.let {
            //设备支持储存卡
            if (playerViewModel.hasStorageCard(it) || it.supportsFeature(DeviceFeature.cloudSupport)) {
                if (it.isExpired) return true
                if (it.isOnline) return true
            }
        } ?: run {
            return true
        }
        return false
    }

    fun getListViewHeight(listView: ListView): Int {
        // No adapter gives a height of 0.
        val listAdapter = listView.adapter ?: return 0
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val listItem: View = listAdapter.getView(i, null, listView)
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        // With 3 rows of 40 px and a 2 px divider this gives 120 + 3 * 2 - 1 = 125.
        totalHeight += (listView.dividerHeight * listAdapter.count - 1)
        AppLogger.d("PlayerFragment", "listViewHeight = $totalHeight")
        return totalHeight
    }

    /**
     * Each msgCode maps to a message. An empty string means no error dialog, and the reconnect
     * codes show reconnect progress instead. Unlisted codes also map to empty.
     */
    override fun onError2(scope: String?, code: Int, msgCode: Int) {
        when (msgCode) {
            -1007 -> {
                // -1007 removes the file for deviceUid before reconnecting. deviceUid must be set
                // by then.
                PlayerHolder.cameraInterface.removeFile(deviceUid!!)
                showReconnectProgress()
                ""
            }
            -1006 -> {
                getString(R.string.camera_connect_max) + "($code)"
            }
            -1005 -> {
                showReconnectProgress()
                ""
            }
            -1003 -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            -1002 -> {
                showReconnectProgress()
                ""
            }
            -1001 -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            -1000 -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            -998 -> {
                getString(R.string.yiiot_error_code_3003) + "($code)"
            }
            else -> ""
        }.let {
            // Recording is stopped for every msgCode whenever the camera reports playing,
            // including codes that show no message.
            if (PlayerHolder.cameraInterface.isPlaying) stopRecording(true)
            if (it.isNotEmpty()) showConnectError(it)
        }
    }

    fun stopCloudVideo() {
        // cloudView is only played in cloud mode, so the other mode has nothing to stop.
        if (playMode == 1) {
            requireView().findViewById<CloudVideoView>(R.id.cloudView).stopPlayback()
        }
    }

    /**
     * 录像切片
     * @param pathName 录像切片路径
     */
    protected fun savePlayback(pathName: String?) {
        // Both activity and pathName must be non-null here.
        scanMediaFile(activity!!, pathName!!, false)
        StoragePermissionManager.getInstance()
            .checkStorage(pathName, false, object : StoragePermissionManager.GrantCallback {
                override fun onGranted(pathName: String?) {
                    TextUtils.isEmpty(pathName)
                    // The saved tip is skipped if the grant arrives after the fragment stops being
                    // resumed.
                    if (isResumed) {
                        showAlbumTempTip(true, getString(R.string.camera_playback_saved), false)
                    }
                }

            })
    }

    /**
     * Any progress report hides the buffering overlay.
     */
    override fun onProgress(times: Int) {
        bufferingView?.hide()
    }

    fun updateCruiseIcons(isCruise: Boolean) {
        // With autoPlay off or the fragment not attached, both status rows are hidden instead of
        // updating icons.
        if (!autoPlay || isDetached || !isAdded) {
            view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility = View.GONE
            return
        }
        // Only the cruise icon for the current orientation is shown. The other is always hidden.
        if (isLandscape()) {
            view?.findViewById<ImageView>(R.id.ivCruiseLand)?.visibility =
                if (isCruise) View.VISIBLE else View.GONE
            view?.findViewById<ImageView>(R.id.ivCruise)?.visibility = View.GONE
        } else {
            view?.findViewById<ImageView>(R.id.ivCruiseLand)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.ivCruise)?.visibility =
                if (isCruise) View.VISIBLE else View.GONE
        }
    }

    override fun onDragStateChanged(isDragging: Boolean) {
        AppLogger.d("PlayerFragment", "draging state changed $isDragging")
        // The dragging flag is kept only in playlist mode. Hardware decoding follows the drag
        // state in both modes.
        if (playMode == 0) {
            this.isDragging = isDragging
            playerViewModel.setHardwareDecode(isDragging)
        } else {
            playerViewModel.setHardwareDecode(isDragging)
        }
    }

    fun updateMotionTrackIcons(isTrack: Boolean) {
        if (!autoPlay || isDetached || !isAdded) {
            view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility = View.GONE
            return
        }
        // Motion track sets the rows and icons of both orientations together.
        view?.findViewById<LinearLayout>(R.id.llCameraStatusLand)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
        view?.findViewById<ImageView>(R.id.ivMotionTrackLand)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE

        view?.findViewById<LinearLayout>(R.id.llCameraStatus)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
        view?.findViewById<ImageView>(R.id.ivMotionTrack)?.visibility =
            if (isTrack) View.VISIBLE else View.GONE
    }

    /**
     * In playlist mode a seek within maxSeekDistance of now is only acted on when the record list
     * is non-empty. Any other seek snaps the bar back to the current time. Cloud mode passes every
     * seek straight to the view model.
     */
    override fun onSeekTo(targetSeekTime: Long) {
        if (playMode == 0) {
            // The pending tip-clear is cancelled and the tip hidden at once, so a stale clear
            // cannot fire after this seek.
            handler.removeCallbacks(clearSeekTipTask)
            val currentSeekTime = Date().time
            requireView().findViewById<LinearLayout>(R.id.llSeekTip).visibility = View.GONE
            if (currentSeekTime - targetSeekTime <= maxSeekDistance
                && playerViewModel.recordList != null && !playerViewModel.recordList!!.isEmpty()) {
                lastUpdateTime = targetSeekTime
                // Removing before posting means a burst of seeks runs the refresh task once, one
                // second after the last seek. For example, seeks at 0 ms and 600 ms refresh only
                // at 1600 ms.
                refreshHandler.removeCallbacks(refreshTask)
                refreshHandler.postDelayed(refreshTask, 1000)
            } else {
                val seekBar =
                    requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)
                seekBar.setProgress(currentSeekTime)
                // The bar is disabled and the rotate popup dismissed only when not previewing.
                // While previewing the bar stays usable after the snap.
                if (!playerViewModel.isPreviewing) {
                    requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).setEnabled(
                        false)
                    rotatePopup?.dismiss()
                }
            }
        } else playerViewModel.seekTo(targetSeekTime)
    }
}
