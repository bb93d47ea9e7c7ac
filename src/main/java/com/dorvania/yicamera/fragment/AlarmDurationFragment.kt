/*
 * Lets the user pick a whole-number duration between a start and an end value, shown on a seek bar
 * whose progress runs 0 to 100, and reports the pick to a listener. onViewCreated reads the
 * bounds, the initial value and the unit string from the arguments. It then sets scale to the
 * progress width of one step and places the thumb. When a drag ends, onStopTrackingTouch maps the
 * progress back to a step, snaps the thumb, refreshes the value text and calls the listener. The
 * listener must be set through setListener before a drag ends, or nothing is reported.
 */
package com.dorvania.yicamera.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmTimeActivity
import com.syvolin.base.ui.BaseUiFragment

class AlarmDurationFragment : BaseUiFragment(), SeekBar.OnSeekBarChangeListener {
    /**
     * String resource for the unit suffix; it is replaced by the "uid" argument in onViewCreated.
     */
    private var resourceId: Int = R.string.system_time_minute
    private var endValue: Int = 0
    private var startValue: Int = 0
    private lateinit var tvLow: TextView
    private lateinit var tvHigh: TextView
    private lateinit var unit: String
    private var scale = 1.0f
    /**
     * Currently selected value in real units (not progress), reported to the listener.
     */
    private var durationId = 0
    private var listener: CameraAlarmTimeActivity.AlarmDurationListener? = null

    private fun updateValueText() {
        val text = requireView().findViewById<TextView>(R.id.tvValue)
        // Number and unit are joined with no space, e.g. "3" followed by the unit text.
        text.text = "${durationId}$unit"
    }

    fun setListener(listener: CameraAlarmTimeActivity.AlarmDurationListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_alarm_sensitivity_vip, container, false)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val p = seekBar.progress
        // Snap the progress to the nearest whole step
        for (i in 0..(endValue - startValue)) {
            if ((p >= i * scale - scale / 2) && (p < i * scale + scale / 2)) {
                durationId = startValue + i
                seekBar.progress = (i * scale).toInt()
                updateValueText()
                break
            }
        }
        listener?.onDurationSelected(durationId)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SeekBar>(R.id.senseSeekBar).setOnSeekBarChangeListener(this)
        // Falls back to 6 when the caller passed no initial duration.
        durationId = requireArguments().getInt("AlarmDurationID", 6)
        resourceId = requireArguments().getInt("uid", R.string.system_time_minute)
        startValue = requireArguments().getInt("ALARM_START_TIME")
        endValue = requireArguments().getInt("ALARM_END_TIME")
        unit = getString(resourceId)
        tvLow = findView(R.id.tvLow) as TextView
        tvHigh = findView(R.id.tvHigh) as TextView
        tvLow.text = "$startValue$unit"
        tvHigh.text = "$endValue$unit"
        scale = 100f / (endValue - startValue)
        // Initial thumb position, e.g. durationId 3 with start 1 and scale 25 gives progress 50.
        requireView().findViewById<SeekBar>(R.id.senseSeekBar).progress = (scale * (durationId - startValue)).toInt()
        updateValueText()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
