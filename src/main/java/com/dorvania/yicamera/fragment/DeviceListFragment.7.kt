package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity
import com.dorvania.yicamera.activity.camera.setting.CameraSharedSettingActivity
import com.dorvania.yicamera.activity.n10.GatewaySettingActivity
import com.dorvania.yicamera.base.AlertMessageStateManager
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.db.AdsManager
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import io.reactivex.schedulers.Schedulers
import tv.danmaku.ijk.media.player.IMediaPlayer

class DeviceListFragment : BaseUiFragment(), View.OnClickListener,
    RecyclerViewPullToRefresh.OnHeaderRefreshListener, BaseAdapter2.OnLoadMoreListener {

    private var bannerDetail: BannerDetailInfo? = null
    private var selectedBanner: BannerView.BannerInfo? = null
    private var bannerView: BannerView? = null
    private var firstPosition = 0
    private var lastPosition = 0
    private var titleView: TextView? = null
    private var subTitleView: TextView? = null
    private val cameraList = ArrayList<DeviceInfo>()
    private val kitList = ArrayList<DeviceInfo>()
    private var bannerList = ArrayList<BannerView.BannerInfo>()
    private val adapter = DeviceAdapter()
    private var scrollDistance = 0
    private var scrollRatio = 0f

    companion object {
        /**
         * Held in the companion, so it is shared by all instances and outlives the fragment.
         */
        private var hasLoadedOnce = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only connectivity changes are handled, and other actions are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged()
            }
        }
    }

    inner class DeviceAdapter : BaseAdapter2(R.layout.item_device_header) {

        // Clears the stored PIN fingerprint and the PIN freeze state of a device in the background
        private fun resetPinCodeState(uid: String) {
            // Runs on an RxJava io worker, so the preference reads and writes stay off the main
            // thread.
            Schedulers.io().createWorker().schedule {
                val tryTimes = PreferenceManager.getInstance().getInt("freeze_try_times$uid", 1)
                val freezeStart = PreferenceManager.getInstance().getLong("freeze_time_start$uid", -1L)
                if (!TextUtils.isEmpty(PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT$uid"))) {
                    PreferenceManager.getInstance().remove("PINCODE_FINGERPRINT$uid")
                }
                // The defaults -1 and 1 mean "not frozen", so the freeze state is rewritten only
                // when a freeze started or a failed try was counted.
                if (freezeStart >= 0L || tryTimes > 1) {
                    PreferenceManager.getInstance().putLong("freeze_time_start$uid", -1L)
                    PreferenceManager.getInstance().putInt("freeze_try_times$uid", 1)
                }
            }
        }

        private fun onBannerCloseClick(view: View?) {
            videoView?.setPlaybackPaused(true)
            // Stores false under the banner's link as its key. This throws if no banner is
            // selected.
            PreferenceManager.getInstance().putBoolean(selectedBanner!!.link, false)
        }

        private fun onVideoError(player: IMediaPlayer?, what: Int, extra: Int): Boolean {
            AntsLog.E("play error")
            needRefresh = true
            notifyDataSetChanged()
            // Returning true marks the error as handled. The row is rebound to refresh the video.
            return true
        }

        private fun onSettingClick(info: DeviceInfo, view: View?) {
            StatisticHelper.reportClickEvent(activity, StatisticHelper.ClickEvent.CAMERA_LIST_SETTING)
            val intent = Intent()
            intent.putExtra("uid", info.UID)
            // Gateways open their own settings without a PIN flag. Shared and own cameras both ask
            // for the PIN.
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

        private fun onCloudClick(cloudInfo: DeviceCloudInfo?, info: DeviceInfo, freeCloudInfo: FreeCloudInfo?, view: View?) {
            // Does nothing unless the host is MainActivity.
            if (activity != null && activity is MainActivity) {
                StatisticHelper.reportClickEvent(activity, StatisticHelper.ClickEvent.CAMERA_LIST_CLOUD)
                // Checks run in order: a cloud in service goes to the cloud tab, then only an
                // owner may activate or open the free cloud, and anything else goes to the cloud
                // tab.
                if (cloudInfo != null && cloudInfo.isInService()) {
                    val mainActivity = activity as MainActivity?
                    mainActivity!!.selectCloudDevice(info)
                    mainActivity.switchTab(R.id.rbCloudTab)
                } else if (info.isOwner && freeCloudInfo != null && freeCloudInfo.shouldActive()) {
                    CloudManager.getInstance().activateFreeCloud(info.UID, info.nickName)
                } else if (info.isOwner && CloudManager.getInstance().hasFreeCloudActivity()) {
                    CloudManager.getInstance().openFreeCloudPage()
                } else {
                    val mainActivity = activity as MainActivity?
                    mainActivity!!.selectCloudDevice(info)
                    mainActivity.switchTab(R.id.rbCloudTab)
                }
            }
        }

        private fun onVideoPrepared(player: IMediaPlayer?) {
            // Banner video always plays muted.
            videoView?.setMute(true)
        }

        private fun onVideoCompletion(player: IMediaPlayer?) {
            // Rebinds rows after playback ends so the video can be refreshed.
            needRefresh = true
            notifyDataSetChanged()
        }

        private fun onBannerClick(view: View?, position: Int, banner: BannerView.BannerInfo?) {
            if (bannerDetail?.topBanner != null) {
                val topBanner = bannerDetail?.topBanner
                if (topBanner!!.size != 0) {
                    var index = position
                    // With more than one banner, the adapter position is one ahead of the
                    // topBanner index and is clamped at 0. Example: 3 banners, position 1 gives
                    // topBanner[0].
                    if (bannerList.size != 1) {
                        index--
                    }
                    if (index < 0) {
                        index = 0
                    }
                    AdsManager.handleBannerClick(
                        lifecycleScopeProvider,
                        activity,
                        bannerDetail?.topBanner?.get(index)
                    )
                }
            }
        }

        private fun onAlertsClick(info: DeviceInfo, holder: BaseAdapter2.CommonViewHolder, view: View?) {
            if (activity != null) {
                AlertMessageStateManager.clearAlert(info.UID)
                // Reads the state back after clearing, so the icon shows whatever alerts remain.
                holder.getImageView(R.id.ivCameraAlerts)?.isSelected = AlertMessageStateManager.containsAlert(info.UID)
                val mainActivity = activity as MainActivity?
                mainActivity!!.resetAlertPage()
                // The device id is stored before the alert tab is shown.
                PreferenceManager.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", info.did)
                mainActivity.switchTab(R.id.rbAlertTab)
            }
        }

        override fun getItemCount(): Int {
            // camera rows, plus one extra row for new users
            val cameraCount = if (cameraList.isEmpty()) {
                // When the list is empty and not loading, one placeholder row shows, plus the
                // new-user row if it applies. While loading, no camera rows show.
                if (!isLoading) (if (CloudManager.getInstance().isNewUser()) 1 else 0) + 1 else 0
            } else if (!isLoading) {
                cameraList.size + if (CloudManager.getInstance().isNewUser()) 1 else 0
            } else {
                0
            }

            // kit rows where kits are available, otherwise the banner row
            val kitCount =
                if (RegionFlags.hasKit) {
                    if (kitList.isEmpty()) {
                        if (isCameraHeaderExpanded) 0 else 1
                    } else {
                        if (isCameraHeaderExpanded) 0 else kitList.size
                    }
                } else {
                    if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                }
            // Two fixed rows come first. Example: 3 cameras, a new user, not loading, no kit
            // region and one banner gives 2 + 4 + 1 = 7.
            return 2 + cameraCount + kitCount
        }

        override fun getItemData(position: Int): Any {
            return when (getItemViewType(position)) {
                // camera row
                4 -> {
                    // Camera rows follow one leading row, and one more row when a banner exists.
                    // Example: banner present, position 2 gives cameraList[0].
                    val startIndex = if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                    cameraList[position - 1 - startIndex]
                }

                // kit row
                5 -> {
                    val cameraCount = if (cameraList.isEmpty()) {
                        if (!isLoading) 1 else 0
                    } else if (!isLoading) {
                        cameraList.size
                    } else {
                        0
                    }
                    val start = if (bannerList.isNotEmpty() || selectedBanner != null) 1 else 0
                    // Kit rows follow the two fixed rows, the camera rows (or one placeholder),
                    // the banner row and the new-user row. Example: 3 cameras, a banner, a new
                    // user, position 7 gives kitList[0].
                    kitList[position - 2 - cameraCount - start - if (CloudManager.getInstance().isNewUser()) 1 else 0]
                }

                else -> {
                    super.getItemData(position)
                }
            }
        }
    }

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
            // Shifted by the two fixed rows before the column parity is taken.
            var position = parent.getChildAdapterPosition(view)
            if (adapter.getItemViewType(position) == 5) {
                position -= 2
                val cameraCount = if (cameraList.isEmpty() && !isLoading) 1 else cameraList.size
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
