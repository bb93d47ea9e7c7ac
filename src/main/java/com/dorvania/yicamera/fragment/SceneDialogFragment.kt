/*
 * A dialog that switches the user's eligible cameras into armed or disarmed mode and shows the
 * progress for each device. In arm mode the switch starts as soon as the view exists; in disarm
 * mode it waits for the confirm button. requestSceneSwitch first asks the server to change mode,
 * and on success applySceneSwitch marks devices as switching and passes them to
 * DoOpenCloseCameraUtil. Each onStateChanged callback is counted against pendingCount to drive the
 * progress view, and at 100 percent the dialog either closes itself after two seconds or shows the
 * failure panel with a retry link. The devices list and each device's recordFlag are state shared
 * by the adapter, the callback and the retry paths.
 */
package com.dorvania.yicamera.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.DoCloseAlertUtil
import com.dorvania.yicamera.util.DoOpenCloseCameraUtil
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.DividerDecoration
import com.dorvania.yicamera.view.SceneStatusSwitchView
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.PreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_dialog_scene.*
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Also acts as the touch listener that resizes the device list by dragging, and as the callback
 * that receives each device's switch result.
 */
class SceneDialogFragment : DialogFragment(), DoOpenCloseCameraUtil.StateCallback,
    View.OnTouchListener {
    private var recyclerView: RecyclerView? = null
    private var titleView: TextView? = null
    private var confirmView: TextView? = null
    private var deviceAdapter: BaseRecyclerAdapter? = null
    private var loadingAnimation: Animation? = null
    private var statusSwitchView: SceneStatusSwitchView? = null
    private var cameraUtil: DoOpenCloseCameraUtil? = null

    /**
     * Number of devices sent in the current round; onStateChanged divides by it to get the
     * percentage.
     */
    private var pendingCount: Int = 0
    /**
     * Callbacks received in the current round; applySceneSwitch resets it to zero before each
     * batch.
     */
    private var completedCount: Int = 0
    /**
     * Whole percent from 0 to 100 from integer division, so 2 of 3 devices gives 66, not 67.
     */
    private var progress: Int = 0
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Bounds and current value that onTouch uses to clamp the list height; layoutParams is the
     * object whose height it rewrites.
     */
    private var maxHeight: Int = 0
    private var minHeight: Int = 0
    private var currentHeight: Int = 0
    private var layoutParams: LinearLayout.LayoutParams? = null
    private var lastTouchY: Float = 0.toFloat()
    /**
     * Set once a switch has been started; only then do the close paths report onSwitchFinished to
     * the listener.
     */
    private var notifyListener = false

    private var sceneStateListener: SceneStateListener? = null
    /**
     * Read from the "extra" argument in onCreate and used to choose the titles, the server request
     * and arm versus disarm for each device.
     */
    private var mode = MODE_DISARM

    /**
     * Devices shown as rows; filled in onCreate and changed in place by setting recordFlag on each
     * entry.
     */
    private val devices: MutableList<DeviceInfo> = ArrayList()

    /**
     * Started only after the server accepts the mode change; CloseAlertCallback discards the
     * result.
     */
    private fun showCloseAlert() {
        val alertUtil = DoCloseAlertUtil(lifecycle, CloseAlertCallback())
        alertUtil.checkAlerts()
    }

    fun setSceneStateListener(sceneStateListener: SceneStateListener) {
        this.sceneStateListener = sceneStateListener
    }

    fun show(fragmentManager: FragmentManager) {
        this.show(fragmentManager, TAG)
    }

    /**
     * Goes through the transaction overload so the pending transaction is executed right away.
     */
    override fun show(fm: FragmentManager, tag: String?) {
        val transaction=fm.beginTransaction()
        this.show(transaction,tag)
    }

    /**
     * Runs executePendingTransactions so the fragment is added before show returns; the value
     * returned is the commit id from super.show.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        val stateLoss=super.show(transaction, tag)
        this.fragmentManager?.executePendingTransactions()
        return stateLoss
    }

    /**
     * The timer tick value is not read; this matches onCloseClicked, reporting onSwitchFinished
     * only if a switch was started.
     */
    private fun dismissAfterTimer(it: Long) {
        dismissAllowingStateLoss()
        if (notifyListener) {
            sceneStateListener?.onSwitchFinished()
        }
    }

    /**
     * Rows are bound from devices by position, so every change to a recordFlag needs
     * notifyDataSetChanged to redraw.
     */
    private fun initAdapter() {
        deviceAdapter = object : BaseRecyclerAdapter(R.layout.device_list_item) {
            override fun bindItem(viewHolder: BaseRecyclerAdapter.SparseViewHolder?, position: Int) {
                val deviceInfo = devices[position]
                viewHolder?.itemView?.findViewById<TextView>(R.id.tvDeviceName)?.text =
                    deviceInfo.nickName
                val ivState = viewHolder?.itemView?.findViewById<ImageView>(R.id.ivState)
                val tvState = viewHolder?.itemView?.findViewById<TextView>(R.id.tvState)
                // recordFlag is used as the per-row state: 0 done, 1 switching (spinning icon), 2
                // failed (tap the icon to resend this one device), 3 firmware that cannot switch
                // (icon hidden).
                when (deviceInfo.recordFlag) {
                    0 -> {
                        ivState?.visibility = View.VISIBLE
                        ivState?.clearAnimation()
                        ivState?.setImageResource(R.drawable.ic_scene_ready)
                        tvState?.setTextColor(resources.getColor(R.color.color_00BAAD))
                        // Types 3, 1 and 4 read isLiveOn, isLocked and isEncrypted for the on/off
                        // text; any other type keeps whatever text the recycled row held.
                        val deviceType = deviceInfo.getDeviceType()
                        when (deviceType) {
                            1, 3 -> if (deviceType == 3) {
                                tvState?.text = if (deviceInfo.isLiveOn)
                                    getString(R.string.others_alarmMode_device_on)
                                else
                                    getString(R.string.others_alarmMode_device_off)
                            } else {
                                tvState?.text = if (deviceInfo.isLocked)
                                    getString(R.string.others_alarmMode_device_on)
                                else
                                    getString(R.string.others_alarmMode_device_off)
                            }
                            4 -> tvState?.text = if (deviceInfo.isEncrypted)
                                getString(R.string.others_alarmMode_device_on)
                            else
                                getString(R.string.others_alarmMode_device_off)
                        }
                        // Row views are reused, so the retry listener from a failed row is removed
                        // here and in the other branches.
                        ivState?.setOnClickListener(null)
                    }
                    1 -> {
                        ivState?.visibility = View.VISIBLE
                        ivState?.clearAnimation()
                        // clearAnimation comes first so the rotation restarts cleanly on a row
                        // that already had one.
                        ivState?.startAnimation(loadingAnimation)
                        ivState?.setImageResource(R.drawable.ic_scene_loading)
                        tvState?.setTextColor(resources.getColor(R.color.color_A6ABBA))
                        tvState?.text = getString(R.string.system_loading)
                        ivState?.setOnClickListener(null)
                    }
                    2 -> {
                        ivState?.visibility = View.VISIBLE
                        ivState?.clearAnimation()
                        ivState?.setImageResource(R.drawable.ic_scene_fail)
                        tvState?.setTextColor(resources.getColor(R.color.color_F3534A))
                        tvState?.text = getString(R.string.others_somethingWrong)
                        // Resends only this device and shows it as switching again; the result
                        // comes back through onStateChanged like the batch.
                        ivState?.setOnClickListener {
                            deviceInfo.recordFlag = 1
                            notifyDataSetChanged()
                            cameraUtil?.openCloseDevice(mode == MODE_ARM, deviceInfo)
                        }
                    }
                    3 -> {
                        ivState?.visibility = View.GONE
                        ivState?.clearAnimation()
                        tvState?.setTextColor(resources.getColor(R.color.color_F3534A))
                        tvState?.text = getString(R.string.others_alarmMode_arm_errCode1)
                        ivState?.setOnClickListener(null)
                    }
                    else -> {
                    }
                }
                // The image comes from the "thumbnail" entry of the device's configuration.
                viewHolder?.itemView?.findViewById<ImageView>(R.id.ivDevice)?.setImageResource(
                    deviceInfo.getDeviceConfigValue("thumbnail")
                )
            }

            override fun getItemCount(): Int {
                return devices.size
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, or no "extra" key, the dialog acts in disarm mode.
        mode = arguments?.getInt("extra") ?: MODE_DISARM

        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_circle_rotate)
        loadingAnimation?.interpolator = LinearInterpolator()
        val allDevices = DeviceManager.getInstance().getAllDevices()
        devices.clear()
        // Keeps devices that are not type 2, have shareStatus 0, are shared and are not D201; only
        // these appear and get switched.
        allDevices
            .filter {
                it.getDeviceType() != 2 && it.shareStatus == 0 && it.isShared && !it.isD201()
            }
            .forEach { devices.add(it) }

        val pendingList = ArrayList<DeviceInfo>()
        val devicesWithoutGryo = devices.filter {
            it.getDeviceType() != 2
        }
        devicesWithoutGryo.forEach {
            // Firmware version 1 is marked as unable to switch (flag 3) and left out of the
            // pending count.
            if (it.firmwareVersion == 1) {
                it.recordFlag = 3
            } else {
                it.recordFlag = 1
                pendingList.add(it)
            }
        }
        pendingCount = pendingList.size
        // Tied to this fragment's lifecycle, with the fragment as the callback for each device
        // result.
        cameraUtil = DoOpenCloseCameraUtil(lifecycle, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Makes the window background transparent so only the inflated layout draws.
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        return inflater.inflate(R.layout.fragment_dialog_scene, container)
    }

    /**
     * Cancels the timer and its task and clears both so no task outlives the view; the status view
     * also frees its bitmaps.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        statusSwitchView?.recycleBitmaps()
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        timer = null
    }

    /**
     * Called on every dismissal, whether or not a switch ran, unlike onSwitchFinished.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        sceneStateListener?.onDismissed()
    }

    override fun onStart() {
        super.onStart()
        // Width is the screen width less 8dp; the height wraps the content.
        dialog?.window?.setLayout(
            ScreenUtils.screenWidth - ScreenUtils.dpToPx(8f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onStateChanged(deviceInfo: DeviceInfo, success: Boolean) {
        // The dialog is no longer active, so just close it
        if (isDetached || isHidden || isRemoving) {
            dismissAllowingStateLoss()
            return
        }
        deviceAdapter?.notifyDataSetChanged()
        // Example: with pendingCount 3 the progress goes 33, 66, then 100 as the callbacks arrive.
        completedCount++
        progress = completedCount * 100 / pendingCount
        updateProgress()
        // The end-of-round check runs only at exactly 100, so after the last callback of the
        // round.
        if (progress == 100) {
            var allSuccess = true
            var hasFailed = false
            // Scans every device, not just this round's: flag 2 means a failure that can be
            // retried, flag 3 means an unsupported device that still rules out full success.
            devices.forEach {
                if (it.recordFlag == 2) {
                    allSuccess = false
                    hasFailed = true
                } else if (it.recordFlag == 3) {
                    allSuccess = false
                }
            }
            if (allSuccess) {
                titleView?.text = if (mode == MODE_DISARM) {
                    getString(R.string.system_switching_disarm_success)
                } else {
                    getString(R.string.system_switching_arm_success)
                }
                // The two-second delay is tied to the fragment lifecycle through AutoDispose, so
                // it does not fire after the fragment is gone.
                Observable.timer(2, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(
                        AutoDispose.autoDisposable(
                            AndroidLifecycleScopeProvider.from(this)
                        )
                    )
                    .subscribe { dismissAfterTimer(it) }
            } else {
                // The retry link appears only when at least one device failed; if the only
                // problems are unsupported devices, the panel shows without it.
                tvRetry.visibility = if (hasFailed) View.VISIBLE else View.GONE
                titleView?.visibility = View.GONE
                llFail.visibility = View.VISIBLE
                confirmView?.visibility = View.VISIBLE
            }
        }
    }

    private fun updateProgress() {
        statusSwitchView?.setProgress(progress)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ivClose).setOnClickListener { onCloseClicked(it) }
        titleView = view.findViewById(R.id.tvTitle)
        titleView?.setOnClickListener { onTitleClicked(it) }
        // The title is chosen from the mode and changes again once the switch starts or ends.
        if (mode == MODE_ARM) {
            titleView?.text = getString(R.string.system_switching_to_arm)
        } else {
            titleView?.text = getString(R.string.others_alarmMode_disarm_Hint)
        }
        statusSwitchView = view.findViewById(R.id.ssSceneStatus)
        statusSwitchView?.setSceneModel(mode)
        confirmView = view.findViewById(R.id.tvConfirm)
        confirmView?.setOnClickListener { onConfirmClicked(it) }
        tvRetry.setOnClickListener { onRetryClicked(it) }
        // Assigning flags replaces all paint flags, which is why anti-aliasing is set again on the
        // next line.
        tvRetry.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvRetry.paint.isAntiAlias = true

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        val dividerHeight = ScreenUtils.dpToPx(1f)
        recyclerView?.addItemDecoration(
            DividerDecoration(dividerHeight, resources.getColor(R.color.color_E5E5E5))
        )
        recyclerView?.stopScroll()
        initAdapter()
        recyclerView?.adapter = deviceAdapter
        // Arm mode starts the switch at once and hides confirm; disarm mode shows confirm and
        // hides the list until the user accepts.
        if (mode == MODE_ARM) {
            recyclerView?.visibility = View.VISIBLE
            confirmView?.visibility = View.GONE
            notifyListener = true
            requestSceneSwitch()
        } else {
            confirmView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        }
    }

    private fun onCloseClicked(view: View) {
        dismissAllowingStateLoss()
        if (notifyListener){
            sceneStateListener?.onSwitchFinished()
        }
    }

    /**
     * Opens a help page in H5Activity, passing its address under the "path" extra.
     */
    private fun onTitleClicked(view: View) {
        val intent = Intent(context, H5Activity::class.java)
        intent.putExtra("path", "http://app.camera-vendor.example/homeAwayFaq/index.html")
        startActivity(intent)
    }

    /**
     * The confirm button does two jobs: while the failure panel is visible it closes the dialog,
     * otherwise it logs the event and starts the disarm switch.
     */
    private fun onConfirmClicked(view: View) {
        if (llFail.visibility == View.VISIBLE) {
            dismissAllowingStateLoss()
            if (notifyListener) {
                sceneStateListener?.onSwitchFinished()
            }
        } else {
            val params = HashMap<String, String>()
            StatisticHelper.reportEventWithContext(
                context,
                "home_disarm_mode_confirm_click",
                params
            )
            notifyListener = true
            requestSceneSwitch()
        }
    }

    /**
     * Restores the title, hides the failure panel and sends only the devices that failed again.
     */
    private fun onRetryClicked(view: View) {
        titleView?.visibility = View.VISIBLE
        llFail.visibility = View.GONE
        if (mode == MODE_ARM) {
            val params = HashMap<String, String>()
            StatisticHelper.reportEventWithContext(context, "home_arm_mode_retry_click", params)
            titleView?.text = getString(R.string.system_switching_to_arm)
        } else {
            titleView?.text = getString(R.string.others_alarmMode_disarm_Hint)
        }
        applySceneSwitch(true)
    }

    /**
     * The server is told about the new mode first; only on success are devices switched and the
     * mode saved under "DEVICE_STATE_SCENE".
     */
    private fun requestSceneSwitch() {
        val client = HttpClientFactory.getClient(false)
        client.setTimeZone(mode, 1, object : Callback2<Void>() {
            override fun onSuccess(code: Int, result: Void?) {
                showCloseAlert()
                applySceneSwitch(false)
                if (mode == MODE_DISARM) {
                    // getString throws if the fragment is no longer attached when the response
                    // arrives, so that case is caught here.
                    try {
                        titleView?.text = getString(R.string.system_switching_to_disarm)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                PreferenceManager.getInstance().putInt("DEVICE_STATE_SCENE", mode)
            }

            override fun onFailure(code: Int, errorInfo: Bundle) {
                // On failure no device is touched; the host activity is cast to BaseActivity to
                // show the toast.
                if (activity != null) {
                    (activity as BaseActivity).helper.showToast(R.string.network_getDataFailed)
                }
            }
        })
    }

    /**
     * With retry true, only devices with flag 2 are sent again; flag 3 devices and finished ones
     * keep their state.
     */
    private fun applySceneSwitch(retry: Boolean) {
        // Example: on retry with 2 failed devices out of 5, pendingCount becomes 2, so progress
        // goes 50, then 100.
        completedCount = 0
        val pendingList = ArrayList<DeviceInfo>()
        val filterDevices = devices.filter {
            if (retry) {
                it.getDeviceType() != 2
                        && it.recordFlag == 2
            } else {
                it.getDeviceType() != 2
            }
        }
        filterDevices.forEach {
            if (it.firmwareVersion == 1) {
                it.recordFlag = 3
            } else {
                it.recordFlag = 1
                pendingList.add(it)
            }
        }
        deviceAdapter?.notifyDataSetChanged()
        pendingCount = pendingList.size
        // Sends the whole batch in one call; each device then reports back through onStateChanged.
        cameraUtil?.openCloseDevices(mode == MODE_ARM, pendingList)
        confirmView?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
    }

    /**
     * Dragging up makes the list taller: moving the finger up 30px adds 30 to currentHeight before
     * it is clamped between minHeight and maxHeight.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> lastTouchY = event.y
            MotionEvent.ACTION_MOVE -> {
                currentHeight += ((lastTouchY - event.y) * 1f).toInt()
                when {
                    currentHeight < minHeight -> currentHeight = minHeight
                    currentHeight > maxHeight -> currentHeight = maxHeight
                }
                layoutParams?.height = currentHeight
                recyclerView?.layoutParams = layoutParams
                lastTouchY = event.y
            }
        }
        // Returning true consumes every event, so the touched view handles no touches itself.
        return true
    }

    /**
     * Implemented by the host to hear when a switch ended and when the dialog closed.
     */
    interface SceneStateListener {
        fun onSwitchFinished()
        fun onDismissed()
    }

    /**
     * Required by DoCloseAlertUtil; the success, failure and ignored counts are not used.
     */
    class CloseAlertCallback : DoCloseAlertUtil.ResultCallback {
        override fun onResult(successCount: Int, failCount: Int, ignoredCount: Int) {
            // The result of closing the alerts is not used here
        }
    }

    /**
     * The mode values are the ones read from the "extra" argument and sent in the server request.
     */
    companion object {
        private val TAG = SceneDialogFragment::class.java.simpleName
        const val MODE_DISARM = 0
        const val MODE_ARM = 1
        const val MODE_UNKNOWN = -1
    }
}
