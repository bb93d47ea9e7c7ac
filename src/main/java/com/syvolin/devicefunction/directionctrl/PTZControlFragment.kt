/*
 * Drives a pan-tilt camera from one screen: direction pad, preset bookmarks, panorama capture, and
 * auto-cruise and motion-track settings. onCreate resolves the device from the uid argument,
 * connects its camera and caches the command helper; onViewCreated sets visibility from device
 * features and wires listeners. User actions go out as CameraCommandHelper commands, and their
 * replies update the switches, the cached ptzInfo and the state field, which updatePanelsForState
 * maps to panels. Repeated work, such as resending the held direction each second and polling
 * panorama progress, runs as Runnables on the handler, and releasing the pad clears every pending
 * one. applyDeviceInfo resyncs all of this from the camera's cached device info.
 */
package com.syvolin.devicefunction.directionctrl

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.BaseApplication
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.view.zjSwitch
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.camera.sdk.CameraCommandHelper.OnCommandResponse
import com.syvolin.camera.sdk.PanDirection
import com.syvolin.devicefunction.R
import com.syvolin.devicefunction.StorageUtils
import com.syvolin.log.AntsLog
import com.tutk.IOTC.AVIOCTRLDEFs
import com.xiaomi.fastvideo.PhotoView
import java.util.Collections
import kotlinx.android.synthetic.main.devfun_fragment_ptzcontrol.*

class PTZControlFragment : BaseUiFragment(), View.OnClickListener, zjSwitch.OnSwitchChangedListener {

    // In edit mode a tap toggles the tile's delete mark and keeps selectedPresets in step with
    // isDelete; outside edit mode it asks the camera to move to that preset's stored index.
    private class ItemClickListener(
        private val adapter: PresetAdapter,
        private val fragment: PTZControlFragment
    ) : BaseAdapter2.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val item = fragment.presetItems[position]
            if (fragment.presetEditMode) {
                item.isDelete = !item.isDelete
                if (item.isDelete) {
                    fragment.selectedPresets.add(item)
                } else {
                    fragment.selectedPresets.remove(item)
                }
                // Only this tile's edit icon changes, so rebinding one position is enough.
                adapter.notifyItemChanged(position)
            } else {
                fragment.antsCamera?.commandHelper?.callUserPtzPreset(fragment.presetItems[position].presetIndex)
            }
        }
    }

    // A long press enters edit mode and, when no action dialog exists yet, builds and shows one;
    // pendingAction holds it, so a second long press opens no other dialog.
    private class ItemLongClickListener(
        private val adapter: PresetAdapter,
        private val fragment: PTZControlFragment
    ) : BaseAdapter2.OnItemLongClickListener {
        override fun onItemLongClick(view: View, position: Int) {
            if (!fragment.presetEditMode) {
                fragment.presetEditMode = true
                if (fragment.pendingAction == null) {
                    fragment.pendingAction = PresetFunDialogFragment().apply {
                        setCallback(object : PresetFunDialogFragment.PresetFunCallback {
                            override fun onSelectAllClick() {
                                fragment.selectAllPresets()
                            }

                            // Cancel leaves edit mode and drops the dialog reference, so the next
                            // long press builds a fresh one.
                            override fun onCancelClick() {
                                fragment.clearPresetSelection()
                                fragment.pendingAction = null
                            }

                            override fun onDeleteClick() {
                                // Deletion starts at index 0 of selectedPresets and advances
                                // through the command callbacks.
                                fragment.deleteSelectedPresets(0)
                            }
                        })
                    }
                    fragment.pendingAction?.show(fragment.childFragmentManager)
                }
            }
            // Every row is rebound because each row's edit icon depends on presetEditMode.
            adapter.notifyDataSetChanged()
        }

    }

    // Binds straight from the fragment's presetItems, so any change to that list must be followed
    // by a notify call on this adapter.
    class PresetAdapter(
        fragment: PTZControlFragment,
        layoutResId: Int
    ) : BaseAdapter2(layoutResId) {
        private val fragment: PTZControlFragment = fragment
        override fun getItemCount(): Int = fragment.presetItems.size

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
            val item = fragment.presetItems[position]
            val layoutParams: ViewGroup.LayoutParams =
                holder.getImageView(R.id.presetImage).layoutParams
            // Two tiles fit across the short screen side minus three 20dp gaps; for example 1080
            // px with 20dp = 60 px gives (1080 - 180) / 2 = 450 px wide and 450 * 9 / 16 = 253 px
            // high.
            layoutParams.width =
                (ScreenUtils.getScreenShortSide(fragment.activity!!) -
                        fragment.activity!!.resources.getDimensionPixelSize(R.dimen.height_20dp) * 3) / 2
            layoutParams.height = layoutParams.width * 9 / 16
            holder.getImageView(R.id.presetImage).layoutParams = layoutParams
            // Loads the snapshot file saved when the preset was added; the placeholder shows while
            // loading or when no path was stored for that index.
            Glide.with(fragment)
                .load(item.filePath)
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().placeholder(R.drawable.img_camera_pic_def)
                        .centerCrop()
                )
                .into(holder.getImageView(R.id.presetImage))
            // The edit icon is visible only in edit mode, selected when the preset is marked;
            // outside edit mode it is also reset to unselected, so a recycled view carries no old
            // mark.
            if (fragment.presetEditMode) {
                holder.getImageView(R.id.editImage).visibility = View.VISIBLE
                holder.getImageView(R.id.editImage).isSelected = item.isDelete
            } else {
                holder.getImageView(R.id.editImage).visibility = View.GONE
                holder.getImageView(R.id.editImage).isSelected = false
            }
        }
    }


    // The right button flips the given switch to the opposite of its current state; the left
    // button does nothing.
    class DialogClickListener(private val switchView: zjSwitch) : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
        }

        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            switchView.setChecked(!switchView.isChecked())
        }

    }


    private lateinit var presetAdapter:BaseAdapter2
    private lateinit var motionTrackSwitch:zjSwitch
    private lateinit var autoCruiseSwitch:zjSwitch
    private lateinit var cruiseRouteDescription:TextView
    private lateinit var cruisePeriodDescription:TextView

    // Supplies the current video frame for preset thumbnails; while it is null, addPreset stops
    // right away and re-enables the preset button.
    private var photoSnapper:PhotoSnapper? = null
    // Told about panorama, cruise and motion-track changes; every call goes through ?. so none
    // need be set.
    private var  controllerListener:ControllerListener? = null

    // setState moves the old value into lastState before replacing state.
    private var state = State.NORMAL
    private var lastState = State.NORMAL
    // videoEnabled mirrors the video push flag, and settingsLoaded says whether that flag was
    // fetched since the last resume; startPanorama sends its command only when both are true.
    private var videoEnabled = false
    private var settingsLoaded = false

    // selectedPresets holds the same PresetItem objects as presetItems that are marked isDelete;
    // presetIndexes is the index list last read from the camera.
    private val selectedPresets = arrayListOf<PresetItem>()
    private val presetItems = arrayListOf<PresetItem>()
    private var presetIndexes = listOf<Int>()

    // Repeats the current pan direction every second while a direction is held
    val directionRepeater: Runnable = object : Runnable {
        override fun run() {
            // Once ptzActive is false the chain ends at its next run; stopPtzRunnable also removes
            // a run that is still pending.
            if (ptzActive) {
                commandHelper.sendPanDirection(directionCode, 0)
                AntsLog.d(logTag, "directionCode :" + directionCode)
                handler.postDelayed(this, 1000)
            }
        }
    }

    // Camera direction code from toDirectionCode, resent by directionRepeater.
    private var directionCode:Int = 0
    private var ptzActive = false
    // Set once the user confirms the time-lapse warning and never cleared here, so later moves
    // skip the warning for the rest of this fragment's life.
    private var rotateAllowed = false
    private var ptzSupported = false
    // While true, taps mark presets instead of moving the camera, and loadPresetList returns early
    // so rebuilding the list does not wipe the marks.
    private var presetEditMode = false
    // Cached cruise and motion-track settings from the camera's device info; the setters below
    // change it before the command is answered and restore it on error.
    private var ptzInfo: AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp? = null

    // Removes every pending callback and message on the handler, which includes directionRepeater
    // and any pending panorama poll, then tells the camera to stop moving.
    val stopPtzRunnable: Runnable =  object : Runnable {
        override fun run() {
            handler.removeCallbacksAndMessages(null)
            commandHelper.stopPtzCtrl()
        }
    }

    private var deviceUid  = ""
    private val logTag = "PTZControlFragment"
    private lateinit var deviceInfo : DeviceInfo2
    private lateinit var antsCamera:AntsCamera
    private lateinit var commandHelper: CameraCommandHelper

    enum class State {
        NORMAL, PANORAMA, CRUISING
    }

    companion object {
        val supportPtzKey = "SUPPORT_PTZ"

        /**
         * The uid must be non-empty; both arguments are read back in onCreate under the same keys.
         */
        fun newInstance(uid:String,supportPtz:Boolean):PTZControlFragment{
            if (TextUtils.isEmpty(uid)){
                throw IllegalArgumentException("uid cannot be empty")
            }
            val ptzControlFragment = PTZControlFragment()
            val args = Bundle()
            args.putString("uid",uid)
            args.putBoolean(supportPtzKey, supportPtz)
            ptzControlFragment.arguments = args
            return ptzControlFragment
        }
    }

    // The startPanoramaCapture reply must equal this value for the capture to count as started.
    private var panoramaOriginState:Int = 0
    private var pendingAction: PresetFunDialogFragment? = null

    // Compared with the state field of the camera's panorama schedule replies: running and done
    // keep the panorama panel, any other value returns to the controller panel.
    private val stateRunning = 1
    private val stateDone = 2
    private val stateStopped = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing uid throws here, and findDevice's result is force-unwrapped, so the device
        // must already be known to the device manager.
        deviceUid = arguments?.getString("uid") ?: throw IllegalArgumentException("uid couldn't be null!")
        ptzSupported = arguments!!.getBoolean(supportPtzKey,false)

        deviceInfo = BaseApplication.getInstance().appComponent.deviceManager().findDevice(deviceUid)!!
        val mP2PDevice = BaseApplication.getInstance().appComponent.deviceManager().toP2PDevice(deviceInfo)
        antsCamera = BaseApplication.getInstance().appComponent.deviceManager().toAntsCamera(mP2PDevice)
        // The camera is connected before its helper is cached; every later command in this
        // fragment goes through commandHelper.
        antsCamera.connect()
        commandHelper = antsCamera.commandHelper

        // Built in onCreate, before any view exists, so setupViews can attach it to presetList.
        var presetAdapter = PresetAdapter(this,R.layout.devfun_layout_item_preset)
        presetAdapter.setItemLongClickListener(ItemLongClickListener(presetAdapter,this))
        presetAdapter.setItemClickListener(ItemClickListener(presetAdapter,this))
        this.presetAdapter = presetAdapter
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.devfun_fragment_ptzcontrol, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Marks the video flag as stale, so a panorama started after returning waits for a fresh
        // fetch.
        settingsLoaded = false

    }

    override fun onResume() {
        super.onResume()
        val uid = BaseApplication.getInstance().appComponent.userSettings().accountInfo.userId
        // Refetches the alert-switch settings on each resume; videoEnabled is true only when
        // pushFlagVideo equals "1". Only success is handled here, so after a failed fetch
        // settingsLoaded stays false.
        BaseApplication.getInstance().appComponent.deviceManager().fetchAlertSwitch(uid, deviceInfo.uid, object : BaseObserver<AlertSwitchInfo>() {
            override fun onNext(objectTaskResponse: AlertSwitchInfo) {
                videoEnabled = "1" == objectTaskResponse.pushFlagVideo
                settingsLoaded = true

            }
        })
        AntsLog.d("getDeviceInfo", "--------ptz-----------3-1")

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyFeatureVisibility(deviceInfo)
        setupViews()
    }

    fun applyFeatureVisibility(deviceInfo: DeviceInfo2){
        // Order matters because later checks can hide tabsPanel again; for example, with the
        // control panel supported but presets not, tabsPanel is shown here and hidden by the last
        // check.
        if(deviceInfo.supportsFeature(DeviceFeature.controlpannelSupport) || ptzSupported){
            controllerTab?.visibility = View.VISIBLE
            tabsPanel?.visibility = View.VISIBLE
            controllerPanel?.visibility =View.VISIBLE
        }
        if(deviceInfo.supportsFeature(DeviceFeature.presetSupport)){
            bookmarkTab?.visibility = View.VISIBLE
            tabsPanel?.visibility = View.VISIBLE
        }

        // The cruise tab needs the device online plus cruise or motion-track support; otherwise
        // the cruise tab and the whole tab panel are hidden, overriding what was shown above.
        if(deviceInfo.isOnline && (deviceInfo.supportsFeature(DeviceFeature.motionCruiseSuppport)||deviceInfo.supportsFeature(DeviceFeature.motionTrackSupport))) {
            cruiseTab?.visibility = View.VISIBLE
            tabsPanel?.visibility = View.VISIBLE

            // The auto-cruise row is shown when either the route or the period option is; each of
            // those rows appears only with its own feature pair.
            if (deviceInfo.supportsFeature(DeviceFeature.supportPanoramaCruise) || deviceInfo.supportsFeature(DeviceFeature.supportPresetCruise)) {
                autoCruise?.visibility = View.VISIBLE
                cruiseRoute?.visibility = View.VISIBLE
            } else {
                cruiseRoute?.visibility = View.GONE
            }

            if (deviceInfo.supportsFeature(DeviceFeature.supportAllDayCruise) || deviceInfo.supportsFeature(DeviceFeature.supportDefinedCruise)) {
                autoCruise?.visibility = View.VISIBLE
                cruisePeriod?.visibility = View.VISIBLE
            } else {
                cruisePeriod?.visibility = View.GONE
            }

            if(deviceInfo.supportsFeature(DeviceFeature.motionTrackSupport)){
                motionTrack?.visibility = View.VISIBLE
            }
        }else {
            cruiseTab?.visibility = View.GONE
            tabsPanel?.visibility = View.GONE

        }

        if (!deviceInfo.supportsFeature(DeviceFeature.presetSupport)) {
            tabsPanel?.visibility = View.GONE
        }
    }

    fun setupViews(){

        mDirctionCtrlView?.setListener(object : DirectionCtrlView.DirectionListener {
            override fun onStop() {
                ptzActive = false
                stopPtzRunnable.run()
            }

            override fun onDirectionChanged(code: Int) {
                // While a time-lapse records, a move only shows a warning and is not sent;
                // confirming sets rotateAllowed, so the next move goes through.
                if (isTimelapseInProgress() && !rotateAllowed) {
                    helper.showConfirmDialog(R.string.timelapse_hint_rotateDisable, R.string.ok, object : OnDialogButtonClickListener {
                        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                        }

                        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                            rotateAllowed = true
                        }

                    })
                } else {
                    ptzActive = true
                    directionCode = toDirectionCode(code)
                    // Removing before posting keeps one repeat chain, so a direction change
                    // replaces the old chain instead of doubling the send rate.
                    handler.removeCallbacks(directionRepeater)
                    handler.post (directionRepeater)
                }
            }
        })


        if(deviceInfo.supportsFeature(DeviceFeature.panoramaSupport)){
            btnPanorama?.visibility = View.VISIBLE
            btnPanorama?.setOnClickListener(this)
        }else{
            btnPanorama?.visibility = View.GONE
        }

        if(deviceInfo.supportsFeature(DeviceFeature.presetSupport)){
            btnPreset?.setOnClickListener(this)
            btnPreset?.visibility = View.VISIBLE
            bookmarkTab?.visibility = View.VISIBLE
        }else{
            btnPreset?.visibility = View.GONE
            bookmarkTab?.visibility = View.GONE
        }

        iconController?.isSelected = true

        controllerTab?.setOnClickListener(this)
        bookmarkTab?.setOnClickListener(this)
        cruiseTab?.setOnClickListener(this)

        presetList?.layoutManager = GridLayoutManager(activity, 2)

        presetList?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
                super.getItemOffsets(outRect, position, parent)
                val marginLarge = activity!!.resources.getDimensionPixelSize(R.dimen.layout_margin_20dp)
                val marginSmall = activity!!.resources.getDimensionPixelSize(R.dimen.layout_margin_10dp)
                // Two-column grid: even positions (left column) get a large left margin, odd ones
                // a large right margin, both with small top and inner margins. The indexed
                // assignment calls Rect.set(left, top, right, bottom) with 0 as bottom.
                if (position % 2 == 0) {
                    outRect[marginLarge, marginSmall, marginSmall] = 0
                } else {
                    outRect[marginSmall, marginSmall, marginLarge] = 0
                }
            }
        })

        presetList?.adapter = presetAdapter
        motionTrack.setOnClickListener(this)
        autoCruise.setOnClickListener(this)
        cruiseRoute.setOnClickListener(this)
        cruisePeriod.setOnClickListener(this)
        turnOffAutoCruise.setOnClickListener(this)

        // Both switches live inside their row views and report to onSwitchChanged, the same path
        // that row clicks use.
        motionTrackSwitch = motionTrack.getIndicatorView() as zjSwitch
        autoCruiseSwitch = autoCruise.getIndicatorView() as zjSwitch
        autoCruiseSwitch.setOnSwitchChangedListener(this)
        motionTrackSwitch.setOnSwitchChangedListener(this)
        cruisePeriodDescription =  cruisePeriod.getSubtitleView() as TextView
        cruiseRouteDescription = cruiseRoute.getSubtitleView() as TextView
        turnOffAutoCruise.setOnClickListener(this)
    }

    // Returns true only when the state actually changes, and only then calls onStateChanged with
    // the old and new values.
    fun setState(newState:State):Boolean{
        val oldState = state
        if(oldState != newState){
            lastState = state
            state = newState

            onStateChanged(oldState,newState)
            return true
        }else{
            return false
        }
    }

    fun onStateChanged(oldState:State,newState:State){

    }

    // Each state shows exactly one of the controller, panorama and cruising-running panels, while
    // the preset and cruise panels are always hidden; this is the controller tab's view.
    fun updatePanelsForState(){
        if(state == State.PANORAMA){
            controllerPanel?.visibility =  View.GONE
            panoramaPanel?.visibility = View.VISIBLE
            cruisingRunningPannel?.visibility = View.GONE
        }else if(state == State.CRUISING){
            cruisingRunningPannel?.visibility = View.VISIBLE
            panoramaPanel?.visibility = View.GONE
            controllerPanel?.visibility = View.GONE
        }else{
            cruisingRunningPannel?.visibility = View.GONE
            controllerPanel?.visibility = View.VISIBLE
            panoramaPanel?.visibility = View.GONE
        }

        presetPanel?.visibility = View.GONE
        cruisePanel?.visibility = View.GONE
    }

    fun showPresetPanel(){
        controllerPanel?.visibility =  View.GONE
        panoramaPanel?.visibility = View.GONE
        presetPanel?.visibility = View.VISIBLE
        cruisePanel?.visibility = View.GONE
        cruisingRunningPannel?.visibility = View.GONE

        loadPresetList()
    }

    // Rebuilds presetItems from the camera's cached preset indexes, and is skipped in edit mode or
    // before device info is cached. Each thumbnail path is read from preferences under uid +
    // "PRESET_IMAGE_URL" + index, the key addPreset writes and deleteSelectedPresets removes.
    fun loadPresetList(){
        if (presetEditMode) {
            return
        }

        val cameraInfo = antsCamera.cameraInfo
        if(cameraInfo == null||cameraInfo.deviceInfo == null){
            return
        }
        presetItems.clear()
        presetIndexes = cameraInfo.deviceInfo.presets
        if (presetIndexes == null || presetIndexes.isEmpty()){
            emptyPresetHint.visibility = View.VISIBLE
            presetList.visibility = View.GONE
            editHint.visibility = View.GONE
        }else{
            emptyPresetHint.visibility = View.GONE
            presetList.visibility = View.VISIBLE
            editHint.visibility = View.VISIBLE

            for (i in presetIndexes.indices) {
                AntsLog.d(logTag,"Preset-Key : PRESET_IMAGE_URL"+presetIndexes.get(i))
                val presetItem = PresetItem()
                presetItem.filePath = PreferenceManager.getInstance().getString(deviceInfo.uid + "PRESET_IMAGE_URL"+presetIndexes.get(i))
                presetItem.presetIndex = presetIndexes.get(i)
                presetItems.add(presetItem)
            }

            // Sorted by PresetItem's natural ordering, so tile order does not follow the camera's
            // list order.
            Collections.sort(presetItems)
        }
        presetAdapter.notifyDataSetChanged()
    }

    // Leaves edit mode and unmarks every preset; it must run before loadPresetList, which returns
    // early while edit mode is on.
    fun clearPresetSelection() {
        if (presetItems != null) {
            selectedPresets.clear()
            presetEditMode = false

            for (preset in presetItems) {
                preset.isDelete = false
            }

            presetAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Deletes the marked presets on the camera one at a time, each command sent from the previous
     * one's result, and drops each deleted preset's snapshot key. When the chain ends or a command
     * fails, the marks are cleared, the action bar closes and the list is reloaded.
     */
    fun deleteSelectedPresets(index: Int) {
        // End of the chain: three marked presets send indexes 0, 1 and 2, and the call with 3
        // lands here; an error also jumps here by passing size.
        if (index >= selectedPresets.size) {
            clearPresetSelection()
            pendingAction?.dismissAllowingStateLoss()
            pendingAction = null
            loadPresetList()
            return
        }
        val preset = selectedPresets[index]
        // The second argument is true only for the last preset in the batch.
        antsCamera.commandHelper.delUserPtzPreset(preset.presetIndex, index == selectedPresets.size - 1,
            object : OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> {
                override fun onResult(result: AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp?) {
                    // The snapshot key is dropped on any reply, including a null result.
                    PreferenceManager.getInstance().removePresetImageUrl(deviceInfo.uid + "PRESET_IMAGE_URL" + preset.presetIndex)
                    deleteSelectedPresets(index + 1)
                }

                override fun onError(code: Int) {
                    deleteSelectedPresets(selectedPresets.size)
                }
            })
    }

    // Rebuilds selectedPresets from scratch, so no preset appears twice however often select-all
    // is pressed.
    fun selectAllPresets() {
        selectedPresets.clear()
        for (preset in presetItems) {
            preset.isDelete = true
            selectedPresets.add(preset)
        }
        presetAdapter.notifyDataSetChanged()
    }

    // A preset can be added in NORMAL and CRUISING; in PANORAMA the same button calls
    // stopPanorama.
    fun onPresetClicked(){
        if(state == State.NORMAL){
            addPreset()
        }else if(state == State.CRUISING){
            addPreset()
        }else if(state == State.PANORAMA){
            stopPanorama()
        }
    }

    // Chain: snapshot, save the bitmap, send the add command, then store the saved path under the
    // returned index. The button stays disabled from the first step to every exit, so only one add
    // runs at a time.
    fun addPreset() {
        val cameraInfo = antsCamera.cameraInfo
        if (cameraInfo.deviceInfo == null) {
            return
        }

        val presets = cameraInfo.deviceInfo.presets
        if (presets == null) {
            return
        }


        val frame = antsCamera.lastAvFrame
        if (frame != null) {
            val panState = frame.panState

            // Refused while the last video frame reports the camera panning.
            if (panState.isPanMoving) {
                helper.showToast(R.string.camera_cruise_hint_preset_failure2)
                return
            }
        }

        // More than seven stored presets counts as full: with 8 the add is refused, with 7 it goes
        // ahead.
        if (cameraInfo.deviceInfo.presets.size > 7) {
            helper.showToast(R.string.camera_cruise_hint_preset_full)
            return
        }

        btnPreset.isEnabled = false

        if (photoSnapper != null) {
            photoSnapper!!.requestSnap(object : PhotoView.PhotoSnapCallback {
                override fun onSnap(bitmap: Bitmap?) {
                    if (null == bitmap) {
                        helper.showToast(R.string.camera_cruise_hint_preset_failure)
                        btnPreset?.isEnabled = true
                        return
                    }
                    StorageUtils.saveBitmapAsync(bitmap, false, context, object : StorageUtils.SaveCallback {
                        override fun onSaved(path: String) {
                            antsCamera.commandHelper.addUserPtzPreset(object : OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> {
                                override fun onError(code: Int) {
                                    helper.showToast(R.string.camera_cruise_hint_preset_failure)
                                    btnPreset.isEnabled = true
                                }

                                override fun onResult(presetResp: AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp?) {
                                    if (presetResp == null) {
                                        btnPreset.isEnabled = true
                                        return
                                    }

                                    // Only a positive returned index counts as success; the path
                                    // is stored under that index so loadPresetList can find it.
                                    if (presetResp.presetIndex > 0) {
                                        helper.showToast(R.string.camera_cruise_hint_preset_success)
                                        AntsLog.d(logTag,"addpreset put key : " + deviceInfo.uid + "PRESET_IMAGE_URL" + presetResp.presetIndex.toInt())
                                        PreferenceManager.getInstance().putString(deviceInfo.uid + "PRESET_IMAGE_URL" + presetResp.presetIndex.toInt(), path)
                                    } else {
                                        helper.showToast(R.string.camera_cruise_hint_preset_failure)
                                    }
                                    btnPreset.isEnabled = true
                                }
                            })
                        }
                    })
                }
            })
        } else {
            btnPreset.isEnabled = true
        }
    }

    fun setControllerListener(deviceControllerListener:ControllerListener){
        controllerListener = deviceControllerListener
    }


    fun showPanoramaPanel(){
        controllerPanel?.visibility =  View.GONE
        panoramaPanel?.visibility = View.VISIBLE
    }

    interface ControllerListener{
        fun onPanoramaChanged(zs:Boolean,panoramaProgress:Int)
        fun onCruiseChanged(zs:Boolean)
        fun onMotionTrackChanged(zs:Boolean)
    }

    interface PhotoSnapper {
        fun requestSnap(callback: PhotoView.PhotoSnapCallback)
    }

    // In NORMAL, loading is shown and a panorama starts; in CRUISING, stopCruise is called; in
    // PANORAMA nothing happens.
    fun onPanoramaClicked(){
        Log.i(logTag, "onPanoramaClicked: $state")
        if(state == State.NORMAL){
            showLoading()
            startPanorama()
        }else if(state == State.CRUISING){
            stopCruise()
        }

    }

    fun stopCruise(){
    }

    fun stopPanorama(){
    }

    // Three paths: settings not yet loaded, so fetch them and call again if video is on; loaded
    // but video off, so show the guide; both true, so send the start command. If the fetch finds
    // video off, loading is dismissed and nothing else happens.
    fun startPanorama(){
        if (!videoEnabled || !settingsLoaded) {
            if (settingsLoaded) {
                dismissLoading()
                showVideoSwitchGuide()
            } else {
                val uid = BaseApplication.getInstance().appComponent.userSettings().accountInfo.userId
                BaseApplication.getInstance().appComponent.deviceManager().fetchAlertSwitch(uid, deviceInfo.uid, object : BaseObserver<AlertSwitchInfo>() {
                    override fun onNext(objectTaskResponse: AlertSwitchInfo) {
                        dismissLoading()
                        videoEnabled = "1" == objectTaskResponse.pushFlagVideo
                        settingsLoaded = true
                        if (videoEnabled) {
                            startPanorama()
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                    }
                })
            }
        } else {
            antsCamera.commandHelper.startPanoramaCapture(object : OnCommandResponse<Int> {
                override fun onError(code: Int) {
                    dismissLoading()
                    helper.showToast(R.string.system_settingFailed)
                }
                override fun onResult(captureResult: Int?) {
                    onStartResult(captureResult!!)
                }

                private fun onStartResult(state: Int) {
                    dismissLoading()
                    AntsLog.d(logTag, "start panorama origin state $state")
                    // A reply equal to panoramaOriginState shows the panel, schedules polling,
                    // enters PANORAMA and reports progress 0; any other reply goes back to NORMAL
                    // with a toast.
                    if (state == panoramaOriginState) {
                        showPanoramaPanel()
                        postPanoramaPoll()
                        setState(State.PANORAMA)

                        controllerListener?.onPanoramaChanged(true, 0)
                    } else {
                        setState(State.NORMAL)
                        helper.showTextToast(getString(R.string.camera_hint_recordTooShort))
                    }
                }
            })
        }
    }

    // The first poll is scheduled 500 ms later only when the device's batteryLevel is 0; otherwise
    // no polling starts from here.
    private fun postPanoramaPoll() {
        if(deviceInfo.batteryLevel == 0){
            runOnUiThread(Runnable { handler.postDelayed(pollingPanoramaRunnable,500L)})
        }
    }


    // A time-lapse counts as running only when the feature is supported and the cached
    // v1_lapse_left_time is nonzero; missing camera info counts as not running.
    private fun isTimelapseInProgress(): Boolean {
        if (!deviceInfo.supportsFeature(DeviceFeature.timelapseSupport)) {
            return false
        }

        val cameraInfo = antsCamera.cameraInfo

        if (cameraInfo == null || cameraInfo.deviceInfo == null) {
            return false
        }

        return cameraInfo.deviceInfo.v1_lapse_left_time != 0
    }

    // Maps the pad's codes 0 to 3 to left, right, up and down; any other code logs an error and
    // yields 0.
    private fun toDirectionCode(code: Int): Int {
        return when (code) {
            0 -> PanDirection.PTZ_DIRECTION_LEFT.directionCode       //左
            1 -> PanDirection.PTZ_DIRECTION_RIGHT.directionCode        //右
            2 -> PanDirection.PTZ_DIRECTION_UP.directionCode        //上
            3 -> PanDirection.PTZ_DIRECTION_DOWN.directionCode        //下
            else -> {
                AntsLog.e(logTag, "switch getDirectionCode default")
                0
            }
        }
    }


    fun showControllerPanel(){
        controllerPanel?.visibility =  View.VISIBLE
        panoramaPanel?.visibility = View.GONE
    }

    // Each run sends one poll. A failed poll retries 2000 ms later, and a reply goes to
    // onPanoramaProgress, which decides whether to poll again.
    private val pollingPanoramaRunnable: Runnable = object : Runnable {
        override fun run() {
            AntsLog.w(logTag,"------- pollingPanoramaRunnable"+"  "+ "pollingPanoramaRunnable ")
            antsCamera.commandHelper.pollingPanoramaCapture(object : OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp> {
                override fun onError(code: Int) {
                    postPanoramaPolling()
                    AntsLog.d(logTag,"pollingPanoramaRunnable onError : $code")
                }
                override fun onResult(schedule: AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp) {
                    val percent = schedule.percent
                    val state = schedule.state
                    AntsLog.w(logTag,"pollingPanoramaRunnable percent : $percent, state:$state")

                    onPanoramaProgress(state, percent)
                }
            })
        }
    }

    private fun postPanoramaPolling() {
        handler.postDelayed(pollingPanoramaRunnable, 2000)
    }

    // Examples: state 1 at 40% shows 40%, polls again in 2 s and reports (true, 40); 100% reports
    // (false, 100), shows done and stops; state 3 or percent -1 shows stopped and stops. Every
    // stop path returns to NORMAL.
    fun onPanoramaProgress(state:Int,percent:Int){
        if(state == stateStopped || percent < 0){
            showPanoramaProgress(stateStopped,percent)
            stopPanoramaPolling()
            setState(State.NORMAL)
        }else if(percent < 100){
            showPanoramaProgress(state,percent)
            handler.postDelayed(pollingPanoramaRunnable,2000L)

            controllerListener?.onPanoramaChanged(true,percent)
        }else{
            controllerListener?.onPanoramaChanged(false,percent)
            showPanoramaProgress(stateDone,percent)
            stopPanoramaPolling()
            setState(State.NORMAL)
        }
    }

    fun showPanoramaProgress(state:Int,percent:Int){
        // View changes go through runOnUiThread, so this can be called from command callbacks on
        // any thread.
        runOnUiThread(Runnable {
            panoramaProgress.setText(percent.toString()+"%")
            if(state == stateRunning || state == stateDone){
                showPanoramaPanel()
            }else{
                //强制停止了,恢复结果.
                showControllerPanel()
                setState(State.NORMAL)
            }
        })
    }

    fun stopPanoramaPolling(){
        handler.removeCallbacks(pollingPanoramaRunnable)
        showControllerPanel()
    }

    fun showCruisePanel(){
        controllerPanel?.visibility =  View.GONE
        panoramaPanel?.visibility = View.GONE
        presetPanel?.visibility = View.GONE
        cruisePanel?.visibility = View.VISIBLE
        cruisingRunningPannel?.visibility = View.GONE
        refreshPtzInfo()
    }

    // Cruise mode 0 shows the preset-route text; any other value shows the full-view text.
    private fun showCruiseMode(mode:Byte){
        if(mode.toInt() == 0){
            cruiseRouteDescription.setText(R.string.camera_cruise_setting_preset)
        }else{
            cruiseRouteDescription.setText(R.string.camera_cruise_fullview_title)
        }
    }
    // Rereads ptzInfo from the camera cache and syncs the motion-track switch, the cruise switch
    // and rows, and the route and period texts; without PTZ info the views stay as they are.
    fun refreshPtzInfo(){
        val deviceInfo = antsCamera.cameraInfo.deviceInfo
        if (deviceInfo != null) {
            ptzInfo = antsCamera.cameraInfo.deviceInfo.pizInfo
            if(ptzInfo == null){
                return
            }
            motionTrackSwitch.setChecked(ptzInfo!!.motionTrackState.toInt() == 1)
            controllerListener?.onMotionTrackChanged(motionTrackSwitch.isChecked())
            setCruiseEnabled(ptzInfo!!.curiseState.toInt() == 1)
            showCruiseMode(ptzInfo!!.cruiseMode)
            showCruisePeriod(ptzInfo!!.startTime, ptzInfo!!.endTime)
        }
    }

    // The route and period rows are enabled and selected only while cruise is on.
    private fun setCruiseEnabled(enabled:Boolean){
        autoCruiseSwitch.setChecked(enabled)
        cruiseRoute?.setEnabled(enabled)
        cruisePeriod?.setEnabled(enabled)
        cruiseRoute?.setSelected(enabled)
        cruisePeriod?.setSelected(enabled)
    }

    // Times are seconds of the day: 0 to 86400 shows the full-day text, otherwise hours are
    // truncated, so 28800 to 64800 gives formatHour(8) + "-" + formatHour(18), and 30600 also
    // gives 8. It is skipped while detached, because getString needs an activity.
    private fun showCruisePeriod(startSeconds:Int, endSeconds:Int){
        if(activity == null){
            return
        }

        var text:String = "";
        if(startSeconds == 0 && endSeconds == 86400){
            text = getString(R.string.camera_cruise_fullday)
        }else{
            text = DateUtils2.formatHour(startSeconds/3600) + "-" + DateUtils2.formatHour(endSeconds/3600)
        }
        cruisePeriodDescription.setText(text)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Each tab branch acts only when that tab is not already selected, and it keeps exactly one
    // tab icon selected.
    override fun onClick(v: View?) {
        if (v === btnPanorama) {
            onPanoramaClicked()
        } else if (v === btnPreset) {
            onPresetClicked()
        } else if (v === controllerTab) {
            if(!iconController.isSelected){
                iconController.isSelected = true
                iconPreset.isSelected = false
                iconCruise.isSelected = false
                updatePanelsForState()
            }
        } else if (v === bookmarkTab) {
            if(!iconPreset.isSelected){
                iconPreset.isSelected = true
                iconController.isSelected = false
                iconCruise.isSelected = false
                showPresetPanel()
            }
        } else if (v === cruiseTab) {
            if(!iconCruise.isSelected){
                iconCruise.isSelected = true
                iconPreset.isSelected = false
                iconController.isSelected = false
                showCruisePanel()
            }
        } else if(v === motionTrack){
            // A row click passes the inverse of the current switch state to onSwitchChanged, the
            // same path a switch toggle takes.
            onSwitchChanged(motionTrackSwitch,!motionTrackSwitch.isChecked())
        } else if(v === autoCruise){
            onSwitchChanged(autoCruiseSwitch,!autoCruiseSwitch.isChecked())
        } else if(v === cruisePeriod){
            // The period and route dialogs open only once ptzInfo is known and cruise is on.
            if(ptzInfo == null){
                return
            }
            if(ptzInfo!!.curiseState.toInt() == 0){
                return
            }
            val dialog = CruiseTimeDialogFragment.newInstance(ptzInfo!!.startTime, ptzInfo!!.endTime)
            dialog.show(childFragmentManager)
        }else if(v === cruiseRoute){
            if(ptzInfo == null){
                return
            }
            if(ptzInfo!!.curiseState.toInt() == 0){
                return
            }
            val presets: List<Int> = antsCamera.cameraInfo.deviceInfo.presets
            var presetCount = 0
            if (presets != null) {
                presetCount = presets.size
            }
            val dialog = CruiseModeDialog.newInstance(ptzInfo!!.cruiseMode, presetCount)
            dialog.show(childFragmentManager)
        }else if(v === turnOffAutoCruise){
            // Turns cruise off through the same path as the switch, then redraws the panels for
            // the resulting state.
            autoCruiseSwitch.setChecked(false)
            onSwitchChanged(autoCruiseSwitch,false)
            updatePanelsForState()
        }

    }

    override fun onSwitchChanged(view: zjSwitch?, enable: Boolean) {
        // For auto-cruise, the rows update and the state changes right away while the command is
        // still pending; motion track goes through applyMotionTrackState instead.
        if(view === autoCruiseSwitch){
            AntsLog.d(logTag,"onSwitchChanged mSwitchCruise")
            setCruiseEnabled(enable)
            applyPtzCruiseState(enable)
            if(enable){
                setState(State.CRUISING)
            }else{
                setState(State.NORMAL)
            }
        }else if(view === motionTrackSwitch){
            applyMotionTrackState(motionTrackSwitch,enable)
        }
    }

    // Turning motion track off always sends the command; turning it on sends only when the cached
    // time-lapse time left is 0. On success the switch is set to the requested value and the
    // listener is told; on error it is set back and a toast shows.
    private fun applyMotionTrackState(zs: zjSwitch, enabled: Boolean) {
        AntsLog.d("getDeviceInfo", "-----setMotionTrackStatus------------ 1")
        if (enabled && antsCamera.cameraInfo != null && antsCamera.cameraInfo.deviceInfo != null && antsCamera.cameraInfo.deviceInfo.v1_lapse_left_time != 0) {
            helper.showConfirmDialog(R.string.timelapse_hint_openLater, R.string.system_got, object :OnDialogButtonClickListener {
                override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                }

                // Confirming turns the switch back off. No command is sent while the time-lapse
                // records.
                override fun onDialogRightBtnClick(dialog: SimpleDialog) {
                    zs.setChecked(!enabled)
                }
            })
        } else {
            AntsLog.d("getDeviceInfo", "-----setMotionTrackStatus------------ 2")
            showLoading()
            antsCamera.commandHelper.setMotionTrackState(enabled, object : OnCommandResponse<ByteArray> {
                override fun onResult(result: ByteArray?) {
                    dismissLoading()
                    motionTrackSwitch!!.setChecked(enabled)
                    AntsLog.d("getDeviceInfo", "-----setMotionTrackStatus------------ 3")

                    controllerListener?.onMotionTrackChanged(enabled)

                }

                override fun onError(code: Int) {
                    AntsLog.d("getDeviceInfo", "-----setMotionTrackStatus------------ 4")
                    dismissLoading()
                    motionTrackSwitch!!.setChecked(!enabled)

                    helper.showToast(R.string.system_settingFailed)
                }

            })
        }
    }
    // On success the cached curiseState is updated, so the period and route clicks see the new
    // value; on error the rows and the switch are forced off.
    private fun applyPtzCruiseState(enabled: Boolean) {
        if (commandHelper == null) {
            return
        }
        commandHelper.setPtzCruiseState(enabled, object:OnCommandResponse<ByteArray>{
            override fun onResult(result: ByteArray?) {
                if (ptzInfo != null) {
                    ptzInfo!!.curiseState = (if (enabled) 1 else 0).toByte()
                }
                controllerListener?.onCruiseChanged(enabled)

            }

            override fun onError(code: Int) {
                setCruiseEnabled(false)
                autoCruiseSwitch.setChecked(false)
                helper.showToast(R.string.system_settingFailed)
            }
        })
    }

    // Resyncs from the camera's cached PTZ info rather than from its argument. If antsCamera is
    // not yet initialized, the previous ptzInfo is used, and with no ptzInfo at all it returns
    // before touching any view.
    fun  applyDeviceInfo(deviceInfo:AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp){
        if (::antsCamera.isInitialized) {
            ptzInfo = antsCamera.cameraInfo.deviceInfo.pizInfo
        }

        if(ptzInfo == null){
            return
        }

        if (ptzInfo!!.curiseState.toInt() == 1) {
            setCruiseEnabled(true)
            setState(State.CRUISING)
        } else {
            setCruiseEnabled(false)
            setState(State.NORMAL)
        }

        showCruiseMode(ptzInfo!!.cruiseMode)
        showCruisePeriod(ptzInfo!!.startTime, ptzInfo!!.endTime)

        // Panels are redrawn only when the controller tab is selected, so an open preset or cruise
        // tab stays in place.
        if(iconController.isSelected){
            updatePanelsForState()
        }

        AntsLog.w(logTag,"---getDeviceInfo---- pollingPanoramaRunnable"+"  "+ "pollingPanoramaRunnable"+" "+ "0")
        if(this.deviceInfo.supportsFeature(DeviceFeature.panoramaSupport)){
            AntsLog.w(logTag,"---getDeviceInfo---- pollingPanoramaRunnable"+"  "+ "pollingPanoramaRunnable"+" "+ "1")
            // A single poll picks up a capture that is already running. Errors other than -3013
            // start periodic polling, and a reply is forwarded only while running, so a finished
            // capture does not change the screen.
            antsCamera.commandHelper.pollingPanoramaCapture(object : OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp> {
                override fun onError(code: Int) {
                    if (-3013 != code) {
                        postPanoramaPolling()
                    }
                    AntsLog.d(logTag,"pollingPanoramaRunnable onError : $code")
                }
                override fun onResult(schedule: AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp) {
                    val percent = schedule.percent
                    val state = schedule.state
                    AntsLog.w(logTag,"pollingPanoramaRunnable percent : $percent, state:$state")
                    if(state == stateRunning){
                        onPanoramaProgress(state,percent)
                    }
                }
            })
        }
        // Presets are reloaded last; this does nothing while edit mode is on.
        loadPresetList()
    }

    fun showVideoSwitchGuide() {
        val dialog = CloseVideoSwitchDialogFragment.newInstance(object : CloseVideoSwitchDialogFragment.CloseVideoSwitchCallback {
            override fun onCancelClick() {}
            // The settings button opens the camera-setting route with this device's uid.
            override fun onSettingClick() {
                val intent = Intent()
                ARouter.getInstance().build("/system/camera_setting")
                        .withString("uid", deviceInfo.uid).navigation()
            }
        })
        dialog.show(childFragmentManager)
    }

    // The cache and the text change before the command is answered; on error the old start and end
    // are restored and shown again.
    fun setCruisePeriod(start:Int,end:Int){
        if (commandHelper == null || deviceInfo == null) {
            return
        }
        var oldStart = ptzInfo!!.startTime
        var oldEnd = ptzInfo!!.endTime
        ptzInfo!!.startTime = start
        ptzInfo!!.endTime = end
        showCruisePeriod(start,end)
        commandHelper.setPTZCruisePeriod(start,end,object:OnCommandResponse<ByteArray>{
            override fun onResult(result: ByteArray?) {
                if (ptzInfo != null) {
                    ptzInfo!!.startTime = start
                    ptzInfo!!.endTime = end
                }
            }

            override fun onError(code: Int) {
                if (ptzInfo != null) {
                    ptzInfo!!.startTime = oldStart
                    ptzInfo!!.endTime = oldEnd
                    showCruisePeriod(ptzInfo!!.startTime, ptzInfo!!.endTime)
                }
                helper.showToast(R.string.system_settingFailed)
            }
        })
    }

    // Same pattern as setCruisePeriod, applied to the mode; the time argument sent with it is
    // always 0.
    fun setCruiseMode(mode: Byte,moveToFirst:Boolean){
        if (commandHelper == null || deviceInfo == null) {
            return
        }
        var prevMode = ptzInfo!!.cruiseMode
        ptzInfo!!.cruiseMode = mode
        showCruiseMode(mode)
        commandHelper.setPtzPresetModeAndTime(mode, 0, object:OnCommandResponse<ByteArray>{
            override fun onResult(result: ByteArray?) {
                if (ptzInfo != null) {
                    ptzInfo!!.cruiseMode =mode
                }
            }

            override fun onError(code: Int) {
                if (ptzInfo != null) {
                    ptzInfo!!.cruiseMode =prevMode
                    showCruiseMode(ptzInfo!!.cruiseMode)
                }
                helper.showToast(R.string.system_settingFailed)
            }
        })
    }
}
