package com.syvolin.yiplayer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.view.VerticalSeekBar
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.manager.CloudServiceManager
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.cloud.widget.LoadingOverlay
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Hosts both live-camera and cloud playback controls, with a portrait and a landscape copy of most
 * buttons. It implements the click, seek, list and direction listener interfaces so that initViews
 * can register `this` directly on each view.
 */
class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, BaseAdapter2.OnLoadMoreListener, PlayerView,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {

    private var deviceInfo2: DeviceInfo2? = null
    private var options: Array<String> = emptyArray();
    private var isShared = false

    /**
     * Reacts only to screen-off, and only while the floating player window is showing. With the
     * screen on, or the window hidden, it does nothing.
     */
    inner class ScreenBroadcastReceiver : BroadcastReceiver() {
        private var action: String? = null

        override fun onReceive(context: Context, intent: Intent) {
            action = intent.action
            if (Intent.ACTION_SCREEN_OFF == action) {
                if (SuspendPlayerWindow.isShowing()) {
                    // The stream is refreshed through this fragment's controller before the
                    // floating window is hidden. If there is no controller, the window is still
                    // hidden.
                    getPlayerController(this@PlayerFragment)?.refreshStream()
                    SuspendPlayerWindow.hide(activity)
                }
            }
        }
    }

    private class ViewHolder {
        var textView: TextView? = null
    }

    private var fromCloud: Boolean = false
    private var lastProgress = 0
    private var contentView: View? = null
    private var currentIndex = 0
    lateinit var deviceDataSource: DeviceManager
    lateinit var userDataSource: UserSettings
    private var playMode = 0
    private var deviceUid: String? = null
    private var messageFragment: PlayerMessageFragment? = null
    private var ptzControlFragment: PTZControlFragment? = null
    private var screenReceiver: ScreenBroadcastReceiver? = null
    private var bufferingView: LoadingOverlay? = null
    private var micPopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    private var rotatePopup: PopupWindow? = null
    private var resolutionPopup: PopupWindow? = null
    private var controlBar: View? = null
    private var bottomBar: View? = null
    private var autoView: View? = null
    private var leftTipView: TextView? = null
    private var statusText: TextView? = null
    private var durationText: TextView? = null

    private var dateText: TextView? = null
    private var connectErrorText: TextView? = null
    private var cloudRetryView: TextView? = null
    private var cameraIcon: ImageView? = null
    private var menuPopup: PopupWindow? = null
    private var isPinVerified = false

    private lateinit var clickListener: View.OnClickListener
    private lateinit var qualityClickListener: View.OnClickListener
    private lateinit var speedClickListener: View.OnClickListener
    private lateinit var deviceAdapter: DeviceAdapter
    private lateinit var touchListener: View.OnTouchListener
    private var speedListView: ListView? = null
    private var listAdapter: SpeedAdapter? = null
    private var currentIndex2 = 0
    private var currentSpeed = 0
    private var currentIndex3 = 0
    private var speedIndex = 0
    private var handler: Handler? = null

    lateinit var deviceInfo: DeviceBuilder

    private var channelIndex = 0
    private var simInfo: SimInfo? = null




    /**
     * Keeps one receiver instance across calls, so repeated registration reuses the same object.
     * Screen-off broadcasts are only delivered to receivers registered at runtime, which is why
     * this is not in the manifest. With no attached activity, nothing is registered.
     */
    private fun registerScreenReceiver() {
        if (screenReceiver == null) screenReceiver = ScreenBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        activity?.registerReceiver(screenReceiver, intentFilter)
    }


    /**
     * Must run after the view exists, because requireView throws otherwise. The lateinit
     * listeners, deviceAdapter and the two data sources must already be assigned, or the first
     * access throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        // Both an error and normal completion hide the intro video. Returning true marks the error
        // as handled by this listener.
        requireView().findViewById<CloudVideoView>(R.id.introVideo).setOnErrorListener(object : IMediaPlayer.OnErrorListener
        {
            override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                requireView().findViewById<CloudVideoView>(R.id.introVideo).setVisibility(GONE)
                return true
            }
        })
        requireView().findViewById<CloudVideoView>(R.id.introVideo).setOnCompletionListener(object : IMediaPlayer.OnCompletionListener
        {
            override fun onCompletion(mp: IMediaPlayer?) {
                requireView().findViewById<CloudVideoView>(R.id.introVideo).setVisibility(GONE)

            }

        })
        // The suspend buttons are hidden only when the cloud config platform matches the module's
        // platform and notifications are enabled.
        if(CloudConstants.CloudConfigManager.getPlatformType()==CloudManager.getModuleConfig().getPlatformType()){


            if (userDataSource.isNotificationEnabled) {
                requireView().findViewById<ImageView>(R.id.tvCameraSuspend).setVisibility(GONE)
                requireView().findViewById<ImageView>(R.id.tvCameraSuspendLand).setVisibility(GONE)
            }
        }
        if(CloudConstants.CloudConfigManager.getPlatformType()==CloudManager.getModuleConfig().getPlatformType()){

            // Zoom-scale controls appear only in playMode 0, under the same platform and
            // notification conditions.
            if (userDataSource.isNotificationEnabled && playMode == 0) {
                requireView().findViewById<LinearLayout>(R.id.llScale).setVisibility(VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.llScaleLand).setVisibility(VISIBLE)


            }
        }

        // The light menu's auto, open and close options all share clickListener. Their views are
        // stored in dateText, connectErrorText and cloudRetryView as named.
        val menuView = View.inflate(context, R.layout.layout_light, null)
        dateText = menuView.findViewById<TextView>(R.id.tvLightAuto)
        connectErrorText = menuView.findViewById<TextView>(R.id.tvLightOpen)
        cloudRetryView = menuView.findViewById<TextView>(R.id.tvLightClose)
        cameraIcon = menuView.findViewById<ImageView>(R.id.ivWindowLight)
        connectErrorText?.setOnClickListener(clickListener)
        cloudRetryView?.setOnClickListener(clickListener)
        dateText?.setOnClickListener(clickListener)
        menuPopup = PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focusable plus outside-touchable lets a tap outside the menu dismiss it, which then runs
        // the dismiss listener below.
        menuPopup?.isFocusable = true
        menuPopup?.isOutsideTouchable = true

        // After the light menu closes, the light icons return only if the device supports the
        // light switch or isMutedOf(this) holds. getDevice(this) must be non-null here, or the !!
        // throws.
        menuPopup?.setOnDismissListener {
            var device = getDevice(this)!!;
            if (device.supportsFeature(DeviceFeature.lightSwitchSupport) || isMutedOf(this)) {
                requireView().findViewById<ImageView>(R.id.ivLight).setVisibility(VISIBLE)
                requireView().findViewById<ImageView>(R.id.ivLightLand).setVisibility(VISIBLE)
            }
        }
        requireView().findViewById<ImageView>(R.id.ivZoomIn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivZoomInLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivZoomOut).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivZoomOutLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.ivLight).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivLightLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.tvCameraPanelLand).setOnClickListener(this)

        if(CloudConstants.CloudConfigManager.getPlatformType()==CloudManager.getModuleConfig().getPlatformType()){

            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBar).setOnSeekBarChangeListener(this)
            requireView().findViewById<VerticalSeekBar>(R.id.scaleSeekBarLand).setOnSeekBarChangeListener(this)


            requireView().findViewById<AntsVideoPlayer3>(R.id.videoPlayer).setOnScaleChangeListener(object : AntsVideoPlayer3.OnScaleChangeListener {})
        }


        requireView().findViewById<FrameLayout>(R.id.flRetry).setOnClickListener(this)
        requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).setOnProgressChangeListener(this)
        requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand).setOnProgressChangeListener(this)


        requireView().findViewById<FrameLayout>(R.id.flPincode).setOnClickListener(this)

        requireView().findViewById<CloudVideoView>(R.id.introVideo).initVideoView()
        requireView().findViewById<RelativeLayout>(R.id.flCloudIntro).setOnClickListener(this)

        // Both landscape history seek bars run in mode 1.
        requireView().findViewById<CameraHistorySeekBar>(R.id.cloudVideoSeekBarLand).setMode(1)
        requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand).setMode(1)

        requireView().findViewById<ImageView>(R.id.ivNavigation).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivCameraNavigation).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCameraNavigationLand).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCloudNavigationLand).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDeviceName).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCloudNameLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.ivCloudSetting).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSpeed).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCloudSpeedLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCameraSpeed).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCameraSpeedLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSuspend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudSuspendLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudMic).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudMicLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCloudSnap).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCloudSnapLand).setOnClickListener(this)


        requireView().findViewById<TextView>(R.id.tvCloudFullscreen).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraRecord).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraRecordLand).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCameraResolution).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvCameraResolutionLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSuspend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraSuspendLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraFullscreen).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraMic).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraMicLand).setOnClickListener(this)


        requireView().findViewById<ImageView>(R.id.tvCameraSpeak).setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(R.id.tvCameraSpeakLand).setOnTouchListener(touchListener)


        requireView().findViewById<ImageView>(R.id.tvCameraTalk).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.tvCameraTalkLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.ivCameraSetting).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivCloudSetting).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSnapLand).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.tvCameraSnap).setOnClickListener(this)





        bufferingView = LoadingOverlay(context, requireView().findViewById<FrameLayout>(R.id.flVideoContainer))
        bufferingView?.setMessage(getString(R.string.camera_buffing))
        requireView().findViewById<ImageView>(R.id.ivNavigation).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDeviceName)!!.setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvRecordTime)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRecordTimeLand)?.setOnClickListener(this)

        // Cloud entry shows the playback-list icon and hides the play tab group. Otherwise the
        // back icon is used, and the E911 button may be shown.
        if (fromCloud) {
            requireView().findViewById<ImageView>(R.id.ivNavigation).setImageResource(R.drawable.ic_playback_list)

            requireView().findViewById<RadioGroup>(R.id.rgPlayTab).setVisibility(GONE)
            if(CloudConstants.CloudConfigManager.getPlatformType()==CloudManager.getModuleConfig().getPlatformType()){

                // With no device selected, the cloud intro depends only on whether a purchase
                // prompt should be shown.
                if (TextUtils.isEmpty(deviceUid)) {
                    var introlayout = requireView().findViewById<RelativeLayout>(R.id.flCloudIntro);
                    if (!CloudServiceManager.getInstance().shouldShowPurchase()) {
                        introlayout.setVisibility(View.GONE)
                    } else {
                        introlayout.setVisibility(View.VISIBLE)
                    }
                } else {
                    // With a device selected, a bound cloud service or existing cloud video hides
                    // the intro regardless of the purchase flag. Missing cloud info falls through
                    // to the purchase flag.
                    val deviceCloudInfo = CloudServiceManager.getInstance().getDeviceCloudInfo(deviceUid!!)
                    var introlayout = requireView().findViewById<RelativeLayout>(R.id.flCloudIntro);
                    if (deviceCloudInfo != null && (deviceCloudInfo.hasBind() || deviceCloudInfo.hasVideo())) {
                        introlayout.setVisibility(View.GONE)
                    } else if (!CloudServiceManager.getInstance().shouldShowPurchase()) {
                        introlayout.setVisibility(GONE)
                    } else {
                        introlayout.setVisibility(VISIBLE)
                    }

                }
            }

        } else {
            // The E911 button is shown and wired only in the US region, for an online device that
            // is not shared.
            if (E911Manager.isUsRegion() && deviceInfo2!!.isOnline && !isShared) {
                requireView().findViewById<ImageView>(R.id.ivE911).setVisibility(VISIBLE)
                requireView().findViewById<ImageView>(R.id.ivE911).setOnClickListener(this)

            }
            requireView().findViewById<ImageView>(R.id.ivNavigation).setImageResource(R.drawable.cloud_fullscreen_back_icon)

        }
        applyModeVisibility()
        // An empty or null uid puts the "no device" text on all four name labels, portrait and
        // landscape, live and cloud.
        if (TextUtils.isEmpty(deviceUid)) {
            requireView().findViewById<TextView>(R.id.tvDeviceName).setText(R.string.system_noDevice)
            requireView().findViewById<TextView>(R.id.tvCloudNameLand).setText(R.string.system_noDevice)
            requireView().findViewById<TextView>(R.id.tvCameraName).setText(R.string.system_noDevice)


            requireView().findViewById<TextView>(R.id.tvCameraNameLand) .setText(R.string.system_noDevice)

        } else {
            // If the uid is not found, deviceInfo2 becomes null and the labels keep whatever text
            // they already had.
            deviceInfo2 = deviceDataSource.findDevice(deviceUid!!)
            val deviceInfo = deviceInfo2

            if (deviceInfo != null) {
                // All four name labels show the device's ip value.
                requireView().findViewById<TextView>(R.id.tvDeviceName).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCloudNameLand).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCameraName).setText(deviceInfo.ip)
                requireView().findViewById<TextView>(R.id.tvCameraNameLand).setText(deviceInfo.ip)
                // Every label gets its right-hand drawable set in both branches, so a label reused
                // for another device never keeps a stale share icon.
                if (deviceInfo!!.hasSdCard()) {
                    requireView().findViewById<TextView>(R.id.tvDeviceName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)

                    requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cloud_share_icon, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.cloud_share_icon, 0)
                } else {
                    requireView().findViewById<TextView>(R.id.tvDeviceName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCloudNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraName) .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.tvCameraNameLand).setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).run {
            layoutManager = LinearLayoutManager(this@PlayerFragment.context)
            adapter = deviceAdapter
        }
        deviceAdapter.setItemClickListener(this);

        loadP2pResolution()

        listAdapter = SpeedAdapter(context)
        // All popups below, and the speed options, are built only when the device was found.
        // Otherwise options stays empty, and speedPopup, rotatePopup and micPopup stay null.
        deviceInfo2?.let {
            // Devices with Speed2XSupport get the 2x speed list; all others get the default list.
            options = if (it.supportsFeature(DeviceFeature.Speed2XSupport)) {
                resources.getStringArray(R.array.video_speed_2x_type)
            } else {
                resources.getStringArray(R.array.video_speed_type)
            };

            contentView = LayoutInflater.from(context).inflate(R.layout.cl_video_speed_select_popupwindow, null);
            // Measuring with 0, 0 uses an unspecified measure spec, so the label has a measured
            // size before layout has run.
            requireView().findViewById<TextView>(R.id.tvCloudSpeed)!!.measure(0, 0)
            speedPopup = createPopupWindow(contentView!!, 150, WindowManager.LayoutParams.WRAP_CONTENT, false)
            speedListView = contentView!!.findViewById<View>(R.id.speedList) as ListView;
            contentView!!.findViewById<View>(R.id.llVideoSpeed).setBackgroundResource(R.drawable.ic_video_speed_bg);
            speedListView?.setAdapter(listAdapter);
            speedListView?.setOnItemClickListener(this);
            // Starts on the last option; for example, with 4 options the index is 3.
            currentIndex = (options.size - 1);
            speedPopup!!.setOnDismissListener { }

            val scrollBarLand = requireView().findViewById<CameraHistorySeekBar>(R.id.cameraVideoSeekBarLand)
            // The landscape camera history bar starts at the current wall-clock time in
            // milliseconds.
            scrollBarLand.setProgress(System.currentTimeMillis());

            // This resolution chooser holds the normal, high and auto options in controlBar,
            // bottomBar and autoView. All three share qualityClickListener.
            var inflate1 = LayoutInflater.from(context).inflate(R.layout.widget_resolution_select, null)
            controlBar = inflate1.findViewById<View>(R.id.tvNormal);
            bottomBar = inflate1.findViewById<View>(R.id.tvHigh);
            autoView = inflate1.findViewById<View>(R.id.tvAuto);
            controlBar?.let { it.setOnClickListener(qualityClickListener) };
            bottomBar?.let { it.setOnClickListener(qualityClickListener) };
            autoView?.let { it.setOnClickListener(qualityClickListener) };
            // Focusable and outside-touchable let the popup close on an outside tap. Setting a
            // background drawable is what makes outside-touch dismissal work on older platform
            // releases.
            rotatePopup = PopupWindow(inflate1, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            rotatePopup?.setFocusable(true)
            rotatePopup?.isOutsideTouchable = true
            // ARGB 0x40000000 is black at alpha 0x40, which is 64 of 255, or about 25% opacity.
            rotatePopup?.setBackgroundDrawable(ColorDrawable(0x40000000))
            // This speed chooser holds the 1X, 4X and 8X options in leftTipView, statusText and
            // durationText, all sharing speedClickListener. It is kept in micPopup.
            var volumeView = LayoutInflater.from(context).inflate(R.layout.widget_speed_select, null)
            leftTipView = volumeView.findViewById<TextView>(R.id.tv1X);
            statusText = volumeView.findViewById<TextView>(R.id.tv4X);
            durationText = volumeView.findViewById<TextView>(R.id.tv8X);
            leftTipView?.let { it.setOnClickListener(speedClickListener) };
            statusText?.let { it.setOnClickListener(speedClickListener) };
            durationText?.let { it.setOnClickListener(speedClickListener) };
            micPopup = PopupWindow(volumeView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            micPopup?.setFocusable(true)
            micPopup?.isOutsideTouchable = true
            micPopup?.setBackgroundDrawable(ColorDrawable(0x40000000))
        }


    }

}
