package com.syvolin.yiplayer.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import com.alibaba.android.arouter.launcher.ARouter
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.dorvania.yicamera.config.P2pResolutionJson
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.camera.sdk.AntsVideoPlayer3
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.PhoneModelChecker
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PlayerFragment :
    BaseUiFragment(),
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    PlayerView,
    BaseAdapter2.OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener,
    CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {

    lateinit var deviceDataSource: DeviceManager
    lateinit var deviceInfo: DeviceBuilder
    private var deviceInfo2: DeviceInfo2? = null

    // ViewModel
    private lateinit var playerViewModel: PlayViewModel

    // View
    private var rotatePopup: PopupWindow? = null
    private var autoView: View? = null
    private var controlBar: View? = null
    private var bottomBar: View? = null
    private var menuPopup: PopupWindow? = null
    private var resolutionPopup: PopupWindow? = null
    private var leftTipView: TextView? = null
    private var statusText: TextView? = null
    private var durationText: TextView? = null
    private var hintText: TextView? = null
    private var mSDSpeedPopWindow: PopupWindow? = null
    private var videoPlayer: AntsVideoPlayer3? = null
    private var speedPopup: PopupWindow? = null

    // 状态变量
    private var hasMotionSupport = false
    private var isFullScreen = false
    private var autoPlay = true
    private var autoPlay2 = true
    private var isFirstLoad = false
    private var controlsVisible = false
    private var cloudFlag = false
    private var connectMode = 0

    // Fragment
    private lateinit var playbackFragment: PlaybackFragment
    private var ptzFragment: PTZControlFragment? = null
    private lateinit var playerMessageFragment: PlayerMessageFragment

    private var cameraDevice: P2pResolutionJson? = null

    // 常量
    private val resolutionHigh: Int
    private val lowResolution: Int
    private var autoResolution = 0
    private val cameraIndex: Int
    private val maxRetries: Int
    private val defaultResolution: Int

    // 变量
    private var initialScale = 0f
    private var currentDeviceId: String? = ""
    private var controlMode = 0
    private var cloudEnabled = false
    private var cameraClosed = false
    private var currentSpeed = 0
    private var playMode = 0
    private var currentIndex2 = 0

    // Disposable
    private var disposable: Disposable? = null
    private val refreshTask = Runnable {
    }

    /**
     * Shows or dismisses the play mode popup. The row matching currentIndex2 is hidden, so the
     * current choice is not offered again.
     */
    private fun showPlayModePopup(anchor: View, yOffset: Int) {
        if (rotatePopup!!.isShowing) {
            rotatePopup!!.dismiss()
        } else {
            if (currentIndex2 == autoResolution) {
                autoView!!.visibility = View.GONE
                controlBar!!.visibility = View.VISIBLE
                bottomBar!!.visibility = View.VISIBLE
            } else if (currentIndex2 == lowResolution) {
                autoView!!.visibility = View.VISIBLE
                controlBar!!.visibility = View.GONE
                bottomBar!!.visibility = View.VISIBLE
            } else if (currentIndex2 == resolutionHigh) {
                autoView!!.visibility = View.VISIBLE
                controlBar!!.visibility = View.VISIBLE
                bottomBar!!.visibility = View.GONE
            }
            // On SIM-card devices, bottomBar stays hidden while currentSpeed equals maxRetries or
            // defaultResolution, whatever the branch above chose.
            if (deviceInfo2 != null && deviceInfo2!!.supportsFeature(DeviceFeature.simcardSupport) && (currentSpeed == maxRetries || currentSpeed == defaultResolution)) {
                bottomBar!!.visibility = View.GONE
            }

            // 获取contentView
            val contentView = rotatePopup!!.contentView
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // 计算位置
            val xOffset: Int
            val yOffset2: Int
            // y is the anchor's top minus the popup height. For example, an anchor at y=900 and a
            // popup 300 px tall place the popup at y=600, directly above the anchor.
            if (yOffset == 1) {
                val location = IntArray(2)
                anchor.getLocationOnScreen(location)
                xOffset = location[0]
                yOffset2 = location[1] - contentView.measuredHeight
                rotatePopup!!.setBackgroundDrawable(ColorDrawable(0x40000000.toInt()))
            } else {
                val location = IntArray(2)
                anchor.getLocationInWindow(location)
                xOffset = location[0]
                yOffset2 = location[1] - contentView.measuredHeight
                AntsLog.d("PlayerFragment", "----------- tvVideolocation[0] = ${location[0]}")
                AntsLog.d("PlayerFragment", "----------- tvVideolocation[1] = ${location[1]}")
                AntsLog.d("PlayerFragment", "----------- view.getHeight()= ${anchor.height}")
                rotatePopup!!.setBackgroundDrawable(ColorDrawable(0x40000000.toInt()))
            }

            rotatePopup!!.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset2)
        }
    }

    private fun hideFragments(transaction: FragmentTransaction) {
        childFragmentManager?.fragments?.let {
            for (fragment in it) {
                transaction.o(fragment)
            }
        }
        // playbackFragment is lateinit and is read here without an isInitialized check. It must
        // already be assigned, or this line throws.
        if (playbackFragment != null && playbackFragment.isAdded) {
            transaction.o(playbackFragment)
        }
        // The isInitialized check has to come first, because reading an unset lateinit throws.
        if (::playerMessageFragment.isInitialized && playerMessageFragment != null && playerMessageFragment.isAdded) {
            transaction.o(playerMessageFragment)
        }
    }

    /**
     * Shows or dismisses the SD speed popup. Before showing, it hides the one row that matches
     * currentSpeed, so only the other choices are listed.
     */
    private fun showSdSpeedPopup(anchor: View, yOffset: Int) {
        if (mSDSpeedPopWindow!!.isShowing) {
            mSDSpeedPopWindow?.dismiss()
        } else {
            if (currentSpeed == cameraIndex) {
                leftTipView!!.visibility = View.GONE
                statusText!!.visibility = View.VISIBLE
                durationText!!.visibility = View.VISIBLE
            } else if (currentSpeed == maxRetries) {
                statusText!!.visibility = View.GONE
                leftTipView!!.visibility = View.VISIBLE
                durationText!!.visibility = View.VISIBLE
            } else if (currentSpeed == defaultResolution) {
                durationText!!.visibility = View.GONE
                statusText!!.visibility = View.VISIBLE
                leftTipView!!.visibility = View.VISIBLE
            }

            // 获取弹窗视图
            val contentView = mSDSpeedPopWindow!!.contentView
            // Measuring with UNSPECIFIED specs gives the popup a measured height before it is
            // shown. The y position below depends on that height.
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // 计算位置
            val xOffset: Int
            val yOffset2: Int
            // A value of 1 places the popup in screen coordinates. Any other value uses
            // coordinates relative to the window. In both cases the popup's bottom edge lines up
            // with the anchor's top.
            if (yOffset == 1) {
                val location = IntArray(2)
                anchor.getLocationOnScreen(location)
                xOffset = location[0]
                yOffset2 = location[1] - contentView.measuredHeight
            } else {
                // 窗口坐标
                val location = IntArray(2)
                anchor.getLocationInWindow(location)
                xOffset = location[0]
                yOffset2 = location[1] - contentView.measuredHeight
            }

            mSDSpeedPopWindow?.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset2)
        }
    }

    private var deviceUid: String? = null

    /**
     * Runs on the UI thread because it touches views. requireView() throws if the fragment has no
     * view.
     */
    private fun hideProgress() {
        runOnUiThread {
            AppLogger.AppLog.d("PlayerFragment", "hide progress")
            applyControlsEnabled(true)

            getCloudWidget()?.hide()
            requireView()!!.findViewById<LinearLayout>(R.id.llCloudConnectRetry).setVisibility(View.GONE)
            // When selectedIndex is 1, the cloud view is forced visible before its mute state is
            // set.
            if (selectedIndex == 1 && requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility != View.VISIBLE) {
                requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility = View.VISIBLE
            }
            // Audio plays only on the cloud tab with the mic toggle selected. Every other case
            // leaves the cloud view muted.
            if (selectedIndex == 1 && requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).visibility == View.VISIBLE) {
                if (requireView()!!.findViewById<TextView>(R.id.tvCloudMic).isSelected) {
                    requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(false)
                } else {
                    requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(true)
                }
            } else {
                requireView()!!.findViewById<CloudVideoView>(R.id.cloudView).setMute(true)
            }
        }
    }

    /**
     * Does nothing while the floating window is already showing. deviceInfo2 and activity must be
     * non-null here, because both are dereferenced with !!.
     */
    private fun showFloatingWindow() {
        if (!SuspendPlayerWindow.isShowing()) {
            registerScreenReceiver()
            SuspendPlayerWindow.show(activity,deviceUid)
            videoPlayer = SuspendPlayerWindow.getPlayer()
            SuspendPlayerWindow.getView().findViewById<View>(R.id.imageCloseSuspend)
                .setOnClickListener {
                    playerViewModel.refreshStream()
                    SuspendPlayerWindow.hide(activity)
                }
            val type = PhoneModelChecker.getInstance().checkWhiteBlackList()
            // Hard decoding defaults to on only when checkWhiteBlackList returns 1. A saved
            // "isHardDecode" preference overrides that default.
            val isHdOpen = PreferenceManager.getInstance().getBoolean(
                "isHardDecode",
                type == 1
            )
            val isHd18 = PhoneModelChecker.getInstance().isHdSupported(type, isHdOpen)
            videoPlayer?.init(activity, isHd18, deviceInfo2!!.macAddress,null, null)
            // The floating player is laid out at 214×121 dp.
            videoPlayer?.layOutPortrait(
                ScreenUtils.dpToPxInt(214f, activity!!),
                ScreenUtils.dpToPxInt(121f, activity!!)
            )

            // Launching the home screen puts the app in the background while the floating window
            // stays on top.
            val intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        }
    }

    /**
     * Any running timer is cancelled first, so only one countdown updates the tip at a time.
     */
    private fun startCountdown(totalSeconds: Long) {
        cancelDisposable()
        disposable = io.reactivex.i.r(0L, 1L, TimeUnit.SECONDS)
            .M(totalSeconds)
            .L(Schedulers.io())
            .w(AndroidSchedulers.mainThread())
            .a(AutoDispose.autoDisposable(scopeProvider))
            .a(Consumer<Long> { t ->
                if (t == totalSeconds - 1) {
                    if (disposable != null && !disposable!!.isDisposed) {
                        disposable!!.dispose()
                    }
                    // Clearing the field means later checks see no active countdown.
                    disposable = null
                } else {
                    showRenewTip(totalSeconds - t)
                }
            })
    }

    /**
     * Shows the upgrade dialog at most once per device per 24 hours (86400000 ms). The stored key
     * is suffixed with currentDeviceId, which must not be null.
     */
    private fun showApUpdateDialog(nowVersion: String, newVersion: String) {
        // 每天检查一次升级弹窗
        val lastCheckTime: Long =
            PreferenceManager.getInstance().getLong("LAST_SHOW_AP_UPDATE_TIME" + currentDeviceId!!, 0)
        // An empty nowVersion never shows the dialog. The versions are compared as plain strings,
        // character by character.
        if ((lastCheckTime == 0L || System.currentTimeMillis() - lastCheckTime > 86400000)
            && !TextUtils.isEmpty(nowVersion)
            && newVersion.compareTo(nowVersion) < 0) {
            // 记录更新检查时间
            PreferenceManager.getInstance()
                .putLong("LAST_SHOW_AP_UPDATE_TIME" + currentDeviceId!!, System.currentTimeMillis())

            // 显示升级对话框
            helper.showDialog(
                R.string.camera_update, R.string.cancel, R.string.camera_version_update,
                object : OnDialogButtonClickListener {
                    override fun onDialogRightBtnClick(simpleDialogFragment: SimpleDialog) {
                        ARouter.getInstance().build("/ap/upgrade")
                            .withString("did", currentDeviceId!!).navigation()
                    }

                    override fun onDialogLeftBtnClick(simpleDialogFragment: SimpleDialog) {
                    }
                })
        }
    }

    private class TextViewHolder {
        var textView: TextView? = null
    }
}
