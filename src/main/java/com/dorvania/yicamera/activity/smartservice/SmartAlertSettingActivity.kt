/*
 * Shows and edits a camera's alert frequency and clip duration. onCreate finds the device from the
 * "uid" extra, gets its camera and connects, and onResume loads the alert switch info from the
 * server while alarmFrequency is still 0. The two rows open picker screens. Their results arrive
 * in onActivityResult, which updates the label and the shared alertSwitchInfo, and submitAlertInfo
 * then posts that object. After a successful post the camera is asked to sync from the server.
 * Whether the user has smart service decides the fields used: eventVideoDuration and
 * eventTriggerInterval, or a fixed 6 seconds and pushInterval levels.
 */
package com.dorvania.yicamera.activity.smartservice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmFrequencyActivity
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmTimeActivity
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.log.AntsLog
import kotlinx.android.synthetic.main.activity_smart_alert_setting.*

class SmartAlertSettingActivity : SimpleBarRootActivity() {

    private val tag = "SmartAlertSettingActivity"

    // Frequency currently shown. A value of 0 makes onResume reload, and without smart service
    // level 0 ("low") is a real value, so it reloads on every resume.
    private var alarmFrequency = 0
    // Duration in seconds, as the label appends the seconds string.
    private var alarmDuration = 0

    private var uid: String? = ""
    private var deviceInfo: DeviceInfo? = null
    // Null until loadAlertInfo succeeds; onClick reloads instead of opening a picker while it is
    // null.
    private var alertSwitchInfo: AlertSwitchInfo? = null

    private var camera: AntsCamera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_alert_setting)
        setTitle(R.string.activity_title_smart_alert_set)

        uid = intent.getStringExtra("uid")
        if (uid == null) {
            finish()
        }
        // The lookup may return null, and then the camera is requested with a null device.
        deviceInfo = DeviceManager.getInstance().getDeviceByUid(uid)

        camera = CameraManagerProxy.getCamera(deviceInfo?.toP2PDevice())

        llAlarmFrequency.setOnClickListener(this)
        llAlarmTime.setOnClickListener(this)

        // The sync request sent after a successful save goes through this connected camera.
        camera?.connect()
    }

    override fun onResume() {
        super.onResume()
        // Skips the reload once a non-zero frequency has been shown, so returning from a picker
        // does not overwrite the new value.
        if (alarmFrequency == 0) {
            loadAlertInfo()
        }
    }

    fun setAlertSwitchInfo(info: AlertSwitchInfo?) {
        alertSwitchInfo = info
    }

    // With smart service it shows and stores the given seconds in eventVideoDuration. Without it,
    // it always shows 6 and leaves alertSwitchInfo untouched. For example, (30, true) shows "30
    // <seconds>" and posts.
    fun setAlarmDuration(duration: Int, save: Boolean) {
        if (UserManager.getInstance().getUserInfo().hasSmartService()) {
            TvDuration.text = "$duration ${getString(R.string.system_time_second)}"
            alertSwitchInfo?.eventVideoDuration = duration
            alarmDuration = duration
        } else {
            TvDuration.text = "${6} ${getString(R.string.system_time_second)}"
            alarmDuration = 6
        }
        if (save) {
            submitAlertInfo()
        }
    }

    // With smart service the frequency is in seconds and is shown in whole minutes: 180 shows "3",
    // 90 shows "1". Without it, 0, 1 and 2 map to low, middle and high and go into pushInterval;
    // any other value leaves the label unchanged.
    fun setAlarmFrequency(frequency: Int, save: Boolean) {
        if (UserManager.getInstance().getUserInfo().hasSmartService()) {
            TvFreqency.text = "${frequency / 60} ${getString(R.string.system_time_minute)}"
            alertSwitchInfo?.eventTriggerInterval = frequency
            alarmFrequency = frequency
        } else {
            when (frequency) {
                0 -> TvFreqency.text = "${getString(R.string.low)}"
                1 -> TvFreqency.text = "${getString(R.string.middle)}"
                2 -> TvFreqency.text = "${getString(R.string.high)}"

            }
            alertSwitchInfo?.pushInterval = frequency
            alarmFrequency = frequency
        }
        if (save) {
            submitAlertInfo()
        }
    }

    override fun onClick(view: View) {
        if (alertSwitchInfo == null) {
            loadAlertInfo()
            return
        }
        when (view.id) {
            com.dorvania.yicamera.yilife.R.id.llAlarmFrequency -> {
                val intent = Intent(this, CameraAlarmFrequencyActivity::class.java)
                intent.putExtra("AlarmFrequencyID", alarmFrequency)
                // Request codes 2014 and 2027 are matched in onActivityResult.
                startActivityForResult(intent, 2014)
            }
            com.dorvania.yicamera.yilife.R.id.llAlarmTime -> {
                val intent = Intent(this, CameraAlarmTimeActivity::class.java)
                intent.putExtra("AlarmDurationID", alarmDuration)
                startActivityForResult(intent, 2027)
            }
        }
    }


    // Posts the whole alertSwitchInfo and needs deviceInfo to be non-null. The loading indicator
    // is dismissed on both outcomes.
    private fun submitAlertInfo() {
        showLoading()
        AntsLog.d(tag, " setAlertInfo ->AlertSwitchInfo: $alertSwitchInfo")
        HttpClientFactory.getClient(deviceInfo!!.isUsingThirdPartyServer).setAlertSwitch(deviceInfo!!.did, UserManager.getInstance().getUserInfo().userId, alertSwitchInfo, !deviceInfo!!.isUsingThirdPartyServer, object : Callback2<Void>() {
            override fun onFailure(code: Int, errorInfo: Bundle?) {
                dismissLoading()
                helper.showToast(R.string.set_failed)
            }

            override fun onSuccess(code: Int, result: Void?) {
                dismissLoading()
                // Asks the camera to pull the saved settings from the server; this is skipped when
                // there is no camera, and the reply is ignored.
                camera?.commandHelper?.triggerDeviceSyncInfoFromServer(0, DeviceSyncResultListener())
            }
        })
    }

    fun getCamera(): AntsCamera? {
        return camera
    }
    fun loadAlertInfo() {
        showLoading()
        // Fetches by uid. The values are applied with save=false so loading does not post them
        // back.
        HttpClientFactory.getClient(deviceInfo!!.isUsingThirdPartyServer).getAlertSwitch(uid, UserManager.getInstance().getUserInfo().userId, object : Callback2<AlertSwitchInfo>() {
            override fun onFailure(code: Int, bundle: Bundle?) {
                helper.showToast(R.string.networlk_failed_getInfo)
                dismissLoading()
            }

            override fun onSuccess(code: Int, info: AlertSwitchInfo?) {
                dismissLoading()
                // A null body leaves the screen unchanged, and alertSwitchInfo stays null.
                if (info == null) return
                if (UserManager.getInstance().getUserInfo().hasSmartService()) {
                    setAlarmDuration(info.eventVideoDuration, false)
                    setAlarmFrequency(info.eventTriggerInterval, false)
                } else {
                    // The 0 is ignored, because setAlarmDuration forces 6 seconds without smart
                    // service.
                    setAlarmDuration(0, false)
                    setAlarmFrequency(info.pushInterval, false)
                }
                // The object is stored last, so the alertSwitchInfo writes in the setters above
                // target the previous object, which is null on the first load.
                setAlertSwitchInfo(info)
            }
        })
    }

    // Only RESULT_OK and a changed value trigger a save. The defaults 180 and 6 apply when the
    // extra is missing, and data is assumed present.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2014 -> if (resultCode == Activity.RESULT_OK) {
                val frequency = data!!.getIntExtra("AlarmFrequencyID", 180)
                if (frequency != alarmFrequency) {
                    setAlarmFrequency(frequency, true)
                }
            }
            2027 -> if (resultCode == Activity.RESULT_OK) {
                val duration = data!!.getIntExtra("AlarmDurationID", 6)
                if (duration != alarmDuration) {
                    setAlarmDuration(duration, true)
                }
            }
        }
    }
}
