package com.syvolin.yiplayer.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayerViewModel

class PlayerFragment : BaseUiFragment(),
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    PlayerView,
    BaseAdapter2.OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener
{

    /**
     * 播放模式
     * */
    private var playMode = 0
    private var deviceUid: String? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var isPinVerified = false // 是否通过用户验证（如果存在用户验证）
    private var fromCloud = false // 从云进入
    private var isShared = false
    private var fromMulti = false // 从多屏进入
    private var alertTime = 0L // 告警跳转时间
    private var popupWindow: PopupWindow? = null

    private lateinit var playerViewModel: PlayerViewModel
    private lateinit var playbackFragment: PlaybackFragment

    private class TextViewHolder {
        var textView: TextView? = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        playerViewModel = ViewModelProviders.of(activity!!).get(PlayerViewModel::class.java)
        playerViewModel.attachView(this)
        val rbDevice: RadioButton = requireView().findViewById(R.id.rbDeviceTab)
        rbDevice.setOnClickListener(this)
        updateTabs(true)
        updateCloudSpeedView()
        initViews()
        observeViewModel()
        // An alert time only takes effect when cloud playback is available; it becomes the cloud
        // start time and the cloud tab is selected.
        if (alertTime > 0L && isCloudAvailable()) {
            playbackFragment.setStartPlayingTime(alertTime)
            val rbCloud: RadioButton = requireView().findViewById(R.id.rbCloudTab)
            rbCloud.isChecked = true
        }
        // This runs after the alert handling, so a shared device always ends on the device tab
        // even if an alert time selected the cloud tab.
        if (isShared) {
            val rgTab: RadioGroup = requireView().findViewById(R.id.rgPlayTab)
            rgTab.check(R.id.rbDeviceTab)
        }
        // Audio follows the PIN requirement and defaults to true when the argument is absent; a
        // successful PIN result later sets it to false.
        playerViewModel.audioEnabled = arguments!!.getBoolean("is_need_pin_code", true)
        bindPlayerView()

        if (playMode == 1) {
            val device: RelativeLayout = requireView().findViewById(R.id.rlVideoView)
            device.visibility = View.GONE
            val cloud: FrameLayout = requireView().findViewById(R.id.rlCloudView)
            cloud.visibility = View.VISIBLE
        }

        // Entry from the multi-screen view always uses the landscape layout, whatever the current
        // orientation.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE && !fromMulti) {
            applyPortraitLayout()
        } else {
            applyLandscapeLayout()
        }

        // The PIN check is skipped for shared devices, for cloud entry, and when no uid is set.
        if (!isShared && arguments != null && requireArguments().getBoolean("is_need_pin_code", true)) {
            if (fromCloud) {
                return
            }
            if (!TextUtils.isEmpty(deviceUid)) {
                checkPinCode()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) { // 密码验证
            if (resultCode == Activity.RESULT_OK) {
                isPinVerified = true
                val flPincode: FrameLayout? = view?.findViewById(R.id.flPincode)
                flPincode?.visibility = View.GONE
                playerViewModel.audioEnabled = false
                if (deviceInfo2 != null) {
                    AntsLog.d(TAG, "updatePassword")
                    playerViewModel.setDevicePassword(deviceInfo2!!.viewPassword)
                }
            } else {
                // A failed or cancelled PIN check closes the screen only when the host is
                // PlayerActivity.
                if (activity is PlayerActivity) {
                    activity?.finish()
                }
            }
            // This runs whether or not the PIN check succeeded.
            if (fromCloud) {
                playerViewModel.setUid(deviceUid!!)
            }
        } else if (requestCode == 4011) {
            if (resultCode == Activity.RESULT_OK) {
                val cloudTime = data!!.getLongExtra("CLOUD_SEEK_TIME", 0)
                playbackFragment.parseStartPlayingTime(cloudTime)
            }
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            // A missing extra gives -1, so only a positive alert time has any effect.
            val alertTime = data.getLongExtra("alert_time", -1L)
            if (alertTime > 0L && isCloudAvailable()) {
                val rbCloud: RadioButton = requireView().findViewById(R.id.rbCloudTab)
                rbCloud.isChecked = true

                // If the cloud player is already running, it seeks now; otherwise the time is kept
                // as the start time.
                if (playbackFragment.isPlayerInitialized()) {
                    playbackFragment.playAtTime(alertTime)
                } else {
                    playbackFragment.setStartPlayingTime(alertTime)
                }
            }
        }
    }

    companion object {

        private const val TAG = "PlayerFragment"
    }

}
