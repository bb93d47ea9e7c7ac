/*
 * Shows up to four camera players in a two-by-two grid, where each slot holds either a live player
 * fragment or a cloud-playback fragment for the device assigned to that slot. Slot devices come
 * first from a cached comma-separated id list or the online device list when the view is created,
 * and later from SelectedDevices events on RxBus; updateEmptyState then rebuilds every child
 * fragment from deviceMap. Activity-scoped ViewModel LiveData drives the rest: tabIndex restores
 * the grid or enlarges one container, selectedIndex flips one slot between live and cloud,
 * startTime switches all slots to cloud, and speedIndex opens the pin code panel. The shared state
 * is deviceMap and layoutEnabled, both indexed by slot 0..3, layoutMap from slot to container id,
 * and two fragment caches keyed by device uid. Observers act only while the fragment is resumed,
 * by which point onViewCreated has filled layoutMap and the view exists.
 */
package com.syvolin.yiplayer.ui

import com.syvolin.yiplayer.PlayerHolder
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.launcher.ARouter
import com.uber.autodispose.AutoDispose
import com.syvolin.base.RxBus
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.bean.QuarterInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.download.VideoInfoLoader.ParseCallback
import com.syvolin.yiplayer.DeviceInfoWrapper
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.SelectedDevices
import com.syvolin.yiplayer.bus.EventBus
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import javax.inject.Inject

class MultiPlayerFragment : BaseUiFragment(), View.OnClickListener {
    /**
     * Read from the arguments in onCreate. When false, queryVideoDays returns at once. The value
     * is also handed to every SinglePlayerFragment created by getSingleFragment.
     */
    private var showMultiCloud: Boolean = false

    /**
     * Its quarterScreenFlag is set in onViewCreated. Together with isNotificationEnabled, it
     * decides whether loadMultiPlayerDevices fills all four slots or only slot 0. It is sent to
     * the selection screen when notifications are not enabled.
     */
    private val quarterInfo = QuarterInfo(false, "")
    // 最大播放数量
    private val maxPlayers = 4
    // 当前选中的设备Map
    private val deviceMap = hashMapOf<Int, DeviceInfo2?>()

    // 布局对应的索引Map
    private val layoutMap = hashMapOf<Int, Int>()

    /**
     * Zero means no playback start time has been chosen. The startTime observer sets it and a
     * per-slot toggle resets it to 0. It is captured by newly created cloud fragments and decides
     * the second argument of showBackLiveTip.
     */
    private var playbackTime = 0L

    /**
     * One cloud fragment per device uid, reused across live/cloud toggles until updateEmptyState
     * removes and clears them all.
     */
    private val cloudFragmentMap  = hashMapOf<String, CloudVideoFragment2>()

    /**
     * One live player fragment per device uid, reused across toggles and layout changes until
     * updateEmptyState removes and clears them all.
     */
    private val singleFragmentMap  = hashMapOf<String, SinglePlayerFragment>()

    // Whether each slot plays live video (true) or cloud video (false)
    private var layoutEnabled: BooleanArray = booleanArrayOf(true, true, true, true)

    /**
     * SHOW_MULTI_CLOUD_KEY is the argument key read in onCreate; getShowKey lets callers put the
     * flag in the Bundle under the same key.
     */
    companion object {
        private const val SHOW_MULTI_CLOUD_KEY = "SHOW_MULTI_CLOUD_PLAYER"
        fun getShowKey(): String {
            return SHOW_MULTI_CLOUD_KEY
        }
    }

    @Inject
    lateinit var userDataSource: UserSettings

    @Inject
    lateinit var deviceDataSource: DeviceManager

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    /**
     * Obtained from the activity, so it is shared with the host activity. It is assigned in
     * onCreate before any observer is registered on it.
     */
    lateinit var multiPlayerViewModel: MultiPlayerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to run first, because the @Inject fields are read by the observers and by
        // onViewCreated.
        PlayerHolder.playerComponent.injectVideoControl(this)

        EventBus.getInstance().register(this)
        arguments?.let {
            showMultiCloud = it.getBoolean(SHOW_MULTI_CLOUD_KEY, false)
        }

        // activity!! throws if the fragment is not attached, which cannot happen in onCreate.
        multiPlayerViewModel = ViewModelProviders.of(activity!!).get(MultiPlayerViewModel::class.java)
        // LiveData redelivers the latest value when the fragment reaches STARTED, which is before
        // RESUMED, so the RESUMED check drops that redelivery and any change made while the
        // fragment is not resumed. tabIndex is 0 for the grid, or the id of the container to
        // enlarge.
        multiPlayerViewModel.tabIndex.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                applyLayout(it)
            }
        })

        // selectedIndex carries a container id. The loop finds its slot, flips that slot between
        // live and cloud, clears playbackTime and reattaches. Example: fragment_container3 maps to
        // key 2, layoutEnabled[2] goes from true to false, and slot 2 switches to its cloud
        // fragment with no start time.
        multiPlayerViewModel.selectedIndex.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED){
                for ((key, value) in layoutMap) {
                    if (it != null && value == it){
                        layoutEnabled[key] = !layoutEnabled[key];
                        playbackTime = 0;
                        attachFragmentsToLayout(it)
                    }
                }
            }
        })

        // Show the pin code panel when the ViewModel requests it
        multiPlayerViewModel.speedIndex.observe(this, Observer {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                showPinDialog(it)
            }
        })

        // Puts every slot into cloud mode and reattaches each container; containers with no device
        // are skipped inside attachFragmentsToLayout. Cloud fragments already in the cache are
        // reused, so the new time reaches only ones created here. setEndTime is then called with
        // the same time.
        multiPlayerViewModel.startTime.observe(this, Observer { time ->
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                playbackTime = time;
                layoutEnabled = booleanArrayOf(false, false, false, false);
                for ((key, value) in layoutMap) {
                    attachFragmentsToLayout(value)
                }
                multiPlayerViewModel.setEndTime(time)
            }
        })

        // Delivered on the main thread and disposed through scopeProvider. Each event replaces all
        // four slots and rebuilds the child fragments from scratch.
        RxBus.getDefault().toObservable(SelectedDevices::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<SelectedDevices>(scopeProvider))
            .subscribe(Consumer<SelectedDevices> {
                setDeviceMap(it.selectedMap)
                updateEmptyState()
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_multi_player_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The outer container takes the ViewModel's video size and is centred horizontally. Each
        // cell below gets half of each dimension, so four cells fill it. Example: 1080×608 gives
        // 540×304 cells.
        val parentLayoutParams = RelativeLayout.LayoutParams(multiPlayerViewModel.getVideoWidth(), multiPlayerViewModel.getVideoHeight()).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        requireView().findViewById<LinearLayout>(R.id.llPlayerContainer).layoutParams = parentLayoutParams

        // 初始化布局映射
        layoutMap[0] = R.id.fragment_container1
        // Slot index to container id; this order decides which deviceMap entry plays in which
        // cell.
        layoutMap[1] = R.id.fragment_container2
        layoutMap[2] = R.id.fragment_container3
        layoutMap[3] = R.id.fragment_container4

        // 初始化四宫格布局
        val layoutParams = LinearLayout.LayoutParams(multiPlayerViewModel.getVideoWidth() / 2, multiPlayerViewModel.getVideoHeight() / 2)

        requireView().findViewById<FrameLayout>(R.id.fragment_container1).layoutParams = layoutParams
        requireView().findViewById<FrameLayout>(R.id.fragment_container2).layoutParams = layoutParams
        requireView().findViewById<FrameLayout>(R.id.fragment_container3).layoutParams = layoutParams
        requireView().findViewById<FrameLayout>(R.id.fragment_container4).layoutParams = layoutParams

        // A tap on any cell toggles the menu through onClick.
        requireView().findViewById<FrameLayout>(R.id.fragment_container1).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fragment_container2).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fragment_container3).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fragment_container4).setOnClickListener(this)

        // Without notifications enabled, the split view is allowed only when CloudManager reports
        // a service.
        if (!userDataSource.isNotificationEnabled){
            quarterInfo.quarterScreenFlag = CloudManager.getInstance().isHasService()
        }

        // Runs after the check above, so a matching package name forces the flag on whatever the
        // service state is.
        if ("com.dorvania.yicamera.yilife" == context!!.applicationInfo.packageName) {
            quarterInfo.quarterScreenFlag = true
        }

        requireView().findViewById<FrameLayout>(R.id.flPincode).setOnClickListener(this)
        // deviceMap has to be filled before updateEmptyState builds fragments from it.
        loadMultiPlayerDevices()
        updateEmptyState()
    }

    /**
     * layoutId 0 restores the grid. Any other value is the container id to enlarge, and each
     * branch compares it against the four container ids.
     */
    private fun applyLayout(layoutId: Int) {
        if (layoutId == 0) {
            val layoutParams = LinearLayout.LayoutParams(multiPlayerViewModel.getVideoWidth() / 2, multiPlayerViewModel.getVideoHeight() / 2)
            requireView().findViewById<FrameLayout>(R.id.fragment_container1).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.fragment_container2).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.fragment_container3).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.fragment_container4).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.fragment_container1).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fragment_container2).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fragment_container3).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fragment_container4).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llContainer1).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llContainer2).visibility = View.VISIBLE

            // 重新加载设备
            for ((key, value) in layoutMap) {
                if (layoutEnabled[key] && deviceMap[key] != null) {
                    val uid = deviceMap[key]!!.uid
                    val fragment = singleFragmentMap[uid]
                    if (fragment != null && !fragment.isAdded()) {
                        val ft = childFragmentManager.beginTransaction()
                        ft.add(value, fragment!!)
                        ft.commitAllowingStateLoss()
                    }
                }
            }
            return
        }

        // The chosen container gets the full size, and the other container in its pair collapses
        // to 0×0 and is hidden. Choosing container 1 or 2 hides llContainer2, and choosing
        // container 3 or 4 hides llContainer1.
        if (layoutId != 0) {
            val layoutParams = LinearLayout.LayoutParams(multiPlayerViewModel.getVideoWidth(), multiPlayerViewModel.getVideoHeight())
            val hiddenParams = LinearLayout.LayoutParams(0,0)
            
            if (layoutId == R.id.fragment_container1) {
                requireView().findViewById<FrameLayout>(R.id.fragment_container1).layoutParams = layoutParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container2).layoutParams = hiddenParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container2).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llContainer2).visibility = View.GONE

            } else if (layoutId == R.id.fragment_container2) {
                requireView().findViewById<FrameLayout>(R.id.fragment_container2).layoutParams = layoutParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container1).layoutParams = hiddenParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llContainer2).visibility = View.GONE

            } else if (layoutId == R.id.fragment_container3) {
                requireView().findViewById<FrameLayout>(R.id.fragment_container3).layoutParams = layoutParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container4).layoutParams = hiddenParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container4).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llContainer1).visibility = View.GONE

            } else if (layoutId == R.id.fragment_container4) {
                requireView().findViewById<FrameLayout>(R.id.fragment_container4).layoutParams = layoutParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container3).layoutParams = hiddenParams
                requireView().findViewById<FrameLayout>(R.id.fragment_container3).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llContainer1).visibility = View.GONE
            }

            // In one transaction, the live fragments of every other slot are removed, not hidden,
            // while their cached instances stay in singleFragmentMap for the grid path to re-add.
            // Cloud fragments of other slots are not touched.
            val ft = childFragmentManager.beginTransaction()

            // 重新加载设备
            for ((key, value) in layoutMap) {
                if (value != layoutId && layoutEnabled[key] && deviceMap[key] != null) {
                    val fragment = singleFragmentMap[deviceMap[key]!!.uid]
                    if (fragment != null && fragment.isAdded()) {
                        ft.remove(fragment!!)
                    }
                }
            }

            ft?.commitAllowingStateLoss()
        }
    }

    /**
     * Only the slot whose container matches layoutId is handled, and only if it has a device,
     * using one transaction per slot. In live mode the cloud fragment is just hidden and kept
     * attached, while in cloud mode the live fragment is removed. synchronized(this) keeps
     * concurrent callers on this fragment from interleaving.
     */
    private fun attachFragmentsToLayout(layoutId: Int) {
        synchronized(this) {
            for ((key, value) in layoutMap) {

                if (value == layoutId) {
                    val deviceInfo = deviceMap[key]
                    if (deviceInfo != null) {
                        val ft = childFragmentManager.beginTransaction()

                        if (layoutEnabled[key]) {
                            val cloudFragment = cloudFragmentMap[deviceInfo.uid]
                            if (cloudFragment != null && cloudFragment!!.isAdded()) {
                                ft?.hide(cloudFragment)
                            }

                            var singlePlayerFragment = singleFragmentMap[deviceInfo.uid]
                            if (singlePlayerFragment != null) {
                                if (singlePlayerFragment!!.isAdded) {
                                    ft?.show(singlePlayerFragment!!)
                                } else {
                                    ft?.add(layoutId, singlePlayerFragment!!)
                                }
                            } else {
                                Log.d("playerSwitch", "ft?.add(layoutId, singlePlayerFragment2)")
                                // No cached live fragment for this uid yet, so one is created and
                                // cached before it is added.
                                singlePlayerFragment = getSingleFragment(deviceInfo.uid, layoutId)
                                ft?.add(layoutId, singlePlayerFragment!!)
                            }
                        } else {
                            val singlePlayerFragment = singleFragmentMap[deviceInfo.uid]
                            if (singlePlayerFragment != null) {
                                ft?.remove(singlePlayerFragment)
                            }

                            var cloudFragment = cloudFragmentMap[deviceInfo.uid]
                            if (cloudFragment != null) {
                                if (cloudFragment!!.isAdded()) {
                                    ft?.show(cloudFragment)
                                } else {
                                    ft?.add(layoutId, cloudFragment)
                                }
                            } else {
                                // getCloudFragment creates and caches it with the current
                                // playbackTime.
                                cloudFragment = getCloudFragment(deviceInfo.uid, layoutId)
                                ft?.add(layoutId, cloudFragment)
                            }

                            if (activity != null && activity is MutiPlayerActivity){
                                // The tip gets the slot key while the grid is shown (tabIndex 0),
                                // and 3 otherwise, including when tabIndex has no value. Example:
                                // grid with slot 2 gives 2, an enlarged cell gives 3. The flag is
                                // true only when a start time was chosen.
                                var index = multiPlayerViewModel.tabIndex.value
                                if (index == 0){
                                    index = key
                                }else{
                                    index = 3
                                }
                                (activity as MutiPlayerActivity).showBackLiveTip(index, playbackTime > 0)
                            }
                        }

                        ft?.commitAllowingStateLoss()

                    }
                }
            }
        }
    }

    /**
     * Lazily creates one cloud fragment per uid. playbackTime and layoutId are fixed at creation,
     * and later calls return the cached instance whatever arguments they pass.
     */
    private fun getCloudFragment(uid: String, layoutId: Int): CloudVideoFragment2 {
        var cloudFragment = cloudFragmentMap.get(uid)
        if (cloudFragment == null){
            cloudFragment = CloudVideoFragment2.newInstance(uid, true, playbackTime, layoutId)
            cloudFragmentMap.put(uid, cloudFragment)
        }

        return cloudFragment!!
    }

    /**
     * Lazily creates one live fragment per uid, fixing layoutId and showMultiCloud at creation.
     * Later calls return the cached one whatever arguments they pass.
     */
    private fun getSingleFragment(uid: String, layoutId: Int): SinglePlayerFragment {
        var singleFragment = singleFragmentMap.get(uid)
        if (singleFragment == null){
            singleFragment = SinglePlayerFragment.newInstance(
                uid,
                true,
                layoutId, showMultiCloud
            )
            singleFragmentMap.put(uid, singleFragment)
        }

        return singleFragment!!
    }



    /**
     * After the clear, deviceMap has exactly keys 0..3, with null for empty slots. Input keys
     * outside 0..3 are ignored. Cloud video days are then requested for the new devices.
     */
    private fun setDeviceMap(map: HashMap<Int, DeviceInfoWrapper>) {
        deviceMap.clear()
        for (i in 0..3) {
            val wrapper =  map[i]
            deviceMap[i] = wrapper?.deviceInfo
        }

        queryVideoDays()
    }

    //检查缓存中的设备
    private fun loadMultiPlayerDevices() {
        Log.d("queryVideoDays", "------------------1------------ ")
        // 从缓存获取已保存的设备 ID
        val temp = PreferenceManager.getInstance().getString("MUTI_PLAYER_DEVICE" + userDataSource.accountInfo.userId)
        val onlineDevices = deviceDataSource.onlineDevices

        if (!TextUtils.isEmpty(temp)) {
            try {
                Log.d("queryVideoDays", "--------------3---------------- ")
                val deviceIdList = temp.split(",".toRegex()).toTypedArray()
                // With the split view allowed, the first four ids go to slots 0..3 by list
                // position. An id that findDevice cannot resolve leaves its slot empty instead of
                // shifting later ids up. Example: "a,b,c,d,e" fills slots from a..d and ignores e.
                if ((userDataSource.isNotificationEnabled || quarterInfo.quarterScreenFlag) && deviceIdList.isNotEmpty()) {
                    for (i in deviceIdList.indices) {
                        if (i == maxPlayers) break
                        val device = deviceDataSource.findDevice(deviceIdList[i])
                        device?.let {
                            deviceMap[i] = it
                        }
                    }
                } else if (deviceIdList.isNotEmpty()) {
                    // 如果无法显示分屏，只显示第一个设备
                    val device = deviceDataSource.findDevice(deviceIdList[0])
                    device?.let {
                        deviceMap[0] = it
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.d("queryVideoDays", "---------------2--------------- ")
            // 如果没有缓存，使用全部在线设备
            if ((userDataSource.isNotificationEnabled || quarterInfo.quarterScreenFlag) && !onlineDevices.isNullOrEmpty()) {
                for (i in onlineDevices.indices) {
                    if (i == maxPlayers) break
                    deviceMap[i] = onlineDevices[i]
                }
            } else if (!onlineDevices.isNullOrEmpty()) {
                deviceMap[0] = DeviceInfoWrapper(onlineDevices[0])
            }
        }
        // deviceMap is not cleared here, so this relies on being called on a fresh fragment.
        queryVideoDays()
    }

    /**
     * There are three outcomes. With no online devices, the bind prompt is shown. With devices but
     * no slot filled, the add prompt is shown. Otherwise all cached fragments are removed and
     * rebuilt. Both prompts send taps on rlEmpty and tvActivate to onClick, which tells the two
     * cases apart by the online device list.
     */
    private fun updateEmptyState() {
        if (deviceDataSource.onlineDevices.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llPlayerContainer).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlEmpty).visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlEmpty).setOnClickListener {
                this.onClick(it)
            }

            requireView().findViewById<TextView>(R.id.tvTip).text = getString(R.string.camera_splitscreen_unbind_content)
            requireView().findViewById<TextView>(R.id.tvActivate).text = getString(R.string.camera_splitscreen_unbind_bottom)
            requireView().findViewById<TextView>(R.id.tvActivate).setOnClickListener {
                this.onClick(it)
            }
        } else {
            // 显示播放器容器
            if (deviceMap.isNotEmpty() && deviceMap.values.filterNotNull().isNotEmpty()){
                requireView().findViewById<LinearLayout>(R.id.llPlayerContainer).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlEmpty).visibility = View.GONE
                // First transaction: every cached fragment is removed and both caches are cleared.
                // The get* calls below therefore always create new instances, which pick up the
                // current playbackTime and showMultiCloud.
                var transaction = childFragmentManager.beginTransaction()
                for (cloudFragment in cloudFragmentMap.values) {
                    transaction.remove(cloudFragment)
                }
                cloudFragmentMap.clear()
                for (singleFragment in singleFragmentMap.values) {
                    transaction.remove(singleFragment!!)
                }
                singleFragmentMap.clear()
                transaction?.commitAllowingStateLoss()

                transaction = childFragmentManager.beginTransaction()
                deviceMap.forEach { (key, deviceInfo) ->
                    deviceInfo?.let {
                        val uid = it.uid
                        // Keys 0..3 are always present in layoutMap once onViewCreated has run, so
                        // the !! holds for slots coming from setDeviceMap or
                        // loadMultiPlayerDevices.
                        val layoutId = layoutMap[key]!!
                        // Second transaction: each filled slot gets a live or cloud fragment
                        // according to its layoutEnabled entry.
                        if (layoutEnabled[key]){
                            val singleFragment = getSingleFragment(uid, layoutId!!)
                            transaction?.add(layoutId, singleFragment)
                        }else{
                            val cloudFragment =  getCloudFragment(uid, layoutId!!)
                            transaction?.add(layoutId, cloudFragment)
                        }
                    }
                }

                transaction?.commitAllowingStateLoss()

            }else{
                requireView().findViewById<LinearLayout>(R.id.llPlayerContainer).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlEmpty).visibility = View.VISIBLE

                requireView().findViewById<RelativeLayout>(R.id.rlEmpty).setOnClickListener {
                    this.onClick(it)
                }

                requireView().findViewById<TextView>(R.id.tvTip).text = getString(R.string.camera_splitscreen_unadd_content)
                requireView().findViewById<TextView>(R.id.tvActivate).text = getString(R.string.camera_splitscreen_unadd_bottom)
                requireView().findViewById<TextView>(R.id.tvActivate).setOnClickListener {
                    this.onClick(it)
                }
            }
        }
    }

    /**
     * Routes taps from the pin panel, the four cells, the empty-state view and the activate
     * button.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.flPincode) {
            dismissPincode()
        }else if (v.id == R.id.fragment_container1 || v.id == R.id.fragment_container2 || v.id == R.id.fragment_container3 || v.id == R.id.fragment_container4) {
            multiPlayerViewModel.toggleMenu()
        }else if (v.id == R.id.tvActivate) {
            // No online devices: reports the bind result, opens the device type route and closes
            // the host activity.
            if (deviceDataSource.onlineDevices.isEmpty()) {
                yiStatistic.build(context).setEvent("home_multiplescreen")
                    .addParam("result", "home_multiplescreen_paid_bind").report()
                ARouter.getInstance().build("/camera/type_select").navigation()
                activity?.finish()
            } else {
                // If a slot is already filled, the button does nothing.
                if(deviceMap.isNotEmpty() && deviceMap.values.filterNotNull().isNotEmpty()){
                    return
                }
                yiStatistic.build(context).setEvent("home_multiplescreen")
                    .addParam("result", "home_multiplescreen_paid_add").report()
                val intent =
                    Intent(context, SelectMutiPlayerActivity::class.java)
                // The selection screen gets quarterInfo only when notifications are not enabled,
                // the same case in which onViewCreated derived its flag from CloudManager.
                if (!userDataSource.isNotificationEnabled) {
                    intent.putExtra("QUARTER_INFO", quarterInfo)
                }
                startActivity(intent)
            }

        }else if (v.id == R.id.rlEmpty) {
            multiPlayerViewModel.toggleMenu()
        }
    }

    /**
     * Runs only when showMultiCloud is set, collecting the uids of non-null slots. An empty list
     * skips the request. On success, a non-empty result goes to the ViewModel, and a null or empty
     * result or an error changes nothing.
     */
    fun queryVideoDays() {

        if (!this.showMultiCloud) return

        val list = ArrayList<String>()
        val iterator: Iterator<Map.Entry<Int, DeviceInfo2?>> = deviceMap.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value != null) {
                list.add((entry.value as DeviceInfo2).uid)
            }
        }

        if (list.isNotEmpty()) {
            CloudManager.getInstance().preloadCloudVideoDays(
                list.toTypedArray(),
                object : ParseCallback<List<CloudVideoDay>> {
                    override fun onError(code: Int) {
                    }

                    override fun onSuccess(cloudDays: List<CloudVideoDay>?) {
                        if (cloudDays == null) {
                            return
                        }
                        if (cloudDays.isNotEmpty()) {
                            multiPlayerViewModel.updateCloudDays(cloudDays)
                        }
                    }
                })
        }
    }

    /**
     * speedIndex carries a container id. If its slot has a device, an unlock event is reported and
     * the flContainer content is replaced by a PinCodeFragment for that uid. flPincode then slides
     * in from 239dp to 0 while fading in.
     */
    private fun showPinDialog(layoutId: Int) {
        for ((key, value) in layoutMap) {
            if (value == layoutId) {
                val deviceInfo = deviceMap[key]
                if (deviceInfo != null) {

                    yiStatistic.build(context).setEvent("home_multiplescreen")
                        .addParam("result", "home_multiplescreen_unlock").report()

                    val pinCodeFragment = PinCodeFragment()
                    val args = Bundle().apply {
                        putString("uid", deviceInfo.uid)
                    }
                    pinCodeFragment.arguments = args
                    pinCodeFragment.setCloseListener(object : PinCodeFragment.CloseListener {
                        // On a successful close, every cached live and cloud fragment is handed
                        // the layoutId, not just the one in this slot. The panel is dismissed
                        // whether or not the unlock succeeded.
                        override fun onClose(value: Boolean) {
                            if (value) {
                                for (singlePlayerFragment in singleFragmentMap.values) {
                                    singlePlayerFragment.hideCover(layoutId)
                                }

                                for (cloudFragment in cloudFragmentMap.values) {
                                    cloudFragment.restoreFromCover(layoutId)
                                }

                            }
                            dismissPincode()
                        }
                    })
                    val ft = childFragmentManager.beginTransaction()
                    ft.replace(R.id.flContainer, pinCodeFragment)
                    ft.commit()

                    requireView().findViewById<FrameLayout>(R.id.flPincode).let {
                        animateTranslation(it, "translationX", ScreenUtils.dpToPx(
                            239f,
                            context!!
                        ), 0f, true)
                    }
                }
            }
        }
    }

    /**
     * Only animates when the panel is visible: it slides from 0 back to 239dp and fades out, and
     * animateTranslation sets it to GONE at the end.
     */
    private fun dismissPincode():Boolean {
        val flPincode = requireView().findViewById<FrameLayout>(R.id.flPincode)
        if (flPincode.visibility == View.VISIBLE) {
            if (flPincode.visibility == View.VISIBLE){
                requireView().findViewById<FrameLayout>(R.id.flPincode).let {
                    animateTranslation(it, "translationX", 0f, ScreenUtils.dpToPx(
                        239f,
                        context!!
                    ), false)
                }
            }
            return false
        }else{
            return false
        }
    }

    /**
     * Runs the move and an alpha fade together for 300 ms with accelerate-decelerate easing. When
     * showing, the view is made visible at the start and fades from 0 to 1; when hiding, it fades
     * from 1 to 0 and becomes GONE at the end. A cancelled animation leaves visibility as it was.
     */
    private fun animateTranslation(view: View, property: String, from: Float, to: Float, show: Boolean): Unit {
        val moveAnim = ObjectAnimator.ofFloat(view, property, from, to)
        val fadeInOut = ObjectAnimator.ofFloat(view, "alpha", if (show) 0.0f else 1.0f, if (show) 1.0f else 0.0f)
        val animatorSet = AnimatorSet()
        animatorSet.play(moveAnim).with(fadeInOut)
        moveAnim.interpolator = AccelerateDecelerateInterpolator()
        fadeInOut.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = 300
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                if (show) {
                    view.visibility = View.VISIBLE
                }
            }
            override fun onAnimationEnd(animator: Animator) {
                if (!show) {
                    view.visibility = View.GONE
                }
            }
            override fun onAnimationCancel(animator: Animator) {
            }
            override fun onAnimationRepeat(animator: Animator) {
            }
        })

        animatorSet.start()
    }


}
