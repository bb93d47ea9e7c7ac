package com.dorvania.yicamera.fragment

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.AlertMessageStateManager
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.DateTimeUtil
import com.dorvania.yicamera.util.ImageLoader
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.dorvania.yicamera.view.media.IjkVideoView
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.R as CloudR
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import java.io.File

/**
 * Home list of cameras and smart kits, with tutorial, cloud and ad cards mixed in; it refreshes on
 * pull, loads more on scroll and handles header clicks.
 */
class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener, BaseAdapter2.OnLoadMoreListener, View.OnClickListener {

    /**
     * Row view types. Each value must be unique because onBindViewData and onCreateViewHolder both
     * branch on it. The two tutor types share one layout and differ only in text and image.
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
    }

    private var headerHeight: Int = 0

    private var armedState: Int = 0

    private var bannerList: ArrayList<BannerView.BannerInfo>? = null

    private var headerTextView: TextView? = null

    private var kitCountView: TextView? = null

    private var scrollOffset: Int = 0

    private lateinit var foldDrawable: Drawable

    private var bannerView: BannerView? = null

    private var bannerDetail: BannerDetailInfo? = null

    private val kitList = ArrayList<DeviceInfo>()

    private var intent: Intent? = null

    /**
     * Acts only on CONNECTIVITY_ACTION broadcasts; any other action it receives is ignored.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                this@DeviceListFragment.onConnectivityChanged()
            }
        }
    }

    private val adapter = DeviceAdapter()

    inner class DeviceAdapter : BaseAdapter2() {

        override fun onBindViewData(holder: CommonViewHolder, position: Int) {
            // getString and resources need an attached fragment, so rows bound while detached are
            // left as they are and only a log line is written.
            if (isAdded && this@DeviceListFragment.activity != null) {
                AntsLog.D("fragment attached")
                val viewType = getItemViewType(position)
                when (viewType) {
                    DEVICE_ITEM_VIEW_TYPE_HEADER_CAMERA -> {
                        val tvCount = holder.getTextView(R.id.tvCount)
                        tvCount?.text = DeviceManager.getInstance().normalDeviceCountText

                        val tvName = holder.getTextView(R.id.tvName)
                        tvName?.text = getString(R.string.system_camera)
                        holder.getView(R.id.ivMutiPlayer)?.setOnClickListener(this@DeviceListFragment)
                        if (tvName != null) {
                            val arrowDrawable = if (isLoading) foldDrawable else expandDrawable
                            tvName.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null)
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_HEADER_KIT -> {
                        val previousViewType = getItemViewType(position - 1)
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
                            val arrowDrawable = if (isCameraHeaderExpanded) foldDrawable else expandDrawable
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
                        // Any exception in this block, including the DeviceInfo cast, is printed
                        // and binding stops. Views not yet set keep what the reused holder last
                        // showed.
                        try {
                            val deviceInfo = getItemData(position) as DeviceInfo
                            if (getItemViewType(position + 1) == DEVICE_ITEM_VIEW_TYPE_HEADER_KIT) {
                                (holder.itemView.layoutParams as GridLayoutManager.LayoutParams).bottomMargin = 0
                            }
                            val tvName = holder.getTextView(R.id.tvName)
                            tvName?.text = deviceInfo.nickName
                            val uid = deviceInfo.UID
                            val deviceCloudInfo = CloudManager.getInstance().getDeviceCloudInfo(uid)
                            val freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(uid)
                            // A shareStatus of 1 marks a shared camera. Its cloud icon is
                            // INVISIBLE, so it keeps its space, unless cloud is supported and the
                            // camera's cloud is in service or has video. The "shared by" label is
                            // filled from productKey.
                            if (deviceInfo.shareStatus == 1) {
                                holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                holder.getImageView(R.id.ivCameraCloud)?.visibility = if (deviceInfo.isCloudSupported && (deviceCloudInfo != null && (deviceCloudInfo.isInService || deviceCloudInfo.hasVideo()))) View.VISIBLE else View.INVISIBLE
                                val sharedBy = getString(R.string.share_sharedBy)
                                val formattedString = String.format(sharedBy, deviceInfo.productKey)
                                holder.getTextView(R.id.tvShare)?.text = formattedString
                                holder.getTextView(R.id.tvShare)?.visibility = View.VISIBLE
                            } else {
                                // Order matters: a camera whose cloud is in service always gets
                                // the plain icon, even if a free plan could also be activated. The
                                // dot icon appears only when the first check fails and
                                // shouldActive() is true.
                                when {
                                    deviceCloudInfo != null && deviceCloudInfo.isInService -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                    freeCloudInfo != null && freeCloudInfo.shouldActive() -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud_dot)
                                    else -> holder.getImageView(R.id.ivCameraCloud)?.setImageResource(R.drawable.ic_camera_list_cloud)
                                }
                                holder.getImageView(R.id.ivCameraCloud)?.visibility = View.VISIBLE
                                holder.getTextView(R.id.tvShare)?.visibility = View.GONE
                            }
                            // The selected state uses the same rule in both branches: cloud in
                            // service or stored video.
                            holder.getImageView(R.id.ivCameraCloud)?.isSelected = deviceCloudInfo != null && (deviceCloudInfo.isInService || deviceCloudInfo.hasVideo())
                            holder.getImageView(R.id.ivCameraAlerts)?.isSelected = AlertMessageStateManager.containsAlert(deviceInfo.UID)
                            holder.getImageView(R.id.ivCameraAlerts)?.setOnClickListener { onAlertClick(deviceInfo, holder, it) }
                            holder.getImageView(R.id.ivCameraSetting)?.setOnClickListener { onSettingClick(deviceInfo, it) }
                            holder.getImageView(R.id.ivCameraCloud)?.setOnClickListener { onCloudClick(deviceCloudInfo, deviceInfo, freeCloudInfo, it) }
                            // The selected device is cleared before the animation starts, so the
                            // bounce plays once and not on every later rebind. The row drops from
                            // one item height above its place to 0 over 1000 ms.
                            if (deviceInfo === DeviceManager.getInstance().selectedDevice) {
                                DeviceManager.getInstance().selectedDevice = null
                                val animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", -1f * holder.itemView.measuredHeight, 0f)
                                animator.duration = 1000
                                animator.interpolator = BounceInterpolator()
                                animator.start()
                            }
                            val imagePath = deviceInfo.picturePath
                            val coverPath = deviceInfo.coverPath
                            val imagePathUri = "file://$imagePath"
                            val coverPathUri = "file://$coverPath"
                            val file = File(imagePath)
                            val coverFile = File(coverPath)

                            val ivCover = holder.getImageView(R.id.ivCover)
                            // A firmwareVersion of 1 shows the cover image with the blurred
                            // placeholder. Any other value shows the device picture and also calls
                            // resetFreezeAsync for this UID.
                            if (deviceInfo.firmwareVersion == 1) {
                                val coverImage = if (coverFile.exists()) coverPathUri else R.drawable.img_camera_blur_pic_def
                                ImageLoader.displayWithCacheStrategy(context, coverImage, ivCover, R.drawable.img_camera_blur_pic_def)
                            } else {
                                val devicePic = if (file.exists()) imagePathUri else R.drawable.img_camera_pic_def_no_radius
                                ImageLoader.displayWithCacheStrategy(context, devicePic, ivCover, R.drawable.img_camera_pic_def_no_radius)
                                resetFreezeAsync(deviceInfo.UID)
                            }
                            // Online here counts the parent device's state. For firmwareVersion 1
                            // the pincode view shows instead of the camera mask.
                            if (deviceInfo.isOnlineIncludingParent) {
                                holder.getView(R.id.rlOffline)?.visibility = View.GONE
                                if (deviceInfo.firmwareVersion == 1) {
                                    holder.getView(R.id.llPincode)?.visibility = View.VISIBLE
                                    holder.getView(R.id.cameraMask)?.visibility = View.GONE
                                } else {
                                    holder.getView(R.id.llPincode)?.visibility = View.GONE
                                    holder.getView(R.id.cameraMask)?.visibility = View.VISIBLE
                                }
                            } else {
                                holder.getView(R.id.cameraMask)?.visibility = View.GONE
                                holder.getView(R.id.llPincode)?.visibility = View.GONE
                                holder.getView(R.id.rlOffline)?.visibility = View.VISIBLE

                                // Third-party-server cameras and a heartbeatTime of -1 get the
                                // plain offline hint with no time.
                                if (deviceInfo.isUsingThirdPartyServer || deviceInfo.heartbeatTime == -1L) {
                                    val tvCameraStatusOffline = holder.getTextView(R.id.tvCameraStatusOffline)
                                    tvCameraStatusOffline?.setText(R.string.camera_hint_offline)
                                } else {
                                    val offlineTime = deviceInfo.offlineThreshold
                                    val offlineTimeFormatted: String
                                    val currentTime = System.currentTimeMillis()
                                    offlineTimeFormatted = when {
                                        // An offline threshold at or after now is shown as five
                                        // minutes ago (5 * 1000 * 60 = 300000 ms). If now is
                                        // 14:30, the row reads 14:25.
                                        offlineTime >= currentTime -> DateTimeUtil.formatToHourMinute(currentTime - 5 * 1000L * 60)
                                        // Thresholds from today show hour and minute only. Older
                                        // ones also show year, month and day.
                                        offlineTime >= DateTimeUtil.getTodayStartMillis() -> DateTimeUtil.formatToHourMinute(offlineTime)
                                        else -> DateTimeUtil.formatToYearMonthDayHourMinute(offlineTime)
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
                        // The field always points at the most recently bound banner view. The list
                        // and click listener are set only while that view has no list, so
                        // rebinding does not reset the pages.
                        bannerView = holder.getView(R.id.bannerView) as BannerView?
                        if (bannerView?.bannerInfoList == null) {
                            bannerView?.setBannerInfoList(bannerList)
                            bannerView?.setOnPagerItemClickListener { v, i, c -> onBannerClick(v, i, c) }
                        }
                    }
                    DEVICE_ITEM_VIEW_TYPE_CLOUD -> {
                        // Trial users see the unlock text, and the tip moves below it. The
                        // opposite rule is removed in each branch because these layout params stay
                        // with reused holders.
                        if (CloudManager.getInstance().isTrialUser) {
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
                        // Without a selected banner this row is left unbound.
                        if (selectedBanner == null) return
                        videoView = holder.getView(R.id.videoView) as IjkVideoView?
                        holder.getImageView(CloudR.id.ivClose)?.setOnClickListener { onBannerCloseClick(it) }
                        videoView?.setOnClickListener(headerClickListener)
                        videoView?.setOnErrorListener { mp, what, extra ->
                            onPlayError(mp, what, extra)
                        }
                        holder.getImageView(R.id.ivCover)?.setOnClickListener(headerClickListener)
                        holder.getImageView(R.id.ic_play)?.setOnClickListener(headerClickListener)
                        holder.getImageView(R.id.ivCover)?.apply {
                            ImageLoader.displayCenterCrop(context, selectedBanner!!.imageUrl, this, R.drawable.img_camera_pic_def_no_radius)
                        }
                        // A prepared video resumes, and the control bar replaces the cover
                        // overlay.
                        if (isVideoReady) {
                            videoView?.continuePlay(true)
                            holder.getView(R.id.videoRelative)?.visibility = View.GONE
                            holder.getView(R.id.rlControl)?.visibility = View.VISIBLE
                        } else {
                            holder.getView(R.id.rlControl)?.visibility = View.GONE
                            holder.getView(R.id.videoRelative)?.visibility = View.VISIBLE
                            // If the video is already playing, it returns here so the path is not
                            // set again and playback does not restart.
                            if (videoView!!.isPlaying) return
                            videoView?.continuePlay(true)
                            // The path comes from the banner's link, and the prepared and
                            // completion listeners are attached after playback is requested.
                            videoView?.setVideoPath(selectedBanner!!.link)
                            videoView?.requestFocus()
                            videoView?.setOnPreparedListener { onMutePrepared(it) }
                            toggleVideoPlayback()
                            videoView?.setOnCompletionListener { mp ->
                                onPlayCompletion(mp)
                            }
                        }
                    }
                }
            } else {
                AntsLog.D("fragment not attached!!!")
            }
        }

        // Types not listed here, including the camera header, fall through to the base adapter.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder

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
}
