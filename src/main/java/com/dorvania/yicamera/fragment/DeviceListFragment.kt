/*
 * Runs the home screen that lists the user's cameras and kits in a two-column grid, with banner or
 * video ad rows, a collapsing app bar that switches between a welcome title and an alarm title,
 * arm and disarm scene buttons, and a single reminder strip. onViewCreated wires the views, binds
 * the DeviceListViewModel subjects and asks the pull-to-refresh view to refresh. onHeaderRefresh
 * calls startRefresh, which arms a 20 second timeout and starts the view model loads.
 * loadDoneSubject, or the timeout, ends in onDeviceListRefreshed, which rebuilds cameraList and
 * kitList from DeviceManager through updateDeviceList. DeviceAdapter derives each row's type and
 * data from cameraList, kitList, bannerList, selectedBanner and the two fold flags
 * hasCachedDevices and cameraHeaderExpanded; the scroll listener, updateKitHeaderVisibility and
 * ItemSpacingDecoration repeat that row-offset arithmetic, so a layout change must be mirrored in
 * all of them.
 */
package com.dorvania.yicamera.fragment

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.SceneSettingActivity
import com.dorvania.yicamera.activity.camera.PlayerActivity
import com.dorvania.yicamera.activity.camera.connection.CameraTypeSelectActivity
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity
import com.dorvania.yicamera.activity.camera.setting.CameraSharedSettingActivity
import com.dorvania.yicamera.activity.n10.GatewayDetailsActivity
import com.dorvania.yicamera.activity.n10.GatewaySettingActivity
import com.dorvania.yicamera.api.SessionCallback
import com.dorvania.yicamera.base.ActivityStack
import com.dorvania.yicamera.base.AlertMessageStateManager
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.AppUpgradeInfoBean
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.bean.gson.AdsInfo
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.config.ConfigStore
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.config2.FirmwareCompat
import com.dorvania.yicamera.db.AdsManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.devicelist.DeviceListViewModel
import com.dorvania.yicamera.kami_h5.KamiH5Activity
import com.dorvania.yicamera.room.AppDataBase
import com.dorvania.yicamera.util.AppMarketUtil
import com.dorvania.yicamera.util.DateTimeUtil
import com.dorvania.yicamera.util.ImageLoader
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.util.TimeUtils
import com.dorvania.yicamera.view.AnniversaryDialog
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.dorvania.yicamera.view.TryCatchGridLayoutManager
import com.dorvania.yicamera.view.media.IjkVideoView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyServiceManager
import com.syvolin.babycam.BabyServiceStatus
import com.syvolin.base.EventBus
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.event.DetectWarnEvent
import com.syvolin.base.event.RefreshAdsEvent
import com.syvolin.base.event.RefreshDevicePicEvent
import com.syvolin.base.event.RefreshDeviceStatusEvent
import com.syvolin.base.event.SceneChanged
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.log.AppLogger
import com.syvolin.base.model.EventFactory
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.R as CloudR
import com.syvolin.cloud.billing.PurchaseManager
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.event.BabyServiceReminderShownEvent
import com.syvolin.cloud.e911.event.E911OrderPaidEvent
import com.syvolin.cloud.google_billing.bean.SkuListInfo
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.widget.MarqueeTextView
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.ui.MultiPlayerFragment
import com.syvolin.yiplayer.ui.MutiPlayerActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.autoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.fragment_device_list.*
import org.json.JSONObject
import tv.danmaku.ijk.media.player.IMediaPlayer

class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener,
    BaseAdapter2.OnLoadMoreListener, View.OnClickListener {

    /**
     * Row view types returned by DeviceAdapter.getItemViewType. onItemClick, the scroll listener,
     * the span lookup and ItemSpacingDecoration compare against the raw numbers 0 to 9 rather than
     * these names, so renumbering a constant means updating those literals too.
     */
    companion object {
        internal const val DEVICE_ITEM_VIEW_TYPE_HEADER_CAMERA = 0

        internal const val DEVICE_ITEM_VIEW_TYPE_HEADER_KIT = 1

        internal const val DEVICE_ITEM_VIEW_TYPE_ITEM_CAMERA_TUTOR = 2

        internal const val DEVICE_ITEM_VIEW_TYPE_ITEM_KIT_TUTOR = 3

        internal const val DEVICE_ITEM_VIEW_TYPE_CAMERA = 4

        internal const val DEVICE_ITEM_VIEW_TYPE_KIT = 5

        internal const val DEVICE_ITEM_VIEW_TYPE_AD_BANNER = 6

        internal const val DEVICE_ITEM_VIEW_TYPE_CLOUD = 7

        internal const val DEVICE_ITEM_VIEW_TYPE_AD_VIDEO = 8

        internal const val DEVICE_ITEM_VIEW_TYPE_AD_INTRO = 9

        /**
         * These flags live in the companion, so every instance shares them and they outlast a
         * recreated fragment for the life of the process. cloudReminderDismissed is set by the
         * close button and keeps updateReminderVisibility from showing the cloud reminder again.
         * pendingMainAlert is set when the scene tip is shown and is consumed by the alert branch
         * of updateHeader.
         */
        private var cloudReminderDismissed = false
        private var pendingMainAlert = false

        private var hasLoadedOnce = false
    }

    private val logTag: String = "DeviceListFragment"
    /**
     * Rows of the camera section. toggleCameraHeader empties it while hasCachedDevices is true.
     * toggleCameraHeader, onResume and updateDeviceList refill it from
     * DeviceManager.getNormalDevices. DeviceAdapter indexes into it by position.
     */
    private val cameraList: ArrayList<DeviceInfo> = ArrayList()
    /**
     * Rows of the kit section, emptied by toggleKitHeader while cameraHeaderExpanded is true.
     * toggleKitHeader drops N20 and N30 kits outside the Europe region, while onResume and
     * updateDeviceList drop them outside the default region.
     */
    private val kitList: ArrayList<DeviceInfo> = ArrayList()
    /**
     * Replaced on each loadBannerList result. When it is non-empty or selectedBanner is set, row 0
     * becomes an ad row and every later row moves down by one.
     */
    private var bannerList: ArrayList<BannerView.BannerInfo> = ArrayList<BannerView.BannerInfo>()
    private val adapter = DeviceAdapter()
    /**
     * App bar travel, in pixels, over which onAppBarOffsetChanged fades the header from alpha 1 to
     * 0. At a density of 3 this is 540 px, so an offset of -270 gives alpha 0.5.
     */
    private var scrollOffset: Int = ScreenUtils.dpToPx(180f)
    /**
     * Alpha last applied to the title views. onAppBarOffsetChanged skips the icon, color and
     * animation work when the new alpha equals it.
     */
    private var lastTitleAlpha: Float = 1f
    private lateinit var mNetWorkLayout: View
    /**
     * Scene mode taken from the DEVICE_STATE_SCENE preference or the latest SceneChanged event.
     * updateHeader shows the red alarm header only when this is MODE_ARM and DeviceManager reports
     * a special device.
     */
    private var armedMode = SceneDialogFragment.MODE_DISARM
    /**
     * Click handler for the video ad row's video, cover and play icon. It opens selectedBanner's
     * link in an external video player through playBannerVideo.
     */
    private var addCameraClickListener: View.OnClickListener = View.OnClickListener { playBannerVideo(it) }
    /**
     * Mode the user last tapped, arm or disarm. onActivityResult reuses it to open the scene
     * dialog when the first-login scene setup returns.
     */
    private var armMode = SceneDialogFragment.MODE_DISARM
    /**
     * True while the camera section is folded. toggleCameraHeader clears cameraList when setting
     * it, getItemCount then counts no camera rows, and the camera header shows foldDrawable.
     */
    private var hasCachedDevices = false
    /**
     * True while the kit section is folded. toggleKitHeader clears kitList when setting it,
     * getItemCount then counts no kit rows, and the kit header shows foldDrawable.
     */
    private var cameraHeaderExpanded = false
    /**
     * Assigned in onViewCreated. updateKitHeaderVisibility and the scroll listener read it, so
     * neither may run before the view is created.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var foldDrawable: Drawable
    private lateinit var expandDrawable: Drawable
    private lateinit var tvCameraHead: TextView
    private lateinit var tvKitHead: TextView
    private lateinit var tvKitCount: TextView
    private lateinit var tvCameraCount: TextView
    /**
     * Scoped to the host activity, so the fragment shares this view model and its subjects with
     * the activity. The fragment must be attached when it is first read.
     */
    private val deviceViewModel: DeviceListViewModel by lazy { ViewModelProviders.of(activity!!).get(DeviceListViewModel::class.java) }
    /**
     * One dialog instance reused by every showOptionsDialog call; its arguments and listener are
     * replaced before each show.
     */
    private var optionsDialog: DeviceWarningFragment = DeviceWarningFragment()
    /**
     * Fallback that ends the refresh if it never completes; onDeviceListRefreshed removes it once
     * the list arrives.
     */
    private val timeoutRunnable = Runnable {
        onDeviceListRefreshed(null)
    }
    /**
     * Horizontal offset, as a fraction of tvAlertTitle's width, used as the end of the last
     * translate animation. The next animation starts from it, so the title moves on from where it
     * stopped.
     */
    private var alertTitleTranslateX = 0f
    private lateinit var layoutParams: RelativeLayout.LayoutParams
    private var headerHeight = 0
    /**
     * Latest app bar vertical offset: 0 when fully expanded and negative while collapsing. In the
     * default region the scroll listener hides the sticky camera header while this is 0.
     */
    private var lastAppBarOffset = 0
    /**
     * Bottom margin for the kit header overlay, set once after the first layout: the height_202dp
     * size minus height_30dp and height_50dp in the default region, 0 elsewhere.
     */
    private var kitHeaderMargin = 0
    /**
     * Scale last applied to the welcome and alert titles. Because it starts at 0, the first
     * applyTitleAnimation call grows the titles from nothing.
     */
    private var lastScale: Float = 0f
    private var headerAlpha: Float = 1f
    /**
     * Set after the ad video errors or completes. While it is true, binding the video row shows
     * the control overlay instead of restarting playback.
     */
    private var needRefresh = false
    /**
     * Player of the most recently bound video ad row. It is replaced on each bind of that row and
     * released in onDestroy.
     */
    private var videoView: IjkVideoView? = null
    private var pendingUid: String? = null
    private var sceneId = 0
    private var lastPosition = 0
    /**
     * Resume position of the ad video. Pausing only moves it forward, and resuming seeks to it
     * before starting.
     */
    private var playPosition = 0
    /**
     * Alarm details shown in the alert header and passed to the options dialog. A pull refresh
     * clears it, so the next alert-branch updateHeader asks the view model for it again.
     */
    private var warnMode: WarnMode? = null
    /**
     * Last banner response. onBannerClick picks the clicked entry from its topBanner list.
     */
    private var bannerDetail: BannerDetailInfo? = null
    /**
     * Ad shown as a video row. While it is non-null, row 0 has type 8 whatever bannerList holds,
     * and the video row reads its link and imageUrl.
     */
    private var selectedBanner: BannerView.BannerInfo? = null
    /**
     * BannerView of the bound banner row, kept so loadBannerList can push a new list into it
     * directly.
     */
    private var bannerView: BannerView? = null
    /**
     * Return value of registerReceiver. onDestroy unregisters the receiver only when this is
     * non-null, then clears it.
     */
    private var intent: Intent? = null
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Collects the payment product ids of every product in the fetched list, copies each product's
     * auto flag into the ids' type, and asks PurchaseManager to query details for them. A null or
     * empty product list, or products without ids, lead to no query.
     */
    class SkuListSubscriber : BaseObserver<SkuListInfo>() {
        public override fun onNext(t: SkuListInfo) {
            val paymentProductIds = ArrayList<SkuListInfo.PaymentProductIdsBean>()
            val productsDtos = t.productsDtos
            if (productsDtos != null && !productsDtos.isEmpty()) {
                val productsDtos = t.productsDtos
                if (productsDtos != null) {
                    for (bean: SkuListInfo.ProductsDtosBean? in productsDtos) {
                        if (bean?.paymentProductIds != null) {
                            // The product's auto flag becomes the payment ids' type
                            val productIds = bean?.paymentProductIds
                            if (productIds != null) {
                                productIds.type = bean?.isAutoFlag
                            }
                            paymentProductIds.add(bean.paymentProductIds!!)
                        }
                    }
                }
                if (paymentProductIds.isNotEmpty()) {
                    PurchaseManager.instance.queryProductDetails(paymentProductIds).subscribe()
                }
            }
        }

        public override fun onError(e: Throwable) {
            super.onError(e)
        }
    }

    /**
     * Button handler for the offline-camera dialog built in onCameraClicked. The right button
     * starts a pull-to-refresh on the list. The left button opens the device's settings page, the
     * owner page when shareStatus is 0 and the shared page otherwise, marks it as opened from this
     * dialog and reports the OFFLINE_DELETE click.
     */
    class OfflineDialogListener(
        private val info: DeviceInfo,
        private val fragment: DeviceListFragment
    ) : OnDialogButtonClickListener {
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            fragment.requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).refreshHeader()
        }

        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
            val intent = if (info.shareStatus == 0) {
                Intent(fragment.activity, CameraSettingActivity::class.java)
            } else {
                Intent(fragment.activity, CameraSharedSettingActivity::class.java)
            }
            intent.putExtra("uid", info.uid)
            intent.putExtra("fromOfflineDialog", true)
            fragment.startActivity(intent)
            StatisticHelper.reportClickEvent(fragment.activity, StatisticHelper.ClickEvent.OFFLINE_DELETE)
        }
    }

    /**
     * Only CONNECTIVITY_ACTION triggers updateNetworkState. Any other action delivered here is
     * ignored.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                // The overload without parameters re-checks helper.isNetworkAvailable instead of
                // reading the broadcast's extras.
                updateNetworkState()
            }
        }
    }

    /**
     * Starts a full reload. The timeout is removed before it is posted, so repeated refreshes keep
     * one pending fallback, due 20 seconds after the latest call: two pulls five seconds apart
     * leave a single timeout, 20 seconds after the second. Results arrive later through the
     * subjects bound in bindViewModelObservers, and loadDoneSubject or errorSubject cancel the
     * timeout.
     */
    private fun startRefresh() {
        showLoading()
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 20000L)
        loadSkuList()
        PurchaseManager.instance.acknowledgePendingOrders(UserManager.getInstance().userInfo.userAccount)
        deviceViewModel.loadAds()
        deviceViewModel.loadDeviceList()
        deviceViewModel.loadAlerts()
        deviceViewModel.loadE911Info(false)
        deviceViewModel.deleteOldAlerts()
    }

    /**
     * Maps a clicked grid position to its DeviceInfo through getItemData. An online camera opens
     * the live player and asks it to check the PIN. An offline one shows a cancelable dialog
     * handled by OfflineDialogListener. Both cases report the card's state. A position whose data
     * is not a DeviceInfo throws a ClassCastException, which the catch prints.
     */
    private fun onCameraClicked(index: Int) {
        try {
            val itemData = adapter.getItemData(index) as DeviceInfo
            if (itemData.isOnline) {
                val intent = Intent(activity, PlayerActivity::class.java)
                intent.putExtra("is_need_pin_code", true)
                StatisticHelper.reportDeviceCardClick(activity, StatisticHelper.DeviceCardState.ONLINE)
                intent.putExtra("uid", itemData.uid)
                startActivity(intent)
            } else {
                StatisticHelper.reportDeviceCardClick(activity, StatisticHelper.DeviceCardState.OFFLINE)
                helper.showMessageResDialogCancelable(
                    R.string.camera_hint_noConnection, R.string.cameraSetting_delete,
                    R.string.system_refresh, true, OfflineDialogListener(itemData, this)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Folds or unfolds the camera section by flipping hasCachedDevices. Folding empties
     * cameraList; unfolding refills it from getNormalDevices. The kit overlay is re-checked
     * because the number of rows before the kit section changed, and the camera overlay's arrow is
     * switched to match the new state.
     */
    private fun toggleCameraHeader() {
        if (hasCachedDevices) {
            hasCachedDevices = false
            cameraList.clear()
            cameraList.addAll(DeviceManager.getInstance().getNormalDevices())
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

    /**
     * Handles RefreshDeviceStatusEvent. Nothing happens while the network is unavailable. With the
     * network up, a true status shows the network bar with the connect-failed text and hides the
     * E911, cloud and cloud management reminders. A false status hides the bar and lets
     * updateReminderVisibility choose a reminder again.
     */
    private fun updateNetworkState(connected: Boolean) {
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

    /**
     * Opens a kit's detail page. N10 devices go to the native gateway screen with their uid; every
     * other kit goes to KamiH5Activity with its detail page. Errors, including a position whose
     * data is not a DeviceInfo, are caught and printed.
     */
    private fun onKitClicked(index: Int) {
        try {
            val itemData = adapter.getItemData(index) as DeviceInfo
            if (itemData.isN10()) {
                val intent = Intent(activity, GatewayDetailsActivity::class.java)
                intent.putExtra("uid", itemData.uid)
                startActivity(intent)
            } else {
                KamiH5Activity.start(requireActivity(), itemData, KamiH5Activity.getDetailPage())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Folds or unfolds the kit section by flipping cameraHeaderExpanded. Unfolding refills
     * kitList, keeping every kit in the Europe region and dropping N20 and N30 kits elsewhere. It
     * then scrolls to the last row and collapses the app bar to bring the kit rows into view.
     * Folding only empties kitList. The kit overlay's arrow follows the new state.
     */
    private fun toggleKitHeader() {
        if (cameraHeaderExpanded) {
            cameraHeaderExpanded = false
            kitList.clear()
            kitList.addAll(DeviceManager.getInstance().getOtherDevices().filterNot { if (!RegionFlags.isEurope) it.isN20 || it.isN30 else false })
            adapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.rvDeviceList).smoothScrollToPosition(adapter.itemCount)
            requireView().findViewById<AppBarLayout>(R.id.appBar).setExpanded(false, true)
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

    /**
     * Drives the collapsing header from the app bar offset, which is 0 when fully expanded and
     * grows more negative as the bar collapses. It acts only in the Europe region.
     */
    private fun onAppBarOffsetChanged(layout: AppBarLayout, offset: Int) {
        if (!RegionFlags.isEurope) return
        view?.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)?.apply {
            setTitle(" ")
        }
        // headerHeight holds the offset only until the next scroll callback, which overwrites it
        // with the camera overlay's height.
        headerHeight = offset
        if (offset == 0) {
            view?.findViewById<View>(R.id.rlCameraHeader)?.visibility = View.GONE
        }
        // Alpha is (offset + scrollOffset) / scrollOffset, clamped to 0..1 below. With
        // scrollOffset 540, offset 0 gives 1, offset -270 gives 0.5, and offset -600 gives about
        // -0.11, which is clamped to 0.
        val alpha: Float = (offset + scrollOffset) * 1.0f / scrollOffset
        headerAlpha = alpha
        if (headerAlpha > 1.0f) {
            headerAlpha = 1.0f
        } else if (headerAlpha <= 0.0f) {
            headerAlpha = 0.0f
        }
        enableLightStatusBar()
        // Pull-to-refresh is enabled only while the app bar is fully expanded.
        view?.findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh)?.setIsHeaderLoad(offset == 0)
        view?.findViewById<FrameLayout>(R.id.flHeader)?.alpha = headerAlpha
        if (view?.findViewById<View>(R.id.rlKitHeader) != null) {
            layoutParams =
                requireView().findViewById<View>(R.id.rlKitHeader).layoutParams as RelativeLayout.LayoutParams
            // The kit overlay's bottom margin shrinks with the collapse, from scrollOffset at
            // offset 0 down to 0 when the offset reaches -scrollOffset.
            layoutParams.bottomMargin = scrollOffset + offset
        }
        // The icon cross-fade, title color and title animation run only when the alpha changed, so
        // repeated callbacks at the same offset start no new animations.
        if (lastTitleAlpha != headerAlpha) {
            view?.findViewById<ImageView>(R.id.ivAddCameraWhite)?.alpha = headerAlpha
            view?.findViewById<ImageView>(R.id.ivAddCameraBlue)?.alpha = 1 - headerAlpha
            view?.findViewById<ImageView>(R.id.ivAlermStatus)?.alpha = 1 - headerAlpha
            view?.findViewById<ImageView>(R.id.ivAlermRight)?.alpha = 1 - headerAlpha
            view?.findViewById<TextView>(R.id.tvWelcome)?.setTextColor(blendTitleColor(headerAlpha))
            applyTitleAnimation(headerAlpha)
            lastTitleAlpha = headerAlpha
        }

        // requestLayout applies the bottomMargin changed above.
        view?.findViewById<View>(R.id.rlKitHeader)?.requestLayout()
    }

    /**
     * Click on the E911 reminder. It shows the loading indicator and asks the view model to reload
     * E911 info with its flag set to true. The view argument is not read.
     */
    private fun onRetryClicked(view: View?) {
        showLoading()
        deviceViewModel.loadE911Info(true)
    }

    /**
     * Shows the alarm options dialog for the current warnMode, which may be null. Choosing disarm
     * goes through switchAlarmMode, the same path as the disarm button. A close made by the user
     * triggers a full refresh. Exceptions thrown by show are caught and printed.
     */
    private fun showOptionsDialog() {
        val bundle = Bundle()
        bundle.putSerializable(DeviceWarningFragment.tag, warnMode)
        optionsDialog.arguments = bundle
        optionsDialog.setDeviceWarningListener(object : DeviceWarningFragment.DeviceWarningListener {
            override fun onDisarm() {
                switchAlarmMode(SceneDialogFragment.MODE_DISARM)
            }

            override fun onClose(isByUser: Boolean) {
                if (isByUser) {
                    startRefresh()
                }
            }
        })
        try {
            optionsDialog.show(childFragmentManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openSceneSetting(mode: Int, isFirstLogin: Boolean) {
        var hasSharedDevice = false
        var hasEligibleDevice = false
        // Only devices with a device type other than 2 (hub) and shareStatus 0 are counted. In ARM
        // mode or on first login every counted device is eligible, so the shared-only case can
        // arise only when disarming after first login.
        DeviceManager.getInstance().getAllDevices().forEach { device ->
            if (device.deviceType != 2 && device.shareStatus == 0) {
                if (device.isShared || isFirstLogin || mode == SceneDialogFragment.MODE_ARM) {
                    hasEligibleDevice = true
                } else {
                    hasSharedDevice = true
                }
            }
        }
        // Outcomes: counted devices exist but none is eligible gives the zero-device toast; no
        // counted device gives the alarm-mode hint; first login opens SceneSettingActivity for
        // request 2028, handled in onActivityResult; otherwise a SceneDialogFragment opens with
        // the mode. Example: disarming with two owned cameras, one of them listed in the scene
        // response's uids, not on first login, makes hasEligibleDevice true and opens the dialog.
        if (hasSharedDevice && !hasEligibleDevice) {
            helper.showToast(R.string.system_mode_zero_device_toast)
        } else if (!hasEligibleDevice) {
            helper.showToast(R.string.others_alarmMode_hint)
        } else if (isFirstLogin) {
            val intent = Intent(context, SceneSettingActivity::class.java)
            intent.putExtra("FIRST_LOGIN_FLAG", isFirstLogin)
            intent.putExtra("extra", 2028)
            startActivityForResult(intent, 2028)
        } else {
            val fragment = SceneDialogFragment()
            // A finished switch reloads everything; a plain dismissal only redraws the header from
            // the current armedMode.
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

    /**
     * Flips the ad video between playing and paused. Pausing stores the current position only when
     * it is at or past playPosition, so the saved point never moves back. Resuming seeks to
     * playPosition first. Nothing happens before a video row is bound.
     */
    private fun togglePlayback() {
        videoView?.apply {
            if (isPlaying) {
                pause()
                if (currentPosition >= playPosition) {
                    playPosition = currentPosition
                }
            } else {
                seekTo(playPosition)
                start()
            }
        }
    }

    /**
     * Merges newly loaded alerts into AlertMessageStateManager, then clears the alert of the
     * device in AlertMessageStateManager.lastUid and resets that uid. The adapter is redrawn only
     * when either step changed something, since camera rows read their alert icon state from that
     * manager. MainActivity's tab icon is refreshed in every attached call.
     */
    private fun handlePushAlerts(alerts: List<AlertInfo>?) {
        activity ?: return
        var shouldRefresh = false
        if (!alerts.isNullOrEmpty()) {
            AlertMessageStateManager.addAlerts(alerts)
            shouldRefresh = true
        }
        val uid = AlertMessageStateManager.lastUid
        AntsLog.D(" did from push message : $uid")
        if (!TextUtils.isEmpty(uid) && AlertMessageStateManager.containsAlert(uid)) {
            AlertMessageStateManager.removeAlert(uid)
            AlertMessageStateManager.lastUid = ""
            shouldRefresh = true
        }
        if (shouldRefresh) {
            adapter.notifyDataSetChanged()
        }
        (activity as MainActivity?)?.refreshCameraTabIcon()
    }

    /**
     * Listens for connectivity changes with the same action string as
     * ConnectivityManager.CONNECTIVITY_ACTION. registerReceiver returns the current sticky
     * broadcast for the filter or null, and onDestroy checks that value before unregistering. The
     * priority only affects ordered broadcasts.
     */
    private fun registerConnectivityReceiver() {
        connectivityReceiver = ConnectivityReceiver()
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        filter.priority = 1000
        intent = activity!!.registerReceiver(connectivityReceiver, filter)
    }

    private fun showUpgradeDialog(content: String, type: Int) {
        // Type 2 is skipped when isUpgradeTimeToday is true. Cancel stores today's date under
        // APP_UPGRADE_TIME. Type 3 has no such check, and any other type shows nothing.
        if (type == 2) {
            if (!DateTimeUtil.isUpgradeTimeToday()) {
                helper.showTitledDialog(
                    getString(R.string.update_releaseNote),
                    content,
                    getString(R.string.cancel),
                    getString(R.string.update_update),
                    false,
                    object : OnDialogButtonClickListener {
                        override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                            PreferenceManager.getInstance().putString("APP_UPGRADE_TIME", DateTimeUtil.getTodayDateString())
                            dialog?.dismiss()
                        }

                        override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                            dialog?.dismiss()
                            // Update goes to the store page and then exits the app, see
                            // openAppMarket.
                            openAppMarket()
                        }
                    })
            }
        } else if (type == 3) {
            // Type 3 uses the full-screen dialog; as for type 2, the right button goes to the
            // store and the left one records today's date.
            helper.showFullDialog(getString(R.string.update_releaseNote), content, 0, getString(R.string.update_update), false,
                object : OnDialogButtonClickListener {
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                        PreferenceManager.getInstance().putString("APP_UPGRADE_TIME", DateTimeUtil.getTodayDateString())
                        dialog?.dismiss()
                    }

                    override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                        dialog?.dismiss()
                        openAppMarket()
                    }
                })
        }
    }

    /**
     * Shows or hides the network bar from the helper's availability. With the network up,
     * updateReminderVisibility chooses which reminder to show. Without it, the bar shows the
     * connect-failed text and the E911, cloud and cloud management reminders are hidden.
     */
    private fun updateNetworkState() {
        if (helper.isNetworkAvailable) {
            mNetWorkLayout.visibility = View.GONE
            updateReminderVisibility()
            isHidden
        } else {
            mNetWorkLayout.visibility = View.VISIBLE
            val textView: MarqueeTextView = mNetWorkLayout.findViewById(R.id.net_text)
            textView.text = getString(R.string.network_connectNetworkFailed)
            requireView().findViewById<RelativeLayout>(R.id.e911_reminder).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cloud_manage_remind).visibility = View.GONE
        }
    }

    /**
     * Shows MainActivity's scene tip once. The preference flag is cleared so updateHeader does not
     * show it again, and pendingMainAlert asks the next alert-branch updateHeader to hide it. The
     * host must be a MainActivity or the cast throws.
     */
    private fun showSceneSettingTip() {
        pendingMainAlert = true
        (activity as MainActivity).showSceneSettingTip()
        PreferenceManager.getInstance().putBoolean("SCENE_SETTING_TIP", false)
    }

    private fun finishRefreshAndReload() {
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).finishHeaderRefresh()
        updateDeviceList()
    }

    /**
     * Opens the help video for the resolved locale in an external player when the config holds a
     * valid one; any locale not listed keeps the English URL. Without a valid help video the
     * add-camera flow opens instead. A missing player is caught, and the watch statistic is
     * reported either way.
     */
    private fun openTutorialVideo() {
        val appConfig = ConfigStore.getConfigJson()
        val helpVideo = appConfig.helpVideo
        if (helpVideo != null && helpVideo.valid) {
            var videoUrl: String? = helpVideo.englishUrl
            when (RegionManager.resolveLocale()) {
                "zh-CN" -> videoUrl = helpVideo.chineseSimplifiedUrl
                "en-US" -> videoUrl = helpVideo.englishUrl
                "ko-KR" -> videoUrl = helpVideo.koreanUrl
                "zh-TW" -> videoUrl = helpVideo.chineseTraditionalUrl
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(videoUrl), "video/mp4")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            StatisticHelper.reportWatchGuideVideo(activity)
        } else {
            mActivity.toActivity(CameraTypeSelectActivity::class.java)
        }
    }

    private fun switchAlarmMode(mode: Int) {
        // Alarm mode needs at least one device whose device type is not 2 (hub) and whose shareStatus is
        // 0. Otherwise a hint toast is shown and no request is made.
        var hasNormalCamera = false
        for (info in DeviceManager.getInstance().getAllDevices()) {
            if (info.deviceType != 2 && info.shareStatus == 0) {
                hasNormalCamera = true
            }
        }
        if (!hasNormalCamera) {
            helper.showToast(R.string.others_alarmMode_hint)
            return
        }
        showLoading()
        // Refreshes the scene device list before opening the setting. markAlarmDevices and the
        // database write run on the io scheduler, then the result is observed on the main thread.
        // AutoDispose ends the subscription when scopeProvider's scope ends.
        CloudApi.querySceneDevices()
            .observeOn(Schedulers.io())
            .map { markAlarmDevices(it) }
            .doOnNext { saveDevicesToDatabase(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<JSONObject>(scopeProvider))
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onNext(t: JSONObject) {
                    dismissLoading()
                    openSceneSetting(mode, false)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissLoading()
                    // An OkHttpException with code 20200 takes the first-login path of
                    // openSceneSetting; every other failure only shows a request-failed toast.
                    // Loading is dismissed in both onNext and onError.
                    if (e is OkHttpException && e.code == 20200) {
                        openSceneSetting(mode, true)
                    } else {
                        helper.showToast(R.string.network_failed_request)
                    }
                }
            })
    }

    /**
     * Opens a fixed intro video in an external player for the intro row, type 9. A missing player
     * is caught and printed.
     */
    private fun playIntroVideo() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse("https://media.example/video/product-intro.mp4"), "video/mp4")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Flags every device whose uid is listed in data.uids of the response; all others are cleared.
    private fun markAlarmDevices(json: JSONObject): JSONObject {
        val data = json.optJSONObject("data")
        if (data != null) {
            val uids: String? = data.optString("uids")
            for (info in DeviceManager.getInstance().getAllDevices()) {
                // The reset runs before the uids are read, so an empty uids string leaves no
                // device flagged, while a response without data leaves the flags untouched. For
                // example uids "a,b" flags the devices with uids a and b; a uid DeviceManager does
                // not know is skipped.
                info.isShared = false
            }
            if (uids != null && uids.isNotEmpty()) {
                for (uid in uids.split(",")) {
                    val info = DeviceManager.getInstance().getDeviceByUid(uid) ?: continue
                    info.isShared = true
                }
            }
        }
        // The JSON passes through unchanged so doOnNext and the observer still receive it.
        return json
    }

    private fun refreshNetworkState() {
        updateNetworkState()
    }

    /**
     * Writes every DeviceInfo held by DeviceManager, including the isShared flags just set; the
     * response argument is not read. It runs on the io scheduler inside switchAlarmMode's chain.
     */
    private fun saveDevicesToDatabase(result: JSONObject) {
        AppDataBase.getDatabase(context!!).updateDeviceList(DeviceManager.getInstance().getAllDevices())
    }

    /**
     * Scrolls to the top, expands the app bar and picks the header: the red alarm header when
     * DeviceManager has a special device and armedMode is MODE_ARM, the transparent welcome header
     * otherwise.
     */
    private fun updateHeader() {
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).smoothScrollToPosition(0)
        requireView().findViewById<AppBarLayout>(R.id.appBar).setExpanded(true, true)
        if (DeviceManager.getInstance().hasSpecialDevice() && armedMode == SceneDialogFragment.MODE_ARM) {
            val collapsingToolbar: CollapsingToolbarLayout? = requireView().findViewById(R.id.collapsing_toolbar_layout)
            collapsingToolbar?.setBackgroundColor(Color.RED)
            requireView().findViewById<RelativeLayout>(R.id.layout_alert_head).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_main_head).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).requestLayout()
            // applyTitleAnimation leaves fillAfter transforms on tvAlertTitle. Clearing the
            // animation and forcing alpha 1 shows the title at full size and position in the alert
            // header.
            requireView().findViewById<TextView>(R.id.tvAlertTitle).clearAnimation()
            requireView().findViewById<TextView>(R.id.tvAlertTitle).alpha = 1.0f
            requireView().findViewById<TextView>(R.id.tvAlertTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAlertTitle).requestLayout()
            val topmargin = resources.getDimensionPixelSize(R.dimen.layout_margin_62dp)
            val layoutParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
            // Pins the alert title to the layout_margin_62dp top margin, the value
            // applyTitleAnimation gives at progress 1.
            layoutParams.topMargin = topmargin
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams = layoutParams
            AntsLog.d("updateHeader", "------- tvAlertTitle.alpha = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).alpha)
            AntsLog.d("updateHeader", "------- tvAlertTitle.visibility = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).visibility)
            AntsLog.d("updateHeader", "------- tvAlertTitle.text = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).text)
            AntsLog.d("updateHeader", "------- rlAlertTitle.visibility = " + requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility)
            val rlAlertTitleLayoutParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
            AntsLog.d("updateHeader", "------- rlAlertTitle.topmargin = " + rlAlertTitleLayoutParams.topMargin)
            if (warnMode != null) {
                // 设备信息
                val deviceInfo = DeviceManager.getInstance().getDeviceByUid(warnMode?.uid)
                if (deviceInfo != null) {
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = deviceInfo.nickName
                } else {
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = ""
                }
            } else {
                // Without a warnMode the view model is asked for one. Its answer arrives on
                // warnModeSubject, and onWarnModeChanged fills in the device name.
                deviceViewModel.loadWarnMode("")
            }
            // The alert header is now showing, so the scene tip left by showSceneSettingTip is
            // hidden, once.
            if (pendingMainAlert) {
                pendingMainAlert = false
                refreshMainActivity()
            }
        } else {
            // The welcome header shows the one-time scene tip while its preference flag is still
            // set.
            if (PreferenceManager.getInstance().getBoolean("SCENE_SETTING_TIP")) {
                showSceneSettingTip()
            }
            val collapsingToolbar: CollapsingToolbarLayout? = requireView().findViewById(R.id.collapsing_toolbar_layout)
            collapsingToolbar?.setBackgroundColor(Color.TRANSPARENT)
            requireView().findViewById<RelativeLayout>(R.id.layout_alert_head).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_main_head).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility = View.GONE
        }
    }

    private fun playBannerVideo(view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // A null selectedBanner throws inside the try and is caught like a missing player.
            intent.setDataAndType(Uri.parse(selectedBanner!!.link), "video/mp4")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Hides the kit header once the last visible position lies past the banner and device rows.
    private fun updateKitHeaderVisibility() {
        if (RegionFlags.hasKit) {
            val lastPosition = gridLayoutManager.findLastVisibleItemPosition()
            val bannerRows = if (bannerList.isEmpty() && selectedBanner == null) 0 else 1
            val deviceRows = if (cameraList.isNotEmpty() || hasCachedDevices) cameraList.size else 1
            // Rows before the kit section are the optional banner row, the camera header, and the
            // camera rows, or one placeholder row when the unfolded list is empty. Example: a
            // banner and 3 cameras give 1 + 1 + 3 = 5, so a last visible position of 6 hides the
            // overlay and 5 shows it. Regions without kits leave it untouched.
            if (bannerRows + 1 + deviceRows < lastPosition) {
                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides MainActivity's scene tip; the host must be a MainActivity.
     */
    private fun refreshMainActivity() {
        (activity as MainActivity).hideSceneSettingTip()
    }

    /**
     * Shows the banner pop-up through the parent fragment manager. Only when show does not throw
     * are banner_count incremented and the show time and today's date stored. Without a fragment
     * manager nothing happens.
     */
    private fun showBannerDialog(banner: BannerDetailInfo.BannerDetailBean) {
        val pop = PreferenceManager.getInstance().getInt("banner_count", 0)
        val anniversaryDialog = AnniversaryDialog(scopeProvider, activity, banner)
        val mFragmentManager = fragmentManager
        if (mFragmentManager != null) {
            try {
                anniversaryDialog.show(mFragmentManager, "TAG")
                PreferenceManager.getInstance().putInt("banner_count", pop + 1)
                PreferenceManager.getInstance().putLong("banner_window_show_time", System.currentTimeMillis())
                PreferenceManager.getInstance().putString("banner_window_is_today", TimeUtils.getTodayDateString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Moves the header titles with the collapse progress, where 1 is fully expanded and 0 fully
     * collapsed. The target scale runs linearly from 1 at progress 1 to about 0.643 at progress 0,
     * about 0.821 at progress 0.5. Translation and top margins are likewise interpolated between
     * their expanded and collapsed values.
     */
    private fun applyTitleAnimation(progress: Float) {
        val animationSet = AnimationSet(false)

        // 处理欢迎标题的缩放
        val target = 0.64285713f + 0.35714287f * progress
        // lastScale holds the last applied scale, so each step animates on from where the
        // previous one stopped. It starts at 0, so the first call grows from nothing.
        if (lastScale != target) {
            // The welcome text scales from its left edge and vertical center. titleScaleAnimation
            // scales the alert title from its center.
            val welcomeScaleAnimation = ScaleAnimation(lastScale, target, lastScale, target,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f)
            welcomeScaleAnimation.fillAfter = true
            requireView().findViewById<TextView>(R.id.tvWelcome).startAnimation(welcomeScaleAnimation)
            val titleScaleAnimation = ScaleAnimation(lastScale, target, lastScale, target,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            titleScaleAnimation.fillAfter = true
            // Only the alert title's scale joins animationSet, so it can run together with the
            // translation in one startAnimation call; the welcome text gets its own animation.
            animationSet.addAnimation(titleScaleAnimation)
            lastScale = target
        }

        // 处理提醒文案的平移动画
        val viewWidth = requireView().findViewById<TextView>(R.id.tvAlertTitle).width
        // dx is how far tvAlertTitle must move to be centered on screen. Example: a 1080 px screen
        // and a 400 px wide title at left 40 give dx = 540 - 200 - 40 = 300, so x is 0.75 of the
        // title's width at progress 0 and 0 at progress 1.
        val location = IntArray(2)
        requireView().findViewById<TextView>(R.id.tvAlertTitle).getLocationInWindow(location)
        val left = location[0]
        val screenWidth = ScreenUtils.screenWidth
        val dx = ((screenWidth / 2 - viewWidth / 2) - left).toFloat()
        val x = dx / viewWidth * (1 - progress)
        if (alertTitleTranslateX != x) {
            // The to-type 1 and the y-type 1 equal Animation.RELATIVE_TO_SELF, so both x ends are
            // fractions of the title's own width, and the y movement is zero.
            val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, alertTitleTranslateX, 1,
                x, 1, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
            translateAnimation.fillAfter = true
            animationSet.addAnimation(translateAnimation)
            alertTitleTranslateX = x
        }
        // startAnimation is skipped when neither scale nor translation changed, so an unchanged
        // progress leaves the running transform in place.
        if (animationSet.animations.isNotEmpty()) {
            animationSet.fillAfter = true
            requireView().findViewById<TextView>(R.id.tvAlertTitle).startAnimation(animationSet)
        }

        // 提醒标题位置计算
        val alertBaseMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_62dp)
        // The alert title's top margin is the layout_margin_62dp size plus the layout_margin_90dp
        // size times (1 - progress): the first size alone when expanded, plus the whole second
        // size when collapsed, plus half of it at progress 0.5.
        val alertTopMargin = alertBaseMargin + resources.getDimensionPixelSize(R.dimen.layout_margin_90dp) * (1 - progress)
        val rlAlertTitleParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
        rlAlertTitleParams.topMargin = alertTopMargin.toInt()
        requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams = rlAlertTitleParams

        // 欢迎标题位置计算
        val welcomeTopMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_50dp) + ScreenUtils.dpToPx(102.0f) * (1 - progress)
        // The welcome title's top margin likewise is the layout_margin_50dp size plus 102dp times
        // (1 - progress), in pixels.
        val rlWelcomeTitleParams = requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).layoutParams as FrameLayout.LayoutParams
        rlWelcomeTitleParams.topMargin = welcomeTopMargin.toInt()
        requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).layoutParams = rlWelcomeTitleParams

    }


    /**
     * Interpolates each RGB channel from the start color to the end color by alpha and returns an
     * opaque color, since -0x1000000 is the 0xFF000000 alpha mask. Example: a red channel going
     * from 0 to 200 at alpha 0.25 gives 50.
     */
    private fun blendTitleColor(alpha: Float): Int {
        val startColor = resources.getColor(R.color.color_323643)
        val endColor = resources.getColor(R.color.color_323643)
        val startR = Color.red(startColor)
        val startB = Color.blue(startColor)
        val startG = Color.green(startColor)
        val endR = Color.red(endColor)
        val endB = Color.blue(endColor)
        val endG = Color.green(endColor)
        val r = (startR + (endR - startR) * alpha).toInt()
        val g = (startG + (endG - startG) * alpha).toInt()
        val b = (startB + (endB - startB) * alpha).toInt()
        return -0x1000000 or (r shl 16) or (g shl 8) or b
    }

    // Shows at most one reminder banner, in order of priority.
    private fun updateReminderVisibility() {
        var hasBabyCamera = false
        for (info in DeviceManager.getInstance().getAllDevices()) {
            if (info.isBabyCamSupported && info.shareStatus == 0) {
                hasBabyCamera = true
            }
        }
        // Priority: an active cloud service shows the cloud management strip; otherwise a pending
        // E911 activation; otherwise a forced cloud offer not dismissed in this process; otherwise
        // the baby service strip, when a camera with shareStatus 0 supports it and the stored
        // service status is SERVICE_UNAVAILABLE. If none applies, all four strips are hidden.
        if (CloudManager.getInstance().getCurrentService() != null) {
            cloud_manage_remind.visibility = View.VISIBLE
            e911_reminder.visibility = View.GONE
            cloud_reminder.visibility = View.GONE
            baby_service_activate_remind.visibility = View.GONE
        } else if (E911Manager.instance.needsE911Activation()) {
            cloud_manage_remind.visibility = View.GONE
            e911_reminder.visibility = View.VISIBLE
            cloud_reminder.visibility = View.GONE
            baby_service_activate_remind.visibility = View.GONE
        } else if (CloudManager.getInstance().forceInfo != null && !cloudReminderDismissed) {
            cloud_manage_remind.visibility = View.GONE
            e911_reminder.visibility = View.GONE
            cloud_reminder.visibility = View.VISIBLE
            baby_service_activate_remind.visibility = View.GONE
        } else {
            if (hasBabyCamera) {
                if (BabyInfoManager.instance(UserManager.getInstance().userInfo.userAccount).babyServiceStatus != null) {
                    val babyServiceStatus =
                        BabyInfoManager.instance(UserManager.getInstance().userInfo.userAccount).babyServiceStatus
                    if (babyServiceStatus!!.subscribeStatus == BabyServiceStatus.SERVICE_UNAVAILABLE) {
                        cloud_manage_remind.visibility = View.GONE
                        e911_reminder.visibility = View.GONE
                        cloud_reminder.visibility = View.GONE
                        baby_service_activate_remind.visibility = View.VISIBLE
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

    /**
     * Opens the store page for this package and then exits the whole app through ActivityStack.
     * Once detached, nothing happens.
     */
    private fun openAppMarket() {
        if (context != null) {
            AppMarketUtil.openMarketDetail(context, context?.packageName, "")
            ActivityStack.getInstance().exitApp(context)
        }
    }

    /**
     * Tap on the kit overlay. A folded kit section is unfolded, which also scrolls and collapses
     * the app bar; an unfolded one is scrolled to its end with the app bar collapsed.
     */
    private fun resetListPosition() {
        if (cameraHeaderExpanded) {
            toggleKitHeader()
        } else {
            rvDeviceList.smoothScrollToPosition(adapter.itemCount)
            appBar.setExpanded(false, true)
        }
    }

    /**
     * Asks the server for the latest app version, sending this package's name and installed
     * version name. A successful response is parsed with Gson into AppUpgradeInfoBean; when it has
     * data, its appCode and updateType are stored and the dialog for that update type is shown.
     * Failures are ignored, and exceptions such as a package lookup failure are logged.
     */
    private fun checkAppUpgrade() {
        val userInfo = UserManager.getInstance().userInfo
        if (null != userInfo) {
            if (context == null) {
                return
            }
            try {
                val cloudApi = com.dorvania.yicamera.api.CloudApi(userInfo.loadToken(), userInfo.tokenSecret)
                cloudApi.getAppVersion(
                    context?.packageName,
                    context?.packageManager?.getPackageInfo(context?.packageName!!, 0)?.versionName,
                    object : SessionCallback() {
                        override fun handleSuccess(status: Int, response: JSONObject) {
                            val bean = Gson().fromJson<AppUpgradeInfoBean>(
                                response.toString(),
                                AppUpgradeInfoBean::class.java
                            )
                            bean.data?.run {
                                pendingUid = appCode
                                sceneId = updateType
                                showUpgradeDialog(message, updateType)
                            }
                        }

                        override fun handleFailure(status: Int, response: String?) {}
                    })
            } catch (e: Exception) {
                AntsLog.E("get app verison error $e")
            }
        }
    }

    /**
     * Fetches banner details and rebuilds bannerList on the main thread. The first pop-up window
     * entry, if any, goes to tryShowBanner. The bound BannerView gets the new list directly, and
     * the adapter is redrawn because bannerList turning empty or non-empty moves row 0 between
     * types 0 and 6 and shifts every later row.
     */
    private fun loadBannerList() {
        val observable =
            CloudApiManager.getInstance().bannerDetail.observeOn(AndroidSchedulers.mainThread())
        observable.autoDispose(scopeProvider)
            .subscribe(object : BaseObserver<BannerDetailInfo>() {
                override fun onNext(bannerInfo: BannerDetailInfo) {
                    bannerList.clear()
                    bannerDetail = bannerInfo
                    bannerList.addAll(AdsManager.getInstance().toBannerItems(bannerInfo))
                    if (bannerInfo.window != null && bannerInfo.window.size != 0) {
                        val bannerDetailBean = bannerInfo.window[0]
                        tryShowBanner(bannerDetailBean)
                    }
                    Log.i("TAG", "bannerInfoList:" + bannerList.size)
                    if (bannerView != null) {
                        bannerView
                            ?.setBannerInfoList(bannerList)
                    }
                    adapter.notifyDataSetChanged()
                }
            })
    }

    /**
     * Fetches the SKU list for a fixed id and hands it to SkuListSubscriber, which starts the
     * product detail query; the subscription ends with scopeProvider's scope.
     */
    private fun loadSkuList() {
        val skuListFlowable = PurchaseManager.instance.fetchSkuList("177")
        skuListFlowable.observeOn(AndroidSchedulers.mainThread())
            .autoDispose(scopeProvider)
            .subscribe(SkuListSubscriber())
    }

    /**
     * Subscribes to every view model subject, each tied to scopeProvider so it ends with the
     * fragment's scope. The list, alert, warn mode and E911 results each go to their handler, and
     * errorSubject undoes what startRefresh set up: the loading indicator, the refresh header and
     * the timeout.
     */
    private fun bindViewModelObservers() {
        deviceViewModel.loadDoneSubject
            .autoDispose(scopeProvider)
            .subscribe { result ->
                onDeviceListRefreshed(result)
            }

        deviceViewModel.alertListSubject
            .autoDispose(scopeProvider)
            .subscribe(object : BaseObserver<List<AlertInfo>>() {
                override fun onNext(alertInfoList: List<AlertInfo>) {
                    handlePushAlerts(alertInfoList)
                }
            })

        deviceViewModel.warnModeSubject
            .autoDispose(scopeProvider)
            .subscribe { warnMode ->
                onWarnModeChanged(warnMode)
            }

        deviceViewModel.e911InfoSubject
            .autoDispose(scopeProvider)
            .subscribe { e911Info ->
                onE911InfoChanged(e911Info)
            }

        deviceViewModel.e911UpdateSubject
            .autoDispose(scopeProvider)
            .subscribe {
                // An E911 update request goes straight to E911Manager; the host must be a
                // BaseActivity.
                E911Manager.instance.onE911Clicked(activity as BaseActivity, null, null, 0)
            }

        deviceViewModel.errorSubject
            .autoDispose(scopeProvider)
            .subscribe {
                dismissLoading()
                recyclerRefresh.finishHeaderRefresh()
                getHandler().removeCallbacks(timeoutRunnable)
            }

        // Bus events routed through the view model. RefreshAdsEvent triggers a full reload, and
        // E911 payment or baby service reminder events reload only E911 info.
        deviceViewModel.busEventSubject
            .autoDispose(scopeProvider)
            .subscribe { event ->
                if (event is RefreshDevicePicEvent) {
                    AntsLog.d(logTag, "rxbus call RefreshDevicePicEvent")
                    // Rebinding reloads each camera's cover from its file.
                    adapter.notifyDataSetChanged()
                } else if (event is RefreshDeviceStatusEvent) {
                    // Goes to the overload that takes the event's status.
                    updateNetworkState(event.status)
                } else if (event is E911OrderPaidEvent || event is BabyServiceReminderShownEvent) {
                    deviceViewModel.loadE911Info(false)
                } else if (event is RefreshAdsEvent) {
                    startRefresh()
                } else if (event is DetectWarnEvent) {
                    // Alarm detections are handled only in the default region. The list reloads,
                    // warnMode is rebuilt from the event with subType parsed as an integer, the
                    // alert device name shows when the device is known, and an event not yet
                    // handled asks the view model for the full warn mode.
                    if (RegionFlags.isDefault) {
                        startRefresh()
                        val warnEvent = event
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + warnEvent.deviceUid)
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + Integer.parseInt(warnEvent.subType))
                        AntsLog.d("AlertInfo", "-------DetectWarnEvent ：        it.mTime = " + warnEvent.time)
                        warnMode = WarnMode(warnEvent.deviceUid, Integer.parseInt(warnEvent.subType), warnEvent.time)
                        val info = DeviceManager.getInstance().getDeviceByUid(warnEvent.deviceUid)
                        if (info != null) {
                            tvAlertDeviceName.visibility = View.VISIBLE
                            tvAlertDeviceName.text = info.nickName
                        } else {
                            tvAlertDeviceName.visibility = View.GONE
                            tvAlertDeviceName.text = ""
                        }
                        if (!warnEvent.isHandled) {
                            deviceViewModel.loadWarnMode(warnEvent.deviceUid)
                        }
                    }
                } else if (event is SceneChanged) {
                    // Mode 1 selects the armed button and mode 0 the disarmed one, each with its
                    // own icon and white text; the mode is saved to DEVICE_STATE_SCENE, which
                    // onViewCreated reads back. armedMode changes here, but the header is redrawn
                    // only by the next updateHeader.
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
                    PreferenceManager.getInstance().putInt("DEVICE_STATE_SCENE", event.scene.mode)
                } else if (event is AdsInfo) {
                }
            }
    }

    /**
     * Pull-to-refresh callback. Clearing warnMode makes the next alert-branch updateHeader ask the
     * view model for it again, and banners reload alongside the full refresh.
     */
    override fun onHeaderRefresh(refreshLayout: RecyclerViewPullToRefresh) {
        warnMode = null
        startRefresh()
        loadBannerList()
    }

    /**
     * 设置状态栏背景状态
     */
    fun setLightStatusBar(activity: Activity, dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            var vis = decorView.systemUiVisibility
            // Needs API 23 or later. dark = true adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the
            // status bar draws dark icons; false removes only that flag and keeps the other
            // visibility bits.
            if (dark) {
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = vis
        }
    }

    /**
     * Shows the pop-up banner only when DateTimeUtil.shouldShowBanner allows it for this entry.
     */
    fun tryShowBanner(bannerInfo: BannerDetailInfo.BannerDetailBean) {
        if (DateTimeUtil.shouldShowBanner(bannerInfo)) {
            showBannerDialog(bannerInfo)
        }
    }

    /**
     * The flag starts cleared; enableLightStatusBar sets it again on every Europe-region app bar
     * offset change.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setLightStatusBar(activity!!, false)
    }

    /**
     * Does nothing once detached.
     */
    fun enableLightStatusBar() {
        if (activity != null) {
            setLightStatusBar(activity!!, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2028 && resultCode == Activity.RESULT_OK) {
            // A scene change is worth opening only if some device has a device type other than 2,
            // shareStatus 0 and isShared true; otherwise the result is ignored.
            var hasDevice = false
            for (deviceInfo in DeviceManager.getInstance().getAllDevices()) {
                if (deviceInfo.deviceType != 2 && deviceInfo.shareStatus == 0 && deviceInfo.isShared) {
                    hasDevice = true
                }
            }
            if (!hasDevice) {
                AntsLog.D("no device to change mode, return directly")
                return
            }
            // Continues with the mode the user tapped before the first-login setup, now through
            // the scene dialog.
            openSceneSetting(armMode, false)

        }
    }

    /**
     * Single click handler for the header, overlay and reminder views wired in onViewCreated, and
     * for the multi-player icon in bound rows.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivAddCameraBlue, R.id.ivAddCameraBlue2, R.id.ivAddCameraGreen, R.id.ivAddCameraWhite, R.id.ivAddCameraWhite2 -> {
                // The flag is reset before each entry into the add-camera flow.
                FirmwareCompat.enabled = false
                mActivity.toActivity(CameraTypeSelectActivity::class.java)
            }
            // Both the details link and the alert title open the alarm options dialog.
            R.id.rlSeeDetails, R.id.rlAlertTitle -> {
                val map = HashMap<String, String>()
                StatisticHelper.reportEvent(context, "home_advanced_alarm", map)
                showOptionsDialog()
            }
            R.id.rlArmed -> {
                // armMode is recorded before the switch so onActivityResult can continue with it
                // after the first-login setup.
                armMode = SceneDialogFragment.MODE_ARM
                switchAlarmMode(SceneDialogFragment.MODE_ARM)
                val map = HashMap<String, String>()
                StatisticHelper.reportEvent(context, "home_arm_mode_click", map)
            }
            // All three disarm entry points share one path; only the first two report a statistic.
            R.id.rlDisarmed, R.id.rlDisarmAlert, R.id.ivAlermStatus -> {
                armMode = SceneDialogFragment.MODE_DISARM
                switchAlarmMode(SceneDialogFragment.MODE_DISARM)
                if (v.id == R.id.rlDisarmed) {
                    val map = HashMap<String, String>()
                    StatisticHelper.reportEvent(context, "home_disarm_mode_click", map)
                } else if (v.id == R.id.rlDisarmAlert) {
                    val map = HashMap<String, String>()
                    StatisticHelper.reportEvent(context, "home_advanced_alarm_disarm_click", map)
                }
            }
            R.id.ivMutiPlayer -> {
                val intent = Intent(context, MutiPlayerActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean(MultiPlayerFragment.getShowKey(), false)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // rlCameraHeader is the sticky overlay whose title the scroll listener switches
            // between the camera and kit sections, so a tap folds or unfolds the section its title
            // currently names.
            R.id.rlCameraHeader -> if (tvCameraHead.text == getString(R.string.system_camera)) {
                toggleCameraHeader()
            } else {
                toggleKitHeader()
            }
            R.id.rlKitHeader -> {
                resetListPosition()
            }
            R.id.cloud_manage_remind -> {
                CloudManager.getInstance().openHelpPage()
            }
            R.id.e911_reminder -> onRetryClicked(v)
            // Picks the first baby-capable device whose free cloud should be activated and passes
            // its uid and nickname; with no such device both stay empty strings.
            R.id.baby_service_activate_remind -> {
                var select_did = ""
                var select_model = ""
                for (deviceInfo in DeviceManager.getInstance().getAllDevices()) {
                    if (!deviceInfo.isBabyCamSupported) {
                        continue
                    }
                    if (CloudManager.getInstance().getFreeCloudInfo(deviceInfo.uid)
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
                // A forced offer that is one-time opens the default purchase page; any other opens
                // the renewal page for its order code and SKU. If no offer is stored, the reminder
                // is hidden.
                if (CloudManager.getInstance().forceInfo != null) {
                    if (CloudManager.getInstance().forceInfo!!.isOneTime()) {
                        CloudManager.getInstance().openDefaultPurchase()
                    } else {
                        CloudManager.getInstance()
                            .openRenewPage(
                                CloudManager.getInstance().forceInfo!!.orderCode,
                                CloudManager.getInstance().forceInfo!!.skuId.toString()
                            )
                    }
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility =
                        View.GONE
                }
            }
            R.id.ivCloseCloud -> {
                requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility = View.GONE
                // Kept in the companion, so updateReminderVisibility keeps the cloud reminder
                // hidden for the rest of the process.
                cloudReminderDismissed = true
            }
            else -> {
            }
        }
    }

    /**
     * The fold arrows are loaded before any bind or toggle reads them. The upgrade check and the
     * banner load start here, before the view exists; the banner result only touches bannerList
     * and the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        foldDrawable = resources.getDrawable(R.drawable.ic_arrow_fold)
        expandDrawable = resources.getDrawable(R.drawable.ic_arrow_expand)
        checkAppUpgrade()
        loadBannerList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_list, container, false)
    }

    /**
     * Drops every pending handler callback, the refresh timeout included, clears the title
     * animations, unregisters the connectivity receiver when registration returned a non-null
     * intent, and releases the ad player.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        view?.findViewById<TextView>(R.id.tvAlertTitle)?.clearAnimation()
        view?.findViewById<TextView>(R.id.tvWelcome)?.clearAnimation()
        if (intent != null) {
            activity?.unregisterReceiver(connectivityReceiver)
            intent = null
        }
        videoView?.release(true)
    }

    /**
     * togglePlayback flips play and pause without reading hidden, so it pauses on hide and resumes
     * on show as long as hide and show alternate. The kit overlay is re-checked for the current
     * scroll.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        togglePlayback()
        updateKitHeaderVisibility()
    }

    /**
     * Dispatches a row tap by view type: 0 camera header, 1 kit header, 2 camera tutor, 3 kit
     * tutor, 4 camera, 5 kit, 7 cloud card, 9 intro. Ad rows 6 and 8 are not handled here; their
     * own views take the clicks.
     */
    override fun onItemClick(view: View, position: Int) {
        when (adapter.getItemViewType(position)) {
            0 -> toggleCameraHeader()
            1 -> toggleKitHeader()
            2 -> openTutorialVideo()
            3 -> {
                // The kit tutor row opens a fixed guide video in an external player; a missing
                // player is caught.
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
            7 -> CloudManager.getInstance().openDefaultPurchase()
            9 -> playIntroVideo()
        }
    }

    /**
     * Pauses the ad video and, as in togglePlayback, only moves playPosition forward.
     */
    override fun onPause() {
        super.onPause()
        if (videoView == null) {
            return
        }
        if (videoView!!.isPlaying) {
            videoView!!.pause()

            if (videoView!!.currentPosition >= playPosition) {
                playPosition = videoView!!.currentPosition
            }


        }

    }

    /**
     * Rebuilds both lists from DeviceManager without touching the fold flags. getItemCount ignores
     * cameraList while hasCachedDevices is true and kitList while cameraHeaderExpanded is true, so
     * folded sections stay folded.
     */
    override fun onResume() {
        super.onResume()
        updateKitHeaderVisibility()
        cameraList.clear()
        kitList.clear()
        cameraList.addAll(DeviceManager.getInstance().getNormalDevices())
        kitList.addAll(
                DeviceManager.getInstance().getOtherDevices().filter { RegionFlags.isDefault || !(it.isN20 || it.isN30) }
        )
        adapter.notifyDataSetChanged()

        updateNetworkState()

    }

    /**
     * Rebuilds the screen from DeviceManager. The default region redraws the collapsing header;
     * other regions hide it and inflate item_main_header into the toolbar, wiring its add button.
     * With no cameras and no kits the empty state replaces the app bar and list and the method
     * returns early; otherwise counts and section titles are set, the adapter is redrawn and the
     * network bar and reminders are re-checked.
     */
    private fun updateDeviceList() {
        if (RegionFlags.isDefault) {
            updateHeader()
        } else {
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
        cameraList.addAll(DeviceManager.getInstance().getNormalDevices())
        kitList.addAll(DeviceManager.getInstance().getOtherDevices().filter { RegionFlags.isDefault || !(it.isN20 || it.isN30) })
        if (cameraList.isEmpty() && kitList.isEmpty()) {
            requireView().findViewById<AppBarLayout>(R.id.appBar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llEmpty).visibility = View.VISIBLE
            return
        }
        requireView().findViewById<AppBarLayout>(R.id.appBar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llEmpty).visibility = View.GONE
        tvKitCount.text = DeviceManager.getInstance().getDeviceCountText()
        tvCameraCount.text = DeviceManager.getInstance().getNormalDeviceCountText()
        tvCameraHead.text = getString(R.string.system_camera)
        tvKitHead.text = getString(R.string.system_group_smartkits)
        adapter.notifyDataSetChanged()
        refreshNetworkState()
    }

    // Runs once the device list has been reloaded.
    private fun onDeviceListRefreshed(result: Any?) {
        // timeoutRunnable also calls this, with null, after 20 seconds. Removing the timeout here
        // keeps a completed refresh from running this a second time. The result argument is not
        // read.
        dismissLoading()
        updateDeviceList()
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).finishHeaderRefresh()
        handler.removeCallbacks(timeoutRunnable)
        (activity as MainActivity).refreshCameraTabIcon()
        val userAccount = UserManager.getInstance().userInfo.userAccount
        // Refreshes the baby service status for the current account. On success an event built by
        // EventFactory.create(false) is posted; errors are only logged.
        BabyInfoManager.instance(userAccount).updateBabyServiceStatus()
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ status: BabyServiceStatus? ->
                Log.d(logTag, " babyservice status is $status")
                EventBus.getInstance().post(EventFactory.create(false))
            }, { e: Throwable ->
                AppLogger.e("load baby status error $e")
            })
        updateNetworkState()
    }

    // Shows the name of the device that reported the alert mode, in the default region only.
    private fun onWarnModeChanged(mode: WarnMode) {
        if (!RegionFlags.isDefault) {
            return
        }
        warnMode = mode
        val deviceInfo = DeviceManager.getInstance().getDeviceByUid(mode.uid)
        // The name shows only when the uid is known and hasSpecialDevice is true; otherwise it is
        // hidden and cleared.
        if (deviceInfo != null && DeviceManager.getInstance().hasSpecialDevice()) {
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = deviceInfo.nickName
        } else {
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = ""
        }
    }

    /**
     * The info itself is not read. The network bar and reminders are re-evaluated because
     * updateReminderVisibility reads E911Manager.
     */
    private fun onE911InfoChanged(info: E911Info) {
        refreshNetworkState()
    }

    /**
     * Called by MainActivity whenever the camera tab is selected; the list is rebuilt from
     * DeviceManager once the view exists.
     */
    fun refreshDeviceList() {
        if (view != null) {
            updateDeviceList()
        }
    }

    /**
     * Stops the ad video; onPause has already saved its position.
     */
    override fun onStop() {
        super.onStop()
        videoView?.stopPlayback()
    }

    /**
     * Sets up the toolbar, click targets, scene buttons, grid, sticky overlays and listeners, then
     * binds the view model and starts the first refresh. The host must be a BaseActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAddCameraWhite).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAddCameraBlue).setOnClickListener(this)
        findView<View>(R.id.ivAddCameraWhite2).setOnClickListener(this)
        findView<View>(R.id.ivAddCameraBlue2).setOnClickListener(this)
        findView<View>(R.id.ivAddCameraGreen).setOnClickListener(this)

        findView<View>(com.dorvania.yicamera.yilife.R.id.rlDisarmed).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.rlArmed).setOnClickListener(this)

        findView<View>(com.dorvania.yicamera.yilife.R.id.cloud_reminder).setOnClickListener(this)
        findView<View>(R.id.ivCloseCloud).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.baby_service_activate_remind).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.cloud_manage_remind).setOnClickListener(this)

        // The empty-state image keeps a 375:400 ratio at full screen width; a 1080 px screen gives
        // a height of 1152 px.
        requireView().findViewById<RelativeLayout>(R.id.rlEmptyTop).layoutParams =
            LinearLayout.LayoutParams(ScreenUtils.screenWidth, ScreenUtils.screenWidth * 400 / 375)

        mNetWorkLayout = findView(R.id.network_camera_list)

        // Both scene buttons reflect the DEVICE_STATE_SCENE preference written by the SceneChanged
        // handler.
        armedMode = PreferenceManager.getInstance().getInt("DEVICE_STATE_SCENE", SceneDialogFragment.MODE_DISARM)
        val armedState = PreferenceManager.getInstance().getInt("DEVICE_STATE_SCENE", SceneDialogFragment.MODE_ARM)
        val rlArmed = requireView().findViewById<RelativeLayout>(R.id.rlArmed)
        rlArmed.isSelected = (armedState == SceneDialogFragment.MODE_ARM)
        requireView().findViewById<TextView>(R.id.tvArmed)
            .setCompoundDrawablesWithIntrinsicBounds(if (rlArmed.isSelected) R.drawable.icon_scene_away_nor else R.drawable.icon_scene_away_pre, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.tvArmed).setTextColor(if (rlArmed.isSelected) resources.getColor(R.color.white) else resources.getColor(R.color.color_999999))

        val rlDisarmed = requireView().findViewById<RelativeLayout>(R.id.rlDisarmed)
        rlDisarmed.isSelected = (armedState == SceneDialogFragment.MODE_DISARM)
        requireView().findViewById<TextView>(R.id.tvDisarmed).setCompoundDrawablesWithIntrinsicBounds(if (rlDisarmed.isSelected) R.drawable.icon_scene_home_nor else R.drawable.icon_scene_home_pre, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.tvDisarmed).setTextColor(if (rlDisarmed.isSelected) resources.getColor(R.color.white) else resources.getColor(R.color.color_999999))

        findView<View>(com.dorvania.yicamera.yilife.R.id.rlAlertTitle).setOnClickListener(this)
        findView<View>(R.id.rlSeeDetails).setOnClickListener(this)
        findView<View>(R.id.rlDisarmAlert).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAlermStatus).setOnClickListener(this)

        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setIsHeaderLoad(true)
        // The layout manager is set before the adapter so onAttachedToRecyclerView finds a
        // GridLayoutManager and installs the span lookup. With two spans, kit rows sit side by
        // side and every other row takes the full width.
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).layoutManager =
            TryCatchGridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        gridLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.rvDeviceList).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).addItemDecoration(ItemSpacingDecoration())
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).adapter = adapter
        adapter.setItemClickListener(this)
        // Pull-to-refresh is wired to onHeaderRefresh, and footer loading is turned off.
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setOnHeaderRefreshListener(this)
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setIsFooterLoad(false)
        // The receiver stays registered until onDestroy, not onDestroyView.
        registerConnectivityReceiver()
        // The offset is stored first because the scroll listener reads lastAppBarOffset.
        requireView().findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
                lastAppBarOffset = verticalOffset
                onAppBarOffsetChanged(layout, verticalOffset)
            })
        // These four fields are the text views of the two overlay headers, not the header rows
        // inside the list; the scroll listener rewrites tvCameraHead and tvCameraCount as sections
        // pass.
        tvCameraCount =
            requireView().findViewById<View>(R.id.rlCameraHeader).findViewById(R.id.tvCount)
        tvKitCount =
            requireView().findViewById<View>(R.id.rlKitHeader).findViewById(R.id.tvCount)
        tvCameraHead =
            requireView().findViewById<View>(R.id.rlCameraHeader).findViewById(R.id.tvName)
        tvKitHead =
            requireView().findViewById<View>(R.id.rlKitHeader).findViewById(R.id.tvName)
        requireView().findViewById<View>(R.id.rlCameraHeader).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rlCameraHeader).findViewById<View>(R.id.ivMutiPlayer).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rlKitHeader).setOnClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // Scroll callbacks outside the resumed state are ignored.
                if (!isResumed) {
                    return
                }
                // headerHeight is refreshed from the overlay's measured height before the push-up
                // math below.
                headerHeight = requireView().findViewById<View>(R.id.rlCameraHeader).height
                val position = gridLayoutManager.findFirstVisibleItemPosition()
                val nextSticky =
                    gridLayoutManager.findViewByPosition(position + 1)
                val lastPosition = gridLayoutManager.findLastVisibleItemPosition()
                // When no row is fully visible, the row before the last visible one stands in.
                var showPosition =
                    gridLayoutManager.findLastCompletelyVisibleItemPosition()
                if (showPosition == RecyclerView.NO_POSITION) {
                    showPosition = lastPosition - 1
                }
                // Default region: the sticky camera header hides over banner or video ad rows, and
                // otherwise shows only while the app bar is not fully expanded. Other regions hide
                // it while the first fully visible row is a banner or the in-list camera header,
                // or while the first row is the video ad.
                if (RegionFlags.isDefault) {
                    if (adapter.getItemViewType(position) == 6 || adapter.getItemViewType(
                            position
                        ) == 8) {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility =
                            if (lastAppBarOffset != 0) View.VISIBLE else View.GONE
                    }
                } else {
                    var firstShownPosition =
                        gridLayoutManager.findFirstCompletelyVisibleItemPosition()
                    if (firstShownPosition == RecyclerView.NO_POSITION) {
                        firstShownPosition = if (position == 0) 0 else position - 1
                    }
                    if (adapter.getItemViewType(firstShownPosition) == 6
                        || adapter.getItemViewType(firstShownPosition) == 0
                        || adapter.getItemViewType(position) == 8
                    ) {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility =
                            View.VISIBLE
                    }
                }
                // Scrolling down: when the next row is the kit header, the overlay moves up by the
                // overlap so the kit header appears to push it out. Example: an overlay 120 px
                // high and a kit header top at 80 px give y = -40; at 130 px the overlay stays at
                // 0.
                if (dy > 0) {
                    // Push the sticky camera header up as the next section header reaches it
                    if (adapter.getItemViewType(position + 1) == 1) {
                        val topPosition = nextSticky!!.top
                        if (topPosition <= headerHeight) {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y =
                                -(headerHeight - topPosition).toFloat()
                        } else {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y = 0f
                        }
                    }
                    val viewType = adapter.getItemViewType(position)
                    // Once the first visible row is the kit header or a kit, the overlay takes the
                    // kit title and count and returns to y 0.
                    if (viewType == 1 || viewType == 5) {
                        tvCameraHead.text =
                            getString(R.string.system_group_smartkits)
                        tvCameraCount.text =
                            DeviceManager.getInstance().getDeviceCountText()
                        requireView().findViewById<View>(R.id.rlCameraHeader).y = 0f
                    } else {
                        tvCameraHead.text = getString(R.string.system_camera)
                        tvCameraCount.text = DeviceManager.getInstance().getNormalDeviceCountText()
                    }
                    // The kit overlay hides once the last fully visible row belongs to the kit
                    // section (kit header, kit tutor or kit).
                    when (adapter.getItemViewType(showPosition)) {
                        1, 3, 5 -> {
                            requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.GONE
                        }
                        else -> {
                            if (RegionFlags.hasKit) {
                                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    // Scrolling up repeats the push-up math, with a null check on the next row's
                    // view.
                    if (adapter.getItemViewType(position + 1) == 1) {
                        if (nextSticky != null && nextSticky.top <= headerHeight) {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y =
                                -(headerHeight - nextSticky.top).toFloat()
                        } else {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y = 0f
                        }
                    }
                    val viewType = adapter.getItemViewType(position)
                    if (viewType == 1 || viewType == 5) {
                        tvCameraHead.text =
                            getString(R.string.system_group_smartkits)
                        tvCameraCount.text =
                            DeviceManager.getInstance().getDeviceCountText()
                    } else {
                        tvCameraHead.text = getString(R.string.system_camera)
                        tvCameraCount.text = DeviceManager.getInstance().getNormalDeviceCountText()
                    }
                    // Number of list items before the kit section starts
                    val count = (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 +
                            (if (cameraList.isEmpty() && !hasCachedDevices) 1 else cameraList.size)
                    // The kit overlay shows only while the last fully visible row is a header,
                    // camera, ad or placeholder row at a position below count, in a region with
                    // kits. Example: no banner and 3 unfolded cameras give count 4, so a camera at
                    // position 3 keeps the overlay and position 4 hides it.
                    val topPosition = when (adapter.getItemViewType(showPosition)) {
                        0, 1, 2, 4, 6, 8 -> {
                            if (count > showPosition && RegionFlags.hasKit) View.VISIBLE else View.GONE
                        }
                        else -> View.GONE
                    }
                    requireView().findViewById<View>(R.id.rlKitHeader).visibility = topPosition
                }
            }
        })
        requireView().findViewById<FrameLayout>(R.id.flHeader).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Runs after flHeader's first layout: it sets kitHeaderMargin, rebuilds the list and
            // removes itself, then applies the margin to the kit overlay. If updateDeviceList
            // throws, the removal is skipped and the work repeats on the next layout pass.
            override fun onGlobalLayout() {
                try {
                    // Default region: the height_202dp size minus the height_30dp and height_50dp
                    // sizes; other regions use 0.
                    kitHeaderMargin = if (RegionFlags.isDefault) resources.getDimensionPixelSize(R.dimen.height_202dp) - resources.getDimensionPixelSize(R.dimen.height_30dp) - resources.getDimensionPixelSize(R.dimen.height_50dp) else 0
                    updateDeviceList()
                    requireView().findViewById<FrameLayout>(R.id.flHeader).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    layoutParams = requireView().findViewById<View>(R.id.rlKitHeader).layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = kitHeaderMargin
                    requireView().findViewById<View>(R.id.rlKitHeader).requestLayout()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        // The E911 reminder reaches onClick through a lambda rather than through this.
        findView<View>(com.dorvania.yicamera.yilife.R.id.e911_reminder)!!.setOnClickListener { onClick(it) }
        super.onViewCreated(view, savedInstanceState)
        // Subscriptions exist before refreshHeader starts the first load, so its results reach the
        // handlers.
        bindViewModelObservers()
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).refreshHeader()
        // Shows what DeviceManager already holds without waiting for the refresh.
        updateDeviceList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Grid adapter that keeps no row model: counts, types and data are recomputed on every call
     * from cameraList, kitList, bannerList, selectedBanner and the fold flags. After any of these
     * changes, notifyDataSetChanged has to run so positions and types match what getItemData
     * returns.
     */
    inner class DeviceAdapter : BaseAdapter2(R.layout.item_device_header) {

        // Clears the stored PIN fingerprint and the PIN freeze state of a device in the background
        private fun resetPinCodeState(uid: String) {
            // Runs on the io scheduler. A missing try count reads as 1 and a missing freeze start
            // as -1, the reset values, so preferences are written only when a freeze or extra
            // tries were stored; for example a try count of 3 is set back to 1 and the freeze
            // start to -1.
            Schedulers.io().scheduleDirect {
                val tryTimes = PreferenceManager.getInstance().getInt("freeze_try_times$uid", 1)
                val freezeStart = PreferenceManager.getInstance().getLong("freeze_time_start$uid", -1L)
                if (!TextUtils.isEmpty(PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT$uid"))) {
                    PreferenceManager.getInstance().remove("PINCODE_FINGERPRINT$uid")
                }
                if (freezeStart >= 0L || tryTimes > 1) {
                    PreferenceManager.getInstance().putLong("freeze_time_start$uid", -1L)
                    PreferenceManager.getInstance().putInt("freeze_try_times$uid", 1)
                }
            }
        }

        /**
         * Pauses the ad video and stores false under the banner's link as the preference key.
         */
        private fun onBannerCloseClick(view: View?) {
            videoView?.setPlaybackPaused(true)
            PreferenceManager.getInstance().putBoolean(selectedBanner!!.link, false)
        }

        /**
         * Logs the failure and sets needRefresh, so the rebind shows the control overlay instead
         * of retrying. Returning true reports the error to the player as handled.
         */
        private fun onVideoError(player: IMediaPlayer?, what: Int, extra: Int): Boolean {
            AntsLog.E("play error")
            needRefresh = true
            notifyDataSetChanged()
            return true
        }

        /**
         * N10 devices open the gateway settings, shared cameras (shareStatus 1) the shared
         * settings, and every other camera the owner settings; both camera pages are asked to
         * check the PIN.
         */
        private fun onSettingClick(info: DeviceInfo, view: View?) {
            StatisticHelper.reportClickEvent(activity, StatisticHelper.ClickEvent.CAMERA_LIST_SETTING)
            val intent = Intent()
            intent.putExtra("uid", info.uid)
            if (info.isN10()) {
                intent.setClass(activity!!, GatewaySettingActivity::class.java)
            } else if (info.shareStatus == 1) {
                intent.putExtra("is_need_pin_code", true)
                intent.setClass(activity!!, CameraSharedSettingActivity::class.java)
            } else {
                intent.putExtra("is_need_pin_code", true)
                intent.setClass(activity!!, CameraSettingActivity::class.java)
            }
            startActivity(intent)
        }

        /**
         * Acts only inside MainActivity. A device in cloud service opens the cloud tab for it; an
         * owner with a free cloud waiting for activation goes to the naming page; an owner with
         * any free service goes to cloud management; in every other case the cloud tab opens for
         * this device.
         */
        private fun onCloudClick(cloudInfo: DeviceCloudInfo?, info: DeviceInfo, freeCloudInfo: FreeCloudInfo?, view: View?) {
            if (activity != null && activity is MainActivity) {
                StatisticHelper.reportClickEvent(activity, StatisticHelper.ClickEvent.CAMERA_LIST_CLOUD)
                if (cloudInfo != null && cloudInfo.isInService()) {
                    val mainActivity = activity as MainActivity?
                    mainActivity!!.setCurrentDevice(info)
                    mainActivity.selectTab(R.id.rbCloudTab)
                } else if (info.isOwner && freeCloudInfo != null && freeCloudInfo.shouldActive()) {
                    CloudManager.getInstance().openNickNamePage(info.uid, info.nickName)
                } else if (info.isOwner && (CloudManager.getInstance().getFirstFreeService() != null)) {
                    CloudManager.getInstance().openCloudManage()
                } else {
                    val mainActivity = activity as MainActivity?
                    mainActivity!!.setCurrentDevice(info)
                    mainActivity.selectTab(R.id.rbCloudTab)
                }
            }
        }

        /**
         * Mutes the ad video once it is prepared.
         */
        private fun onVideoPrepared(player: IMediaPlayer?) {
            videoView?.setMute(true)
        }

        /**
         * After playback ends, needRefresh makes the rebind show the control overlay.
         */
        private fun onVideoCompletion(player: IMediaPlayer?) {
            needRefresh = true
            notifyDataSetChanged()
        }

        /**
         * Maps the pager position to a topBanner entry. With more than one banner the position is
         * lowered by one and clamped at 0, so positions 0 and 1 both map to index 0; with a single
         * banner the position is used as is. Nothing happens without banner details or with an
         * empty topBanner list.
         */
        private fun onBannerClick(view: View?, position: Int, banner: BannerView.BannerInfo?) {
            if (bannerDetail?.topBanner != null) {
                val topBanner = bannerDetail?.topBanner
                if (topBanner!!.size != 0) {
                    var index = position
                    if (bannerList.size != 1) {
                        index--
                    }
                    if (index < 0) {
                        index = 0
                    }
                    AdsManager.handleBannerClick(
                        scopeProvider,
                        activity,
                        bannerDetail?.topBanner?.get(index)
                    )
                }
            }
        }

        /**
         * Clears the device's unread alert, updates its icon from the manager, resets the alert
         * page, stores the device's did under ALERT_MESSAGE_DEVICE_DID and switches to the alert
         * tab.
         */
        private fun onAlertsClick(info: DeviceInfo, holder: BaseAdapter2.CommonViewHolder, view: View?) {
            if (activity != null) {
                AlertMessageStateManager.removeAlert(info.uid)
                holder.getImageView(R.id.ivCameraAlerts)?.isSelected = AlertMessageStateManager.containsAlert(info.uid)
                val mainActivity = activity as MainActivity?
                mainActivity!!.resetAlertPage()
                PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", info.did)
                mainActivity.selectTab(R.id.rbAlertTab)
            }
        }

        /**
         * The total includes the last position, which getItemViewType reports as the intro row 9
         * whatever else would sit there.
         */
        override fun getItemCount(): Int {
            // camera rows, plus the cloud card row when getItemViewType shows it
            val cameraCount = if (cameraList.isEmpty()) {
                // When the list is empty and not loading, one placeholder row shows, plus the
                // cloud card row if it applies. While loading, no camera rows show.
                if (!hasCachedDevices) (if (CloudManager.getInstance().shouldShowPurchase()) 1 else 0) + 1 else 0
            } else if (!hasCachedDevices) {
                cameraList.size + if (CloudManager.getInstance().shouldShowPurchase()) 1 else 0
            } else {
                0
            }

            // kit rows, after the kit header row, where kits are available, otherwise the banner row
            val kitCount =
                if (RegionFlags.hasKit) {
                    if (kitList.isEmpty()) {
                        // An empty, unfolded kit section still counts the kit header and one tutor
                        // row; a folded section counts none. Four unfolded kits count 1 + 4 = 5
                        // rows.
                        if (cameraHeaderExpanded) 0 else 2
                    } else {
                        if (cameraHeaderExpanded) 0 else 1 + kitList.size
                    }
                } else {
                    if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                }
            // Two fixed rows come first. Example: 3 cameras, the cloud card, not loading, no kit
            // region and one banner gives 2 + 4 + 1 = 7.
            return 2 + cameraCount + kitCount
        }

        /**
         * Returns the DeviceInfo for camera and kit rows by undoing the offsets getItemViewType
         * adds; other types use the base data. Example: without an ad row, position 1 is
         * cameraList[0]; with one, position 2 is.
         */
        override fun getItemData(position: Int): Any {
            return when (getItemViewType(position)) {
                // camera row
                4 -> {
                    val startIndex = if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                    cameraList[position - 1 - startIndex]
                }

                // kit row
                5 -> {
                    val cameraCount = if (cameraList.isEmpty()) {
                        if (!hasCachedDevices) 1 else 0
                    } else if (!hasCachedDevices) {
                        cameraList.size
                    } else {
                        0
                    }
                    val start = if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                    // Kit rows follow the two fixed rows, the camera rows (or one placeholder),
                    // the banner row and the cloud card row. Example: 3 cameras, a banner, the
                    // card, position 7 gives kitList[0].
                    kitList[position - 2 - cameraCount - start - if (CloudManager.getInstance().shouldShowPurchase()) 1 else 0]
                }

                else -> {
                    super.getItemData(position)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The last position is checked first, so it is the intro row 9 in every layout.
            val itemCount = getItemCount()
            when (position) {
                itemCount - 1 -> return 9
                // selectedBanner wins over bannerList. The result is 8 whenever selectedBanner is
                // set, 6 only when nothing is selected and the list is non-empty, and 0 otherwise.
                0 -> return if (selectedBanner == null) {
                    if (bannerList.isNotEmpty()) 6 else 0
                } else {
                    8
                }
                // Row 1 is the camera header 0 when an ad row holds row 0. Without one, row 0 is
                // the camera header and row 1 is the first camera (4), the placeholder tutor (2)
                // when the unfolded list is empty, or the kit header (1) when the camera section
                // is folded.
                1 -> return if (bannerList.isEmpty() && selectedBanner == null) {
                    if (!hasCachedDevices) {
                        if (cameraList.isEmpty()) 2 else 4
                    } else {
                        1
                    }
                } else {
                    0
                }
                else -> if (cameraList.isEmpty()) {
                    // While loading, the result does not depend on cameraList. Rows after offset+1
                    // with the header collapsed get 3, or 5 when kitList is non-empty; all other
                    // rows get 1.
                    if (hasCachedDevices) {
                        return if (kitList.isEmpty()) {
                            if (!cameraHeaderExpanded && position != (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                3
                            } else {
                                1
                            }
                        } else {
                            if (!cameraHeaderExpanded && position != (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                5
                            } else {
                                1
                            }
                        }
                    } else {
                        // Empty, unfolded camera section, with offset 1 when an ad row exists and
                        // 0 otherwise: row offset+1 is the placeholder tutor 2; row offset+2 is
                        // the cloud card 7 when purchase is shown, else the kit header 1; with the
                        // card, row offset+3 is the kit header. Remaining rows are kit tutors 3
                        // while kits are unfolded, or 1 while they are folded.
                        if (kitList.isEmpty()) {
                            if (cameraHeaderExpanded) {
                                if (position != (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                    return if (position == 2 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position != (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                if (position == 2 + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) + 3 && CloudManager.getInstance().shouldShowPurchase()) {
                                    1
                                } else {
                                    3
                                }
                            }
                            return 2
                        } else {
                            // Same layout as the empty-kit case above, except that unfolded rows
                            // after the kit header are kits 5.
                            if (cameraHeaderExpanded) {
                                if (position != (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                    return if (position == 2 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position != (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                if (position == 2 + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == 3 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                    1
                                } else {
                                    5
                                }
                            }
                            return 2
                        }
                    }
                } else {
                    // Camera section folded while cameraList still holds items, as after onResume:
                    // row offset+1 is the kit header 1, and later rows are kit tutors 3 or kits 5
                    // unless the kit section is folded too.
                    if (hasCachedDevices) {
                        if (kitList.isEmpty()) {
                            if (!cameraHeaderExpanded && position != (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                return 3
                            } else {
                                return 1
                            }
                        } else {
                            if (!cameraHeaderExpanded && position != (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                return 5
                            } else {
                                return 1
                            }
                        }
                    } else {
                        if (kitList.isEmpty()) {
                            if (cameraHeaderExpanded) {
                                // Device rows run from offset+1 through cameraList.size+offset and
                                // get type 4. Example: with one banner and 3 devices, devices sit
                                // at 2..4. Position 5 is 7 or 1, and position 6 is 1 when purchase
                                // is shown. With the header collapsed, rows after that are 3.
                                if (position < (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > cameraList.size + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (position == cameraList.size + 1 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position < (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > cameraList.size + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                if (position == cameraList.size + 1 + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == cameraList.size + 2 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                    1
                                } else {
                                    3
                                }
                            }
                            return 4
                        } else {
                            // With kits present the layout matches the branch above, except that
                            // unfolded rows after the kit header are kits 5. Example without an ad
                            // row: 3 cameras, the cloud card and 2 kits put cameras at 1 to 3, the
                            // card at 4, the kit header at 5, kits at 6 and 7 and the intro at 8.
                            if (cameraHeaderExpanded) {
                                if (position < (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > cameraList.size + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (position == cameraList.size + 1 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position < (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > cameraList.size + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                if (position == cameraList.size + 1 + (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == cameraList.size + 2 + (if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance().shouldShowPurchase()) {
                                    1
                                } else {
                                    5
                                }
                            }
                            return 4
                        }
                    }
                }
            }
        }

        /**
         * Only a GridLayoutManager already set on the list gets the lookup: kit rows, type 5, take
         * one of the two spans and every other row takes both.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is GridLayoutManager) {
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (getItemViewType(position) == 5) 1 else 2
                    }
                }
            }
        }

        /**
         * Binds a row by its view type once the fragment is attached; rows bound while detached
         * are only logged and keep their old content.
         */
        override fun onBindViewData(holder: CommonViewHolder, position: Int) {
            if (isAdded && this@DeviceListFragment.activity != null) {
                AntsLog.D("fragment attached")
                val viewType = getItemViewType(position)
                when (viewType) {
                    DEVICE_ITEM_VIEW_TYPE_HEADER_CAMERA -> {
                        val tvCount = holder.getTextView(R.id.tvCount)
                        tvCount?.text = DeviceManager.getInstance().getNormalDeviceCountText()

                        val tvName = holder.getTextView(R.id.tvName)
                        tvName?.text = getString(R.string.system_camera)
                        holder.getView<View>(R.id.ivMutiPlayer)?.setOnClickListener(this@DeviceListFragment)
                        if (tvName != null) {
                            // The in-list camera header shows the fold arrow while
                            // hasCachedDevices is true and the expand arrow otherwise.
                            val arrowDrawable = if (hasCachedDevices) foldDrawable else expandDrawable
                            tvName.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null)
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_HEADER_KIT -> {
                        val previousViewType = getItemViewType(position - 1)
                        // When the camera header directly precedes it, as with the camera section
                        // folded, the kit title gets an 8dp top margin.
                        if (previousViewType == DEVICE_ITEM_VIEW_TYPE_HEADER_CAMERA) {
                            val tvName = holder.getTextView(R.id.tvName)
                            val layoutParams = tvName?.layoutParams as RelativeLayout.LayoutParams?
                            layoutParams?.topMargin = ScreenUtils.dpToPx(8f)
                        }
                        val tvCount = holder.getTextView(R.id.tvCount)
                        tvCount?.text = DeviceManager.getInstance().getDeviceCountText()

                        val tvName = holder.getTextView(R.id.tvName)
                        tvName?.text = getString(R.string.system_group_smartkits)
                        if (tvName != null) {
                            val arrowDrawable = if (cameraHeaderExpanded) foldDrawable else expandDrawable
                            tvName.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null)
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_ITEM_CAMERA_TUTOR -> {
                        val tvTitle = holder.getTextView(CloudR.id.tvTitle)
                        tvTitle?.text = getString(R.string.system_camera)
                        holder.getImageView(R.id.ivCover)?.setImageResource(R.drawable.ic_camera_tutor)
                    }
                    DEVICE_ITEM_VIEW_TYPE_ITEM_KIT_TUTOR -> {
                        val tvTitle = holder.getTextView(CloudR.id.tvTitle)
                        tvTitle?.text = getString(R.string.guide_demoVideo_title)
                        holder.getImageView(R.id.ivCover)?.setImageResource(R.drawable.ic_kit_tutor)
                    }
                    DEVICE_ITEM_VIEW_TYPE_CAMERA -> {
                        try {
                            val deviceInfo = getItemData(position) as DeviceInfo
                            // The last camera before the kit header loses its bottom margin.
                            if (getItemViewType(position + 1) == DEVICE_ITEM_VIEW_TYPE_HEADER_KIT) {
                                (holder.itemView.layoutParams as GridLayoutManager.LayoutParams).bottomMargin = 0
                            }
                            val tvName = holder.getTextView(R.id.tvName)
                            tvName?.text = deviceInfo.nickName
                            val uid = deviceInfo.uid
                            val deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(uid)
                            val freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(uid)
                            // Shared cameras show the cloud icon only when cloud is supported and
                            // the device is in service or has video, plus a shared-by line filled
                            // with productKey. Other cameras show the icon, with a dot variant
                            // when a free cloud service should be activated and none is in
                            // service.
                            if (deviceInfo.shareStatus == 1) {
                                holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                holder.getImageView(R.id.ivCameraCloud)?.visibility = if (deviceInfo.isCloudSupported && (deviceCloudInfo != null && (deviceCloudInfo.isInService() || deviceCloudInfo.hasVideo()))) View.VISIBLE else View.INVISIBLE
                                val sharedBy = getString(R.string.share_sharedBy)
                                val formattedString = String.format(sharedBy, deviceInfo.productKey)
                                holder.getTextView(R.id.tvShare)?.text = formattedString
                                holder.getTextView(R.id.tvShare)?.visibility = View.VISIBLE
                            } else {
                                when {
                                    deviceCloudInfo != null && deviceCloudInfo.isInService() -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                    freeCloudInfo != null && freeCloudInfo.shouldActive() -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud_dot)
                                    else -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                }
                                holder.getImageView(R.id.ivCameraCloud)?.visibility = View.VISIBLE
                                holder.getTextView(R.id.tvShare)?.visibility = View.GONE
                            }
                            holder.getImageView(R.id.ivCameraCloud)?.isSelected = deviceCloudInfo != null && (deviceCloudInfo.isInService() || deviceCloudInfo.hasVideo())
                            holder.getImageView(R.id.ivCameraAlerts)?.isSelected = AlertMessageStateManager.containsAlert(deviceInfo.uid)
                            holder.getImageView(R.id.ivCameraAlerts)?.setOnClickListener { onAlertsClick(deviceInfo, holder, it) }
                            holder.getImageView(R.id.ivCameraSetting)?.setOnClickListener { onSettingClick(deviceInfo, it) }
                            holder.getImageView(R.id.ivCameraCloud)?.setOnClickListener { onCloudClick(deviceCloudInfo, deviceInfo, freeCloudInfo, it) }
                            // The device DeviceManager holds as selected drops in from one item
                            // height above with a bounce over 1000 ms. The selection is cleared
                            // first, so the animation plays on one bind only.
                            if (deviceInfo === DeviceManager.getInstance().getSelectedDevice()) {
                                DeviceManager.getInstance().setSelectedDevice(null)
                                val animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", -1f * holder.itemView.measuredHeight, 0f)
                                animator.duration = 1000
                                animator.interpolator = BounceInterpolator()
                                animator.start()
                            }
                            // The file paths come from getNickname() and getAlias(); a missing
                            // file falls back to the bundled default image.
                            val imagePath = deviceInfo.getNickname()
                            val coverPath = deviceInfo.getAlias()
                            val imagePathUri = "file://$imagePath"
                            val coverPathUri = "file://$coverPath"
                            val file = File(imagePath)
                            val coverFile = File(coverPath)

                            val ivCover = holder.getImageView(R.id.ivCover)
                            // firmwareVersion 1 uses the blurred cover and, when online, the PIN
                            // overlay; other versions use the plain picture and the camera mask,
                            // and have their stored PIN state reset.
                            if (deviceInfo.firmwareVersion == 1) {
                                val coverImage = if (coverFile.exists()) coverPathUri else R.drawable.img_camera_blur_pic_def
                                ImageLoader.displayWithCacheStrategy(context, coverImage, ivCover, R.drawable.img_camera_blur_pic_def)
                            } else {
                                val devicePic = if (file.exists()) imagePathUri else R.drawable.img_camera_pic_def_no_radius
                                ImageLoader.displayWithCacheStrategy(context, devicePic, ivCover, R.drawable.img_camera_pic_def_no_radius)
                                resetPinCodeState(deviceInfo.uid)
                            }
                            if (deviceInfo.isOnlineIncludingParent) {
                                holder.getView<View>(R.id.rlOffline)?.visibility = View.GONE
                                if (deviceInfo.firmwareVersion == 1) {
                                    holder.getView<View>(R.id.llPincode)?.visibility = View.VISIBLE
                                    holder.getView<View>(R.id.cameraMask)?.visibility = View.GONE
                                } else {
                                    holder.getView<View>(R.id.llPincode)?.visibility = View.GONE
                                    holder.getView<View>(R.id.cameraMask)?.visibility = View.VISIBLE
                                }
                            } else {
                                holder.getView<View>(R.id.cameraMask)?.visibility = View.GONE
                                holder.getView<View>(R.id.llPincode)?.visibility = View.GONE
                                holder.getView<View>(R.id.rlOffline)?.visibility = View.VISIBLE

                                // Offline text: a device on a third-party server or with
                                // heartbeatTime -1 shows plain offline. Otherwise offlineThreshold
                                // decides: a time not yet reached shows the clock time five
                                // minutes before now, a time earlier today shows that time, and
                                // anything older shows date and time.
                                if (deviceInfo.isUsingThirdPartyServer || deviceInfo.heartbeatTime == -1L) {
                                    val tvCameraStatusOffline = holder.getTextView(R.id.tvCameraStatusOffline)
                                    tvCameraStatusOffline?.setText(R.string.camera_hint_offline)
                                } else {
                                    val offlineTime = deviceInfo.offlineThreshold
                                    val offlineTimeFormatted: String
                                    val currentTime = System.currentTimeMillis()
                                    offlineTimeFormatted = when {
                                        // Example: a threshold one hour ahead shows the time five
                                        // minutes ago, 08:00 earlier today shows 08:00, and 22:00
                                        // yesterday shows yesterday's date with 22:00.
                                        offlineTime >= currentTime -> DateTimeUtil.formatTime12h(currentTime - 5 * 1000L * 60)
                                        offlineTime >= DateTimeUtil.getTodayStartMillis() -> DateTimeUtil.formatTime12h(offlineTime)
                                        else -> DateTimeUtil.formatDateTime12h(offlineTime)
                                    }
                                    val tvCameraStatusOffline = holder.getTextView(R.id.tvCameraStatusOffline)
                                    tvCameraStatusOffline?.let {
                                        it.text = "${getString(R.string.camera_offlineTime)} $offlineTimeFormatted"
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_KIT -> {
                        try {
                            val deviceInfo = getItemData(position) as DeviceInfo
                            // 设置名字
                            val tvName = holder.getTextView(R.id.tvName)
                            tvName?.text = deviceInfo.nickName

                            // 设置大图标
                            val kitIcon = when {
                                // Any kit that is neither N10 nor N20 gets the N30 icon.
                                deviceInfo.isN10 -> R.drawable.ic_n10
                                deviceInfo.isN20 -> R.drawable.ic_n20
                                else -> R.drawable.ic_n30
                            }
                            holder.getImageView(R.id.ivKit)?.setImageResource(kitIcon)

                            // 根据设备类型处理不同的UI布局
                            if (deviceInfo.isN10) {
                                // N10设备：只显示在线状态
                                holder.getTextView(R.id.tvN10State)?.apply {
                                    visibility = View.VISIBLE
                                    if (deviceInfo.isOnline) {
                                        text = getString(R.string.system_tag_online)
                                        setTextColor(resources.getColor(R.color.color_00BAAD))
                                    } else {
                                        text = getString(R.string.system_tag_offline)
                                        setTextColor(resources.getColor(R.color.color_BEBFC3))
                                    }
                                }
                                // 隐藏报警时间信息
                                holder.getTextView(R.id.tvState).visibility = View.GONE
                                holder.getTextView(R.id.tvTime).visibility = View.GONE
                            } else {
                                // 非N10设备：显示在线状态和报警信息
                                if (deviceInfo.isOnlineIncludingParent) {
                                    // 设备在线：显示状态和最后报警时间
                                    holder.getTextView(R.id.tvN10State)?.visibility = View.GONE

                                    holder.getTextView(R.id.tvState)?.apply {
                                        visibility = View.VISIBLE
                                        text = deviceInfo.getAlarmTag(activity)
                                    }
                                    holder.getTextView(R.id.tvTime)?.apply {
                                        visibility = View.VISIBLE
                                        text = deviceInfo.getLastAlarmTimeText(context)
                                    }
                                } else {
                                    // 设备离线：隐藏报警信息，显示离线状态
                                    holder.getTextView(R.id.tvState)?.visibility = View.GONE
                                    holder.getTextView(R.id.tvTime)?.visibility = View.GONE

                                    holder.getTextView(R.id.tvN10State)?.apply {
                                        visibility = View.VISIBLE
                                        text = getString(R.string.system_tag_offline)
                                        setTextColor(resources.getColor(R.color.color_BEBFC3))
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_AD_BANNER -> {
                        // The pager gets bannerList and its click handler only while its list is
                        // still null, on the first bind; later lists arrive through
                        // loadBannerList.
                        bannerView = holder.getView(R.id.bannerView) as BannerView?
                        if (bannerView?.bannerInfoList == null) {
                            bannerView?.setBannerInfoList(bannerList)
                            bannerView?.setOnPagerItemClickListener { v, i, c -> onBannerClick(v, i, c) }
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_CLOUD -> {
                        // Trial users see the unlock line with the tip placed below it; others get
                        // the tip centered vertically.
                        if (CloudManager.getInstance().isTrialUser()) {
                            holder.getTextView(R.id.tvUnlock)?.visibility = View.VISIBLE
                            val tvCloudTip = holder.getTextView(R.id.tvCloudTip)
                            val layoutParamsTip = tvCloudTip?.layoutParams as RelativeLayout.LayoutParams?
                            layoutParamsTip?.removeRule(RelativeLayout.CENTER_VERTICAL)
                            layoutParamsTip?.addRule(RelativeLayout.BELOW, R.id.tvUnlock)
                        } else {
                            holder.getTextView(R.id.tvUnlock)?.visibility = View.GONE
                            val tvCloudTip = holder.getTextView(R.id.tvCloudTip)
                            val layoutParamsTip = tvCloudTip?.layoutParams as RelativeLayout.LayoutParams?
                            layoutParamsTip?.removeRule(RelativeLayout.BELOW)
                            layoutParamsTip?.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_AD_VIDEO -> {
                        // Without a selected banner the video row is left unbound.
                        if (selectedBanner == null) return
                        // videoView is replaced on each bind of this row, so togglePlayback,
                        // onPause and onStop act on the most recently bound player.
                        videoView = holder.getView(R.id.videoView) as IjkVideoView?
                        holder.getImageView(CloudR.id.ivClose)?.setOnClickListener { onBannerCloseClick(it) }
                        videoView?.setOnClickListener(addCameraClickListener)
                        videoView?.setOnErrorListener { mp, what, extra ->
                            onVideoError(mp, what, extra)
                        }
                        holder.getImageView(R.id.ivCover)?.setOnClickListener(addCameraClickListener)
                        holder.getImageView(R.id.ic_play)?.setOnClickListener(addCameraClickListener)
                        holder.getImageView(R.id.ivCover)?.apply {
                            ImageLoader.displayCenterCrop(context, selectedBanner!!.imageUrl, this, R.drawable.img_camera_pic_def_no_radius)
                        }
                        // After an error or completion the controls are shown instead of
                        // restarting. Otherwise a video already playing is left alone, and a new
                        // bind loads the link and starts it through togglePlayback, which seeks to
                        // playPosition first.
                        if (needRefresh) {
                            videoView?.continuePlay(true)
                            holder.getView<View>(R.id.videoRelative)?.visibility = View.GONE
                            holder.getView<View>(R.id.rlControl)?.visibility = View.VISIBLE
                        } else {
                            holder.getView<View>(R.id.rlControl)?.visibility = View.GONE
                            holder.getView<View>(R.id.videoRelative)?.visibility = View.VISIBLE
                            if (videoView!!.isPlaying) return
                            videoView?.continuePlay(true)
                            videoView?.setVideoPath(selectedBanner!!.link)
                            videoView?.requestFocus()
                            videoView?.setOnPreparedListener { onVideoPrepared(it) }
                            togglePlayback()
                            videoView?.setOnCompletionListener { mp ->
                                onVideoCompletion(mp)
                            }
                        }
                    }
                }
            } else {
                AntsLog.D("fragment not attached!!!")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder

            // Inflates a layout per view type; the camera header 0 and any other type without a
            // case use the base adapter's holder.
            when (viewType) {
                DEVICE_ITEM_VIEW_TYPE_HEADER_KIT -> {
                    holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_kit_header, parent, false))
                }
                DEVICE_ITEM_VIEW_TYPE_CAMERA -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_camera_list, parent, false))
                DEVICE_ITEM_VIEW_TYPE_KIT -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_kit_list, parent, false))
                DEVICE_ITEM_VIEW_TYPE_ITEM_CAMERA_TUTOR, DEVICE_ITEM_VIEW_TYPE_ITEM_KIT_TUTOR -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_help_tutor, parent, false))
                DEVICE_ITEM_VIEW_TYPE_AD_BANNER -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ad_card, parent, false))
                DEVICE_ITEM_VIEW_TYPE_AD_VIDEO -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ad_video, parent, false))
                DEVICE_ITEM_VIEW_TYPE_CLOUD -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_cloud_card, parent, false))
                DEVICE_ITEM_VIEW_TYPE_AD_INTRO -> holder = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_intro, parent, false))
                else -> holder = super.onCreateViewHolder(parent, viewType)
            }

            return holder
        }
    }

    /**
     * Spaces only kit rows: each kit gets 7.5dp on every side except a 20dp outer edge, on the
     * left for the first column and on the right for the second. Other rows get no offset.
     */
    inner class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        private val itemSpacingDp7 = ScreenUtils.dpToPx(7.5f)
        private val itemSpacingDp20 = ScreenUtils.dpToPx(20.0f)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            var position = parent.getChildAdapterPosition(view)
            if (adapter.getItemViewType(position) == 5) {
                // Subtracting 2 and the camera and banner row counts gives the kit's index within
                // the kit section. Example: no banner, 3 cameras and no cloud card put kits at 5
                // and 6, giving 5 - 2 - 3 = 0 for the left column and 1 for the right.
                position -= 2
                val cameraCount = if (cameraList.isEmpty() && !hasCachedDevices) 1 else cameraList.size
                val bannerCount = if (bannerList.isEmpty() && selectedBanner == null) 0 else 1
                // kit rows alternate between the left and the right column
                if ((position - cameraCount - bannerCount) % 2 == 0) {
                    outRect.right = itemSpacingDp7
                    outRect.top = itemSpacingDp7
                    outRect.left = itemSpacingDp20
                    outRect.bottom = itemSpacingDp7
                } else {
                    outRect.right = itemSpacingDp20
                    outRect.top = itemSpacingDp7
                    outRect.left = itemSpacingDp7
                    outRect.bottom = itemSpacingDp7
                }
            }
        }
    }
}
