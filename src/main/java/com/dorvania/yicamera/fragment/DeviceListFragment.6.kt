package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.config.AppConfig
import com.dorvania.yicamera.db.DeviceDataManager
import com.dorvania.yicamera.util.ScreenUtil
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.dorvania.yicamera.view.TryCatchGridLayoutManager
import com.dorvania.yicamera.view.media.IjkVideoView
import com.google.android.material.appbar.AppBarLayout
import com.syvolin.base.adapter.BaseRecyclerAdapter
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceUtil
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo

/**
 * Device list screen: a two-column grid with a camera header and a kit header that stick above it
 * and are updated as the list scrolls.
 */
class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener,
    BaseRecyclerAdapter.ItemClickListener, View.OnClickListener {
    private var bannerList: ArrayList<BannerView.BannerInfo> = arrayListOf()
    private var bannerDetail: BannerDetailInfo? = null
    private var selectedBanner: BannerView.BannerInfo? = null
    private val deviceList: ArrayList<DeviceInfo> = arrayListOf()
    private var scrollOffset = 0
    private var headerHeight = 0
    private var kitHeaderMargin = 0
    private var armedMode = 1
    private val adapter = DeviceAdapter()
    private var intent: Intent? = null
    private var connectivityReceiver: ConnectivityReceiver? = null
    private lateinit var gridLayoutManager: GridLayoutManager
    private var videoView: IjkVideoView? = null
    private lateinit var tvCameraCount: TextView
    private lateinit var tvCameraHead: TextView
    private lateinit var headerTextView: TextView
    private lateinit var kitCountView: TextView
    private lateinit var netWorkLayout: View
    override fun onStop() {
        super.onStop()
        videoView?.G0()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAddCameraWhite).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAddCameraBlue).setOnClickListener(this)
        findView<View>(R.id.ivAddCameraWhite2).setOnClickListener(this)
        findView<View>(R.id.ivAddCameraBlue2).setOnClickListener(this)

        findView<View>(com.dorvania.yicamera.yilife.R.id.rlDisarmed).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.rlArmed).setOnClickListener(this)

        findView<View>(com.dorvania.yicamera.yilife.R.id.cloud_reminder).setOnClickListener(this)
        findView<View>(R.id.ivCloseCloud).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.baby_service_activate_remind).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.cloud_manage_remind).setOnClickListener(this)

        // Empty-state top area keeps a 375:400 width-to-height ratio using integer division, e.g.
        // a width of 1080 px gives a height of 1080 * 400 / 375 = 1152 px.
        requireView().findViewById<RelativeLayout>(R.id.rlEmptyTop).layoutParams =
            LinearLayout.LayoutParams(ScreenUtil.screenWidth, ScreenUtil.screenWidth * 400 / 375)

        netWorkLayout = findView(R.id.network_camera_list)

        // Both reads use the same key. They differ only when nothing is stored: then armedMode
        // falls back to disarmed while armedState falls back to armed.
        armedMode = PreferenceUtil.getInstance().getInt("DEVICE_STATE_SCENE", SceneMode.disarmed())
        val armedState = PreferenceUtil.getInstance().getInt("DEVICE_STATE_SCENE", SceneMode.armed())
        val rlArmed = requireView().findViewById<RelativeLayout>(R.id.rlArmed)
        rlArmed.isSelected = (armedState == SceneMode.armed())
        requireView().findViewById<TextView>(R.id.tvArmed)
            .setCompoundDrawablesWithIntrinsicBounds(if (rlArmed.isSelected) R.drawable.icon_scene_away_nor else R.drawable.icon_scene_away_pre, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.tvArmed).setTextColor(if (rlArmed.isSelected) resources.getColor(R.color.white) else resources.getColor(R.color.color_999999))

        val rlDisarmed = requireView().findViewById<RelativeLayout>(R.id.rlDisarmed)
        rlDisarmed.isSelected = (armedState == SceneMode.disarmed())
        requireView().findViewById<TextView>(R.id.tvDisarmed).setCompoundDrawablesWithIntrinsicBounds(if (rlDisarmed.isSelected) R.drawable.icon_scene_home_nor else R.drawable.icon_scene_home_pre, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.tvDisarmed).setTextColor(if (rlDisarmed.isSelected) resources.getColor(R.color.white) else resources.getColor(R.color.color_999999))

        findView<View>(com.dorvania.yicamera.yilife.R.id.rlAlertTitle).setOnClickListener(this)
        findView<View>(R.id.rlSeeDetails).setOnClickListener(this)
        findView<View>(R.id.rlDisarmAlert).setOnClickListener(this)
        findView<View>(com.dorvania.yicamera.yilife.R.id.ivAlermStatus).setOnClickListener(this)

        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setIsHeaderLoad(true)
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).layoutManager =
            TryCatchGridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        // Read back from the RecyclerView so the field holds the same two-column manager that was
        // just set.
        gridLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.rvDeviceList).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).addItemDecoration(ItemSpacingDecoration())
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).adapter = adapter
        adapter.setItemClickListener(this)
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setOnHeaderRefreshListener(this)
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).setIsFooterLoad(false)
        registerConnectivityReceiver()
        // AppBarLayout reports 0 when fully expanded and a negative offset while collapsing; scene
        // mode hides the camera header at 0.
        requireView().findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                scrollOffset = verticalOffset
            })
        tvCameraCount =
            requireView().findViewById<View>(R.id.rlCameraHeader).findViewById(R.id.tvCount)
        kitCountView =
            requireView().findViewById<View>(R.id.rlKitHeader).findViewById(R.id.tvCount)
        tvCameraHead =
            requireView().findViewById<View>(R.id.rlCameraHeader).findViewById(R.id.tvName)
        headerTextView =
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
                // Scroll callbacks can still arrive while the fragment is not resumed; header
                // views are left untouched then.
                if (!isResumed) {
                    return
                }
                // Read on every scroll because the header height is 0 until it has been laid out.
                headerHeight = requireView().findViewById<View>(R.id.rlCameraHeader).height
                val position = gridLayoutManager.findFirstVisibleItemPosition()
                val nextSticky =
                    gridLayoutManager.findViewByPosition(position + 1)
                val lastPosition = gridLayoutManager.findLastVisibleItemPosition()
                var showPosition =
                    gridLayoutManager.findLastCompletelyVisibleItemPosition()
                // NO_POSITION (-1) comes back when no item is fully visible; the item before the
                // last visible one is used instead.
                if (showPosition == -1) {
                    showPosition = lastPosition - 1
                }
                // In scene mode the camera header is hidden over item types 6 and 8 and while the
                // app bar is fully expanded.
                if (AppConfig.isSceneEnabled) {
                    if (adapter.getItemViewType(position) == 6 || adapter.getItemViewType(
                            position
                        ) == 8) {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility =
                            if (scrollOffset != 0) View.VISIBLE else View.GONE
                    }
                } else {
                    var showPosition1 =
                        gridLayoutManager.findFirstCompletelyVisibleItemPosition()
                    if (showPosition1 == -1) {
                        // Same -1 fallback for the first fully visible item, kept at 0 so it never
                        // becomes -1.
                        showPosition1 = if (position == 0) 0 else position - 1
                    }
                    if (adapter.getItemViewType(showPosition1) == 6
                        || adapter.getItemViewType(showPosition1) == 0
                        || adapter.getItemViewType(position) == 8
                    ) {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.rlCameraHeader).visibility =
                            View.VISIBLE
                    }
                }
                if (dy > 0) {
                    // Push the sticky camera header up as the next section header reaches it
                    if (adapter.getItemViewType(position + 1) == 1) {
                        val topPosition = nextSticky!!.top
                        // While the next section header overlaps the sticky one, the sticky header
                        // is shifted up by the overlap, e.g. headerHeight 120 and top 50 give y =
                        // -70.
                        if (topPosition <= headerHeight) {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y =
                                -(headerHeight - topPosition).toFloat()
                        } else {
                            requireView().findViewById<View>(R.id.rlCameraHeader).y = 0f
                        }
                    }
                    val viewType = adapter.getItemViewType(position)
                    if (viewType == 1 || viewType == 5) {
                        tvCameraHead.text =
                            getString(R.string.system_group_smartkits)
                        tvCameraCount.text =
                            DeviceDataManager.getInstance().getKitCountText()
                        // Once the kit section is at the top, the header snaps back to y = 0 and
                        // shows the kit title and count.
                        requireView().findViewById<View>(R.id.rlCameraHeader).y = 0f
                    } else {
                        tvCameraHead.text = getString(R.string.system_camera)
                        tvCameraCount.text = DeviceDataManager.getInstance()
                            .getCameraCountText()
                    }
                    // The kit header is hidden over types 1, 3 and 5. Otherwise it is only made
                    // visible when kits are enabled, and its visibility is left unchanged when
                    // they are not.
                    when (adapter.getItemViewType(showPosition)) {
                        1, 3, 5 -> {
                            requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.GONE
                        }
                        else -> {
                            if (AppConfig.isKitEnabled) {
                                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    // Unlike the downward branch, a missing next view is handled here, which
                    // leaves the header at y = 0.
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
                            DeviceDataManager.getInstance().getKitCountText()
                    } else {
                        tvCameraHead.text = getString(R.string.system_camera)
                        tvCameraCount.text = DeviceDataManager.getInstance()
                            .getCameraCountText()
                    }
                    // Number of list items before the kit section starts
                    val count = (if (bannerList.isEmpty() && selectedBanner == null) 0 else 1) + 1 +
                            (if (deviceList.isEmpty() && !isLoading) 1 else deviceList.size)
                    val topPosition = when (adapter.getItemViewType(showPosition)) {
                        0, 1, 2, 4, 6, 8 -> {
                            // The kit header is shown only while the last fully visible item is
                            // still before the kit section and kits are enabled.
                            if (count > showPosition && AppConfig.isKitEnabled) View.VISIBLE else View.GONE
                        }
                        else -> View.GONE
                    }
                    requireView().findViewById<View>(R.id.rlKitHeader).visibility = topPosition
                }
            }
        })
        requireView().findViewById<FrameLayout>(R.id.flHeader).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                try {
                    // Bottom margin is height_202dp minus height_30dp and height_50dp in pixels,
                    // and only in scene mode. Otherwise it is 0.
                    kitHeaderMargin = if (AppConfig.isSceneEnabled) resources.getDimensionPixelSize(R.dimen.height_202dp) - resources.getDimensionPixelSize(R.dimen.height_30dp) - resources.getDimensionPixelSize(R.dimen.height_50dp) else 0
                    refreshCameraList()
                    // Removed so this setup runs once after the first layout. If an earlier step
                    // throws, the listener stays and the setup is retried on the next layout pass.
                    requireView().findViewById<FrameLayout>(R.id.flHeader).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    layoutParams = requireView().findViewById<View>(R.id.rlKitHeader).layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = kitHeaderMargin
                    requireView().findViewById<View>(R.id.rlKitHeader).requestLayout()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        findView<View>(com.dorvania.yicamera.yilife.R.id.e911_reminder)!!.setOnClickListener { onClick(it) }
        // All lateinit views above are assigned before the base setup and observers run.
        super.onViewCreated(view, savedInstanceState)
        bindViewModelObservers()
        // The initial load is triggered through the pull-to-refresh header, which calls back into
        // onHeaderRefresh.
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).refreshHeader()
        updateDeviceList()
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action delivered to this receiver is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged()
            }
        }
    }

    companion object {
    }
}
