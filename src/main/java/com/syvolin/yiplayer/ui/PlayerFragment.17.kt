package com.syvolin.yiplayer.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.adapter.OnLoadMoreListener
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView
import com.syvolin.devicefunction.directionctrl.PTZControlFragment
import com.syvolin.devicefunction.timelapse.iot.TimelapsedSettingFragment
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.PlayerView
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar
import com.syvolin.yiplayer.viewmodel.PlayViewModel
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class PlayerFragment : BaseUiFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener, PlayerView, OnLoadMoreListener,
    CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.SeekBarEventListener,
    DirectionCtrlView.DirectionListener {
    lateinit var deviceManager: DeviceManager
    lateinit var deviceBuilder: DeviceBuilder
    private val updateInfo = DeviceUpdateInfo()
    private var autoPlay = true
    private var leftTipView: TextView? = null
    private var mCloudFlag: Boolean = false
    private var rotatePopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    private var resolutionPopup: PopupWindow? = null
    private var micPopup: PopupWindow? = null
    private var morePopup: PopupWindow? = null
    private lateinit var timelapsedSettingFragment: TimelapsedSettingFragment
    private var deviceInfoResp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp? = null
    private lateinit var ptzControlFragment: PTZControlFragment
    private var messageFragment: PlayerMessageFragment? = null
    private var hideProgressTask: Runnable
    private var hideControlsTask: Runnable
    private val clickListener: View.OnClickListener
    private var currentDeviceId: String? = ""
    private var localFile: Boolean = false
    private var contentView: View? = null
    private var channelIndex: Int = 0
    private var playbackState: Int = 0
    private var orientation: Int = 0
    private var speedLevel: Int = 1
    private var pendingUid: String? = null
    private var isDeviceUtc = false
    private var isShared = false
    private var forceLightSwitch = false
    private var statusText: TextView? = null
    private var deviceInfo2: DeviceInfo2? = null
    private lateinit var playerViewModel: PlayViewModel

    private class TextViewHolder {
        var textView: TextView? = null
    }

    private var speedList: Array<String> = arrayOf()
    private var isLandscape: Boolean = false
    private var listAdapter: SpeedAdapter? = null
    private var selectedIndex = -1
    private var cloudControlLandVisible: Boolean = false
    private var disposable: Disposable? =null

    override fun showMessage(message: String?) {
        // This acts only for shared devices with a non-empty message. context and currentDeviceId
        // must be non-null at this point.
        if (isShared && !TextUtils.isEmpty(message)) {
            showApUpdateDialog(PlayerHolder.getInstance().getCachePath(context!!, currentDeviceId!!, message!!), message)
        }
    }

    override fun showDeviceInfo(deviceInfo: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) {
        this.deviceInfoResp = deviceInfo
        AntsLog.d(TAG, "getDeviceInfo onResult!--------")
        AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.speak_mode ---- " + deviceInfo.speak_mode.toInt())
        AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.tfstat ---- " + deviceInfo.tfstat.toInt())
        // A speak_mode of 0 or less skips the talk update and the rollback check. A value of 2
        // means two-way talk; any other positive value is treated as not two-way.
        if (deviceInfo.speak_mode.toInt() > 0) {
            val twoWayTalk: Boolean
            if (deviceInfo.speak_mode.toInt() == 2) {
                twoWayTalk = true
            } else {
                twoWayTalk = false
            }
            if (deviceInfo2 != null) {
                if (deviceInfo2!!.isWifiConnected != twoWayTalk) {
                    PlayerHolder.getInstance().setRecording(deviceInfo2!!, twoWayTalk)
                    AntsLog.d(TAG, "getDeviceInfo onResult! ---isLive----- " + autoPlay)
                }
            }
            updateTalkIcons(autoPlay)
            if (deviceInfo.v2_extend_version_rollback > 0) {
                // supportRecover is only ever set to true here and is never cleared.
                updateInfo.supportRecover = true
            }
        }
        updateTimelapseIcon(deviceInfo.v1_lapse_left_time)
        if (deviceInfo.pizInfo != null) {
            AntsLog.d(TAG, "getDeviceInfo onResult!----deviceInfo.pizInfo!!.motionTrackState.toInt() ---- " + deviceInfo.pizInfo!!.motionTrackState.toInt())
            updateMotionTrackIcons(deviceInfo.pizInfo!!.motionTrackState == 1)
            updateCruiseIcons(deviceInfo.pizInfo!!.curiseState == 1)
        }
        // UTC applies only when the device reports it and also has a nonzero hardware version or
        // an interface version of 4 or later.
        if (deviceInfo.is_utc_time == 1 && (deviceInfo.hardware_version != 0 || deviceInfo.interface_version >= 4)) {
            isDeviceUtc = true
        } else {
            isDeviceUtc = false
        }
        // The pending hide tasks are cancelled so they do not run later against controls that are
        // already hidden here.
        if (deviceInfo.close_camera == 1) {
            hideControls2()
            // deviceInfo2 must be set by now. From here on, !! throws on null even though the code
            // above checked it.
            PlayerHolder.getInstance().setAudioEnabled(deviceInfo2!!, false)
            handler.removeCallbacks(hideControlsTask)
            handler.removeCallbacks(hideProgressTask)
        } else {
            showControls()
            PlayerHolder.getInstance().setAudioEnabled(deviceInfo2!!, true)
        }
        PlayerHolder.getInstance().setStreamQuality(deviceInfo2!!, deviceInfo.frame_rate)
        deviceInfo2?.let {
            // The update check runs only for devices that are online and not shared.
            if (it.isOnline() && !isShared) {
                val baseDeviceUpdateCallBack: Callback2<DeviceUpdateInfo> = object : Callback2<DeviceUpdateInfo> {
                    override fun onSuccess(info: DeviceUpdateInfo) {
                        // This copies into the existing updateInfo field instead of replacing it,
                        // so currentVersion and supportRecover keep their values. The same object
                        // is later put into the upgrade bundle.
                        updateInfo.needUpdate = info.needUpdate
                        updateInfo.forceUpdate = info.forceUpdate
                        updateInfo.newVersion = info.newVersion
                        updateInfo.message = info.message
                        updateInfo.downloadPath = info.downloadPath
                        updateInfo.multiMessage = info.multiMessage
                        updateInfo.sdFlag = info.sdFlag
                        updateInfo.silentUpgrade = info.silentUpgrade
                        if (!updateInfo.needUpdate) {
                            AppLogger.d(PlayerFragment.TAG, "no need to update")
                            return
                        }
                        AntsLog.d(PlayerFragment.TAG, " nCurrentVersion " + updateInfo.currentVersion)
                        if (updateInfo.needUpdate) {
                            val current: String = updateInfo.currentVersion
                            val sever: String = updateInfo.newVersion
                            // This is plain String ordering, not numeric. An equal version still
                            // goes on to the prompt; only a current version that sorts after the
                            // server's stops here.
                            if (current.compareTo(sever) > 0) {
                                AntsLog.E("current version is larger than server version, return")
                                return
                            }

                            helper.writePrefBoolean(PlayerFragment.NEED_UPDATE + deviceInfo2?.uid, true)

                            val now: Long = System.currentTimeMillis()
                            // The prompt interval is 7 days by default, and 1 day in observe mode
                            // with notifications enabled.
                            var prompt_setting_day: Int = 7
                            if (CloudManager.getModuleConfig().mode() == CloudConstants.modeObserve() && userDataSource.isNotificationEnabled) {
                                prompt_setting_day = 1
                            }
                            val promptTime: Long = helper.readLongPref(PlayerFragment.UPDATE_UPGRADE_PROMPT_TIME + deviceInfo2?.uid, 0)
                            // A stored time of 0 means no prompt was ever recorded for this uid,
                            // so the dialog shows at once, and forceUpdate ignores the interval.
                            // The time is saved before the dialog opens, so the next interval
                            // counts from this showing.
                            if (updateInfo.forceUpdate || promptTime == 0.toLong() || DateUtils2.daysBetween(
                                    promptTime, now
                                ) >= prompt_setting_day
                            ) {
                                //存在以下几种情况，更新对话框
                                // 1 强制升级
                                // 2 设备没有保存上次设置的弹窗时间
                                // 3 超过设定天数后重新设置弹窗时间
                                helper.writePrefLong(PlayerFragment.UPDATE_UPGRADE_PROMPT_TIME + deviceInfo2?.uid, now)
                                AppLogger.log(PlayerFragment.TAG, " save dialog time " + DateUtils2.formatDateTimeMinutes(now))

                                val dialogCallback: OnDialogButtonClickListener = object : OnDialogButtonClickListener {
                                    override fun onDialogRightBtnClick(dialog: SimpleDialog) {

                                        val bundle = Bundle()
                                        bundle.putParcelable(
                                            PlayerFragment.CAMERA_UPDATE_INFO_PARCELABLE,
                                            updateInfo
                                        )
                                        ARouter.getInstance().build("/camera/upgrade")
                                            .withString("uid", deviceInfo2?.uid)
                                            .withBundle("bundle", bundle).navigation()
                                        // With a forced update both buttons close the activity, so
                                        // the player cannot stay open after declining.
                                        if (updateInfo.forceUpdate) {
                                            activity?.let { it.finish()   }
                                        }
                                    }

                                    override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
                                        if (updateInfo.forceUpdate) {
                                            activity?.let { it.finish()   }
                                        }
                                    }
                                }

                                if (updateInfo.forceUpdate) {
                                    helper.showResDialogCancelable(
                                        R.string.camera_update,
                                        R.string.camera_version_update, false, dialogCallback
                                    )
                                    AppLogger.log(PlayerFragment.TAG, " show false dialog ")
                                } else {
                                    helper.showMessageResDialog(
                                        R.string.camera_update,
                                        R.string.cancel, R.string.camera_version_update, dialogCallback
                                    )
                                    AppLogger.log(PlayerFragment.TAG, " show none false dialog ")
                                }
                            }
                        } else {
                            helper.writePrefBoolean(PlayerFragment.NEED_UPDATE + deviceInfo2?.uid, false)
                        }
                    }

                    override fun onError(code: Int, msg: String?) {}
                }
                playerViewModel.checkUpdate(updateInfo, baseDeviceUpdateCallBack)
            }
        }
        if (isShared && !TextUtils.isEmpty(this@PlayerFragment.currentDeviceId)) {
            // This emits only on success and never completes. An error emits nothing, so no
            // command is dispatched.
            val cmd = Observable.create(ObservableOnSubscribe<String> {
                playerViewModel.fetchUid(object : Callback2<String> {
                    override fun onSuccess(uid: String) {
                        it.onNext(uid)
                    }

                    override fun onError(code: Int, msg: String?) {}
                })
            })
            // The result is delivered on the main thread, and the subscription is disposed with
            // the scopeProvider scope.
            cmd.observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<String>() {
                    override fun onNext(t: String) {
                        dispatchDeviceCommand(
                            PlayerHolder.getInstance().getCachePath(
                                context!!,
                                currentDeviceId!!,
                                t
                            ), t
                        )
                    }
                })
        }
        if (deviceInfo2!!.isCharging() != isDeviceUtc) {
            AntsLog.d(TAG, "save isDeviceUtc:$isDeviceUtc")
            PlayerHolder.getInstance().setMuted(deviceInfo2!!, isDeviceUtc)
        }


        AntsLog.d("getDeviceInfo","----------- lapse_left_time------1")
        // The child fragments may not have been created yet; each one gets the info only once it
        // is initialized.
        if (::ptzControlFragment.isInitialized) {
            AntsLog.d("getDeviceInfo","----------- lapse_left_time------2")
            ptzControlFragment.applyDeviceInfo(deviceInfo)
        }

        if (::timelapsedSettingFragment.isInitialized) {
            AntsLog.d("getDeviceInfo","----------- lapse_left_time------3 ---" + deviceInfo.v1_lapse_left_time)
            timelapsedSettingFragment.onDeviceConnected(deviceInfo)
        }

      // The cloud tab appears only for an expired device without cloud support that is previewing
      // and not shared.
      if (!deviceInfo2!!.supportsFeature(DeviceFeature.cloudSupport) && deviceInfo2!!.isExpired() && playerViewModel.isPreviewing() && !isShared) {
          requireView().findViewById<RadioButton>(R.id.rbCloudTab).visibility = View.VISIBLE
      }

       // forceLightSwitch shows the light icons even without the feature flag. selectedIndex takes
       // the device's switch_light value.
       if (deviceInfo2!!.supportsFeature(DeviceFeature.lightSwitchSupport) || forceLightSwitch) {
            selectedIndex = deviceInfo.switch_light
            refreshLightIcons()
        }
        }


    fun showRenewTip(seconds: Long) {
        val tmpSecond: Long = seconds
        // Worked example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second. Zero parts are
        // left out, so 0 seconds yields only the leading text and the expiry text.
        val day: Int = (tmpSecond / (24 * 3600)).toInt()
        val hour: Int = ((tmpSecond % (24 * 3600)) / 3600).toInt()
        val minute: Int = ((tmpSecond % 3600) / 60).toInt()
        val second: Int = (tmpSecond % 60).toInt()
        val builder = StringBuilder(getString(R.string.renew_tip_only))
        if (day > 0) {
            builder.append(getString(R.string.renew_tip_day, day))
        }
        if (hour > 0) {
            builder.append(getString(R.string.renew_tip_hour, hour))
        }
        if (minute > 0) {
            builder.append(getString(R.string.renew_tip_minute, minute))
        }
        if (second > 0) {
            builder.append(getString(R.string.renew_tip_senond, second))
        }
        builder.append(getString(R.string.renew_tip_expire))
        val cloudTip = requireView().findViewById<TextView>(R.id.cloudTempTip)
        cloudTip.setText(builder)
    }

    companion object {
        private const val TAG = "PlayerFragment"
        /**
         * These two are key prefixes; the device uid is appended to each one, so the stored values
         * are kept per device.
         */
        private const val NEED_UPDATE = "NEED_UPDATE"
        private const val UPDATE_UPGRADE_PROMPT_TIME = "UPDATE_UPGRADE_PROMPT_TIME"
        private const val CAMERA_UPDATE_INFO_PARCELABLE = "CAMERA_UPDATE_INFO_PARCELABLE"
    }
}
