/*
 * Shows an alarm sensitivity seek bar that snaps to three positions and labels each one with a
 * name from the sense_name array. It also shows an alarm time range with unit labels from the
 * arguments and a button that starts the smart-service purchase. The seek bar is disabled in
 * onViewCreated, so snapping runs only from a drag that ends on an enabled bar. The stored level
 * is clamped to 0..2 and is rewritten by each snap.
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
import com.dorvania.yicamera.activity.smartservice.ServiceManager
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.log.AntsLog

class CameraAlarmSensitivityFragment : BaseUiFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private var resourceId: Int = R.string.system_time_minute
    private var startTime: Int = 0
    private var progress: Int = 0
    private var endTime: Int = 0
    private lateinit var tvLow: TextView
    private lateinit var tvHigh: TextView
    private lateinit var unit: String
    private var scale = 1.0f
    private lateinit var senseNames: Array<String>
    /**
     * Index into senseNames: 0 for the high end of the bar, 1 for the middle, 2 for the low end.
     */
    private var level: Int = 0

    private fun updateSenseLevel(senseBar: SeekBar, progress: Int) {
        // The three ranges cover every int, so exactly one branch runs. For example, progress 25
        // snaps to 0 (level 2), 30 snaps to 50 (level 1) and 80 snaps to 100 (level 0).
        when {
            progress <= THRESHOLD_LOW -> {
                senseBar.progress = PROGRESS_LOW
                level = 2
            }
            progress in (THRESHOLD_LOW + 1)..(THRESHOLD_HIGH - 1) -> {
                senseBar.progress = THRESHOLD_MID
                level = 1
            }
            progress >= THRESHOLD_HIGH -> {
                senseBar.progress = PROGRESS_HIGH
                level = 0
            }
        }
        val text: TextView = requireView().findViewById<TextView>(R.id.senseExplainText)
        // senseNames must hold at least three entries, since level can reach 2.
        text.text = senseNames[level]
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_alarm_sensitivity, container, false)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val p = seekBar.progress
        updateSenseLevel(seekBar, p)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SeekBar>(R.id.senseSeekBar).setOnSeekBarChangeListener(this)
        // Disabled, so the user cannot drag it and onStopTrackingTouch does not fire here.
        requireView().findViewById<SeekBar>(R.id.senseSeekBar).isEnabled = false
        requireView().findViewById<TextView>(R.id.tvSmartServiceBuy).setOnClickListener(this)
        startTime = requireArguments().getInt("ALARM_START_TIME")
        endTime = requireArguments().getInt("ALARM_END_TIME")
        resourceId = requireArguments().getInt("uid", resourceId)
        unit = getString(resourceId)
        tvLow = findView(R.id.tvLow) as TextView
        tvHigh = findView(R.id.tvHigh) as TextView
        // These labels put a space between the number and the unit.
        tvLow.text = "$startTime $unit"
        tvHigh.text = "$endTime $unit"
        // Progress per unit over the time range, e.g. 0 to 10 gives 10 per unit.
        scale = 100f / (endTime - startTime)
        requireView().findViewById<SeekBar>(R.id.senseSeekBar).progress = ((progress - startTime) * scale).toInt()
        senseNames = resources.getStringArray(R.array.sense_name)

        // A missing argument yields -1, and any value outside 0..2 is reset to 0 below.
        level = requireArguments().getInt("AlarmSensitivityID", -1)
        AntsLog.d(TAG, "selectSensitivity:$level")
        if (!(level > -1 && level < 3)) {
            level = 0
        }
    }

    fun setAlarmTimeListener(listener: CameraAlarmTimeActivity.AlarmDurationListener) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The only click handled is the buy button, which opens the purchase flow from
            // ServiceManager.
            com.dorvania.yicamera.yilife.R.id.tvSmartServiceBuy -> ServiceManager.getInstance().buyService(requireContext())
        }
    }

    companion object {

        private const val TAG = "CameraAlarmSensitivityActivity"

        private const val PROGRESS_LOW = 0

        /**
         * Progress at or below this snaps to PROGRESS_LOW; values above it and below
         * THRESHOLD_HIGH snap to THRESHOLD_MID.
         */
        private const val THRESHOLD_LOW = 25

        private const val THRESHOLD_MID = 50

        private const val THRESHOLD_HIGH = 75

        private const val PROGRESS_HIGH = 100
    }
}
