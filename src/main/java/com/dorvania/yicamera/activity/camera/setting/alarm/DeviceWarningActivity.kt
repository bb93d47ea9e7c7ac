/*
 * Shows a device warning screen with an optional video clip, a seek bar and buttons to leave or
 * delete the device's alerts over HTTP. Each resume rebuilds the player through initAndStart. The
 * prepared listener then reads the duration, sizes the view once and starts playback. After that,
 * progressUpdater polls the position every 100 ms into the seek bar, which counts whole seconds.
 * totalLength and playPosition hold milliseconds and are shared by the listeners and playOrPause,
 * so the play icon, the seek bar and the polling callback must be switched together.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.dorvania.yicamera.R
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.media.IjkVideoView
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.log.AntsLog
import kotlinx.android.synthetic.main.activity_device_warning.*

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Serves as the click listener for every button registered in onCreate and routes them in onClick.
 */
class DeviceWarningActivity : BaseActivity(), View.OnClickListener {
    /**
     * Milliseconds taken from the player's duration, while the seek bar's max and progress are in
     * seconds.
     */
    private var totalLength = 0L //视频总时间
    private var playPosition = 0L //当前播放位置
    /**
     * Cleared on the first prepare, so later prepares only refresh the length fields and neither
     * resize the view nor start playback.
     */
    private var autoStart = true
    private var deviceUid = ""

    /**
     * Reposts itself from updateProgress, so every pause path must remove it or polling continues.
     */
    private val progressUpdater = Runnable { updateProgress() }

    private val completionListener = object : IMediaPlayer.OnCompletionListener {
        override fun onCompletion(iMediaPlayer: IMediaPlayer?) {
            albumPlay.setImageResource(R.drawable.video_play)
            handler.removeCallbacks(progressUpdater)
            // Only a known duration moves the bar and position to the end; playOrPause later
            // compares playPosition with totalLength to detect this state.
            if (totalLength > 0) {
                playPosition = totalLength
                videoSeekBar.progress = (totalLength / 1000).toInt()
            }
            AntsLog.d(TAG, "video play completion mVideoTotalLength : $totalLength")
            ijkVideoView.stopPlayback()
            // Reloads the same path after stopping so another play can follow; because autoStart
            // is already false, a new prepare will not auto-start.
            ijkVideoView.setVideoPath(videoPath)
        }
    }

    private val errorListener = object : IMediaPlayer.OnErrorListener {
        override fun onError(iMediaPlayer: IMediaPlayer?, what: Int, extra: Int): Boolean {
            helper.showMessageDialog(R.string.timelapse_hint_cannotPlay, object : OnDialogButtonClickListener {
                override fun onDialogLeftBtnClick(simpleDialog: SimpleDialog) {}
                override fun onDialogRightBtnClick(simpleDialog: SimpleDialog) {
                    finish()
                }
            })
            // Returning true tells the player the error was handled by the dialog.
            return true
        }
    }

    private val preparedListener = object : IMediaPlayer.OnPreparedListener {
        override fun onPrepared(iMediaPlayer: IMediaPlayer?) {
            AntsLog.d(TAG, "videoWidth = " + iMediaPlayer?.videoWidth)
            AntsLog.d(TAG, "videoHeight = " + iMediaPlayer?.videoHeight)
            // A null player leaves the length at 0, so the seek bar max becomes 0.
            totalLength = iMediaPlayer?.duration ?: 0
            videoSeekBar.max = (totalLength / 1000).toInt()
            videoTotalTime.text = length2time(totalLength / 1000)

            if (autoStart) {
                autoStart = false
                albumPlay.setImageResource(R.drawable.video_pause)
                val videoWidth = iMediaPlayer?.videoWidth ?: 0
                val videoHeight = iMediaPlayer?.videoHeight ?: 0
                if (videoWidth > 0 && videoHeight > 0) {
                    //动态调整控件大小
                    val ijkVideoViewWidth = ScreenUtils.screenWidth
                    // The height is scaled to keep the aspect ratio, e.g. a 1080 px screen and a
                    // 1920x1080 clip give 1080 * 1080 / 1920 = 607 px.
                    val ijkVideoViewHeight = ijkVideoViewWidth * videoHeight / videoWidth
                    AntsLog.d(TAG, "videoWidth = $videoWidth")
                    AntsLog.d(TAG, "videoHeight = $ijkVideoViewHeight")
                    val lps: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ijkVideoViewWidth, ijkVideoViewHeight)
                    ijkVideoView.setLayoutParams(lps)
                }
                ijkVideoView.start()
            }
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress is in seconds, so the label tracks both user drags and updateProgress.
            videoPlayTime.text = length2time(progress.toLong())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            handler.removeCallbacks(progressUpdater)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Converts the bar's seconds back to milliseconds, e.g. progress 42 gives 42000.
            playPosition = if (seekBar == null) 0L else (seekBar.progress * 1000).toLong()
            ijkVideoView.seekTo(playPosition.toInt())
            if (ijkVideoView.isPlaying) {
                ijkVideoView.start()
                handler.post(progressUpdater)
            }
        }
    }


    private fun closeWarningAlert() {
        // On success the screen closes; on failure nothing happens and the user stays on it.
        HttpClientFactory.getClient(false).deleteAlerts(deviceUid, object : Callback2<Void?>() {
            override fun onSuccess(code: Int, result: Void?) {
                finish()
            }

            override fun onFailure(code: Int, error: Bundle?) {

            }
        })
    }

    private fun updateProgress() {
        // Integer division truncates, e.g. 2999 ms shows as second 2.
        val currentSeconds = ijkVideoView.currentPosition / 1000
        // The next run is scheduled before updating, so the chain stops only through
        // removeCallbacks.
        handler.postDelayed(progressUpdater, 100)
        videoSeekBar.progress = currentSeconds
    }

    private fun initAndStart() {
        // Releasing first means each resume starts from a fresh player instead of reusing the old
        // one.
        ijkVideoView.release(true)
        ijkVideoView.setVideoPath(videoPath)
        ijkVideoView.requestFocus()
        ijkVideoView.start()
        handler.post(progressUpdater)
    }

    private fun length2time(time: Long): String {
        val second = time % 60
        val minute = time / 60 % 60
        val hour = time / 60 / 60
        // The hour field appears only when needed, e.g. 3725 gives 01:02:05 and 125 gives 02:05.
        return if (hour > 0) String.format("%02d:%02d:%02d", hour, minute, second) else String.format("%02d:%02d", minute, second)
    }

    private fun playOrPause() {
        if (ijkVideoView.isPlaying) {
            ijkVideoView.pause()
            // The saved position only moves forward when pausing.
            if (ijkVideoView.currentPosition >= playPosition) playPosition = ijkVideoView.currentPosition.toLong()
            handler.removeCallbacks(progressUpdater)
            albumPlay.setImageResource(R.drawable.video_play)
        } else {
            // Resets playPosition to 0 when the completion listener left it at the end.
            if (playPosition == totalLength) playPosition = 0
            ijkVideoView.start()
            handler.post(progressUpdater)
            albumPlay.setImageResource(R.drawable.video_pause)
        }
    }

    companion object {
        private val TAG = "DeviceWarningActivity"
        val videoPath = ""
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnQuit -> finish()
            R.id.llCloseAlert -> closeWarningAlert()
            // Tapping the video surface acts the same as the play button.
            R.id.albumPlay, R.id.ijkVideoView -> playOrPause() //播放/暂停视频
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_warning)
        btnQuit.setOnClickListener(this)
        llCloseAlert.setOnClickListener(this)
        llConnectNoonlight.setOnClickListener(this)

        // With no path, the player and progress row stay hidden and no playback listeners are
        // attached.
        if (TextUtils.isEmpty(videoPath)) {
            ijkVideoView.visibility = View.GONE
            videoProgressLayout.visibility = View.GONE
        } else {
            ijkVideoView.visibility = View.VISIBLE
            videoProgressLayout.visibility = View.VISIBLE
            albumPlay.setOnClickListener(this)
            ijkVideoView.setOnClickListener(this)
            ijkVideoView.setOnCompletionListener(completionListener)
            ijkVideoView.setOnErrorListener(errorListener)
            ijkVideoView.setOnPreparedListener(preparedListener)
            videoSeekBar.setOnSeekBarChangeListener(seekBarListener)
            albumFullScreen.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ijkVideoView != null) {
            ijkVideoView.release(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops seek-bar polling while the screen is not in the foreground.
        handler.removeCallbacks(progressUpdater)

        if (ijkVideoView.isPlaying) {
            ijkVideoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds and restarts playback on every resume, including after onStop stopped it.
        initAndStart()
    }

    override fun onStop() {
        super.onStop()
        // Stops playback fully when hidden; onResume brings the player back through initAndStart.
        ijkVideoView.stopPlayback()
    }
}
