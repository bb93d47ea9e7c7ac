package com.syvolin.yiplayer.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.config.CloudConfigManager
import com.syvolin.cloud.newCloud.CloudModule
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class PlayerFragment : BaseUiFragment(),
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    PlayerView,
    OnLoadMoreListener,
    CameraHistorySeekBar.OnTimeChangedListener,
    CameraHistorySeekBar.OnScrollStateListener,
    DirectionCtrlView.DirectionListener {

    private var contentView: View? = null
    private var lastUpdateTime: Long = 0
    private var menuPopup: PopupWindow? = null
    private var resolutionPopup:PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var speedPopup: PopupWindow?=null

    private var options: Array<String> = arrayOf()

    private var isFirstFrame = false
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var disposable: io.reactivex.disposables.b? = null

    private var fromCloud = false
    private var isShared = false
    private var autoPlay = true
    private var cloudFlag = false
    private var playMode = 0
    private var deviceUid: String? = null
    private var deviceInfo2: DeviceInfo2? = null
    private var ptzFragment: PTZControlFragment? = null
    private var speedIndex = 0
    private var currentIndex2 = 0
    private val resolutionHigh: Int
    private val lowResolution: Int
    private val hideDelay: Long
    private var hideControlsTask: Runnable? = null
    private lateinit var playerViewModel: PlayViewModel

    lateinit var deviceDataSource: DeviceManager
    lateinit var userDataSource: UserSettings

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RadioButton>(R.id.rbTimelapsedTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbCloudTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbMessageTab).setOnClickListener(this)
        requireView().findViewById<RadioButton>(R.id.rbSdcardTab).setOnClickListener(this)
        requireView().findViewById<RadioGroup>(R.id.rgPlayTab).setOnCheckedChangeListener { _, checkedId ->
            if(speedIndex==checkedId){
                return@setOnCheckedChangeListener
            }
            // Switching tabs is refused while recording
            if(PlayerHolder.instance.isPlaying){
                showAlbumTempTip( getString(R.string.camera_playback_recording_tip))
                requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(speedIndex)
                return@setOnCheckedChangeListener
            }

            // The cloud and sdcard tabs pause live playback. Every other tab clears the pause, and
            // playback is restarted below.
            val pagerFragment: Fragment? = when (checkedId) {
                R.id.rbDeviceTab -> {
                    setPaused(false)
                    ptzFragment
                }

                R.id.rbMessageTab -> {
                    setPaused(false)
                    getPlayerMessageFragment()
                }

                R.id.rbCloudTab ->{
                    setPaused(true)
                    getPlaybackFragment()
                }

                R.id.rbTimelapsedTab -> {
                    setPaused(false)
                    // The timelapse fragment is given fresh device info each time its tab is
                    // chosen. If the fragment is null, no transaction runs and speedIndex keeps
                    // the earlier tab.
                    timelapsedSettingFragment?.apply {
                        onDeviceConnected(getDeviceInfoResp())
                    }
                }

                R.id.rbSdcardTab -> {
                    setPaused(true)
                    sdcardFragment
                }
                else -> null
            }

            // This runs even when no fragment is found for the tab, so live playback restarts
            // anyway.
            if(!isPaused)
                restartPlayback()

            if (pagerFragment != null) {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                attachChildFragment(fragmentTransaction)
                // A fragment is added on its first selection and only shown after that, because
                // adding the same fragment twice throws.
                if (pagerFragment.isAdded) {
                    fragmentTransaction.show(pagerFragment)
                } else {
                    fragmentTransaction.add(R.id.flBottomContainer, pagerFragment)
                }
                fragmentTransaction.commit()
                // This is updated only after a commit. A tab with a null fragment can therefore be
                // picked again and still run this listener.
                speedIndex = checkedId
            }
        }

        // The listener is set above before these initial check() calls, so the first selection
        // attaches its fragment too. Opened from cloud, the tab bar is hidden and the bottom
        // container fills the screen.
        if(fromCloud){
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbCloudTab)
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flBottomContainer).layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            requireView().findViewById<FrameLayout>(R.id.flBottomContainer).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }else if(!isShared){
            // For an owned device, the device tab opens if it has any of the three control
            // features, otherwise the message tab. With no device info, the message tab opens.
            deviceInfo2?.let {
                if(it.hasFeature(DeviceFeature.controlpannelSupport)) {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else if(it.hasFeature(
                        DeviceFeature.motionCruiseSuppport,
                    )
                ){
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else if(it.hasFeature(DeviceFeature.presetSupport)){
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
                }else {
                    requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
                }
            } ?: requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbMessageTab)
        }else{
            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).check(R.id.rbDeviceTab)
        }

        // When the shared device list is empty, the camera controls are hidden. The settings icon
        // is hidden only for a device that is not shared.
        if(deviceDataSource.getSharedDevices().isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.llCameraControl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCameraControlLand).visibility = View.GONE
            if(!isShared) {
                requireView().findViewById<ImageView>(R.id.ivCameraSetting).visibility = View.GONE
            }
        }

        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).setCrossScreen(false)
        requireView().findViewById<DirectionCtrlView>(R.id.mDirctionCtrlView).setListener(this)
    }

    override fun onStart() {
        super.onStart()
        AppLogger.debugWithTag("PlayerFragment", "on start")
    }

    override fun onResume() {
        super.onResume()
        // Opened from cloud while not visible, the whole resume is skipped. Nothing is resumed and
        // no status is requested.
        if(!isVisible && fromCloud){
            AppLogger.errorWithTag("PlayerFragment","Playfragment is not visible, return directly")
            return
        }
        AntsLog.d("getDeviceInfo", "-------------------getDeviceInfo-----onResume----1----")
        if (deviceInfo2 != null) {
            AntsLog.d("getDeviceInfo", "-------------------getDeviceInfo-----onResume----2----")
            requireView().findViewById<TextView>(R.id.tvCameraName).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvCameraNameLand).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).text = deviceInfo2!!.ip
            requireView().findViewById<TextView>(R.id.tvDeviceName).text = deviceInfo2!!.ip
            // Only mode 0 schedules auto-hiding of the controls. With autoPlay off, the hide is
            // cancelled unless a preview is running.
            when(playMode){
                0 ->{
                    if (!autoPlay) {
                        if (!playerViewModel.isPreviewing())
                            handler.removeCallbacks(hideControlsTask)
                        else
                            handler.postDelayed(hideControlsTask, hideDelay)
                    }else{
                        handler.postDelayed(hideControlsTask, hideDelay)
                    }
                    // 切换默认分辨率
                    if(!cloudFlag) {
                        cloudFlag = true
                        // First choice is the stored port, used as the resolution index when
                        // notifications are on, port is not -1 and both resolution settings match.
                        // Next, a sleeping device gets high. Otherwise the relay/TCP rule below
                        // may apply, or currentIndex2 keeps its value.
                        if (userDataSource.isNotificationEnabled && deviceInfo2 != null && deviceInfo2?.port != -1 && CloudModule.moduleConfig.getSelectedResolution() ==  CloudConfigManager.getResolution() ) {
                            AntsLog.e("PlayerFragment", " use choosed resolution ${deviceInfo2?.port}")
                            currentIndex2 = deviceInfo2!!.port
                            setCameraResolutionUI(currentIndex2, false)
                            setCameraResolutionP2P(currentIndex2, false)
                        } else if (deviceInfo2?.isSleeping == true) {
                            AntsLog.e("PlayerFragment", " default hd")
                                currentIndex2 = resolutionHigh
                                setCameraResolutionUI(currentIndex2, false)
                                setCameraResolutionP2P(currentIndex2, false)
                        } else {
                            val sessionInfo = playerViewModel.getCombinedPlayer().p2pPlayer.camera?.sessionInfo
                            // 非锁定设备在中继或TCP连接下默认低画质
                            if (deviceInfo2 != null && (!deviceInfo2!!.isLocked) && ("Relay" == sessionInfo?.modeDes || "TCP" == sessionInfo?.modeDes)) {
                                currentIndex2 = lowResolution
                                setCameraResolutionUI(currentIndex2, false)
                                setCameraResolutionP2P(currentIndex2, false)
                            }
                        }
                    }
                }
                else ->{
                    handler.removeCallbacks(hideControlsTask)
                }
            }

            playerViewModel.startPlayback()
            playerViewModel.resume()

            // The stream password is requested only for owned devices not opened from cloud. The
            // subscription is tied to scopeProvider, so it ends with the fragment's scope.
            if (!fromCloud && deviceInfo2 != null) {
                if(!isShared){
                    Observable.create(object : ObservableOnSubscribe<String> {
                        override fun subscribe(emitter: ObservableEmitter<String>) {
                            // getDevice() must not be null here, or the !! throws inside
                            // subscribe.
                            PlayerHolder.instance.requestStatus(getDevice()!!,ViewPasswordLogCallback(emitter))
                        }
                    }).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(object : BaseObserver<String>(){
                        override fun onNext(t: String) {
                            getPlayerController().setStreamPassword(t)
                        }
                    })
                }
            }

            if (playerViewModel.getDeviceInfo(deviceInfo2!!) != null) {
                showDeviceInfo(playerViewModel.getDeviceInfo(deviceInfo2!!)!!)
            }

            // The cloud intro banner is only updated when opened from cloud and both resolution
            // settings match. Otherwise its visibility is left as it was.
            if (fromCloud && CloudConfigManager.getResolution() ==  CloudModule.moduleConfig.getSelectedResolution()) {
                if (TextUtils.isEmpty(deviceUid)) {
                    if (CloudManager.getInstance().shouldShowPurchase()) {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.GONE
                    }
                } else {
                    val cloudInfo =
                        CloudManager.getInstance().getDeviceCloudInfo(deviceUid!!)
                    // && binds tighter than ||, so the banner hides when the device is bound and
                    // in service, or when it already has video.
                    if (cloudInfo?.hasBind() == true && cloudInfo.isInService() || cloudInfo?.hasVideo() == true) {
                        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                            View.GONE
                    } else {
                        if (CloudManager.getInstance().shouldShowPurchase()) {
                            requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                                View.VISIBLE
                            // When the purchase intro is shown, the cloud controls are hidden
                            // behind it.
                            requireView().findViewById<FrameLayout>(R.id.flCloudControl).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).visibility =
                                View.GONE
                        }
                    }
                }
            }

    // The view is looked up as nullable, so the intro video may be absent from the layout. While
    // it is visible, the first-frame control update is put off to a later resume.
    if ((requireView().findViewById<CloudVideoView?>(
        R.id.introVideo
    ) != null && requireView().findViewById<CloudVideoView>(R.id.introVideo).visibility == View.VISIBLE)
            ) {

    }else {
        // isFirstFrame makes the control visibility update run only once per fragment.
        if(!isFirstFrame) {
            isFirstFrame = true
            updateControlVisibility()
        }
    }

            if(!isShared)
                updateCloudTempTip()
        }
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }
}
