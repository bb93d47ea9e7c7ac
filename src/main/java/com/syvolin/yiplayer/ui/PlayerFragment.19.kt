package com.syvolin.yiplayer.ui

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.tutk.IOTC.AVFrame
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.DateUtils2
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel

/**
 * Player screen fragment. It implements the seek, direction and load-more listeners itself, so all
 * of these callbacks share the state fields below.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
    PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener, DirectionCtrlView.DirectionListener {
    private lateinit var deviceUid: String
    lateinit var deviceDataSource: DeviceManager
    private lateinit var playerViewModel: PlayViewModel
    private var lastFrame: AVFrame? = null

    private lateinit var uiHandler: Handler
    private var currentIndex = 0
    private var autoPlay = true
    private var xBorderReached = false
    private var yBorderReached = false
    private var isFullScreen = false
    private var hasMotionSupport = false
    private var cameraClosed = false
    private var cameraControlVisible = false
    private var cameraControlLandVisible = false
    private var cloudControlLandVisible = false
    private var albumTipPending = false
    private var panDirection = 0
    /**
     * -1 marks no recorded position, the same value onSeek treats as no seek position.
     */
    private var lastTimeoutMs: Long = -1

    /**
     * A value of 0 selects the camera-history branch in onSeek and the local album tip in
     * showAlbumTip.
     */
    private var playMode = 0
    private var cameraHistoryProgress: Long = 0
    private lateinit var clearSeekTipTask: Runnable
    private lateinit var panDirectionRunnable: Runnable

    private var speedPopup: PopupWindow? = null

    private var resolutionPopup: PopupWindow? = null

    private var rotatePopup: PopupWindow? = null

    private var micPopup: PopupWindow? = null

    private var menuPopup: PopupWindow? = null
    private var ptzFragment: PTZControlFragment? = null
    private lateinit var controlLayoutRunnable: Runnable
    fun updateTimelapseIcon(status: Int) {
        // If any of the four status views is missing, or the fragment is not attached, both icons
        // are hidden and nothing is animated.
        if (view?.findViewById<LinearLayout>(R.id.llCameraStatus) == null
            || view?.findViewById<LinearLayout>(R.id.llCameraStatusLand) == null
            || view?.findViewById<ImageView>(R.id.ivTimelapsingLand) == null
            || view?.findViewById<ImageView>(R.id.ivTimelapsing) == null
            || this.isDetached || !this.isAdded
        ) {
            view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility = View.GONE
            return
        }
        if (isLandscape()) {
            view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility =
                (if (status == 0) View.GONE else View.VISIBLE)
            // The cast throws if the drawable is not an AnimationDrawable, or if the view is gone.
            val animationDrawable =
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.drawable as AnimationDrawable

            // This overrides the visibility set just above. The icon shows and animates only when
            // status is non-zero and autoPlay is set.
            if (status != 0 && autoPlay) {
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.VISIBLE
                animationDrawable.start()
            } else {
                view?.findViewById<ImageView>(R.id.ivTimelapsingLand)?.visibility = View.GONE
                animationDrawable.stop()
            }
        } else {
            view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility =
                (if (status == 0) View.GONE else View.VISIBLE)
            val animationDrawable =
                view?.findViewById<ImageView>(R.id.ivTimelapsing)?.drawable as AnimationDrawable

            if (status != 0 && autoPlay) {
                view?.findViewById<ImageView>(R.id.ivTimelapsing)?.visibility = View.VISIBLE
                animationDrawable.start()
            } else {
                view?.findViewById<ImageView>(R.id.ivTimelapsing)!!.visibility = View.GONE
                animationDrawable.stop()
            }
        }
    }

    override fun renderFrame(avFrame: AVFrame?) {
        lastFrame = avFrame
        // lastFrame is kept before any check, so the latest frame is stored even when it carries
        // no pan state or motion is unsupported. A null frame throws here.
        if (avFrame!!.panState == null || !hasMotionSupport) {
            return
        }
        // Border hits are only reported while the camera is neither cruising nor tracking
        if (avFrame.panState.isCuriseState() || avFrame.panState.isMoveTrackState()) {
            return
        }
        // Each flag latches, so message 10006 is sent only once per entry into a border. The flag
        // clears only after a frame outside that border, which re-arms it.
        if (avFrame.panState.isXBorderState()) {
            if (!xBorderReached) {
                xBorderReached = true
                uiHandler.sendMessage(uiHandler.obtainMessage(10006))
            }
        } else {
            xBorderReached = false
        }
        if (avFrame.panState.isYBorderState()) {
            if (!yBorderReached) {
                yBorderReached = true
                uiHandler.sendMessage(uiHandler.obtainMessage(10006))
            }
        } else {
            yBorderReached = false
        }
    }


    fun showAlbumTip(bindType: Boolean, text: String, appCheck: Boolean) {
        // Each tip hides itself after 2000 ms. The runnable looks the view up again, so it does
        // nothing once the fragment view is gone.
        if (bindType) {
            if (isLandscape()) {
                // In landscape, playMode 0 uses the local album tip. Any other mode uses the cloud
                // tip with a different click listener.
                if (playMode == 0) {
                    view?.findViewById<TextView>(R.id.albumTempTipLand)?.text =
                        text
                    view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(
                        R.drawable.ic_tip_right
                    )
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.setOnClickListener(
                        OpenAlbumClickListener(appCheck)
                    )
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.postDelayed(object : Runnable {
                        override fun run() {
                            view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility =
                                View.GONE
                        }
                    }, 2000)
                } else {
                    view?.findViewById<TextView>(R.id.clopudAlbumTempTip)!!.text =
                        text
                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.visibility = View.VISIBLE

                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.setOnClickListener(
                        OpenAlbumFromMenuClickListener(appCheck)
                    )

                    view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.postDelayed(object : Runnable {
                        override fun run() {
                            view?.findViewById<LinearLayout>(R.id.llCloudAlbumTempTip)?.visibility =
                                View.GONE
                        }
                    }, 2000)
                }
            } else {
                view?.findViewById<TextView>(R.id.albumTempTip)?.text =
                    text
                view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(
                    R.drawable.ic_tip_right
                )
                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.VISIBLE

                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.setOnClickListener(
                    OpenAlbumFromTopClickListener(appCheck)
                )
                view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.postDelayed(object : Runnable {
                    override fun run() {
                        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility =
                            View.GONE
                    }
                }, 2000)
            }
        } else {
            // Only the portrait and landscape album tips are hidden. The cloud tip is left as it
            // is.
            view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llAlbumTempTipLand)?.visibility = View.GONE
        }
    }

    fun setPlayTabVisibility(visibility: Int) {
        view?.findViewById<RadioGroup>(R.id.rgPlayTab)?.visibility =
            visibility
    }

    override fun initViews2() {
        AntsLog.d("PlayerFragment", "-------------------- onTouchUp")
        view?.findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView)!!.setBackgroundResource(R.drawable.bg_playback_panel_nor)
        cameraClosed = false
        // The queued pan step is cancelled before the stop command is sent, so no pending step
        // runs after the stop is issued.
        uiHandler.removeCallbacks(panDirectionRunnable)
        val player = playerViewModel.getCombinedPlayer()
        val camera = player.p2pPlayer.antsCamera
        camera.commandHelper.stopPtzCtrl()
    }

    override fun onTouchDirection(direction: Int) {
        // Outside full screen, panning is refused while a timelapse is available. The right button
        // calls setRecording with true instead of moving.
        if (isTimelapseAvailable() && !this.isFullScreen) {
            helper
                .showSingleButtonDialog(
                    R.string.timelapse_hint_rotateDisable,
                    R.string.ok,
                    object : OnDialogButtonClickListener {
                        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                        }

                        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                            setRecording(this@PlayerFragment, true)
                        }
                    })
            return
        }

        AntsLog.d("PlayerFragment", "-------------------- onTouchDirection")
        view?.findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView)!!.setBackgroundResource(R.drawable.bg_playback_panel)
        cameraClosed = true
        panDirection = toPanDirectionCode(direction)
        // The mapped direction is stored first because panDirectionRunnable runs later on
        // uiHandler.
        uiHandler.post(panDirectionRunnable)
    }


    /**
     * Shows the panoramic capture progress.
     * @param urlAvailable when false, the "uploading" album tip is shown as well.
     * @param percentage progress in percent; the label is hidden when it is not positive.
     */
    fun showPanoramicTip(urlAvailable: Boolean, percentage: Int) {
        if (!this.isAdded || this.isDetached) {
            return
        }
        if (isLandscape()) {
            if (percentage > 0) {
                view?.findViewById<TextView>(R.id.tvPanoramicLand)?.text =
                    ("$percentage%")

                // The label is shown only while the URL is available. A positive percentage alone
                // is not enough. The other orientation's label is always hidden.
                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(if (urlAvailable) View.VISIBLE else View.GONE)

                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(View.GONE)
            } else {
                // Only the current orientation's label is hidden here. The other one keeps its
                // state.
                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(View.GONE)
            }
        } else {
            if (percentage > 0) {
                view?.findViewById<TextView>(R.id.tvPanoramic)?.text =
                    ("$percentage%")

                view?.findViewById<TextView>(R.id.tvPanoramicLand)
                    ?.setVisibility(View.GONE)

                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(if (urlAvailable) View.VISIBLE else View.GONE)
            } else {
                view?.findViewById<TextView>(R.id.tvPanoramic)
                    ?.setVisibility(View.GONE)
            }
        }

        if (urlAvailable) {
            return
        }
        // The uploading tip always uses the portrait views, whatever the orientation, and hides
        // after 2 s.
        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.setVisibility(View.VISIBLE)

        view?.findViewById<TextView>(R.id.albumTempTip)
            ?.setText(getString(R.string.camera_panorama_capture_uploading))

        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.setOnClickListener(TimelapseAlbumClickListener)

        view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
            ?.postDelayed(object : Runnable {
                override fun run() {
                    view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)
                        ?.setVisibility(View.GONE)
                }
            }, 2000)
    }

    fun setPanoramicPending(pending: Boolean) {
        this.cameraControlVisible = pending
    }

    fun setTimelapsePending(pending: Boolean) {
        this.cameraControlLandVisible = pending
    }

    fun setCloudTipPending(pending: Boolean) {
        this.cloudControlLandVisible = pending
    }

    fun setAlbumTipPending(pending: Boolean) {
        this.albumTipPending = pending
    }


    /**
     * A popup is dismissed only if it exists and is showing. The references are kept, so each
     * popup can be shown again.
     */
    fun dismissPopupWindows() {
        if (null != this.speedPopup && this.speedPopup!!.isShowing()) {
            this.speedPopup?.dismiss()
        }
        if (null != this.rotatePopup && this.rotatePopup!!.isShowing()) {
            this.rotatePopup?.dismiss()
        }
        if (null != this.micPopup && this.micPopup!!.isShowing()) {
            this.micPopup?.dismiss()
        }
        if (null != this.menuPopup && this.menuPopup!!.isShowing()) {
            this.menuPopup?.dismiss()
        }
    }

    override fun hideControls() {
        // Passing null detaches the seek bar's event listener. The !! throws if the landscape seek
        // bar is not in the layout.
        view?.findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)!!
            .setEvents(null)
    }


    override fun onSeek(progress: Long, fromUser: Boolean) {
        if (playMode == 0) {
            handler.removeCallbacks(clearSeekTipTask)
            // cameraHistoryProgress follows programmatic updates too. Only the tip and timer below
            // need a user move.
            cameraHistoryProgress = progress
            val dateText = DateUtils2
                .formatDateTime(progress)
            if (!fromUser) {
                return
            }

            // progress is stored here before the comparisons below run.
            lastTimeoutMs = progress
            // A progress of -1 shows no seek tip. Only the hide timer below is restarted.
            if (progress != -1L) {
                view?.findViewById<LinearLayout>(R.id.llSeekTip)!!.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tvSeek)!!.text = dateText

                if (lastTimeoutMs < progress) {
                    view?.findViewById<ImageView>(R.id.ivSeekLeft)!!.setImageResource(R.drawable.ic_hf_zuo_nor)
                } else if (lastTimeoutMs > progress) {
                    view?.findViewById<ImageView>(R.id.ivSeekRight)!!.setImageResource(R.drawable.ic_hf_you_nor)
                }
            }

            // Remove-then-post keeps a single pending hide. Each user seek pushes the hide back to
            // a full 5 s from the latest move.
            handler.removeCallbacks(controlLayoutRunnable)
            handler.postDelayed(controlLayoutRunnable, 5 * 1000L)
        } else {
            // Outside playMode 0, every progress update reaches the view model. The seek step is
            // only set for user moves.
            playerViewModel.setProgress(progress)
            if (fromUser) {
                handler.removeCallbacks(controlLayoutRunnable)
                handler.postDelayed(controlLayoutRunnable, 5 * 1000L)
                playerViewModel.setSeekStep(progress)
            }
        }
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }
}
