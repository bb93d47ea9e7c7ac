package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.SceneSettingActivity
import com.dorvania.yicamera.activity.camera.PlayerActivity
import com.dorvania.yicamera.activity.n10.GatewayDetailsActivity
import com.dorvania.yicamera.base.AlertMessageStateManager
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.devicelist.DeviceListViewModel
import com.dorvania.yicamera.kami_h5.KamiH5Activity
import com.dorvania.yicamera.util.DateTimeUtil
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.dorvania.yicamera.view.media.IjkVideoView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.billing.PurchaseManager
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.widget.MarqueeTextView
import com.syvolin.log.AntsLog

class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener, BaseAdapter2.OnLoadMoreListener, View.OnClickListener {

    private val logTag: String = "DeviceListFragment"
    private val cameraList: ArrayList<DeviceInfo> = ArrayList()
    private val kitList: ArrayList<DeviceInfo> = ArrayList()
    private var bannerList: ArrayList<BannerView.BannerInfo> = ArrayList<BannerView.BannerInfo>()
    private val adapter = DeviceAdapter()
    private var scrollOffset: Int = ScreenUtils.dpToPx(180f)
    private var lastTitleAlpha: Float = 1f
    private lateinit var mNetWorkLayout: View
    private var armedMode = SceneDialogFragment.DISARM
    private var addCameraClickListener: View.OnClickListener = View.OnClickListener { openBannerLink(it) }
    private var armMode = SceneDialogFragment.DISARM
    private var hasCachedDevices = false
    private var cameraHeaderExpanded = false
    private var gridLayoutManager: GridLayoutManager? = null
    private lateinit var foldDrawable: Drawable
    private lateinit var expandDrawable: Drawable
    private var cameraHeadView: TextView? = null
    private var kitCountView: TextView? = null
    private var cameraCountView: TextView? = null
    /**
     * The ViewModel is scoped to the activity, so it is shared with other fragments there. The
     * first access before attach throws on activity!!.
     */
    private val _deviceListViewModel: DeviceListViewModel by lazy { ViewModelProviders.of(activity!!).get(DeviceListViewModel::class.java) }

    private fun startRefresh() {
        showLoading()
        // Removing the pending timeout first means a repeated refresh restarts the 20 s window
        // instead of stacking timers. The timeout ends the refresh even if no load reports back.
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 20000L)
        loadSkuList()
        PurchaseManager.instance.acknowledgePendingOrders(UserManager.getInstance().user.userAccount)
        getDeviceViewModel().loadAds()
        getDeviceViewModel().loadDeviceList()
        getDeviceViewModel().loadAlerts()
        getDeviceViewModel().loadE911Info(false)
        getDeviceViewModel().deleteOldAlerts()
    }

    private var optionsDialog: DeviceWarningFragment = DeviceWarningFragment()
    private val timeoutRunnable = Runnable {
        onRefreshFinished()
    }
    private var alertTitleTranslateX = 0f
    private var titleTextView: TextView? = null
    private lateinit var layoutParams: RelativeLayout.LayoutParams
    private var headerHeight = 0
    private var lastAppBarOffset = 0
    private var startAlpha: Float = 1f
    private var headerAlpha: Float = 1f

    private fun onCameraClicked(index: Int) {
        try {
            // A non-DeviceInfo or null item makes the cast throw, and the catch below turns that
            // into a no-op.
            val itemData = adapter.getItemData(index) as DeviceInfo
            if (itemData.isOnline) {
                val intent = Intent(activity, PlayerActivity::class.java)
                intent.putExtra("is_need_pin_code", true)
                StatisticHelper.reportDeviceCardClick(activity, StatisticHelper.DeviceCardState.ONLINE)
                intent.putExtra("uid", itemData.uid)
                startActivity(intent)
            } else {
                StatisticHelper.reportDeviceCardClick(activity, StatisticHelper.DeviceCardState.OFFLINE)
                // An offline camera opens a dialog offering delete or refresh instead of the
                // player.
                helper.showOfflineDialog(
                    R.string.camera_hint_noConnection, R.string.cameraSetting_delete,
                    R.string.system_refresh, true, OfflineDialogListener(itemData, this)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun toggleCameraHeader() {
        // When hasCachedDevices is true the camera section is folded and cameraList is empty.
        // Unfolding reloads the list from DeviceManager.
        if (hasCachedDevices) {
            hasCachedDevices = false
            cameraList.clear()
            cameraList.addAll(DeviceManager.getDeviceManager().getNormalDevices())
            adapter.notifyDataSetChanged()
        } else {
            hasCachedDevices = true
            cameraList.clear()
            adapter.notifyDataSetChanged()
        }
        updateKitHeaderVisibility()
        requireView().findViewById<View>(R.id.rlCameraHeader).findViewById<TextView>(R.id.tvName)
            .setCompoundDrawablesWithIntrinsicBounds(
                if (hasCachedDevices) foldDrawable else expandDrawable,
                null, null, null
            )
    }

    private fun updateNetworkState(connected: Boolean) {
        // Nothing changes while helper reports no network. When connected is true the failure
        // banner shows and the three reminders are hidden. When false the banner goes and the
        // reminders are recomputed.
        if (helper.isNetworkAvailable) {
            if (connected) {
                mNetWorkLayout.visibility = View.VISIBLE
                val netText = mNetWorkLayout.findViewById<View>(R.id.net_text) as MarqueeTextView
                netText.text = getString(R.string.network_connectNetworkFailed)
                requireView().findViewById<RelativeLayout>(R.id.e911_reminder).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.cloud_reminder)!!.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.cloud_manage_remind).visibility = View.GONE
            } else {
                mNetWorkLayout.visibility = View.GONE
                updateReminderVisibility()
            }
        }
    }

    private fun onKitClicked(index: Int) {
        try {
            val itemData = adapter.getItemData(index) as DeviceInfo
            if (itemData.isN10()) {
                val intent = Intent(activity, GatewayDetailsActivity::class.java)
                intent.putExtra("uid", itemData.uid)
                startActivity(intent)
            } else {
                KamiH5Activity.start(requireActivity(), itemData, KamiH5Activity.detailPage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun toggleKitHeader() {
        // When cameraHeaderExpanded is true the kit section is folded and kitList is empty. The
        // flag is independent of hasCachedDevices.
        if (cameraHeaderExpanded) {
            cameraHeaderExpanded = false
            kitList.clear()
            // Outside Europe, N20 and N30 devices are left out of the kit list. In Europe every
            // other device is kept.
            kitList.addAll(DeviceManager.getDeviceManager().getOtherDevices().filterNot { if (!RegionFlags.isEurope) it.isN20 || it.isN30 else false })
            adapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.rvDeviceList).t1(adapter.itemCount)
            requireView().findViewById<AppBarLayout>(R.id.appBar).r(false, true)
        } else {
            cameraHeaderExpanded = true
            kitList.clear()
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<View>(R.id.rlKitHeader).findViewById<TextView>(R.id.tvName)
            .setCompoundDrawablesWithIntrinsicBounds(
                if (cameraHeaderExpanded) foldDrawable else expandDrawable,
                null, null, null
            )
    }

    private fun onAppBarOffsetChanged(layout: AppBarLayout, offset: Int) {
        // Outside Europe none of the header fading below runs.
        if (!RegionFlags.isEurope) return
        view?.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)?.apply {
            setTitle(" ")
        }
        headerHeight = offset
        if (offset == 0) {
            view?.findViewById<View>(R.id.rlCameraHeader)?.visibility = View.GONE
        }
        // The offset is 0 when the bar is fully expanded and goes negative as it collapses. The
        // 1.0f forces float division, since Int division would give only 0 or 1. With scrollOffset
        // 540 and offset -270, alpha is 270/540 = 0.5.
        val alpha: Float = (offset + scrollOffset) * 1.0f / scrollOffset
        headerAlpha = alpha
        // Clamped to 0..1. Collapsing further than scrollOffset gives a negative value, and a
        // positive offset would give more than 1.
        if (headerAlpha > 1.0f) {
            headerAlpha = 1.0f
        } else if (headerAlpha <= 0.0f) {
            headerAlpha = 0.0f
        }
        enableLightStatusBar()
        // Pull-to-refresh on the header is enabled only while the bar is fully expanded.
        view?.findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh)?.setIsHeaderLoad(offset == 0)
        view?.findViewById<FrameLayout>(R.id.flHeader)?.alpha = headerAlpha
        if (view?.findViewById<View>(R.id.rlKitHeader) != null) {
            layoutParams =
                requireView().findViewById<View>(R.id.rlKitHeader).layoutParams as RelativeLayout.LayoutParams
            // The kit header's bottom margin shrinks with the collapse. With 540 + (-270) it is
            // 270, and it reaches 0 once the offset equals -scrollOffset.
            layoutParams.bottomMargin = scrollOffset + offset
        }
        // UI updates run only when the clamped alpha actually changed. Repeated offsets at 0 or at
        // full collapse then cost nothing.
        if (lastTitleAlpha != headerAlpha) {
            view?.findViewById<ImageView>(R.id.ivAddCameraWhite)?.alpha = headerAlpha
            // The white and blue icons cross-fade, and their alphas always sum to 1.
            view?.findViewById<ImageView>(R.id.ivAddCameraBlue)?.alpha = 1 - headerAlpha
            view?.findViewById<ImageView>(R.id.ivAlermStatus)?.alpha = 1 - headerAlpha
            view?.findViewById<ImageView>(R.id.ivAlermRight)?.alpha = 1 - headerAlpha
            view?.findViewById<TextView>(R.id.tvWelcome)?.setTextColor(blendTitleColor(headerAlpha))
            applyTitleAnimation(headerAlpha)
            lastTitleAlpha = headerAlpha
        }

        // The layoutParams object was changed in place above, so a new layout pass has to be
        // requested for the margin to apply.
        view?.findViewById<View>(R.id.rlKitHeader)?.requestLayout()
    }

    private fun onRetryClicked(view: View?) {
        showLoading()
        getDeviceViewModel().loadE911Info(true)
    }

    private fun showOptionsDialog() {
        val bundle = Bundle()
        bundle.putSerializable(DeviceWarningFragment.warnModeKey, warnMode)
        optionsDialog.arguments = bundle
        optionsDialog.setDeviceWarningListener(object : DeviceWarningFragment.DeviceWarningListener {
            override fun onDisarm() {
                handleArmedState(SceneDialogFragment.DISARM)
            }

            override fun onClose(isByUser: Boolean) {
                // Only a close made by the user triggers a refresh.
                if (isByUser) {
                    startRefresh()
                }
            }
        })
        // Errors from show are logged and swallowed, so the tap does nothing instead of crashing.
        try {
            optionsDialog.show(childFragmentManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openSceneSetting(mode: Int, isFirstLogin: Boolean) {
        var hasSharedDevice = false
        var hasEligibleDevice = false
        // Only devices with deviceType2 other than 2 and contactFromOwner 0 are counted. In ARM
        // mode or on first login every counted device is eligible, so the shared-only case can
        // arise only when disarming after first login.
        DeviceManager.getDeviceManager().getAllDevices().forEach { device ->
            if (device.deviceType2 != 2 && device.contactFromOwner == 0) {
                if (device.isMeContact || isFirstLogin || mode == SceneDialogFragment.ARM) {
                    hasEligibleDevice = true
                } else {
                    hasSharedDevice = true
                }
            }
        }
        // Only shared devices present gives the zero-device toast. No counted device at all gives
        // the alarm-mode hint.
        if (hasSharedDevice && !hasEligibleDevice) {
            helper.showToast(R.string.system_mode_zero_device_toast)
        } else if (!hasEligibleDevice) {
            helper.showToast(R.string.others_alarmMode_hint)
        } else if (mode == SceneDialogFragment.ARM || isFirstLogin) {
            val intent = Intent(context, SceneSettingActivity::class.java)
            intent.putExtra("FIRST_LOGIN_FLAG", isFirstLogin)
            // The extra carries the same value as the request code.
            intent.putExtra("extra", 2028)
            startActivityForResult(intent, 2028)
        } else {
            val fragment = SceneDialogFragment()
            fragment.setSceneStateListener(object : SceneDialogFragment.SceneStateListener {
                override fun onSwitchFinished() {
                    startRefresh()
                }

                override fun onDismissed() {
                    updateHeader()
                }
            })
            val bundle = Bundle()
            bundle.putInt("extra", mode)
            fragment.arguments = bundle
            try {
                fragment.show(childFragmentManager)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun togglePlayback() {
        videoView?.apply {
            if (isPlaying) {
                pause()
                // On pause the position is stored only when it has not gone behind the stored one,
                // so playPosition never decreases here. On resume, playback seeks to playPosition.
                if (currentPosition >= playPosition) {
                    playPosition = currentPosition
                }
            } else {
                seekTo(playPosition)
                start()
            }
        }
    }

    private fun handlePushAlerts(alerts: List<AlertInfo>?) {
        // A detached fragment ignores push alerts entirely.
        activity ?: return
        var shouldRefresh = false
        if (!alerts.isNullOrEmpty()) {
            AlertMessageStateManager.addAlerts(alerts)
            shouldRefresh = true
        }
        val uid = AlertMessageStateManager.lastUid
        AntsLog.D(" did from push message : $uid")
        // The uid from a push is consumed once. Resetting lastUid to an empty string keeps it from
        // being handled again.
        if (!TextUtils.isEmpty(uid) && AlertMessageStateManager.containsAlert(uid)) {
            AlertMessageStateManager.removeAlert(uid)
            AlertMessageStateManager.lastUid = ""
            shouldRefresh = true
        }
        // The list is redrawn only when alerts were added or removed, while the alert tab is
        // updated on every call.
        if (shouldRefresh) {
            adapter.notifyDataSetChanged()
        }
        (activity as MainActivity?)?.updateAlertTab()
    }

    private fun registerConnectivityReceiver() {
        connectivityReceiver = ConnectivityReceiver()
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.priority = 1000
        // registerReceiver returns the current sticky broadcast matching the filter, or null, and
        // that value is kept in intent.
        intent = activity!!.registerReceiver(connectivityReceiver, filter)
    }

    private fun showUpgradeDialog(content: String, type: Int) {
        // Type 2 is skipped when isAppUpgradedToday is true. Cancel stores the current time under
        // APP_UPGRADE_TIME. Type 3 has no such check, and any other type shows nothing.
        if (type == 2) {
            if (!DateTimeUtil.isAppUpgradedToday()) {
                helper.showTwoButtonDialog(
                    getString(R.string.update_releaseNote),
                    content,
                    getString(R.string.cancel),
                    getString(R.string.update_update),
                    false,
                    object : OnDialogButtonClickListener {
                        override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                            PreferenceManager.getInstance().putString("APP_UPGRADE_TIME", DateTimeUtil.getNowMillis())
                            dialog?.dismiss()
                        }

                        override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                            dialog?.dismiss()
                            onRateClicked()
                        }
                    })
            }
        } else if (type == 3) {
            helper.showSingleButtonDialog(getString(R.string.update_releaseNote), content, 0, getString(R.string.update_update), false,
                object : OnDialogButtonClickListener {
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                        PreferenceManager.getInstance().putString("APP_UPGRADE_TIME", DateTimeUtil.getNowMillis())
                        dialog?.dismiss()
                    }

                    override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                        dialog?.dismiss()
                        onRateClicked()
                    }
                })
        }
    }

    private var needRefresh = false
    private var videoView: IjkVideoView? = null
    private var pendingUid: String? = null
    private var lastPosition = 0
    private var playPosition = 0
    private var warnMode: WarnMode? = null
    private var bannerDetail: BannerDetailInfo? = null
    private var selectedBanner: BannerView.BannerInfo? = null
    private var bannerView: BannerView? = null
    private var intent: Intent? = null
    private var connectivityReceiver: ConnectivityReceiver? = null

    companion object {
        /**
         * These flags are shared by every instance of the fragment and live as long as the
         * process.
         */
        private var cloudReminderDismissed = false
        private var pendingMainAlert = false
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The literal action in the filter equals ConnectivityManager.CONNECTIVITY_ACTION.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged()
            }
        }
    }
}
