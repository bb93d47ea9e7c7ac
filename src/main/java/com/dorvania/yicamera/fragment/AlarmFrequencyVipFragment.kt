/*
 * Shows an alarm frequency slider for one camera that maps whole values between a minimum and
 * maximum onto the seek bar's 0–100 progress. onCreateView reads the current value (divided by
 * 60), the unit string and the range from the arguments; onViewCreated labels both ends, computes
 * the step width and positions the bar. Releasing the bar snaps it to the nearest step, refreshes
 * the value label and hint, and reports the value multiplied by 60 to the listener. Unlike the
 * three-step fragment, nothing is reported until the user releases the bar.
 */
package com.dorvania.yicamera.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmFrequencyActivity
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.BaseUiFragment

class AlarmFrequencyVipFragment : BaseUiFragment(), SeekBar.OnSeekBarChangeListener {

    private lateinit var frequencySeekBar: SeekBar
    private lateinit var tvLow: TextView
    private lateinit var tvHigh: TextView
    private lateinit var frequencyAlertExplain: TextView
    private lateinit var unit: String
    private var listener: CameraAlarmFrequencyActivity.FrequencyListener? = null
    private var cloudSubscribed = false
    private var selectedValue = 0
    private var minValue = 0
    private var maxValue = 0
    /**
     * Progress units per value step, computed in onViewCreated from the range.
     */
    private var scale = 1f
    private var unitResourceId = R.string.system_time_minute


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        arguments!!.let {
            // The default of 180 gives 3; the listener later receives selectedValue * 60, back in
            // the argument's units.
            selectedValue = it.getInt("AlarmFrequencyID", 180) / 60
            unitResourceId = it.getInt("extra", R.string.system_time_minute)
            minValue = it.getInt("ALARM_START_TIME")
            maxValue = it.getInt("ALARM_END_TIME")
            unit = getString(unitResourceId)
            val uid = it.getString("uid")
            val info = DeviceManager.getInstance().getDeviceByUid(uid)
            cloudSubscribed = info?.isW102() == true || info?.isW10() == true
        }
        val view = inflater.inflate(R.layout.fragment_camera_alarm_frequency_vip, container, false)
        return view;
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        frequencySeekBar = findView(R.id.frequencySeekBar)
        frequencySeekBar.setOnSeekBarChangeListener(this)
        frequencyAlertExplain = findView(R.id.frequencyAlertExplain)

        tvLow = findView(R.id.tvLow)
        tvHigh = findView(R.id.tvHigh)
        tvLow.text = "$minValue$unit"
        tvHigh.text = "$maxValue$unit"

        // Assumes maxValue > minValue. Example: a range of 1..5 gives scale 25, so a selected
        // value of 3 starts at progress 50.
        scale = 100f / (maxValue - minValue)
        frequencySeekBar.progress = (scale * (selectedValue - minValue)).toInt()

        updateVipValueView()
    }

    private fun updateVipValueView() {
        requireView().findViewById<TextView>(R.id.tvvipValue).text = "$selectedValue$unit"


        // Non-subscribed devices leave the hint's visibility as the layout sets it. Only the exact
        // ends get the Low and High hints; every value in between gets Middle.
        if (cloudSubscribed) {
            frequencyAlertExplain.visibility = View.VISIBLE
            if (selectedValue == minValue) {
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_Low)
            } else if (selectedValue == maxValue) {
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_High)
            } else {
                frequencyAlertExplain.setText(R.string.cameraSetting_alert_hint_Middle)
            }

        }

    }


    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val intValue = seekBar.progress
        // Snap the progress to the nearest step of width "scale"
        for (i in 0..maxValue - minValue) {
            // Example with scale 25: progress 60 falls in [37.5, 62.5) for i = 2, so the value
            // becomes minValue + 2 and the bar moves to 50.
            if (intValue.toFloat() >= i * scale - scale / 2 && intValue.toFloat() < i * scale + scale / 2) {
                selectedValue = minValue + i
                seekBar.progress = (i * scale).toInt()
                updateVipValueView()
                break
            }
        }
        // Runs even when no window matched, in which case the unchanged value is reported.
        listener?.onFrequencyChanged(selectedValue * 60)
    }

    fun setFrequencyListener(listener: CameraAlarmFrequencyActivity.FrequencyListener) {
        this.listener = listener
    }
}
