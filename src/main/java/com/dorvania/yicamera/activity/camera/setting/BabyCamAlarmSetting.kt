/*
 * Extends the camera alarm-notification screen with baby-camera rows: a temperature/humidity alarm
 * switch, high and low temperature and humidity thresholds, and a baby-crying switch. onResume
 * reads the unit preference and loads the config from BabyInfoManager. It keeps the server copy,
 * edits a clone converted to the display unit, and snapshots that clone. Row clicks open a
 * PickerDialog whose choice is written into the clone and redrawn. When the activity pauses, a
 * changed clone is converted back to Celsius, uploaded, and the camera is told to sync. The crying
 * switch instead sends a command straight to the camera.
 */
package com.dorvania.yicamera.activity.camera.setting

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.mybaby.BabyCamConfig
import com.syvolin.babycam.view.PickerDialog
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.view.LabelLayout
import com.syvolin.base.view.zjSwitch
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlin.math.abs
import kotlin.math.roundToInt

class BabyCamAlarmSetting : CameraAlarmNotifyActivity() {
    private lateinit var settingsViewStub: ViewStub
    private lateinit var tempHumidSwitchLayout: LabelLayout
    private lateinit var tempHumidSwitch: zjSwitch
    private lateinit var babyDeviceCryLayout: LabelLayout
    private lateinit var babyDeviceCrySwitch: zjSwitch
    private lateinit var tempHighLayout: LabelLayout
    private lateinit var tempLowLayout: LabelLayout
    private lateinit var humidHighLayout: LabelLayout
    private lateinit var humidLowLayout: LabelLayout
    private lateinit var babyInfoManager: BabyInfoManager
    /**
     * Server values in Celsius; saveConfig copies the temperature limits back from here.
     */
    private var originalConfig: BabyCamConfig? = null
    /**
     * Clone edited by the pickers and switches, holding display-unit values while the screen is
     * shown.
     */
    private var config: BabyCamConfig? = null
    /**
     * Snapshot of config taken after unit conversion, so onPause compares values in the same unit.
     */
    private var loadedConfig: BabyCamConfig? = null
    /**
     * True only when the per-device preference "<uid>_TEMP_UNIT" is 0; the default of 1 means
     * Celsius.
     */
    private var fahrenheit = false
    /**
     * Filled by applyDeviceInfo and by the crying switch, then pushed onto the switch in onResume.
     */
    private var babyCryingEnabled = false
    private var selectedType = -1 // 0 max_temp 1 min_temp 2 max_hum 3 min_hum
    /**
     * Both unit defaults are replaced from string resources in onCreate.
     */
    private var celsiusUnit = "℃"
    private var fahrenheitUnit = "F"

    /**
     * Subscriptions bound to this scope are disposed at ON_DESTROY, so load and save results are
     * not delivered to a destroyed activity.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider
            .from(this, Lifecycle.Event.ON_DESTROY)
    }

    /**
     * Rounds to the nearest degree, so 100F gives (68 * 5) / 9 = 340 / 9 = 37.8, which is 38.
     */
    private fun fahrenheitToCelsius(temperature: Int): Int {
        return (((temperature - 32) * 5) / 9.0).roundToInt()
    }

    /**
     * Only picks the suffix; the number must already be in the display unit.
     */
    private fun formatTemperature(temperature: Int): String {
        return if (this.fahrenheit) {
            temperature.toString() + getString(R.string.baby_camerasetting_temperatureunit_adjust_value1)
        } else temperature.toString() + getString(R.string.baby_camerasetting_temperatureunit_adjust_value2)
    }

    /**
     * Integer division truncates: 37C gives 333 / 5 = 66, plus 32 is 98F, and saving 98F rounds
     * back to 37C.
     */
    private fun celsiusToFahrenheit(temperature: Int): Int {
        return if (this.fahrenheit) {
            ((temperature * 9) / 5) + 32
        } else temperature
    }

    /**
     * The list runs from max(min, 0) to max(max, 0), one entry per integer. Temperatures carry the
     * current unit suffix and humidity carries "%". The chosen index is added back onto the list start to
     * store the result.
     */
    fun showValuePicker(min: Int, max: Int, current: Int, showUnit: Boolean) {
        var start = min
        var max = max
        // Negative bounds become 0 and a start above max is pulled down to max, so min -5 and max
        // 40 list 0 through 40.
        if (start < 0) {
            start = 0
        }
        if (max < 0) {
            max = 0
        }
        if (start > max) {
            start = max
        }
        val parts = ArrayList<String>()
        val unit = if (showUnit) {
            if (this.fahrenheit) fahrenheitUnit else celsiusUnit
        } else ""
        var i = start
        // Temperature types list "<n><unit>", humidity types list "<n>%"; any other selectedType
        // leaves the list empty.
        if (selectedType == 0 || selectedType == 1) {
            if (i <= max) {
                while (true) {
                    parts.add("$i$unit")
                    i++
                    if (i > max) {
                        break
                    }
                }
            }
        } else if ((selectedType == 2 || selectedType == 3) && i <= max) {
            while (true) {
                parts.add("$i%")
                i++
                if (i > max) {
                    break
                }
            }
        }
        // The picker offsets use the clamped start, matching the first listed value
        PickerDialog(this, parts, current - start, object : PickerDialog.OnSelectedCallBack {
            override fun onSelected(value: Int) {
                if (selectedType == 0) {
                    // For example, a start of 20 and a chosen index of 5 store 25.
                    config!!.moreTemperatureThreshold = start + value
                } else if (selectedType == 1) {
                    config!!.lessTemperatureThreshold = start + value
                } else if (selectedType == 2) {
                    config!!.moreHumidityThreshold = start + value
                } else if (selectedType == 3) {
                    config!!.lessHumidityThreshold = start + value
                }
                // Only redraws and re-enables the rows; the change is uploaded later, from
                // onPause.
                updateViews(config, true)
            }
        }, 250).showDialog()
    }

    /**
     * Needs config and originalConfig loaded. In Fahrenheit mode the thresholds are rounded back
     * to Celsius, and the limits are copied from originalConfig rather than round-tripped. This
     * mutates config in place, so it holds Celsius until onResume reloads it.
     */
    fun saveConfig() {
        if (fahrenheit) {
            config!!.moreTemperatureThreshold = fahrenheitToCelsius(config!!.moreTemperatureThreshold)
            config!!.lessTemperatureThreshold = fahrenheitToCelsius(config!!.lessTemperatureThreshold)
            config!!.temperatureThresholdMin = originalConfig!!.temperatureThresholdMin
            config!!.temperatureThresholdMax = originalConfig!!.temperatureThresholdMax
        }
        val deviceUID = deviceInfo.uid
        val userName = UserManager.getInstance().userInfo.userAccount
        val accessToken = UserManager.getInstance().userInfo.token
        val refreshToken = UserManager.getInstance().userInfo.tokenSecret
        // The bean carries the device uid and the account's name and tokens; the Boolean result
        // arrives on the main thread.
        babyInfoManager.updateBabyCamConfig(config!!.toBean(deviceUID, userName, accessToken, refreshToken))
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this.scopeProvider)).subscribe(Consumer{
                responseOK ->
                if (responseOK!!) {
                    // Runs only after the server accepts the update; both callbacks ignore the
                    // outcome.
                    camera.commandHelper.triggerDeviceSyncInfoFromServer(2, object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp> {
                        override fun onError(errorCode: Int) {
                        }

                        override fun onResult(result: AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp?) {

                        }

                    })
                }
            })
    }

    /**
     * The enabled flags are applied even for a null config; onResume passes null and false to lock
     * the rows while loading.
     */
    fun updateViews(config: BabyCamConfig?, enabled: Boolean) {
        humidLowLayout.setEnabled(enabled)
        humidHighLayout.setEnabled(enabled)
        tempHighLayout.setEnabled(enabled)
        tempLowLayout.setEnabled(enabled)
        if (config == null) {
            return
        }

        humidHighLayout.getDescriptionView().text =
            config.moreHumidityThreshold.toString() + "%"
        humidLowLayout.getDescriptionView().text =
            config.lessHumidityThreshold.toString() + "%"
        tempHighLayout.getDescriptionView().text =
            formatTemperature(config.moreTemperatureThreshold)
        tempLowLayout.getDescriptionView().text =
            formatTemperature(config.lessTemperatureThreshold)
        // Only a state of exactly 1 shows the switch as on.
        tempHumidSwitch.setChecked(config.temperatureHumidityState == 1)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == tempHumidSwitchLayout && config != null) {
            // Flips the state: 1 becomes 0 and 0 becomes 1.
            config!!.temperatureHumidityState = abs(config!!.temperatureHumidityState - 1)
            // Threshold rows stay enabled only while the alarm is on.
            updateViews(config, config!!.temperatureHumidityState == 1)
        } else if (v == tempHighLayout) {
            selectedType = 0
            // The high picker runs from the current low threshold up to the upper limit, so high
            // cannot be set below low.
            showValuePicker(
                config!!.lessTemperatureThreshold,
                config!!.temperatureThresholdMax,
                config!!.moreTemperatureThreshold,
                true
            )
        } else if (v == tempLowLayout) {
            selectedType = 1
            // The low picker runs from the lower limit up to the current high threshold.
            showValuePicker(
                config!!.temperatureThresholdMin,
                config!!.moreTemperatureThreshold,
                config!!.lessTemperatureThreshold,
                true
            )
        } else if (v == humidHighLayout) {
            selectedType = 2
            showValuePicker(
                config!!.lessHumidityThreshold,
                config!!.humidityThresholdMax,
                config!!.moreHumidityThreshold,
                false
            )
        } else if (v == humidLowLayout) {
            selectedType = 3
            showValuePicker(
                config!!.humidityThresholdMin,
                config!!.moreHumidityThreshold,
                config!!.lessHumidityThreshold,
                false
            )
        } else if (v == babyDeviceCryLayout) {
            // A row tap goes through the same handler as flipping the switch, with the inverted
            // state.
            onSwitchChanged(babyDeviceCrySwitch, !babyDeviceCrySwitch.isChecked())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        celsiusUnit = resources.getString(R.string.baby_camerasetting_temperatureunit_adjust_value2)
        fahrenheitUnit = resources.getString(R.string.baby_camerasetting_temperatureunit_adjust_value1)
        val userName = UserManager.getInstance().userInfo.userAccount
        // Each user account gets its own BabyInfoManager.
        babyInfoManager = BabyInfoManager.instance(userName)
        settingsViewStub = findViewById(R.id.extendSettings)
        settingsViewStub.layoutResource = R.layout.activity_baby_cam_settings
        // The extra rows exist only after this inflate, so every findView below depends on it.
        settingsViewStub.inflate()
        tempHumidSwitchLayout = findView(R.id.lltemphumid)
        tempHumidSwitch = tempHumidSwitchLayout.indicatorView as zjSwitch
        babyDeviceCryLayout = findView(R.id.llBabyDeviceCry)
        babyDeviceCrySwitch = babyDeviceCryLayout.indicatorView as zjSwitch
        tempHighLayout = findView(R.id.tempHighThrehold)
        tempLowLayout = findView(R.id.tempLowThrehold)
        humidHighLayout = findView(R.id.humidHighThrehold)
        humidLowLayout = findView(R.id.humidLowThrehold)
        tempHumidSwitchLayout.setOnClickListener(this)
        tempHumidSwitch.setOnSwitchChangedListener(this)
        babyDeviceCryLayout.setOnClickListener(this)
        babyDeviceCrySwitch.setOnSwitchChangedListener(this)
        tempHighLayout.setOnClickListener(this)
        tempLowLayout.setOnClickListener(this)
        humidLowLayout.setOnClickListener(this)
        humidHighLayout.setOnClickListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Saves only when the edited clone differs from the snapshot taken at load time.
        if (config != null && !config!!.equals(loadedConfig!!)) {
            saveConfig()
        }
    }

    override fun onResume() {
        super.onResume()
        fahrenheit = PreferenceManager.getInstance().getInt(
            "${deviceInfo.uid}_TEMP_UNIT",
            1
        ) == 0
        // Locks the rows until the config arrives.
        updateViews(null, false)

        babyInfoManager.getBabycamConfig(deviceInfo.uid).observeOn(AndroidSchedulers.mainThread()).`as`(
            AutoDispose.autoDisposable(this.scopeProvider)
        ).subscribe(Consumer{
            val config_ = it!!
            // Every load replaces originalConfig, config and loadedConfig together.
            originalConfig = config_
            // Edits go to a clone, so originalConfig keeps the server's Celsius values for the
            // limits restored in saveConfig.
            config = originalConfig!!.copy()
            // Limits are converted too, so the pickers list Fahrenheit ranges.
            if (fahrenheit) {
                config!!.lessTemperatureThreshold =
                    celsiusToFahrenheit(config!!.lessTemperatureThreshold)
                config!!.moreTemperatureThreshold =
                    celsiusToFahrenheit(config!!.moreTemperatureThreshold)
                config!!.temperatureThresholdMin =
                    celsiusToFahrenheit(config!!.temperatureThresholdMin)
                config!!.temperatureThresholdMax =
                    celsiusToFahrenheit(config!!.temperatureThresholdMax)
            }
            // The snapshot is taken after conversion, so an untouched screen compares equal in
            // onPause.
            loadedConfig = config!!.copy()
            updateViews(config!!,true)
        })

        // Applies the last known crying state at once, without waiting for the config load.
        babyDeviceCrySwitch.setChecked(babyCryingEnabled)
    }

    override fun onSwitchChanged(view: zjSwitch?, isChecked: Boolean) {
        super.onSwitchChanged(view, isChecked)
        if (view == tempHumidSwitch && config != null) {
            config!!.temperatureHumidityState = if (isChecked) 1 else 0
            updateViews(config, isChecked)
        } else if (view == babyDeviceCrySwitch) {
            // The loading indicator is dismissed by either callback.
            showLoading()
            babyCryingEnabled = isChecked
            // Sends mode 2 to enable and 1 to disable, matching applyDeviceInfo, which treats 2 as
            // enabled.
            camera.commandHelper.setBabyCryingMode(
                if (isChecked) 2 else 1,
                object : CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> {
                    override fun onError(errorCode: Int) {
                        AntsLog.d("BabyCamAlarmSetting", "setBabyCryingMode onError=$errorCode")
                        dismissLoading()
                    }

                    override fun onResult(result: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp?) {
                        AntsLog.d("BabyCamAlarmSetting", "setBabyCryingMode onResult")
                        dismissLoading()
                    }
                })

            // When the inherited alertInfo.pushFlagAudio is "0", the new switch state is also
            // stored through saveSwitchState.
            if ("0" == alertInfo.pushFlagAudio) {
                pendingSwitchType = initialMode
                saveSwitchState(isChecked)
            }

            // Reports the switch's checked state under "BabySettingResult".
            StatisticHelper.reportOnOffEvent(this, "BabySettingResult", babyDeviceCrySwitch.isChecked())
        }
    }
    override fun applyDeviceInfo(resp: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp?) {
        super.applyDeviceInfo(resp)

        // Only mode 2 counts as enabled; any other mode clears the flag.
        if (resp!!.baby_crying_mode == 2) {
            babyCryingEnabled = true
        } else {
            babyCryingEnabled = false
        }
    }
}
