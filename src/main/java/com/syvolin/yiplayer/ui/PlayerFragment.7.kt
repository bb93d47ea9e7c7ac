package com.syvolin.yiplayer.ui

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.config.P2pResolutionJson
import com.dorvania.yicamera.view.PulsePopupWindow
import com.tutk.IOTC.AVIOCTRLDEFs
import com.xiaomi.fastvideo.PhotoView
import com.syvolin.base.EventCenter
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.UserDataSource
import com.syvolin.base.model.Marker
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.record.VideoRecorder
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener, CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {
    private var hasMotionSupport = false
    private var connectMode = 0
    private var currentSpeed = 0
    private var isCenterSpeakPopup = false
    private var deviceUid: String? = null
    private var isFullScreen = false

    private lateinit var playbackFragment: PlaybackFragment
    private lateinit var playerMessageFragment: PlayerMessageFragment
    private var leftTipView: TextView? = null

    private var dateText: TextView? = null
    private var cloudEnabled2 = false
    private var menuPopup: PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var resolutionPopup: PopupWindow? = null

    private var isRecording = false
    private var mSubscription: io.reactivex.disposables.b? = null
    private var recordStartTime = 0L
    lateinit var userDataSource: UserDataSource
    private var selectedIndex = 0
    private lateinit var playerViewModel: PlayViewModel
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var hasDeviceAlarm = false
    private var mP2pResolutionJson: P2pResolutionJson? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var uDeciceInfo: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null
    private lateinit var handler: Handler
    private lateinit var qualityNames: Array<String>

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private fun takeSnapshot() {
        try {
            val playerView = requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer)
            playerView.snap(object : PhotoView.PhotoSnapCallback {
                override fun onSnap(bitmap: Bitmap?) {
                    // A null bitmap ends the snapshot silently, with no message shown.
                    if (bitmap == null) return
                    ImageUtils.saveBitmapAsyncScaled(
                        bitmap,
                        false,
                        context,
                        getDevice(this@PlayerFragment)!!.supportsFeature(DeviceFeature.f720To1080Support),
                        object : ImageUtils.OnSaveListener {
                            override fun onSaved(filePath: String) {
                                // The Marker event is posted before savePlayback runs with the
                                // same saved path.
                                EventCenter.getInstance().post(Marker())
                                savePlayback(filePath)
                            }
                        }
                    )
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun startSpeaking() {
        if (playerViewModel.isPaused) return
        AntsLog.d("PlayerFragment", "start speaking")
        getHelper().setSpeakerOn(activity, true)
        playerViewModel.startSpeak()
        // The popup is built once with wrap-content size (-2, -2) and reused on later calls.
        if (resolutionPopup == null) {
            resolutionPopup = PulsePopupWindow(
                View.inflate(getActivity(), R.layout.widget_speak_popup, null),
                -2,
                -2
            )
        }
        if (isCenterSpeakPopup) {
            // 17 is Gravity.CENTER, so the popup is centred on the window with no offset.
            resolutionPopup?.showAtLocation(
                requireView().findViewById<RelativeLayout>(R.id.rlVideoView),
                17,
                0,
                0
            )
        } else {
            val location = IntArray(2)
            requireView().findViewById<RelativeLayout>(R.id.rlVideoView).getLocationOnScreen(location)
            // The popup is shifted 50 dp left and up from the centre of rlVideoView. With a 1080
            // px wide view and 50 dp = 150 px, x = 540 - 150 = 390. Only y adds the view's
            // on-screen top; x does not add the view's left edge.
            val x = requireView().findViewById<RelativeLayout>(R.id.rlVideoView).width / 2 - ScreenUtils.dpToPxInt(
                50.0f,
                activity!!
            )
            val y = location[1] + requireView().findViewById<RelativeLayout>(R.id.rlVideoView).height / 2 - ScreenUtils.dpToPxInt(
                50.0f,
                activity!!
            )
            resolutionPopup?.showAtLocation(
                requireView().findViewById<RelativeLayout>(R.id.rlVideoView),
                Gravity.NO_GRAVITY,
                x,
                y
            )
        }
        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).isSelected = true
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).isSelected = true
    }

    private fun isCloudExpiringSoon(): Boolean {
        val bean: NearlysevendayBean? =
            CloudManager.getInstance().sevenDayBean
        val remainingTime = if (bean != null) {
            bean.endTime - System.currentTimeMillis()
        } else {
            0L
        }
        // Whole days left, rounded up: 36 hours remaining gives 1.5, stored as 2. With no bean, or
        // an end time already past, the value is 0 or below, so the check below passes whenever
        // notifications are enabled.
        connectMode = Math.ceil((remainingTime * 1.0 / (24 * 60 * 60 * 1000)).toDouble()).toInt()
        return userDataSource.isNotificationEnabled && connectMode <= 7
    }

    private fun stopRecording(success: Boolean) {
        // Returns early when no recording is running, so repeated calls do not touch the UI or
        // discard a file twice.
        if (!VideoRecorder.getInstance().isRecording()) return
        playerViewModel.setLooping(success)
        VideoRecorder.getInstance().stopRecord()
        requireView().findViewById<ImageView>(R.id.tvCameraRecord).isSelected = false
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).isSelected = false
        requireView().findViewById<TextView>(R.id.tvRecordTime).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRecordTimeLand).visibility = View.GONE
        // The cloud seek bar is re-enabled on every stop path, successful or not.
        setCloudSeekBarEnabled(true)
        if (success) {
            // Recordings shorter than 2000 ms are discarded rather than saved. Stopping 1500 ms
            // after the start shows the too-short message.
            if (System.currentTimeMillis() - recordStartTime >= 2000L) {
                // An empty file path after a long enough recording is reported through the handler
                // as message 10002 instead of being saved.
                if (!TextUtils.isEmpty(VideoRecorder.getInstance().getRecordFilePath())) {
                    VideoRecorder.getInstance().saveToAlbum()
                    showAlbumTempTip(true, getString(R.string.camera_playback_saved), true)
                } else {
                    handler.sendMessage(handler.obtainMessage(10002, R.string.camera_record_fail))
                }
            } else {
                VideoRecorder.getInstance().discardRecord()
                getHelper().showMessage(R.string.camera_record_too_short)
            }
        } else {
            VideoRecorder.getInstance().discardRecord()
            getHelper().showMessage(R.string.camera_record_fail)
        }
    }

    private fun stopSpeaking() {
        if (!playerViewModel.isPaused) return
        AntsLog.d("PlayerFragment", "stop speaking")
        resolutionPopup?.dismiss()
        playerViewModel.stopSpeak()
        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).isSelected = false
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).isSelected = false
    }

    private fun isTimelapseAvailable(): Boolean {
        // Every link in the chain to deviceInfo must be non-null, the device must have
        // timelapseSupport, and v1_lapse_left_time must be non-zero. Any other case returns false.
        if ((deviceInfo2 == null) ||
            !deviceInfo2!!.supportsFeature(DeviceFeature.timelapseSupport) ||
            (playerViewModel.combinedPlayer.p2pPlayer?.camera == null) ||
            (playerViewModel.combinedPlayer.p2pPlayer.camera?.cameraInfo == null) ||
            (playerViewModel.combinedPlayer.p2pPlayer.camera.cameraInfo.deviceInfo == null) ||
            (playerViewModel.combinedPlayer.p2pPlayer.camera.cameraInfo.deviceInfo.v1_lapse_left_time == 0)
        ) {
            return false
        }
        return true
    }

    private fun loadP2pResolution() {
        // Peak periods and rates are read from the stored P2P_RESOLUTION_JSON string each time
        // this runs.
        val resolutionJson = PreferenceManager.getInstance().getString("P2P_RESOLUTION_JSON")
        mP2pResolutionJson = P2pResolutionJson(resolutionJson)
        AntsLog.d("PlayerFragment", "p2pResolution peakRate=" + mP2pResolutionJson?.peakRate + " normalRate=" + mP2pResolutionJson?.normalRate)
        // The current time is truncated to minutes, so a period ending at 18:30 still matches at
        // 18:30:59.
        val currentTime = SimpleDateFormat("HH:mm").format(Date())
        // Cleared before the scan so that a match from an earlier call does not linger once the
        // current time is outside every period.
        hasDeviceAlarm = false
        AntsLog.d("PlayerFragment", "p2pResolution currTime=$currentTime  mP2pResolutionJson.peakPeriods.size()=" + mP2pResolutionJson?.peakPeriods?.size)
        var num = 0
        val n = mP2pResolutionJson?.peakPeriods?.size!!
        while (num < n) {
            AntsLog.d("PlayerFragment", "p2pResolution StartTime=" + mP2pResolutionJson?.peakPeriods?.get(num)?.startTime + "" + " EndTime=" + mP2pResolutionJson?.peakPeriods?.get(num)?.endTime)
            try {
                val start = SimpleDateFormat("HH:mm").parse(mP2pResolutionJson?.peakPeriods?.get(num)?.startTime)
                val end = SimpleDateFormat("HH:mm").parse(mP2pResolutionJson?.peakPeriods?.get(num)?.endTime)
                val current = SimpleDateFormat("HH:mm").parse(currentTime)
                AntsLog.d("PlayerFragment", "current.getTime()=" + current.time + " start.getTime()=" + start.time + " end.getTime()=" + end.time)
                // Both ends are inclusive, and the first matching period stops the scan. Each
                // string is parsed as HH:mm on the same base date, so only the time of day is
                // compared.
                if (current.time >= start.time && current.time <= end.time) {
                    hasDeviceAlarm = true
                    break
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            num++
        }
    }

    private fun requestE911Help() {
        E911Manager.onE911Clicked(
            activity as BaseActivity,
            deviceUid,
            object  : E911Manager.AlertCallback {
                // On success the dialog has one button and can be cancelled.
                override fun onSuccess() {
                    val sDialog =
                        SimpleDialog.createDefault()
                    sDialog.setMessage(getString(R.string.e911_send_success))
                    sDialog.setTitleGravity(Gravity.NO_GRAVITY)
                    sDialog.setRightText(getString(R.string.ok))
                    sDialog.markSingleButton()
                    sDialog.setCancelableFlag(true)
                    sDialog.show(fragmentManager)
                    (activity as BaseActivity?)!!.dismissLoading()
                }

                // On failure the dialog has two buttons and cannot be cancelled. Both callbacks
                // also dismiss the activity's loading indicator.
                override fun onFailure() {
                    val sDialog =
                        SimpleDialog.createDefault()
                    sDialog.setMessage(getString(R.string.e911_send_fail))
                    sDialog.setTitleGravity(Gravity.NO_GRAVITY)
                    sDialog.setRightText(getString(R.string.ok))
                    sDialog.setLeftText(getString(R.string.cancel))
                    sDialog.setCancelableFlag(false)
                    sDialog.show(fragmentManager)
                    (activity as BaseActivity?)!!.dismissLoading()
                }
            },
            2
        )
    }

    private fun unregisterScreenReceiver() {
        // The field is cleared after unregistering, so a second call does nothing and does not
        // unregister the receiver twice.
        if (screenReceiver != null) {
            activity?.unregisterReceiver(screenReceiver)
            screenReceiver = null
        }
    }

    /**
     * Static accessors that give outside code access to private state and methods. Several forward
     * to a member with a different name: refreshSpeakingUi calls showBorderTips,
     * applyPlaybackState calls showCloudError, resetControls calls updateCameraUi, showControls
     * calls updateControlVisibility, and formatTime calls formatTimestamp.
     */
    companion object {
        @JvmStatic
        fun deviceInfo(playerFragment: PlayerFragment): AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? {
            return playerFragment.uDeciceInfo
        }

        @JvmStatic
        fun setRecording(playerFragment: PlayerFragment, z: Boolean) {
            playerFragment.isRecording = z
        }

        @JvmStatic
        fun qualityNames(playerFragment: PlayerFragment): Array<String> {
            return playerFragment.qualityNames
        }

        @JvmStatic
        fun setSubscription(
            playerFragment: PlayerFragment,
            subscription: io.reactivex.disposables.b?
        ) {
            playerFragment.mSubscription = subscription
        }

        @JvmStatic
        fun formatTime(playerFragment: PlayerFragment, j: Long): String {
            return playerFragment.formatTimestamp(j)
        }

        @JvmStatic
        fun refreshSpeakingUi(playerFragment: PlayerFragment) {
            playerFragment.showBorderTips()
        }

        @JvmStatic
        fun getPlaybackFragment(playerFragment: PlayerFragment): PlaybackFragment {
            return playerFragment.playbackFragment
        }

        @JvmStatic
        fun applyPlaybackState(playerFragment: PlayerFragment, z: Boolean, i: Int) {
            playerFragment.showCloudError(z, i)
        }

        @JvmStatic
        fun getPlayerMessageFragment(playerFragment: PlayerFragment): PlayerMessageFragment {
            return playerFragment.playerMessageFragment
        }

        @JvmStatic
        fun resetControls(playerFragment: PlayerFragment) {
            playerFragment.updateCameraUi()
        }

        @JvmStatic
        fun getSelectedIndex(playerFragment: PlayerFragment): Int {
            return playerFragment.selectedIndex
        }

        @JvmStatic
        fun showControls(playerFragment: PlayerFragment) {
            playerFragment.updateControlVisibility()
        }
    }
}
