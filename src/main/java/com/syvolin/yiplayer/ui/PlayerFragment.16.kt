package com.syvolin.yiplayer.ui

import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.log.AppLogger
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.manager.ModuleCloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

// Player screen: shows live and cloud playback and updates its status views from player events.
class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {
    lateinit var deviceDataSource: DeviceManager

    lateinit var deviceInfo: DeviceBuilder

    private lateinit var playerViewModel: PlayViewModel

    private var playMode = 0

    private var selectedIndex = 0

    private var playerState = 0

    private var playState = 0

    private val maxRetryCount: Int

    private var alarmVideoLevel = 1

    private var cloudEnabled = false

    private var isCenterSpeakPopup = false

    private var cloudVisible = false

    private var cameraVisible = false

    private var pausedState = false

    private var isAutoPlay = false

    private var rotateAllowed = false

    private var controlsVisible = false

    private var shouldAutoPlay = false

    private var seekPending = false

    private var audioMuted = false

    private var resumeRecordLand = true

    private var deviceUid: String? = null

    private var menuItems: Array<String> = arrayOf()

    private var messageFragment: PlayerMessageFragment? = null

    private var ptzFragment: PTZControlFragment? = null

    private var videoPlayer: AntsVideoPlayer3? = null

    private var contentView: View? = null

    private var disposable: io.reactivex.disposables.b? = null

    private var resolutionPopup: PopupWindow? = null

    private var speedPopup: PopupWindow? = null

    private var menuPopup: PopupWindow? = null

    private var tipsPopup: PopupWindow? = null

    private var tvTitle: TextView? = null

    private var tvMessage: TextView? = null

    private var tvTips: TextView? = null

    private var ivIcon: ImageView? = null

    private lateinit var mainHandler: Handler

    private val menuItemClickListener: View.OnClickListener

    private val tipsClickListener: View.OnClickListener

    /**
     * Re-armed on each buffering update below 100 and cleared on other events, so it fires only
     * when buffering stalls.
     */
    private val reconnectTimeoutTask: Runnable

    /**
     * Posted 1000 ms after event 0, with any earlier post removed first.
     */
    private val dismissTask: Runnable

    private val playerEventListener: PlayerEventListener

    private lateinit var initialDelayTime: Runnable

    private class TextViewHolder {
        var textView: TextView? = null
    }

    // Handles player events on the UI thread and updates the playback, cloud and device status views.
    override fun onInfoChanged(what: Int, obj: Any?) {
        // Player events may arrive on any thread, so every view access in this handler must stay
        // inside this block.
        runOnUiThread {
            when (what) {
                0 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "receive video info changed islive model $isAutoPlay stream history $obj"
                    )

                    // This assumes obj is a Byte, and any other non-null type throws
                    // ClassCastException. device!! throws if device is null. The pause happens
                    // only outside auto-play mode and only when obj is zero.
                    if (!isAutoPlay && obj != null && (obj as Byte) == 0.toByte()) {
                        AppLogger.log("receive live data")
                        playerViewModel.pause()
                        if (playerViewModel.hasStorageCard(
                                device!!
                            )
                        ) showConnectErrorRes(R.string.cloud_noMoreVideo)
                    }
                    // Pending border-tip, reconnect and dismiss tasks are removed before
                    // dismissTask is reposted, so only one dismiss runs, 1000 ms after the latest
                    // event of this kind.
                    scaleLevel = 0
                    handler.removeCallbacks(borderTipsRunnable)
                    handler.removeCallbacks(reconnectTimeoutTask)
                    handler.removeCallbacks(dismissTask)
                    handler.postDelayed(dismissTask, 1000)
                    resetPlayerState()
                    applyControlsEnabled(true)
                    triggerRetry()

                }
                1 -> {
                    val progress = obj
                    handler.removeCallbacks(borderTipsRunnable)

                    // obj is Any?, so this equality holds only for an Int equal to 100. A Long or
                    // a String "100" falls through to the buffering branch.
                    if (progress == 100) {
                        handler.removeCallbacks(reconnectTimeoutTask)
                    } else {
                        // The timeout is cleared in both branches and re-armed only while
                        // playerState is 2 or less, so each progress update below 100 restarts the
                        // wait. Once playerState is above 2 the stream is reloaded instead of
                        // being re-armed.
                        handler.removeCallbacks(reconnectTimeoutTask)
                        if (playerState > 2) {
                            AppLogger.e("PlayerFragment", "reconnect time out $playerState")
                            scaleLevel = 0
                            playerViewModel.reloadStream()
                            if (selectedIndex == 0) {
                                // The error callback fires only for selectedIndex 0. The stream is
                                // reloaded for any index.
                                onPlayError("", -3003, -1000)
                            }

                        } else {
                            handler.postDelayed(reconnectTimeoutTask, hideDelayMillis.toLong())
                        }
                        // The shown text is the buffering string followed by the raw value, for
                        // example 40 gives "...40%".
                        cloudWidget?.setMessage(getString(R.string.camera_buffing) + progress + "%")
                        if (!rotateAllowed) {
                            // Conversion goes through toString(), so a null progress throws and
                            // any non-integer text throws NumberFormatException. At 25% or more
                            // the cloud flag and the resolution are applied again on every update
                            // while rotateAllowed is false. For example, 24 does nothing and 25 or
                            // 40 both apply them.
                            if (progress!!.toString().toInt() >= 25) {
                                setCloudFlag(true)

                                // The resolution is picked by the first match in this order: a
                                // stored port other than -1 for a VIP user with a matching cloud
                                // type, then a sleeping device, then an unlocked device whose
                                // session mode is Relay or TCP. If none match, the play mode is
                                // left as it is.
                                if (userDataSource.isOpenVip && device != null && (device!!.port != -1)
                                    && CloudManager.getModuleConfig().getCloudType() == CloudConstants.CloudConfigManager.getCloudType()
                                ) {
                                    AntsLog.e(
                                        "PlayerFragment",
                                        " use choosed resolution " + device?.port
                                    )
                                    // 如果有选择了分辨率
                                    setPlayMode(device!!.port)
                                    updateResolutionText(pageCount, false)
                                    switchResolution(pageCount, false)

                                } else if (device != null && device!!.isSleeping) {
                                    AntsLog.e(
                                        "PlayerFragment",
                                        " default hd"
                                    )
                                    setPlayMode(maxRetryCount)
                                    updateResolutionText(pageCount, false)
                                    switchResolution(pageCount, false)

                                } else {
                                    val cameraModeDes =
                                        playerViewModel.combinedPlayer.p2pPlayer.camera?.getSessionInfo()
                                    // modeDes is compared only against "Relay" and "TCP". A null
                                    // session info matches neither, and the mode stays unchanged.
                                    if (device != null && !device!!.isLocked
                                        && ("Relay" == cameraModeDes?.modeDes || "TCP" == (cameraModeDes?.modeDes
                                            ?: null))
                                    ) {
                                        setPlayMode(retryIntervalMillis)

                                        updateResolutionText(pageCount, false)
                                        switchResolution(pageCount, false)
                                    }
                                }
                            }
                        }
                    }
                }
                3 -> {
                    requireView().findViewById<TextView>(R.id.tvSpeed).text =
                        obj.toString()
                    requireView().findViewById<TextView>(R.id.tvSpeedLand).text =
                        obj.toString()
                }
                7 -> {
                    // The views are refreshed only when obj is an Int that differs from playState,
                    // and they are driven by the stored playState value.
                    if (obj is Int && obj != playState) {
                        updatePlayStateView(playState, false)
                        applyDisplayMode(playState)
                    }
                }
                9 -> {
                    resetPlayerState()
                    setCloudControlsEnabled(false)
                    // With controls visible the failure is shown in the player area. Otherwise
                    // only a short message appears.
                    if (controlsVisible) applyPlaybackState(true, R.string.network_connectNetworkFailed) else {
                        helper.showMessage(R.string.cloud_playFailed)
                    }
                }
                10 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_TRACK_LAGGING:"
                    )
                }
                11 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_RENDERING_START:"
                    )
                    // Once rendering has started, the pending resumeTask is dropped so it cannot
                    // run afterwards.
                    handler.removeCallbacks(resumeTask)

                    resetPlayerState()
                    setCloudControlsEnabled(true)
                }
                12 -> {
                    AppLogger.d("PlayerFragment", "MEDIA_INFO_BUFFERING_START:")
                    // Only a Boolean true triggers the refresh. Null or false only logs.
                    if (obj == true) {
                        refreshControls()
                        setCloudControlsEnabled(false)
                    }
                }
                13 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_BUFFERING_END:"
                    )
                    setControlsVisible(false)
                    resetPlayerState()
                }
                14 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_NETWORK_BANDWIDTH: $obj"
                    )
                }
                15 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_BAD_INTERLEAVING:"
                    )
                }
                16 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_NOT_SEEKABLE:"
                    )
                }
                17 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_METADATA_UPDATE:"
                    )
                }
                18 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_UNSUPPORTED_SUBTITLE:"
                    )
                }
                19 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_SUBTITLE_TIMED_OUT:"
                    )
                }
                20 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_VIDEO_ROTATION_CHANGED: $obj"
                    )
                }
                21 -> {
                    AppLogger.d(
                        "PlayerFragment",
                        "MEDIA_INFO_AUDIO_RENDERING_START:"
                    )
                }
                22 -> {
                    showControls()
                }
                23 -> {
                    applyPlaybackState(true, R.string.network_connectNetworkFailed)

                }
                25 -> {
                    resetPlayerState()
                    // Playback is stopped before the no-more-video state is shown, so the finished
                    // stream does not keep rendering behind the message.
                    requireView().findViewById<CloudVideoView>(R.id.cloudView)
                        .stopPlayback()
                    applyPlaybackState( false, R.string.cloud_noMoreVideo)
                }
                // selectedIndex 1 takes the path logged as HLS progress, and every other index
                // takes the path logged as p2p progress.
                26 -> if (selectedIndex == 1) {
                    AppLogger.d(
                        "PlayerFragment",
                        " hls set progress " + obj
                    )
                    if (obj != null) {
                        // This cast requires a Long, and an Int progress throws ClassCastException
                        // here.
                        val label = formatTime((obj as Long).toLong())
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp)
                            .setVisibility(if (fullscreen) View.GONE else View.VISIBLE)
                        requireView().findViewById<TextView>( R.id.tvCloudTimestampLand)
                            .setVisibility(if (showCloudTimestampLand) View.VISIBLE else View.GONE)
                        requireView().findViewById<TextView>(R.id.tvCloudTimestamp)
                            .setText(label)
                        requireView().findViewById<TextView>( R.id.tvCloudTimestampLand)
                            .setText(label)
                        // Only the landscape seek bar follows this progress.
                        requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand)
                            .setProgress((obj as Number).toLong())
                    }
                } else {
                    AppLogger.d(
                        "PlayerFragment",
                        " p2p set progress $obj"
                    )
                    resetPlayerState()
                    scaleLevel = 0
                    handler.removeCallbacks(reconnectTimeoutTask)
                    handler.removeCallbacks(borderTipsRunnable)
                    // Timestamps are shown only when obj is non-null, auto-play is off,
                    // shouldAutoPlay is set and the view model is previewing. Every other case
                    // hides both labels.
                    if (obj != null && !isAutoPlay &&  shouldAutoPlay) {
                        if(playerViewModel.isPreviewing){
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp)
                                .setVisibility(if (playbackPaused )View.GONE else View.VISIBLE)
                            requireView().findViewById<TextView>( R.id.tvCameraTimestampLand)
                                .setVisibility(if (seeking) View.VISIBLE else View.GONE)
                            // obj must be a Long here, because an Int value throws
                            // ClassCastException at this cast.
                            val label = formatTime((obj as Long).toLong())
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp)
                                .text = label
                            requireView().findViewById<TextView>(R.id.tvCameraTimestampLand)
                                .text = label
                            setSeekTimestamp((obj as Number).toLong())
                        }else{
                            requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                        }

                    } else {
                        requireView().findViewById<TextView>(R.id.tvCameraTimestamp).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvCameraTimestampLand).visibility = View.GONE
                    }
                }
                29 -> {
                    // In auto-play (live) mode this event is ignored, as the log line records.
                    if (!isAutoPlay) {
                        if (selectedIndex == 1) {
                            applyPlaybackState(false, R.string.cloud_noMoreVideo)
                        } else {
                            // device!! throws if device is null. The message appears only when the
                            // device has a storage card.
                            if (playerViewModel.hasStorageCard(
                                    device!!
                                )
                            ) showConnectErrorRes(R.string.cloud_noMoreVideo)
                            handler.removeCallbacks(borderTipsRunnable)
                        }
                    } else {
                        AppLogger.d("PlayerFragment", "live stream, ignore no more")
                    }
                }
                30 -> {

                    AppLogger.d("PlayerFragment", "device cloud info ")
                    resetPlayerState()
                    // The branches are checked in order. With a current service, a null info, or
                    // one that is out of service or unbound, gives the associate reminder. Without
                    // a service, a null info skips the second branch, because hasBind() == true is
                    // false, and shows the no-upload message.
                    val transObj = obj as DeviceCloudInfo?
                    if(ModuleCloudManager.instance.currentService != null
                        && (transObj?.isInService != true || transObj?.hasBind() != true)) {
                        applyPlaybackState(false, R.string.cloud_associate_remind)
                    }else if(transObj?.isOpenCloud != true && (transObj?.hasBind() == true)){
                        applyPlaybackState(false, R.string.cloud_videoUpload_off)
                    }else{
                        applyPlaybackState(false, R.string.cloud_noVideo_Upload)
                    }
                }
                32 -> {
                    // obj must be a non-null Long, and null throws NullPointerException.
                    applySeekTime(obj as Long)
                }
                33 -> {
                    resetControls()
                }
                34 -> {
                    resetPlayerState()
                    // An available service gives the associate reminder. Otherwise the no-upload
                    // message is shown.
                    if(ModuleCloudManager.instance.availableService != null){
                        applyPlaybackState(false, R.string.cloud_associate_remind)
                    }else{
                        applyPlaybackState(false, R.string.cloud_noVideo_Upload)
                    }
                }
                35 -> {
                    resetPlayerState()
                    // The pincode overlay appears, and controls are disabled, only while
                    // seekPending is set. Otherwise the event just resets state.
                    if(seekPending){
                        requireView().findViewById<FrameLayout>(R.id.flPincode)
                            .setVisibility(View.VISIBLE)
                        applyControlsEnabled(false)
                    }
                }
                36 -> {
                    onDeviceInfoUpdated()
                }
                37 -> {
                    refreshControls()
                }
                38 -> {
                    // A non-empty list mutes audio and hands the events to the landscape seek bar.
                    // Null or empty unmutes it. The four cloud buttons below end up enabled
                    // exactly when events were present.
                    if (obj != null && obj is ArrayList<*> && !(obj as ArrayList<*>).isEmpty()) {
                        setAudioMuted(true)
                        requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand)
                            .setEvents(obj as MutableCollection<*>?)
                    } else {
                        setAudioMuted(false)
                    }
                    requireView().findViewById<TextView>(R.id.tvCloudMic)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>(R.id.tvCloudSnap)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>(R.id.tvCloudFullscreen)
                        .isEnabled = audioMuted
                    requireView().findViewById<TextView>( R.id.tvCloudSpeed)
                        .isEnabled = audioMuted
                }
                39 -> {
                    helper.showMessage(R.string.talk_mode_phone_mstar_aec_veriting)
                }
                40 -> {
                    helper.showMessage(R.string.talk_mode_phone_mstar_aec_verity_fail)
                }
                41 -> {
                    // obj must be an Int. Portrait and landscape get the same value, for example
                    // 80 sets the bars to 80 and the labels to "80%".
                    requireView().findViewById<ProgressBar>(R.id.powerProgress)
                        .setProgress(obj as Int)
                    requireView().findViewById<TextView>(R.id.tvPower)
                        .setText(
                            obj.toString() + "%"
                        )
                    requireView().findViewById<ProgressBar>(R.id.powerProgressLand)
                        .setProgress(obj as Int)
                    requireView().findViewById<TextView>(R.id.tvPowerLand)
                        .setText(
                            obj.toString() + "%"
                        )
                }
                42 -> {
                    // obj must be a non-null Boolean, and both charge icons follow it.
                    requireView().findViewById<ImageView>(R.id.ivCharge)
                        .setVisibility(if (obj as Boolean) View.VISIBLE else View.GONE)
                    requireView().findViewById<ImageView>( R.id.ivChargeLand)
                        .setVisibility(if (obj as Boolean) View.VISIBLE else View.GONE)
                }
                43 -> {
                    val ivSignal = requireView().findViewById<ImageView>( R.id.ivSignal)
                    // The value becomes the drawable level of both signal icons, so each icon's
                    // drawable must be present.
                    ivSignal.drawable.level = (obj as Int)
                    val ivLandSignal = requireView().findViewById<ImageView>( R.id.ivSignalLand)
                    ivLandSignal.drawable.level = (obj as Int)
                }
                else -> {
                }
            }
        }
    }

}
