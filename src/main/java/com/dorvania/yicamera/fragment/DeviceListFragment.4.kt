package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.ActivityStack
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.AppUpgradeInfoBean
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.bean.gson.AdsInfo
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.db.AdsManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.devicelist.DeviceListViewModel
import com.dorvania.yicamera.api.CloudApi
import com.dorvania.yicamera.api.SessionCallback
import com.dorvania.yicamera.util.AppMarketUtil
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.google.gson.Gson
import com.uber.autodispose.autoDisposable
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyServiceStatus
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.SubscriberAdapter
import com.syvolin.base.event.DetectWarnEvent
import com.syvolin.base.event.RefreshAdsEvent
import com.syvolin.base.event.RefreshDevicePicEvent
import com.syvolin.base.event.RefreshDeviceStatusEvent
import com.syvolin.base.event.SceneChanged
import com.syvolin.base.storage.KeyValueStore
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.billing.PurchaseManager
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.event.BabyServiceReminderShownEvent
import com.syvolin.cloud.e911.event.E911OrderPaidEvent
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_device_list.*
import org.json.JSONObject

// Device list screen: binds the view-model streams, shows banners, alerts and
// service reminders, checks for app upgrades and drives the armed/disarmed header.
class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener,
    BaseAdapter2.OnLoadMoreListener, View.OnClickListener {
    private var warnMode: WarnMode? = null
    private var bannerDetail: BannerDetailInfo? = null
    private var selectedBanner: BannerView.BannerItem? = null
    private var bannerView: BannerView? = null
    private var jumpIntent: Intent? = null
    private var connectivityReceiver: ConnectivityReceiver? = null
    private var hasCachedDevices = false
    private var cameraHeaderExpanded = false
    private var arrowFoldDrawable: Drawable? = null
    private var armedState = 0
    private var kitCountView: TextView? = null
    private val logTag: String
    private val deviceList: ArrayList<DeviceInfo>
    private val cameraList: ArrayList<DeviceInfo>
    private var bannerDetailList: ArrayList<BannerView.BannerItem>
    private val adapter: DeviceAdapter
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var armedMode = 0
    private val deviceViewModelLazy: Lazy<DeviceListViewModel>
    private val timeoutRunnable: Runnable

    /**
     * The view model is created on first access to this property.
     */
    private val deviceViewModel: DeviceListViewModel
        get() = deviceViewModelLazy.value

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only connectivity changes update the network state. Other actions reaching this
            // receiver are ignored.
            if ("android.net.conn.CONNECTIVITY_CHANGE" == intent.action) {
                updateNetworkState()
            }
        }
    }

    // Shows at most one reminder banner, in order of priority.
    private fun updateReminderVisibility() {
        // Only baby cameras with shareType 0 count. Shared baby cameras never bring up the baby
        // service prompt.
        var hasBabyCamera = false
        for (info in DeviceManager.getInstance().deviceList) {
            if (info.isBabyCamera() && info.shareType == 0) {
                hasBabyCamera = true
            }
        }
        // Shows at most one reminder, first match wins: manage reminder, then E911, then the cloud
        // reminder unless dismissed, then the baby service prompt. If none matches, all four are
        // hidden.
        if (CloudManager.instance.manageRemindInfo != null) {
            cloud_manage_remind.visibility = View.VISIBLE
            e911_reminder.visibility = View.GONE
            cloud_reminder.visibility = View.GONE
            baby_service_activate_remind.visibility = View.GONE
        } else if (E911Manager.shouldShowReminder()) {
            cloud_manage_remind.visibility = View.GONE
            e911_reminder.visibility = View.VISIBLE
            cloud_reminder.visibility = View.GONE
            baby_service_activate_remind.visibility = View.GONE
        } else if (CloudManager.instance.cloudRemindInfo != null && !cloudReminderDismissed) {
            cloud_manage_remind.visibility = View.GONE
            e911_reminder.visibility = View.GONE
            cloud_reminder.visibility = View.VISIBLE
            baby_service_activate_remind.visibility = View.GONE
        } else {
            if (hasBabyCamera) {
                if (BabyInfoManager.instance(UserManager.getInstance().user.userAccount).babyServiceStatus != null) {
                    val babyServiceStatus =
                        BabyInfoManager.instance(UserManager.getInstance().user.userAccount).babyServiceStatus
                    // The prompt shows only for SERVICE_UNAVAILABLE. Any other status falls
                    // through and hides every reminder.
                    if (babyServiceStatus!!.subscribeStatus == BabyServiceStatus.SERVICE_UNAVAILABLE) {
                        cloud_manage_remind.visibility = View.GONE
                        e911_reminder.visibility = View.GONE
                        cloud_reminder.visibility = View.GONE
                        baby_service_activate_remind.visibility = View.VISIBLE
                        // Returning here keeps the block below from hiding the baby service prompt
                        // just made visible.
                        return
                    }
                }
            }
            cloud_manage_remind.visibility = View.GONE
            e911_reminder.visibility = View.GONE
            cloud_reminder.visibility = View.GONE
            baby_service_activate_remind.visibility = View.GONE
        }
    }

    private fun openAppMarket() {
        // Does nothing while detached.
        if (context != null) {
            AppMarketUtil.openMarketDetail(context, context?.packageName, "")
            // The app exits right after the store page opens, so the user returns to a fresh start
            // after updating.
            ActivityStack.getInstance().exitApp(context)
        }
    }

    private fun resetListPosition() {
        // An expanded kit header is folded by its own toggle. Only when it is collapsed are the
        // list and app bar moved.
        if (cameraHeaderExpanded) {
            toggleKitHeader()
        } else {
            rvDeviceList.t1(adapter.itemCount)
            appBar.setExpanded(false, true)
        }
    }

    private fun checkAppUpgrade() {
        val userInfo = UserManager.getInstance().user
        if (null != userInfo) {
            // Package name and version both come from the context, so nothing is requested while
            // detached.
            if (context == null) {
                return
            }
            // getPackageInfo can throw for an unknown package name. That case and any other
            // exception are only logged, and failed responses are ignored.
            try {
                val cloudApi = CloudApi(userInfo.loadToken(), userInfo.tokenSecret)
                cloudApi.getAppVersion(
                    context?.packageName,
                    context?.packageManager?.getPackageInfo(context?.packageName!!, 0)?.versionName,
                    object : SessionCallback() {
                        override fun handleSuccess(status: Int, response: JSONObject) {
                            val bean = Gson().fromJson<AppUpgradeInfoBean>(
                                response.toString(),
                                AppUpgradeInfoBean::class.java
                            )
                            // With no data in the response, no upgrade dialog is shown.
                            bean.data?.run {
                                setPendingUid(appCode)
                                setSceneId(updateType)
                                onShowUpgradeDialog(message, updateType)
                            }
                        }

                        override fun handleFailure(status: Int, response: String?) {}
                    })
            } catch (e: Exception) {
                AntsLog.E("get app verison error $e")
            }
        }
    }

    private fun loadBannerList() {
        val observable =
            CloudApiManager.getInstance().bannerAllList.w(AndroidSchedulers.mainThread())
        // The subscription is tied to scopeProvider, so it is disposed with the fragment's scope
        // and onNext never runs on a torn-down view.
        observable.autoDisposable(scopeProvider)
            .subscribe(object : SubscriberAdapter<BannerDetailInfo>() {
                override fun onNext(bannerInfo: BannerDetailInfo) {
                    // Clearing first makes every emission replace the banner list rather than
                    // append to it.
                    bannerDetailList.clear()
                    bannerDetail = bannerInfo
                    bannerDetailList.addAll(AdsManager.getInstance().toBannerItems(bannerInfo))
                    // Only the first window entry is offered as a popup. A null or empty window
                    // shows none.
                    if (bannerInfo.window != null && bannerInfo.window.size != 0) {
                        val bannerDetailBean = bannerInfo.window[0]
                        showBannerIfValid(bannerDetailBean)
                    }
                    Log.i("TAG", "bannerInfoList:" + bannerDetailList.size)
                    // The list is kept even before the banner view exists, and the adapter is
                    // notified either way.
                    if (bannerView != null) {
                        bannerView
                            ?.setBannerInfoList(bannerDetailList)
                    }
                    adapter.notifyDataSetChanged()
                }
            })
    }

    private fun loadSkuList() {
        val skuListFlowable = PurchaseManager.instance.querySkuList("177")
        skuListFlowable.w(AndroidSchedulers.mainThread())
            .autoDisposable(scopeProvider)
            .subscribe(SkuListSubscriber())
    }

    private fun bindViewModelObservers() {
        deviceViewModel.refreshSubject
            .autoDisposable(scopeProvider)
            .subscribe { result ->
                onRefreshComplete(result)
            }

        deviceViewModel.alertListSubject
            .autoDisposable(scopeProvider)
            .subscribe(object : SubscriberAdapter<List<AlertInfo>>() {
                override fun onNext(alertInfoList: List<AlertInfo>) {
                    onPushAlertsLoaded(alertInfoList)
                }
            })

        deviceViewModel.warnModeSubject
            .autoDisposable(scopeProvider)
            .subscribe { warnMode ->
                updateAlertDevice(warnMode)
            }

        deviceViewModel.e911InfoSubject
            .autoDisposable(scopeProvider)
            .subscribe { e911Info ->
                onE911InfoChanged(e911Info)
            }

        deviceViewModel.e911UpdateSubject
            .autoDisposable(scopeProvider)
            .subscribe {
                // Requires the host activity to be a BaseActivity, or the cast throws.
                E911Manager.openE911Page(activity as BaseActivity, null, null, 0)
            }

        // On error, the loading dialog, the pull-to-refresh header and the pending timeout are all
        // cleared, so the timeout cannot fire after the failure.
        deviceViewModel.errorSubject
            .autoDisposable(scopeProvider)
            .subscribe {
                dismissLoading()
                recyclerRefresh.finishHeaderRefresh()
                getHandler().removeCallbacks(timeoutRunnable)
            }

        deviceViewModel.busEventSubject
            .autoDisposable(scopeProvider)
            .subscribe { event ->
                if (event is RefreshDevicePicEvent) {
                    AntsLog.d(logTag, "rxbus call RefreshDevicePicEvent")
                    adapter.notifyDataSetChanged()
                } else if (event is RefreshDeviceStatusEvent) {
                    showNetworkState(event.status)
                } else if (event is E911OrderPaidEvent || event is BabyServiceReminderShownEvent) {
                    // A paid E911 order or a shown baby reminder changes what the reminders depend
                    // on, so the E911 info is fetched again.
                    deviceViewModel.refreshE911Info(false)
                } else if (event is RefreshAdsEvent) {
                    startRefresh()
                } else if (event is DetectWarnEvent) {
                    // When the region flag is off, DetectWarnEvent is dropped entirely: no
                    // refresh, no warn mode, no header change.
                    if (RegionFlags.detectWarnEnabled) {
                        startRefresh()
                        val warnEvent = event
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + warnEvent.deviceUid)
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + Integer.parseInt(warnEvent.subType))
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + warnEvent.time)
                        // subType must be a decimal integer string, since Integer.parseInt throws
                        // NumberFormatException otherwise.
                        warnMode = WarnMode(warnEvent.deviceUid, Integer.parseInt(warnEvent.subType), warnEvent.time)
                        val info = DeviceManager.getInstance().getDeviceByUid(warnEvent.deviceUid)
                        if (info != null) {
                            // An unknown uid hides the name and clears its text, so no earlier
                            // device's name stays on screen.
                            tvAlertDeviceName.visibility = View.VISIBLE
                            tvAlertDeviceName.text = info.nickName
                        } else {
                            tvAlertDeviceName.visibility = View.GONE
                            tvAlertDeviceName.text = ""
                        }
                        // Events already marked handled are only shown, so the view model is not
                        // asked to handle the same warning twice.
                        if (!warnEvent.isHandled) {
                            deviceViewModel.handleWarn(warnEvent.deviceUid)
                        }
                    }
                } else if (event is SceneChanged) {
                    // Mode 1 selects armed and mode 0 selects disarmed. Any other value leaves
                    // both unselected but is still stored.
                    armedMode = event.scene.mode
                    rlArmed.isSelected = event.scene.mode == 1
                    tvArmed.setCompoundDrawablesWithIntrinsicBounds(
                        if (rlArmed.isSelected) R.drawable.icon_scene_away_nor else R.drawable.icon_scene_away_pre,
                        0,
                        0,
                        0
                    )
                    tvArmed.setTextColor(if (rlArmed.isSelected) resources.getColor(R.color.white) else resources.getColor(
                        R.color.color_999999
                    ))
                    rlDisarmed.isSelected = event.scene.mode == 0
                    tvDisarmed.setCompoundDrawablesWithIntrinsicBounds(
                        if (rlDisarmed.isSelected) R.drawable.icon_scene_home_nor else R.drawable.icon_scene_home_pre,
                        0,
                        0,
                        0
                    )
                    tvDisarmed.setTextColor(if (rlDisarmed.isSelected) resources.getColor(R.color.white) else resources.getColor(
                        R.color.color_999999
                    ))
                    // The scene mode is persisted under this key so it outlives this fragment.
                    KeyValueStore.getInstance().putInt("DEVICE_STATE_SCENE", event.scene.mode)
                } else if (event is AdsInfo) {
                }
            }
    }

    companion object {
        private var cloudReminderDismissed = false
    }
}
