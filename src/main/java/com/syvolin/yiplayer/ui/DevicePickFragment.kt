/*
 * Lets the user choose up to four online cameras for the multi-player grid, or one camera when
 * neither notifications nor the quarter-screen flag is on. Choosing takes two taps: a tap on a row
 * in the vertical device list marks it pending, and a tap on an empty slot in the 2x2 grid moves
 * it there. The list and the grid share selectedMap, unselectedDeviceList and pendingDevice, and
 * each change notifies one or both adapters. Selections are restored per account from preferences
 * when the view is created; when the fragment is destroyed they are saved again and posted on the
 * EventBus.
 */
package com.syvolin.yiplayer.ui

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvolin.base.EventBus
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.glide.ImageLoader
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.cloud.newCloud.bean.QuarterInfo
import com.syvolin.yiplayer.DeviceInfoWrapper
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.SelectedDevices
import java.io.File

class DevicePickFragment : BaseUiFragment() {
    /**
     * View types returned by selectedAdapter.getItemViewType: a filled slot, an empty slot that
     * accepts the pending device, and a locked slot.
     */
    private val deviceViewType = 0
    private val addViewType = 1
    private val unlockViewType = 2

    lateinit var userDataSource: UserSettings
    lateinit var deviceDataSource: DeviceManager
    /**
     * Set only in onViewCreated when notifications are disabled; every read is placed after an
     * isNotificationEnabled() check that short-circuits, so it is never touched while
     * uninitialized.
     */
    private lateinit var quarterInfo: QuarterInfo

    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Grid cell size in pixels, computed in onCreateView and applied in
     * selectedAdapter.onBindViewData.
     */
    private var itemWidth = 0
    private var itemHeight = 0

    /**
     * Holds every online device, not just unchosen ones; the selected flag on each wrapper marks
     * those already in the grid.
     */
    private val unselectedDeviceList = ArrayList<DeviceInfoWrapper>()
    /**
     * Keyed by grid slot 0..3, so a device keeps its cell position when saved and restored; a
     * missing key means an empty slot.
     */
    private val selectedMap = HashMap<Int, DeviceInfoWrapper>()
    /**
     * Row tapped in the list but not yet placed into a grid slot; it is highlighted until a slot
     * is tapped.
     */
    private var pendingDevice: DeviceInfoWrapper? = null

    /**
     * Restores slot assignments from the per-account comma list written in onDestroy, or fills
     * slots with the first online devices when nothing is saved, then rebuilds the list with
     * selected flags.
     */
    private fun loadSelectedDevices() {
        val key = "MUTI_PLAYER_DEVICE${userDataSource.getAccountInfo().accountId}"
        val savedSelectedStr = PreferenceManager.getInstance().getString(key)
        val devices = deviceDataSource.onlineDevices
        if (!TextUtils.isEmpty(savedSelectedStr)) {
            try {
                // Example: slots 0 and 2 saved as uids A and C give "A,,C,,", which splits into
                // five entries; the first four are read by index, so A returns to slot 0 and C to
                // slot 2 if findDevice finds them.
                val ids = savedSelectedStr.split(",")
                if (userDataSource.isNotificationEnabled() || quarterInfo.quarterScreenFlag) {
                    for (i in 0 until minOf(ids.size, 4)) {
                        deviceDataSource.findDevice(ids[i])?.let {
                            selectedMap[i] = DeviceInfoWrapper(it)
                        }
                    }
                } else {
                    // In single mode only the first saved entry is used, and only slot 0 can be
                    // filled.
                    deviceDataSource.findDevice(ids[0])?.let {
                        selectedMap[0] = DeviceInfoWrapper(it)
                    }
                }
            } catch (_: Exception) {
            }
        } else {
            if (userDataSource.isNotificationEnabled() || quarterInfo.quarterScreenFlag) {
                // With nothing saved in multi mode, online devices 0..3 go into slots 0..3 in list
                // order; fewer devices leave the later slots empty.
                for (i in 0 until minOf(devices.size, 4)) {
                    selectedMap[i] = DeviceInfoWrapper(devices[i])
                }
            } else {
                if (devices.isNotEmpty()) {
                    selectedMap[0] = DeviceInfoWrapper(devices[0])
                }
            }
        }
        // Cleared first so repeated calls do not add duplicate rows.
        unselectedDeviceList.clear()
        for (item in devices) {
            val device = DeviceInfoWrapper(item)
            // Selected wrappers are separate objects, so the match compares the wrapped
            // DeviceInfo2 values instead of the wrappers.
            for (itemSelected in selectedMap.values) {
                if (itemSelected.deviceInfo == item) {
                    device.selected = true
                }
            }
            unselectedDeviceList.add(device)
        }
    }

    /**
     * Gives the 2x2 grid thin inner gaps: each cell gets spacing only on the sides that face
     * another cell, so the gap between two cells is twice spacing and the outer edges stay flush.
     */
    inner class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        private val spacing = ScreenUtils.dpToPxInt(0.5f, context!!)
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Any position other than 0..3, including RecyclerView.NO_POSITION, matches no branch
            // and keeps the offsets from super.
            val position = parent.getChildAdapterPosition(view)
            when (position) {
                0 -> {
                    outRect.left = 0
                    outRect.top = 0
                    outRect.bottom = spacing
                    outRect.right = spacing
                }

                1 -> {
                    outRect.left = spacing
                    outRect.top = 0
                    outRect.right = 0
                    outRect.bottom = spacing
                }

                2 -> {
                    outRect.left = 0
                    outRect.right = spacing
                    outRect.top = spacing
                    outRect.bottom = 0
                }

                3 -> {
                    outRect.top = spacing
                    outRect.left = spacing
                    outRect.right = 0
                    outRect.bottom = 0
                }
            }
        }
    }

    /**
     * Must run after loadSelectedDevices, so that the adapters are attached once their data is
     * already in place.
     */
    private fun setupViews() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
        linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvUnselected).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvUnselected).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvUnselected).adapter = unselectedAdapter
        unselectedAdapter.setItemClickListener(unselectedItemClickListener)


        // Two columns over selectedAdapter's four items give the 2x2 layout that
        // ItemSpacingDecoration assumes.
        requireView().findViewById<RecyclerView>(R.id.rvSelected).layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.rvSelected).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvSelected).adapter = selectedAdapter
        requireView().findViewById<RecyclerView>(R.id.rvSelected)
            .addItemDecoration(ItemSpacingDecoration())
        selectedAdapter.setItemClickListener(selectedItemClickListener)
    }

    /**
     * First step of a pick: marks a list row as pending, unless it is already in the grid,
     * offline, or the grid is full for the current mode.
     */
    private val unselectedItemClickListener = object : BaseAdapter2.OnLoadMoreListener {
        override fun onItemClick(view: View?, position: Int) {
            val device = unselectedDeviceList[position]
            if (device.selected
                || !device.isOnline()
            ) {
                return
            }
            // Multi mode (notifications on, or the quarter-screen flag set) allows four devices;
            // with notifications on, quarterInfo is not read.
            if ((userDataSource.isNotificationEnabled() == true && selectedMap.values.size >= 4)
                || (userDataSource.isNotificationEnabled() == false && quarterInfo.quarterScreenFlag == true && selectedMap.values.size >= 4)
            ) {
                return
            } else if (userDataSource.isNotificationEnabled() == false && quarterInfo.quarterScreenFlag == false
                && selectedMap.values.isNotEmpty()
            ) {
                return
            }
            pendingDevice = device
            // Full rebind moves the highlight from the old pending row to the new one.
            unselectedAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Second step: a tap on an empty slot places the pending device there; with nothing pending
     * the tap does nothing.
     */
    private val selectedItemClickListener = object : BaseAdapter2.OnLoadMoreListener {
        override fun onItemClick(view: View?, position: Int) {
            if (selectedAdapter.getItemViewType(position) == addViewType) {
                val pendingDevice = pendingDevice
                if (pendingDevice != null) {
                    selectedMap[position] = pendingDevice
                    selectedAdapter.notifyItemChanged(position)
                    // The pending wrapper is the same object as the list row, so setting selected
                    // here marks that row without a lookup.
                    pendingDevice.selected = true
                    this@DevicePickFragment.pendingDevice = null
                    unselectedAdapter.notifyDataSetChanged()
                }
            } else if (selectedAdapter.getItemViewType(position) == unlockViewType) {
            }
        }
    }

    private val unselectedAdapter: BaseAdapter2 =
        object : BaseAdapter2(R.layout.item_unselected_device) {
            override fun getItemCount(): Int {
                return unselectedDeviceList.size
            }

            // Binds one device row: size, snapshot, status overlays and highlight color.
            override fun onBindViewData(holder: CommonViewHolder, position: Int) {
                val itemView = holder.itemView
                val params = itemView.layoutParams
                // Width scales with the screen's long side; for example, a 1624 px long side gives
                // 1624 * 272 / 812 = 544 px.
                params.width = ScreenUtils.getScreenLongSide(context!!) * 272 / 812
                params.height = ScreenUtils.dpToPxInt(56f, context!!)
                val rlOffline = holder.getView<View>(R.id.rlOffline)
                val ivPincode = holder.getImageView(R.id.ivPincode)

                val tvDeviceName = holder.getTextView(R.id.tvDeviceName)
                val device = unselectedDeviceList[position]
                tvDeviceName.text = device.getNickName()
                val path = device.getLastDeviceSnapPath()
                val blurPath = device.getLastBlurDeviceSnapPath()
                val httPath = "file://$path"
                val httpBlurPath = "file://$blurPath"
                val file = File(path)
                val blurFile = File(blurPath)
                // A signal strength of 1 shows the blurred snapshot and the pin-code icon; other
                // values show the plain snapshot. Either way, a missing file falls back to the
                // default drawable.
                if (device.getSignalStrength() == 1) {
                    ImageLoader.loadWithDiskCache(
                        context,
                        if (!blurFile.exists()) R.drawable.img_camera_blur_pic_def else httpBlurPath,
                        holder.getImageView(R.id.ivCover),
                        R.drawable.img_camera_blur_pic_def
                    )
                } else {
                    ImageLoader.loadWithDiskCache(
                        context,
                        if (!file.exists()) R.drawable.img_camera_pic_def_no_radius else httPath,
                        holder.getImageView(R.id.ivCover),
                        R.drawable.img_camera_pic_def_no_radius
                    )
                }

                holder.getTextView(R.id.tvDeviceName).text = device.getNickName()
                // The offline overlay wins over the pin-code icon, so an offline device never
                // shows both.
                if (!device.isOnline()) {
                    rlOffline.visibility = View.VISIBLE
                    ivPincode.visibility = View.GONE
                } else if (device.getSignalStrength() == 1) {
                    rlOffline.visibility = View.GONE
                    ivPincode.visibility = View.VISIBLE
                } else {
                    rlOffline.visibility = View.GONE
                    ivPincode.visibility = View.GONE
                }
                // The pending row gets the background and the highlight color; a row already in
                // the grid gets only the highlight color.
                if (device == pendingDevice){
                    holder.getView<View>(R.id.bgSelect).visibility = View.VISIBLE
                    tvDeviceName.setTextColor(resources.getColor(R.color.device_select))
                } else {
                    holder.getView<View>(R.id.bgSelect).visibility = View.GONE
                    tvDeviceName.setTextColor(if (device.selected) resources.getColor(R.color.device_select) else resources.getColor(R.color.white))
                }
            }
        }

    private val selectedAdapter: BaseAdapter2 =
        object : BaseAdapter2(R.layout.item_muti_select_device) {
            // Slot 0 is always a filled slot or an add slot; slots 1..3 are locked in single mode
            // and otherwise follow selectedMap.
            override fun getItemViewType(position: Int): Int {
                return when (position) {
                    0 -> if (selectedMap[0] != null) deviceViewType else addViewType
                    else -> if (!userDataSource.isNotificationEnabled() && !quarterInfo.quarterScreenFlag) {
                        unlockViewType
                    } else {
                        if (selectedMap[position] != null) {
                            deviceViewType
                        } else {
                            addViewType
                        }
                    }
                }
            }

            // Only filled slots need data here; add and locked cells use their own static layouts
            // from onCreateViewHolder.
            override fun onBindViewData(holder: CommonViewHolder, position: Int) {
                val itemView = holder.itemView
                val params = itemView.layoutParams
                params.width = itemWidth
                params.height = itemHeight
                if (getItemViewType(position) == deviceViewType) {
                    val rlOffline = holder.getView<View>(R.id.rlOffline)
                    val ivPincode = holder.getImageView(R.id.ivPincode)
                    // getItemViewType returned deviceViewType only because selectedMap holds this
                    // position, so the entry is present.
                    val device = selectedMap[position]!!
                    val path = device.getLastDeviceSnapPath()
                    val blurPath = device.getLastBlurDeviceSnapPath()
                    val httPath = "file://$path"
                    val httpBlurPath = "file://$blurPath"
                    val file = File(path)
                    val blurFile = File(blurPath)
                    if (device.getSignalStrength() == 1) {
                        ImageLoader.loadWithDiskCache(
                            context,
                            if (!blurFile.exists()) R.drawable.img_camera_blur_pic_def else httpBlurPath,
                            holder.getImageView(R.id.ivCover),
                            R.drawable.img_camera_blur_pic_def
                        )
                    } else {
                        ImageLoader.loadWithDiskCache(
                            context,
                            if (!file.exists()) R.drawable.img_camera_pic_def_no_radius else httPath,
                            holder.getImageView(R.id.ivCover),
                            R.drawable.img_camera_pic_def_no_radius
                        )
                    }

                    holder.getTextView(R.id.tvDeviceName).text = device.getNickName()
                    if (!device.isOnline()) {
                        rlOffline.visibility = View.VISIBLE
                        ivPincode.visibility = View.GONE
                    } else if (device.getSignalStrength() == 1) {
                        rlOffline.visibility = View.GONE
                        ivPincode.visibility = View.VISIBLE
                    } else {
                        rlOffline.visibility = View.GONE
                        ivPincode.visibility = View.GONE
                    }
                    // Cancel clears the list flag by uid and empties the slot; notifyItemChanged
                    // runs getItemViewType again, so the cell turns back into an add slot.
                    holder.getImageView(R.id.ivCancel).setOnClickListener {
                        refreshUnselectedState(device)
                        selectedMap.remove(position)
                        notifyItemChanged(position)
                    }
                }
            }

            // Fixed at four cells; in single mode three of them show as locked.
            override fun getItemCount(): Int {
                return 4
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return if (viewType == addViewType) {
                    CommonViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_add, parent, false)
                    )
                } else if (viewType == unlockViewType) {
                    CommonViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_mutiplayer_unlock, parent, false)
                    )
                } else {
                    super.onCreateViewHolder(parent, viewType)
                }
            }
        }

    /**
     * Matches by uid rather than by object, because slot wrappers restored in loadSelectedDevices
     * are different objects from the list rows.
     */
    private fun refreshUnselectedState(deviceInfo: DeviceInfo2) {
        for (item in unselectedDeviceList) {
            if (item.getUid() == deviceInfo.getUid()) {
                item.selected = false
            }
        }
        unselectedAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Fills userDataSource and deviceDataSource by injection; it must happen before any code
        // here reads those lateinit fields.
        PlayerHolder.playerComponent.injectVideoList(this)
        // Cell size comes from screen proportions; for a 1624 x 750 screen this gives 1624 * 217 /
        // 812 = 434 px wide and 750 * 121 / 375 = 242 px high.
        itemWidth = ScreenUtils.getScreenLongSide(context!!) * 217 / 812
        itemHeight = ScreenUtils.getScreenShortSide(context!!) * 121 / 375
        return inflater.inflate(R.layout.fragment_pick_device, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Writes slots 0..3 in order, each followed by a comma, with an empty entry for an empty
        // slot (for example "A,,C,,"), the format loadSelectedDevices reads back by index.
        val sb = StringBuilder()
        for (i in 0..3) {
            sb.append(if (selectedMap[i] != null) selectedMap[i]!!
                .getUid() + "," else ",")
        }
        PreferenceManager.getInstance().putString(
            "MUTI_PLAYER_DEVICE${userDataSource.getAccountInfo().accountId}",
            sb.toString()
        )
        // Posts the map itself, with slot keys intact, so receivers can lay out the players in the
        // same cells.
        EventBus.getInstance().post(SelectedDevices(selectedMap))
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every grid cell each time the fragment is shown again.
        selectedAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The quarter-screen info is needed only when notifications are off, which is the only
        // case in which quarterInfo is read.
        if (!userDataSource.isNotificationEnabled()){
            quarterInfo = arguments!!.getSerializable("QUARTER_INFO") as QuarterInfo
        }
        loadSelectedDevices()
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
