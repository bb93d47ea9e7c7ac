package com.syvolin.yiplayer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.disposables.Disposable
import tv.danmaku.ijk.media.player.IMediaPlayer

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {

	private var currentIndex = 0
	private var resolution = 0
	private var disposable: Disposable? = null
	var muted = false
	var fullscreen = false
	var seeking = false
	var playbackPaused = false
	private var albumTipPending = false
	lateinit var userDataSource: UserSettings
	lateinit var deviceBuilder: DeviceBuilder
	// 1 is cloud playback
	private var playMode = 0
	private lateinit var playerViewModel: PlayViewModel
	private var cameraControlVisible = false
	private var deviceUid: String? = null
	private var messageFragment: PlayerMessageFragment? = null
	private var ptzControlFragment: PTZControlFragment? = null
	private var speedPopup: PopupWindow? = null
	private var cloudControlLandVisible = false
	private var resolutionPopup: PopupWindow? = null
	private var morePopup: PopupWindow? = null
	private var deviceInfo2: DeviceInfo2? = null
	private var options = arrayOf<String>()
	private var mode = 1
	private var cameraControlLandVisible = true
	private val defaultResolution: Int
	private var cameraSpeedIndex: Int

	protected var handler: Handler?

	fun showConnectErrorRes(errRes: Int) {
        // Playback is paused on the calling thread, before the error layout is posted to the UI
        // thread.
        playerViewModel.pause()
        runOnUiThread {
            resetPlayerState()
            requireView().apply {
                // Unlike showConnectError, this hides the retry icon. It also hides the scale,
                // speed and timestamp controls in both orientations.
                findViewById<ImageView>(R.id.ivConnectRetry).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvConnectError).setText(errRes)
                findViewById<FrameLayout>(R.id.flRetry).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.llScale).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llScaleLand).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llCameraSpeed).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.llCameraSpeedLand).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvCameraTimestamp).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tvCameraTimestampLand).setVisibility(View.GONE)
            }
        }
    }

    fun showConnectError(error: String) {
        runOnUiThread {
            AntsLog.d("PlayerFragment", "fail to connect camera:$error")
            resetPlayerState()
            // requireView throws if the view has been destroyed by the time this runs on the UI
            // thread.
            requireView().findViewById<ImageView>(R.id.ivConnectRetry).setVisibility(
                View.VISIBLE
            )
            requireView().findViewById<TextView>(R.id.tvConnectError).text = error
            requireView().findViewById<FrameLayout>(R.id.flRetry).visibility = View.VISIBLE
        }
    }

	// Formats a size given in kilobytes with a K, M or G suffix.
	fun formatSize(size: Long): String {
		var size = size
		var unitIndex = 0
		val units = arrayOf("K", "M", "G")
		// Integer division truncates at each step, so 1536 gives "1M". The loop stops at the last
		// unit, so 5 * 1024^3 gives "5120G". Values under 1024, including zero and negatives, stay
		// in K.
		while (size / 1024 > 0 && unitIndex < units.size - 1) {
			size /= 1024
			unitIndex++
		}
		return "$size${units[unitIndex]}"
	}

	fun showAlbumTempTip(tip: String) {
		view?.findViewById<TextView>(R.id.albumTempTip)?.text = tip
		view?.findViewById<ImageView>(R.id.albumTempIcon)?.setImageResource(R.drawable.ic_low_battery_tip)
		view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.VISIBLE
		view?.findViewById<ImageView>(R.id.albumTempArrow)?.visibility = View.GONE
		// The empty listener makes the tip clickable, so taps on it are consumed instead of
		// passing to the views underneath.
		view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.setOnClickListener { }
		// After 2 seconds the tip is hidden and the arrow comes back. The lookups are null-safe,
		// so nothing happens if the view is gone by then.
		view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.postDelayed({
			view?.findViewById<LinearLayout>(R.id.llAlbumTempTip)?.visibility = View.GONE
			view?.findViewById<ImageView>(R.id.albumTempArrow)?.visibility = View.VISIBLE
		}, 2000L)
	}

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        speedPopup?.dismiss()
        if (playMode == 1) {
            // Tapping the speed that is already selected changes nothing, so the player is not
            // reset.
            if (currentIndex == position) {
                return
            }
            currentIndex = position
            requireView().findViewById<TextView>(R.id.tvCloudSpeed).text = options[position]
            requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).text = options[position]
            // On devices with cloud16XSupport, only mode is updated here; no player call is made
            // in this branch.
            if (deviceInfo2?.supportsFeature(DeviceFeature.cloud16XSupport) == true) {
                if (options[position] == this.getString(R.string.system_play_1X)) {
                    mode = 1
                } else {
                    mode = 16
                }
            } else if (deviceInfo2?.supportsFeature(DeviceFeature.cloudPlaybackSpeedAdjust) == true) {
                // lastMode holds the speed from before this tap, so the branches below can tell a
                // channel change from a plain speed change.
                val lastMode = mode
                if (options[currentIndex] == this.getString(R.string.system_play_1X)) {
                    mode = 1
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).resetPlaySpeed()
                    playerViewModel.setChannel(mode, true)
                } else if (options[currentIndex] == this.getString(R.string.system_play_2X)) {
                    mode = 2
                } else if (options[currentIndex] == this.getString(R.string.system_play_4X)) {
                    mode = 4
                } else if (options[currentIndex] == this.getString(R.string.system_play_8X)) {
                    mode = 8
                } else if (options[currentIndex] == this.getString(R.string.system_play_16X)) {
                    mode = 16
                } else if (options[currentIndex] == this.getString(R.string.system_play_32X)) {
                    mode = 32
                }
                AppLogger.d("PlayerFragment", "lastVideoSpeed=$lastMode videoSpeed=$mode")
                if (lastMode == 1 && mode != 1) {
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).resetPlaySpeed()
                    // Going from 1X to any faster speed switches the channel as well as the player
                    // rate. The second argument is mode / 4, except that 2X maps to 2; for example
                    // 4X gives 1, 8X gives 2, 16X gives 4 and 32X gives 8.
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setPlaySpeed(2, if (this.mode == 2) 2 else this.mode / 4)
                    playerViewModel.setChannel(mode, true)
                }
                // Between two non-1X speeds the channel stays the same and only setSpeed is sent.
                // Here the second argument is always mode / 4, so 8X gives 2 and 32X gives 8.
                if (lastMode != 1 && mode != 1) {
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).resetPlaySpeed()
                    requireView().findViewById<CloudVideoView>(R.id.cloudView).setPlaySpeed(2, this.mode / 4)
                    playerViewModel.setSpeed(mode)
                }
            }
        }
    }

    override fun onMediaPlayerReady(player: IMediaPlayer?) {}

    override fun onDirectionChanged(direction: Int) {}

    override fun onDirectionReleased() {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

	private inner class SpeedAdapter(context: Context) : BaseAdapter() {
		override fun getCount(): Int {
			return options.size
		}

		override fun getItem(position: Int): Any {
			return options[position]
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		override fun getView(position: Int, view: View?, parent: ViewGroup): View {
			val speed = options[position]
			val convertView: View
			val holder: TextViewHolder
			// New rows are inflated and given a holder. Recycled rows reuse the TextView stored in
			// their tag.
			if (view == null) {
				holder = TextViewHolder()
				convertView = LayoutInflater.from(context).inflate(R.layout.cl_video_speed_item, null)
				val textView = convertView.findViewById<View>(R.id.tvItemSpeed) as TextView
				holder.setTextView(textView)
				convertView.tag = holder
			} else {
				holder = view.tag as TextViewHolder
				convertView = view
			}
			holder.getTextView()?.text = speed
			// In live mode (playMode 0) the highlighted row is cameraSpeedIndex. In every other
			// mode it is currentIndex.
			if (playMode == 0) {
				if (cameraSpeedIndex == position) {
					holder.getTextView()?.setTextColor(resources.getColor(R.color.text_green))
				} else {
					holder.getTextView()?.setTextColor(resources.getColor(R.color.white))
				}
			} else {
				if (currentIndex == position) {
					holder.getTextView()?.setTextColor(resources.getColor(R.color.text_green))
				} else {
					holder.getTextView()?.setTextColor(resources.getColor(R.color.white))
				}
			}
			return convertView
		}
	}

	inner class ScreenBroadcastReceiver : BroadcastReceiver() {
		private var action: String? = null
		override fun onReceive(context: Context, intent: Intent) {
			action = intent.action
			// This only acts when the screen turns off while the floating player window is
			// showing. The stream is refreshed before the window is hidden.
			if ("android.intent.action.SCREEN_OFF" == action) {
				if (SuspendPlayerWindow.isShowing()) {
					// playerViewModel is lateinit. Reading it before it is assigned would throw,
					// and the screen can turn off before that happens.
					if (this@PlayerFragment::playerViewModel.isInitialized) {
						playerViewModel.refreshStream()
					}
					SuspendPlayerWindow.hide(activity)
				}
			}
		}
	}

	private class TextViewHolder {
		private var textView: TextView? = null

		fun setTextView(textView: TextView?) {
			this.textView = textView
		}

		fun getTextView(): TextView? {
			return textView
		}

	}
}
