package com.dorvania.yicamera.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.camera.connection.CameraTypeSelectActivity
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.config2.FirmwareCompat
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.AppUtils
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.dorvania.yicamera.view.media.IjkVideoView
import com.google.android.material.appbar.AppBarLayout
import com.uber.autodispose.AutoDispose
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyServiceManager
import com.syvolin.babycam.BabyServiceStatus
import com.syvolin.base.EventBus
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.EventFactory
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.ui.MultiPlayerFragment
import com.syvolin.yiplayer.ui.MutiPlayerActivity
import com.syvolin.base.ui.BaseUiFragment

class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener, BaseAdapter2.OnLoadMoreListener, View.OnClickListener {
    private var cameraHeaderExpanded = true
    private var warnMode: WarnMode? = null
    private var videoView: IjkVideoView? = null
    private var needRefresh = false
    private var lastPosition = 0
    private var playPosition = 0
    private var bannerDetail: BannerDetailInfo? = null
    private var selectedBanner: BannerView.BannerInfo? = null
    private var bannerView: BannerView? = null
    private val logTag = "DeviceListFragment"

    private var intent: Intent? = null

    private var connectivityReceiver: ConnectivityReceiver? = null
    private lateinit var arrowFoldDrawable: Drawable
    private lateinit var arrowExpandDrawable: Drawable
    private var headerHeight = 0
    private var armedState = 0
    private lateinit var tvCameraHead: TextView
    private lateinit var tvKitHead: TextView
    private lateinit var tvKitCount: TextView
    private lateinit var tvCameraCount: TextView
    private var gridLayoutManager: GridLayoutManager? = null
    private var headerLayoutParams: RelativeLayout.LayoutParams? = null
    private val cameraList = ArrayList<DeviceInfo>()
    private val kitList = ArrayList<DeviceInfo>()
    private var bannerList: ArrayList<BannerView.BannerInfo>? = null
    private lateinit var adapter: DeviceAdapter
    private var scrollOffset = 0
    private var armMode = 0
    private var addCameraClickListener: View.OnClickListener? = null
    /**
     * Fallback that hides the loading indicator if a refresh never completes;
     * onDeviceListRefreshed removes it once the list arrives.
     */
    private val refreshTimeoutRunnable = Runnable { dismissLoading() }

    override fun onHeaderRefresh(refreshLayout: RecyclerViewPullToRefresh) {
        // Clears the last reported alert mode so a pull-to-refresh does not keep a stale one.
        warnMode = null
        startRefresh()
        loadBannerList()
    }

    /**
     * 设置状态栏背景状态
     */
    fun setLightStatusBar(activity: Activity, dark: Boolean) {
        // The light status bar flag exists only from API 23; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            var vis = decorView.systemUiVisibility
            if (dark) {
                // Passing dark = true sets the light-status-bar flag, which asks for dark icons on
                // a light bar.
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only this flag and keeps every other system UI visibility bit.
                vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = vis
        }
    }

    fun tryShowBanner(bannerInfo: BannerDetailInfo.BannerDetailBean) {
        if (AppUtils.isBannerValid(bannerInfo)) {
            showBannerDialog(bannerInfo)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The activity is attached by onActivityCreated, so the non-null assertion holds here; the
        // flag is cleared so the status bar starts with light icons.
        setLightStatusBar(activity!!, false)
    }

    fun enableLightStatusBar() {
        if (activity != null) {
            setLightStatusBar(activity!!, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2028 && resultCode == Activity.RESULT_OK) {
            // A scene change is worth opening only if some device has deviceType2 other than 2,
            // shareStatus 0 and isShared true; otherwise the result is ignored.
            var hasDevice = false
            for (deviceInfo in DeviceManager.getInstance().allDevices) {
                if (deviceInfo.deviceType2 != 2 && deviceInfo.shareStatus == 0 && deviceInfo.isShared) {
                    hasDevice = true
                }
            }
            if (!hasDevice) {
                AntsLog.D("no device to change mode, return directly")
                return
            }
            // Reapplies the armMode stored by the last arm or disarm click.
            openSceneSetting(armMode, false)

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivAddCameraBlue, R.id.ivAddCameraBlue2, R.id.ivAddCameraGreen, R.id.ivAddCameraWhite, R.id.ivAddCameraWhite2 -> {
                FirmwareCompat.enable = false
                mActivity.toActivity(CameraTypeSelectActivity::class.java)
            }
            R.id.rlSeeDetails, R.id.rlAlertTitle -> {
                val map = HashMap<String, String>()
                StatisticHelper.onMainEvent(context, "home_advanced_alarm", map)
                showOptionsDialog()
            }
            R.id.rlArmed -> {
                // Stored before switching so onActivityResult can reapply the same mode later.
                armMode = SecurityMode.getArmedMode()
                switchAlarmMode(SecurityMode.getArmedMode())
                val map = HashMap<String, String>()
                StatisticHelper.onMainEvent(context, "home_arm_mode_click", map)
            }
            R.id.rlDisarmed, R.id.rlDisarmAlert, R.id.ivAlermStatus -> {
                armMode = SecurityMode.getDisarmedMode()
                switchAlarmMode(SecurityMode.getDisarmedMode())
                if (v.id == R.id.rlDisarmed) {
                    val map = HashMap<String, String>()
                    StatisticHelper.onMainEvent(context, "home_disarm_mode_click", map)
                } else if (v.id == R.id.rlDisarmAlert) {
                    val map = HashMap<String, String>()
                    StatisticHelper.onMainEvent(context, "home_advanced_alarm_disarm_click", map)
                }
            }
            R.id.ivMutiPlayer -> {
                val intent = Intent(context, MutiPlayerActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean(MultiPlayerFragment.ISPREVIEW, false)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // Which section toggles depends on the header text matching R.string.system_camera
            // exactly. updateDeviceList sets that text.
            R.id.rlCameraHeader -> if (tvCameraHead.text == getString(R.string.system_camera)) {
                toggleCameraHeader()
            } else {
                toggleKitHeader()
            }
            R.id.rlKitHeader -> {
                resetListPosition()
            }
            R.id.cloud_manage_remind -> {
                CloudManager.getInstance2().openHelpPage()
            }
            R.id.baby_service_activate_remind -> {
                var select_did = ""
                var select_model = ""
                // Picks the first baby-cam device whose free cloud plan should be activated. If
                // none matches, empty uid and name are passed on.
                for (deviceInfo in DeviceManager.getInstance().allDevices) {
                    if (!deviceInfo.isBabyCamSupported) {
                        continue
                    }
                    if (CloudManager.getInstance2().getFreeCloudInfo(deviceInfo.uid)
                            ?.shouldActive() == true
                    ) {
                        select_did = deviceInfo.uid
                        select_model = deviceInfo.nickName
                        break
                    }
                }
                BabyServiceManager.activeService(
                    context!!,
                    select_did,
                    select_model
                )
            }
            R.id.cloud_reminder -> {
                // A one-time pending service opens the default purchase page and any other opens
                // its renewal page. With no pending service the reminder is just hidden.
                if (CloudManager.getInstance2().pendingService != null) {
                    if (CloudManager.getInstance2().pendingService!!.isOneTime) {
                        CloudManager.getInstance2().openDefaultPurchase()
                    } else {
                        CloudManager.getInstance2()
                            .openRenewPage(
                                CloudManager.getInstance2().pendingService!!.orderCode,
                                CloudManager.getInstance2().pendingService!!.skuId.toString()
                            )
                    }
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility =
                        View.GONE
                }
            }
            R.id.ivCloseCloud -> {
                requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility = View.GONE
                // Kept in the companion object, so the dismissal outlives this fragment instance
                // and lasts for the process.
                cloudReminderDismissed = true
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arrowFoldDrawable = resources.getDrawable(R.drawable.ic_arrow_fold)
        arrowExpandDrawable = resources.getDrawable(R.drawable.ic_arrow_expand)
        checkAppUpgrade()
        loadBannerList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also drops a pending refreshTimeoutRunnable so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        view?.findViewById<TextView>(R.id.tvAlertTitle)?.clearAnimation()
        view?.findViewById<TextView>(R.id.tvWelcome)?.clearAnimation()
        // intent marks whether the receiver was registered. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (intent != null) {
            activity?.unregisterReceiver(connectivityReceiver)
            intent = null
        }
        videoView?.release(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        togglePlayback()
        updateKitHeaderVisibility()
    }

    override fun onItemClick(view: View, position: Int) {
        // View types: 0 and 1 are section headers, 2 and 3 are guide videos, 4 is a camera, 5 is a
        // kit, 7 is cloud purchase and 9 is the intro video. Other types do nothing.
        when (adapter.getItemViewType(position)) {
            0 -> toggleCameraHeader()
            1 -> toggleKitHeader()
            2 -> openTutorialVideo()
            3 -> {
                // startActivity throws if no app can play the video, so the failure is caught and
                // only logged.
                try {
                    val intent: Intent =
                        Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        Uri.parse("https://files.example/app/new_guide.mp4"),
                        "video/mp4"
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
            4 -> onCameraClicked(position)
            5 -> onKitClicked(position)
            7 -> CloudManager.getInstance2().openDefaultPurchase()
            9 -> playIntroVideo()
        }
    }

    override fun onPause() {
        super.onPause()
        if (videoView == null) {
            return
        }
        if (videoView!!.isPlaying) {
            videoView!!.pause()

            // playPosition only moves forward, so a pause at an earlier point never rewinds the
            // saved position.
            if (videoView!!.currentPosition >= playPosition) {
                playPosition = videoView!!.currentPosition
            }


        }

    }

    override fun onResume() {
        super.onResume()
        updateKitHeaderVisibility()
        // Both lists are rebuilt from DeviceManager on every resume so devices added or removed
        // elsewhere are shown.
        cameraList.clear()
        kitList.clear()
        cameraList.addAll(DeviceManager.getInstance().normalDevices)
        kitList.addAll(
                DeviceManager.getInstance().otherDevices.filter { RegionFlags.isDefault || !(it.isN20 || it.isN30) }
        )
        adapter.notifyDataSetChanged()

        updateNetworkState()

    }

    private fun updateDeviceList() {
        if (RegionFlags.isDefault) {
            updateHeader()
        } else {
            // Outside the default region the camera header, banner frame and alert title are
            // hidden, and a compact header with its own add button goes into the toolbar.
            requireView().findViewById<View>(R.id.rlCameraHeader).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flHeader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility = View.GONE
            val headerView =
                LayoutInflater.from(context).inflate(R.layout.item_main_header, null)
            requireView().findViewById<Toolbar>(R.id.toolbar).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            requireView().findViewById<Toolbar>(R.id.toolbar).addView(headerView)
            headerView.findViewById<View>(R.id.ivAddCameraGreen).setOnClickListener(this)
        }
        cameraList.clear()
        kitList.clear()
        cameraList.addAll(DeviceManager.getInstance().normalDevices)
        kitList.addAll(DeviceManager.getInstance().otherDevices.filter { RegionFlags.isDefault || !(it.isN20 || it.isN30) })
        // With no cameras and no kits only the empty view is shown. The method returns before
        // counts, header texts and the adapter are touched.
        if (cameraList.isEmpty() && kitList.isEmpty()) {
            requireView().findViewById<AppBarLayout>(R.id.appBar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            return
        }
        requireView().findViewById<AppBarLayout>(R.id.appBar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
        tvKitCount.text = DeviceManager.getInstance().deviceCountText
        tvCameraCount.text = DeviceManager.getInstance().normalDeviceCountText
        tvCameraHead.text = getString(R.string.system_camera)
        tvKitHead.text = getString(R.string.system_group_smartkits)
        adapter.notifyDataSetChanged()
        refreshNetworkState()
    }

    // Runs once the device list has been reloaded.
    private fun onDeviceListRefreshed(result: Any?) {
        // Steps run in order: hide loading, rebuild the list, end the pull-to-refresh, then cancel
        // the timeout so it cannot fire after a finished refresh.
        dismissLoading()
        updateDeviceList()
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).onHeaderRefreshComplete()
        handler.removeCallbacks(refreshTimeoutRunnable)
        (activity as MainActivity).onDeviceListUpdated()
        val userAccount = UserManager.getInstance().user.userAccount
        BabyInfoManager.instance(userAccount).updateBabyServiceStatus()
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ status: BabyServiceStatus ->
                Log.d(logTag, " babyservice status is $status")
                // The event is posted only after a successful status update. An error is only
                // logged.
                EventBus.getInstance().post(EventFactory.create(false))
            }, { e: Throwable ->
                AppLogger.e("load baby status error $e")
            })
        updateNetworkState()
    }

    // Shows the name of the device that reported the alert mode, in the default region only.
    private fun onWarnModeChanged(mode: WarnMode) {
        // Outside the default region the mode is not even stored.
        if (!RegionFlags.isDefault) {
            return
        }
        warnMode = mode
        val deviceInfo = DeviceManager.getInstance().getDeviceByUid(mode.uid)
        // The name is shown only when the uid resolves to a known device and some device is
        // alerting; otherwise the label is hidden and emptied.
        if (deviceInfo != null && DeviceManager.getInstance().hasAlertDevice()) {
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = deviceInfo.nickName
        } else {
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = ""
        }
    }

    private fun onE911InfoChanged(info: E911Info) {
        refreshNetworkState()
    }

    companion object {
        private var cloudReminderDismissed = false
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the connectivity action is handled; any other broadcast is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged(this@DeviceListFragment)
            }
        }
    }
}
