/*
 * Shows a device alert as a dialog: a text line built from the WarnMode's subtype, device name and
 * time, plus, for device types 1 and 3, the matching alert clip downloaded and played in an
 * IjkVideoView with a seek bar. The WarnMode is read from the fragment arguments on each resume,
 * or fetched with a global request when the arguments hold none; refreshAlertView and
 * showWarnDetail then choose between an animated placeholder, a tip and the player. For clips,
 * queryAlertInfo looks up the AlertInfo whose time equals the alert's, downloadAlertVideo fetches
 * the file with up to five attempts, and showLocalVideo starts playback. Playback state is shared
 * through playPosition, totalLength and the handler-driven progressRunnable. Full screen is a
 * requested landscape orientation whose layout is applied when the configuration change arrives.
 */
package com.dorvania.yicamera.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.PlayerActivity
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.db.AlertDbManager
import com.dorvania.yicamera.db.AlertManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.alertsupport.VideoDownloadTask2
import com.dorvania.yicamera.util.DoCloseAlertUtil
import com.dorvania.yicamera.util.ImageLoader
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.util.TimeUtils
import com.dorvania.yicamera.view.RotateLoading
import com.dorvania.yicamera.view.media.IjkVideoView
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.ActivityHelper
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.log.AntsLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Dialog for one alert; the host activity must be a BaseActivity, because onCreateView and several
 * click handlers cast it directly. Close and disarm outcomes reach the host through
 * DeviceWarningListener.
 */
class DeviceWarningFragment : BaseLoadingDialogFragment(), View.OnClickListener {
    /**
     * Taken from the host activity in onCreateView; used to show the cannot-play dialog when the
     * player reports an error.
     */
    private var helper: ActivityHelper? = null
    /**
     * The alert shown. It is set from the arguments in refreshAlertView or by loadWarnMode.
     * Methods that read it with !! rely on one of those having run first.
     */
    private var warnMode: WarnMode? = null
    /**
     * True while landscape has been requested for the clip; the back key, the full-screen button
     * and onDismiss all return to portrait when it is set.
     */
    private var fullScreen = false
    private var mListener: DeviceWarningListener? = null
    /**
     * Server record matched to the alert by exact time. It holds the clip URL and local path;
     * while it is null the player is not set up.
     */
    private var alertInfo: AlertInfo? = null
    /**
     * Video size in pixels, captured on the first prepare and reused by both layout methods to
     * size the player.
     */
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    /**
     * Player height cached for portrait: for a 1920x1080 clip on a 1080-pixel-wide screen it
     * becomes 1080*1080/1920 = 607.
     */
    var scaledHeight: Int = 0
    // playback starts automatically only on the first prepare
    private var needInit: Boolean = true
    /**
     * Clip duration in milliseconds from the prepared player; the seek bar works in whole seconds
     * of it.
     */
    private var totalLength: Long = 0
    /**
     * Playback position in milliseconds. Completion sets it to totalLength, which tells
     * togglePlayback to rewind to 0 on the next play.
     */
    private var playPosition: Long = 0
    /**
     * WarnMode from the previous refresh, kept so that a different alert arriving through the
     * arguments drops the old alertInfo.
     */
    private var lastWarnMode: WarnMode? = null
    /**
     * Download attempts made so far; 0 means no download is running or pending, so a play click
     * may start a new query.
     */
    private var tryTime : Int = 0

    /**
     * Host callbacks. onClose(true) follows stopping alerts, onClose(false) the close icon, and
     * onDisarm the disarm button.
     */
    interface DeviceWarningListener {
        fun onClose(fromUser: Boolean)
        fun onDisarm()
    }

    fun setDeviceWarningListener(deviceWarningListener: DeviceWarningListener) {
        this.mListener = deviceWarningListener
    }

    /**
     * 退出并关掉设备告警
     */
    private fun stopAlertAndDismiss() {
        showLoading()
        DoCloseAlertUtil(lifecycle,
                object : DoCloseAlertUtil.ResultCallback {
                    override fun onResult(totalCount: Int, successCount: Int, failCount: Int) {
                        // A callback whose counts still fall short of the total is ignored; only a
                        // final one, such as 3 = 2 + 1, closes the dialog.
                        if (totalCount == successCount + failCount) {
                            dismissLoading()
                            mListener?.onClose(true)
                            dismissAllowingStateLoss()
                        }
                    }
                }).checkAlerts()
    }

    @SuppressLint("AutoDispose")
    private fun loadWarnMode() {
        Observable.create<WarnMode> { emitter ->
            HttpClientFactory.getClient(false).getGlobalWarnMode(object : Callback2<WarnMode>() {
                override fun onSuccess(code: Int, result: WarnMode) {
                    emitter.onNext(result)
                }

                override fun onFailure(code: Int, bundle: Bundle?) {
                    // The failure code and bundle are dropped; the observer only learns that the
                    // request failed.
                    emitter.onError(RuntimeException())
                }
            })
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<WarnMode>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                    }

                    override fun onNext(mode: WarnMode) {
                        this@DeviceWarningFragment.warnMode = mode
                        // The view may already be gone when the response arrives, so the detail is
                        // drawn only while the layout still exists.
                        if (warnMode != null && view?.findViewById<ImageView>(R.id.ivAlertGif) != null) {
                            showWarnDetail()
                        }
                    }

                })

    }

    /**
     * Runs on every prepare. Duration and seek bar range are refreshed each time, but auto-start
     * and player sizing happen only once, guarded by needInit.
     */
    private val preparedListener = object : IMediaPlayer.OnPreparedListener {
        override fun onPrepared(iMediaPlayer: IMediaPlayer?) {
            AntsLog.d(TAG, "videoWidth = ${iMediaPlayer?.videoWidth}")
            AntsLog.d(TAG, "videoHeight = ${iMediaPlayer?.videoHeight}")
            totalLength = iMediaPlayer?.duration ?: 0
            // The seek bar counts seconds: a 15,400 ms clip gives max 15.
            view?.findViewById<SeekBar>(R.id.videoSeekBar)?.max = (totalLength / 1000).toInt()
            view?.findViewById<TextView>(R.id.videoTotalTime)?.text = formatTime(totalLength / 1000)
            if (needInit) {
                needInit = false
                view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_pause)
                videoWidth = iMediaPlayer?.videoWidth ?: 0
                videoHeight = iMediaPlayer?.videoHeight ?: 0
                if (videoWidth > 0 && videoHeight > 0) {
                    if (fullScreen) {
                        // In full screen the player width is ScreenUtils.screenHeight, so the
                        // height scales from it: 1920*1080/1920 = 1080 for a 1920x1080 clip.
                        val scaledHeight = ScreenUtils.screenHeight * videoHeight / videoWidth
                        AntsLog.d(TAG, "videoWidth = $videoWidth")
                        AntsLog.d(TAG, "videoHeight = $scaledHeight")
                        (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenHeight, scaledHeight)
                    } else {
                        // Stores the portrait height in the field so that setNormalLayout can
                        // reuse it after returning from full screen.
                        this@DeviceWarningFragment.scaledHeight = ScreenUtils.screenWidth * videoHeight / videoWidth
                        AntsLog.d(TAG, "videoWidth = $videoWidth")
                        AntsLog.d(TAG, "videoHeight = $videoHeight")
                        (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenWidth, scaledHeight)
                    }
                }
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.start()
            }
        }
    }

    /**
     * Returning true marks the error as handled by this listener after the cannot-play dialog is
     * shown.
     */
    private val errorListener = object : IMediaPlayer.OnErrorListener {
        override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            helper?.showMessageDialog(R.string.timelapse_hint_cannotPlay, EmptyDialogListener())
            return true
        }

    }

    private val completionListener = object : IMediaPlayer.OnCompletionListener {
        // Stops the progress ticks and pins the position and seek bar to the end, so that the next
        // play click rewinds.
        override fun onCompletion(iMediaPlayer: IMediaPlayer?) {
            view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_play)
            handler?.removeCallbacks(progressRunnable)
            if (totalLength > 0) {
                playPosition = totalLength
                view?.findViewById<SeekBar>(R.id.videoSeekBar)?.progress = (totalLength / 1000).toInt()
            }
            AntsLog.d(TAG, "video play completion mVideoTotalLength : $totalLength")
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress is in seconds, so the label follows the thumb, e.g. 75 shows "01:15".
            view?.findViewById<TextView>(R.id.videoPlayTime)?.text = formatTime(progress.toLong())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Stops progressRunnable while the user drags, so its updates do not move the thumb
            // under the finger.
            handler?.removeCallbacks(progressRunnable)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Converts the seek bar's seconds back to milliseconds, e.g. 12 becomes 12000, and
            // seeks there.
            playPosition = if (seekBar == null) 0 else (seekBar.progress * 1000).toLong()
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.seekTo(playPosition.toInt())
            if (view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.isPlaying!!) {
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.start()
                handler?.post(progressRunnable)
            }
        }

    }

    /**
     * Rebuilds the dialog content on each resume. It reads the WarnMode from the arguments, shows
     * its detail or a placeholder while loadWarnMode runs, and replays a clip that is already on
     * disk.
     */
    private fun refreshAlertView() {
        if (arguments != null && arguments!!.containsKey(WARN_MODE_KEY)) {
            warnMode = arguments!!.getSerializable(WARN_MODE_KEY) as WarnMode?
            if (lastWarnMode != null && lastWarnMode != warnMode) {
                alertInfo = null
            }
            lastWarnMode = warnMode
        }
        // Clears the detail text before it is rebuilt, so a stale message is not left showing.
        view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = " "
        if (warnMode != null) {
            showWarnDetail()
        } else {
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tvTip)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.ivAlertGif)?.visibility = View.VISIBLE
            if (view?.findViewById<ImageView>(R.id.ivAlertGif) != null) {
                ImageLoader.displayResource(activity, R.drawable.git_alert_detail, view?.findViewById<ImageView>(R.id.ivAlertGif))
            }
            loadWarnMode()
        }
        if (alertInfo != null) {
            // Only a file already downloaded is played here; fetching a missing file is left to
            // queryAlertInfo and downloadAlertVideo.
            val filePath = alertInfo!!.getVideoPath(activity)
            val file = File(filePath)
            if (file.exists()) {
                showLocalVideo()
            }
        }
    }

    /**
     * Drops every pending handler task, including downloads and progress ticks, so none of them
     * runs against this fragment after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)

        // The player and seek bar listeners are attached in showWarnDetail only when alertInfo is
        // set, so they are detached under the same condition.
        if(alertInfo != null){
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnCompletionListener(null)
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnErrorListener(null)
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnPreparedListener(null)
            view?.findViewById<SeekBar>(R.id.videoSeekBar)?.setOnSeekBarChangeListener(null)
        }

    }


    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            // Keeps the dialog 20 dp narrower than the screen, with the height following its
            // content.
            val width = ScreenUtils.screenWidth - ScreenUtils.dpToPx(20f)
            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvAlertNoonlight)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvAlertDisarm)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvAlertClose)?.setOnClickListener(this)
        this.view?.findViewById<TextView>(R.id.tvWatchLive)?.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.albumFullScreen)?.setOnClickListener(this)

        // The E911 button is shown only in the US region; its icon depends on whether E911 is
        // already in use.
        if (E911Manager.instance.isUsRegion) {
            this.view?.findViewById<TextView>(R.id.tvAlertNoonlight)?.visibility = View.VISIBLE

            if (E911Manager.instance.e911InUse) {
                this.view?.findViewById<TextView>(R.id.tvAlertNoonlight)?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_has_nooonlight, 0, 0)
            } else {
                this.view?.findViewById<TextView>(R.id.tvAlertNoonlight)?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_no_nooonlight, 0, 0)
            }

        } else {
            this.view?.findViewById<TextView>(R.id.tvAlertNoonlight)?.visibility = View.GONE
        }

        val dialog = dialog
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Handles back only on key release and consumes it. In full screen it returns to
                // portrait instead of closing; other keys and the key press itself are passed on.
                if (event != null && event.action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (fullScreen) {
                            view?.findViewById<ImageView>(R.id.albumFullScreen)?.setImageResource(R.drawable.album_video_fullscreen)
                            fullScreen = false
                            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        } else {
                            dismissAllowingStateLoss()
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Casts the host to BaseActivity to get its helper; any other host type throws here.
        helper = (activity as BaseActivity).helper
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            // A transparent window background lets the layout's own card shape show.
            window?.setBackgroundDrawableResource(R.color.transparent)
        }

        return inflater.inflate(R.layout.fragment_dialog_device_warning, container)
    }

    /**
     * Fills the detail text and picks the media area for the current WarnMode. Device types 1 and
     * 3 get the player once an alertInfo with a clip URL is known; otherwise they get the
     * placeholder and a query for that record. For other types, or an unknown uid, the name falls
     * back to "Device" and no clip is offered.
     */
    private fun showWarnDetail() {
        var deviceName = "Device"
        var deviceInfo = DeviceManager.getInstance().getDeviceByUid(warnMode!!.uid)
        if (deviceInfo != null) {
            deviceName = deviceInfo.nickName
            // Live view and clip playback are offered only for device types 1 (camera) or 3
            // (wireless camera).
            if (deviceInfo.getDeviceType() == 1
                    || deviceInfo.getDeviceType() == 3) {
                view?.findViewById<TextView>(R.id.tvWatchLive)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<TextView>(R.id.tvWatchLive)?.visibility = View.GONE
            }
            // The player branch is reached only after queryAlertInfo has found a record with a
            // URL, so it attaches the listeners and shows the loading spinner until the file is
            // ready.
            if ((deviceInfo.getDeviceType() == 1
                    || deviceInfo.getDeviceType() == 3)
                    && alertInfo != null && !TextUtils.isEmpty(alertInfo!!.videoUrl)) {
                view?.findViewById<ImageView>(R.id.ivAlertGif)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.tvTip)?.visibility = View.GONE
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.visibility = View.VISIBLE

                view?.findViewById<ImageView>(R.id.albumPlay)?.setOnClickListener(this)
                view?.findViewById<ImageView>(R.id.albumPlay2)?.setOnClickListener(this)
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnClickListener(this)
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnCompletionListener(completionListener)
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnErrorListener(errorListener)
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setOnPreparedListener(preparedListener)
                view?.findViewById<SeekBar>(R.id.videoSeekBar)?.setOnSeekBarChangeListener(seekBarListener)

                view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_play)
                view?.findViewById<ImageView>(R.id.albumPlay2)?.visibility = View.GONE
                view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.ivAlertGif)?.visibility = View.VISIBLE
                if (view?.findViewById<ImageView>(R.id.ivAlertGif) != null) {
                    ImageLoader.displayResource(activity, R.drawable.git_alert_detail, view?.findViewById<ImageView>(R.id.ivAlertGif))
                }
                if (deviceInfo.getDeviceType() == 1
                        || deviceInfo.getDeviceType() == 3) {
                    // queryAlertInfo calls back into this method only after finding a record with
                    // a URL, so the next pass takes the player branch and the query is not
                    // repeated.
                    queryAlertInfo()
                }
            }
        }

        // detail text by warning type code
        when (warnMode!!.subType) {
            1537 ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = getString(R.string.notification_y32_motion, deviceName, TimeUtils.formatDateTime(warnMode!!.time))
            1025 ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = getString(R.string.notification_n30_motion, deviceName, TimeUtils.formatDateTime(warnMode!!.time))
            513 ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = getString(R.string.notification_n20_opened, deviceName, TimeUtils.formatDateTime(warnMode!!.time))
            514 ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = getString(R.string.notification_n20_closed, deviceName, TimeUtils.formatDateTime(warnMode!!.time))
            769 ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = getString(R.string.notification_sensor_moved, deviceName, TimeUtils.formatDateTime(warnMode!!.time))
            else ->
                view?.findViewById<TextView>(R.id.tvAlertDetail)?.text = warnMode!!.subType.toString()
        }
    }

    /**
     * Shows the dialog under the class TAG.
     */
    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    /**
     * Routes through the transaction overload so that the pending transaction is executed at once.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        show(ft, tag)
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        val backStateId = super.show(transaction, tag)
        // Executing pending transactions makes the dialog and its view exist as soon as show
        // returns.
        fragmentManager?.executePendingTransactions()
        return backStateId
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivClose -> {
                // Pauses first, so the playback position and icons are settled before the dialog
                // closes.
                pausePlayback()
                dismissAllowingStateLoss()
                mListener?.onClose(false)
            }
            // Plays or pauses only when the clip file exists on disk. Otherwise it shows the
            // spinner and, unless a download is already retrying (tryTime above 0), starts a new
            // lookup.
            R.id.albumPlay, R.id.albumPlay2, R.id.ijkVideoView ->
                if (alertInfo != null && File(alertInfo!!.getVideoPath(activity)).exists()) {
                    val statisticMap = HashMap<String, String>()
                    statisticMap["action"] = "advanced_alarm_play_click"
                    StatisticHelper.reportEvent(context, "home_advanced_alarm_details_click", statisticMap)
                    togglePlayback()
                } else {
                    view?.findViewById<ImageView>(R.id.albumPlay2)!!.visibility = View.GONE
                    view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.VISIBLE
                    if (tryTime == 0) {
                        queryAlertInfo()
                    }
                }
            R.id.tvAlertDisarm -> {
                val statisticMap = HashMap<String, String>()
                statisticMap["action"] = "advanced_alarm_disarm_click"
                StatisticHelper.reportEvent(context, "home_advanced_alarm_details_click", statisticMap)
                pausePlayback()
                dismissAllowingStateLoss()
                mListener?.onDisarm()
            }
            R.id.tvAlertClose -> {
                val statisticMap = HashMap<String, String>()
                statisticMap["action"] = "advanced_alarm_play_stop_alarm_click"
                StatisticHelper.reportEvent(context, "home_advanced_alarm_details_click", statisticMap)
                pausePlayback()
                // Playback is paused at once, while dismissal waits for the alert-closing requests
                // to finish.
                stopAlertAndDismiss()
            }
            R.id.tvAlertNoonlight -> {
                val statisticMap = HashMap<String, String>()
                statisticMap["action"] = "advanced_alarm_e911_click"
                StatisticHelper.reportEvent(context, "home_advanced_alarm_details_click", statisticMap)
                (activity as BaseActivity).let {
                    E911Manager.instance.onE911Clicked(it, warnMode?.uid, null, 2)
                }
            }
            R.id.tvWatchLive -> {
                val statisticMap = HashMap<String, String>()
                statisticMap["action"] = "advanced_alarm_play_watch_live_click"
                StatisticHelper.reportEvent(context, "home_advanced_alarm_details_click", statisticMap)
                // Opens live view for the alert's device, with the pin-code prompt turned off
                // through the extra.
                val intent = Intent(activity, PlayerActivity::class.java)
                intent.putExtra("is_need_pin_code", false)
                intent.putExtra("uid", warnMode!!.uid)
                startActivity(intent)
            }
            R.id.albumFullScreen -> {
                // Only the orientation is requested here; the layout itself changes when
                // onConfigurationChanged delivers the new orientation.
                if (fullScreen) {
                    view?.findViewById<ImageView>(R.id.albumFullScreen)?.setImageResource(R.drawable.album_video_fullscreen)
                    fullScreen = false
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    view?.findViewById<ImageView>(R.id.albumFullScreen)?.setImageResource(R.drawable.album_video_fullscreen2)
                    fullScreen = true
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientation(newConfig)
    }

    /**
     * Landscape gets the full-screen layout and any other orientation the normal dialog layout.
     */
    private fun applyOrientation(newConfig: Configuration) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreenLayout()
        } else {
            setNormalLayout()
        }
    }

    /**
     * Takes whole seconds, which is what every caller passes. Hours appear only when nonzero: 3725
     * gives "01:02:05", and 65 gives "01:05".
     */
    private fun formatTime(millisecond: Long): String {
        val duration = millisecond
        val hour = duration / (60 * 60)
        val min = duration % (60 * 60) / 60
        val sec = duration % (60 * 60) % 60
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, min, sec)
        } else {
            return String.format("%02d:%02d", min, sec)
        }
    }

    /**
     * Turns the dialog into a full-screen player. It hides the close icon and title, stretches the
     * containers, pins the progress bar to the bottom, and sizes the player with
     * ScreenUtils.screenHeight as its width.
     */
    private fun setFullScreenLayout() {
        activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The window height is set to ScreenUtils.screenWidth, the same swap of the two screen
        // values used for the player below.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.screenWidth)
        view?.findViewById<ImageView>(R.id.ivClose)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tvTitle)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.cardView)?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        var layoutParams = (view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.layoutParams as RelativeLayout.LayoutParams)
        // The progress bar stops following the player and sits at the bottom edge over the video
        // instead.
        layoutParams.removeRule(RelativeLayout.BELOW)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        layoutParams = view?.findViewById<LinearLayout>(R.id.llVideoView)?.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.topMargin = ScreenUtils.dpToPx(0f)
        view?.findViewById<RelativeLayout>(R.id.flVideoView)!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        if (videoWidth > 0 && videoHeight > 0) {
            // Computed locally and not stored, so the cached portrait height in the field stays
            // intact.
            val scaledHeight = ScreenUtils.screenHeight * videoHeight / videoWidth
            AntsLog.d(TAG, "videoWidth = $videoWidth")
            AntsLog.d(TAG, "videoHeight = $scaledHeight")
            (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenHeight, scaledHeight)
        } else {
            (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenHeight, ScreenUtils.screenWidth)
        }
    }

    /**
     * Undoes setFullScreenLayout, restoring the narrow dialog, the title and close icon, the 60 dp
     * top margin and the progress bar below the player.
     */
    private fun setNormalLayout() {
        activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog?.window?.setLayout(ScreenUtils.screenWidth - ScreenUtils.dpToPx(20f), ViewGroup.LayoutParams.WRAP_CONTENT)
        view?.findViewById<ImageView>(R.id.ivClose)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvTitle)?.visibility = View.VISIBLE
        view?.findViewById<RelativeLayout>(R.id.cardView)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        var layoutParams = (view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.layoutParams as RelativeLayout.LayoutParams)
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.ijkVideoView)
        layoutParams = view?.findViewById<LinearLayout>(R.id.llVideoView)?.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.topMargin = ScreenUtils.dpToPx(60f)
        view?.findViewById<RelativeLayout>(R.id.flVideoView)!!.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        if (videoWidth > 0 && videoHeight > 0) {
            // Reuses the height from the first prepare; it is computed here only if it was never
            // set.
            if (scaledHeight == 0) {
                scaledHeight = ScreenUtils.screenWidth * videoHeight / videoWidth
            }
            AntsLog.d(TAG, "videoWidth = $videoWidth")
            AntsLog.d(TAG, "videoHeight = $videoHeight")
            (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenWidth, scaledHeight)
        } else {
            (view?.findViewById<IjkVideoView>(R.id.ijkVideoView))?.layoutParams = RelativeLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.dpToPx(188f))
        }
    }

    /**
     * A dialog closed while in full screen hands the activity back in portrait without the
     * fullscreen flag.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (fullScreen) {
            view?.findViewById<ImageView>(R.id.albumFullScreen)?.setImageResource(R.drawable.album_video_fullscreen)
            fullScreen = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Releases the player whenever the dialog stops; onResume rebuilds the content and sets the
     * clip path again if the file exists.
     */
    override fun onStop() {
        super.onStop()
        handler?.removeCallbacks(progressRunnable)
        view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        refreshAlertView()
        // A dialog resumed while the device is already in landscape gets the full-screen layout
        // straight away.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreenLayout()
        }
    }

    /**
     * Retry step for downloads, posted again 3 s after each failure until five attempts have been
     * made.
     */
    private val downloadRunnable = Runnable { downloadAlertVideo() }

    /**
     * Progress tick; updateProgress posts it again every 100 ms until removed.
     */
    private val progressRunnable = Runnable { updateProgress() }

    /**
     * Asks the server for alerts within 10 seconds on either side of the alert time and keeps the
     * one whose time matches exactly. A match that has a clip URL is then played, either from disk
     * or after a download.
     */
    private fun queryAlertInfo() {
        // WarnMode.time is in milliseconds and the query uses seconds: a time of 50,000 ms
        // searches from 40 to 60.
        val startTime = warnMode?.time!! / 1000 - 10
        val endTime = warnMode?.time!! / 1000 + 10
        AntsLog.d("AlertInfo", "-------queryAlertInfo ：  warnMode?.time = ${warnMode?.time}")
        HttpClientFactory.getClient(false).queryAlertsByPage(UserManager.getInstance().getUserInfo().getUserId(),
                startTime, endTime, 100, object : Callback2<List<AlertInfo>>() {
            override fun onSuccess(code: Int, result: List<AlertInfo>?) {
                AntsLog.d("AlertInfo", "-------getAlertList ：  successCode = $code")
                if (result != null) {
                    AntsLog.d("AlertInfo", "-------getAlertList ：  result?.size = ${result.size}")
                    // The first item with exactly the same millisecond time wins; if none match,
                    // alertInfo becomes null and the tip is shown.
                    alertInfo = result.find { item ->
                        AntsLog.d("AlertInfo", "-------getAlertList ：  warnMode?.time = ${warnMode?.time}")
                        AntsLog.d("AlertInfo", "-------getAlertList ：        it.mTime = ${item.time}")
                        item.time == warnMode?.time
                    }

                    val deviceInfo = DeviceManager.getInstance().getDeviceByUid(warnMode!!.uid)
                    if (deviceInfo != null && (deviceInfo.getDeviceType() == 3
                                    || deviceInfo.getDeviceType() == 1)) {
                        // No record, or a record without a clip, shows the no-video tip in place
                        // of both the placeholder and the player.
                        if (alertInfo == null || TextUtils.isEmpty(alertInfo!!.videoUrl)) {
                            view?.findViewById<ImageView>(R.id.ivAlertGif)?.visibility = View.GONE
                            view?.findViewById<TextView>(R.id.tvTip)?.visibility = View.VISIBLE
                            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.videoProgressLayout)?.visibility = View.GONE
                        } else {

                            showWarnDetail()

                            val filePath = alertInfo!!.getVideoPath(activity)
                            val file = File(filePath)
                            if (file.exists()) {
                                showLocalVideo()
                            } else {
                                handler?.post(downloadRunnable)
                            }
                        }
                    }

                }
            }

            override fun onFailure(code: Int, bundle: Bundle?) {
                AntsLog.d("AlertInfo", "-------getAlertList ：  errorCode = $code")
                // On failure the play overlay returns and the spinner stops, so the user can tap
                // to query again.
                view?.findViewById<ImageView>(R.id.albumPlay2)?.visibility = View.VISIBLE
                view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.GONE
            }
        })
    }

    /**
     * Pauses only while the clip is playing. It keeps the larger of the saved and current
     * positions, stops the progress ticks and shows the play icon.
     */
    private fun pausePlayback() {
        if (view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.isPlaying) {
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.pause()
            if (view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.getCurrentPosition() >= playPosition) {
                playPosition = view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.getCurrentPosition().toLong()
            }
            handler?.removeCallbacks(progressRunnable)
            view?.findViewById<ImageView>(R.id.albumPlay)!!.setImageResource(R.drawable.video_play)
        }
    }

    /**
     * Pause stores the position and shows the big play overlay. Play rewinds to 0 when the
     * position is at the end set by completion, then restarts progress ticks and hides the overlay
     * and spinner.
     */
    private fun togglePlayback() {
        if (view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.isPlaying) {
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.pause()
            if (view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.getCurrentPosition() >= playPosition) {
                playPosition = view?.findViewById<IjkVideoView>(R.id.ijkVideoView)!!.getCurrentPosition().toLong()
            }
            handler?.removeCallbacks(progressRunnable)
            view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_play)
            view?.findViewById<ImageView>(R.id.albumPlay2)?.visibility = View.VISIBLE
        } else {
            if (playPosition == totalLength) {
                playPosition = 0
                view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.seekTo(playPosition.toInt())
            }
            view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.start()
            handler?.post(progressRunnable)
            view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_pause)
            view?.findViewById<ImageView>(R.id.albumPlay2)!!.visibility = View.GONE
            view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.GONE
        }
    }

    /**
     * Mirrors the player position on the seek bar in whole seconds and reschedules itself,
     * stopping once the view is gone.
     */
    private fun updateProgress() {
        var ijkVideoView = view?.findViewById<IjkVideoView>(R.id.ijkVideoView)
        if (ijkVideoView != null) {

            val timePos = ijkVideoView.getCurrentPosition() / 1000

            handler?.postDelayed(progressRunnable, 100)

            view?.findViewById<SeekBar>(R.id.videoSeekBar)!!.progress = timePos
        }
    }

    /**
     * Runs one download attempt, counting it in tryTime, and does nothing while the fragment has
     * no activity.
     */
    private fun downloadAlertVideo() {
        if (activity != null) {
            tryTime++
            AlertManager.getInstance().downloadAlertVideo(activity as BaseActivity,
                    alertInfo,
                    object : VideoDownloadTask2.DownloadCallback {
                        override fun onSuccess(alertInfo: AlertInfo?, result: String?) {
                            // Marks the record with pushStatus 3 and saves it before the file is
                            // played on the UI thread.
                            alertInfo?.pushStatus = 3
                            AlertDbManager.getInstance().updateAlertInfo(alertInfo)
                            AntsLog.d("AlertInfo", "-------downloadAlertVideo ： downSucceed result = $result")
                            activity?.runOnUiThread(Runnable {
                                finishDownload()
                            })
                        }

                        override fun onFailure(alertInfo: AlertInfo?) {
                            AntsLog.d("AlertInfo", "----DeviceWarningFragment---downloadAlertVideo ： downFail")
                            AntsLog.d("AlertInfo", "----DeviceWarningFragment---downloadAlertVideo ： tryTime = $tryTime")
                            // tryTime reaches 5 after the fifth failed attempt. The attempts are
                            // then stopped, the counter is reset and the user sees a toast with
                            // the play overlay back.
                            if(tryTime >= 5){
                                handler?.removeCallbacksAndMessages(null)
                                tryTime = 0
                                view?.findViewById<ImageView>(R.id.albumPlay2)?.visibility = View.VISIBLE
                                view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.GONE
                                Toast.makeText(activity, R.string.cloud_videoDownloadFailed, Toast.LENGTH_SHORT).show()
                            }else{
                                handler?.postDelayed(downloadRunnable, 3000)
                            }
                        }
                    })
        }
    }

    /**
     * Shows the pause icon, points the player at the local file and starts it through
     * togglePlayback; the prepared listener then sizes the player on the first prepare.
     */
    private fun showLocalVideo() {
        view?.findViewById<ImageView>(R.id.albumPlay)?.setImageResource(R.drawable.video_pause)
        view?.findViewById<ImageView>(R.id.albumPlay2)?.visibility = View.GONE
        view?.findViewById<RotateLoading>(R.id.rlVideoLoading)?.visibility = View.GONE
        view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setLocalMode(true)
        view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.setVideoPath(alertInfo!!.getVideoPath(activity))
        view?.findViewById<IjkVideoView>(R.id.ijkVideoView)?.requestFocus()
        togglePlayback()
        handler?.post(progressRunnable)
    }

    /**
     * Clears pending retries and ticks, resets the attempt count so that later clicks may query
     * again, then plays the file.
     */
    private fun finishDownload() {
        handler?.removeCallbacksAndMessages(null)
        tryTime = 0
        showLocalVideo()
    }

    /**
     * No-op listener for the buttons of the cannot-play dialog.
     */
    class EmptyDialogListener : OnDialogButtonClickListener {
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
        }

        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
        }
    }

    companion object {
        private val  TAG = "DeviceWarningFragment"
        private val  WARN_MODE_KEY = "WARNMODE_INFO"
        /**
         * Returns the same string as WARN_MODE_KEY, the argument key that refreshAlertView reads
         * the WarnMode from.
         */
        val  tag: String
            get() = WARN_MODE_KEY
    }
}
