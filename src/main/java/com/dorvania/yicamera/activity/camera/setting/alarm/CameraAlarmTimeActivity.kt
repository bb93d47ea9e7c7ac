/*
 * Shows an alarm duration picker and returns the chosen value to the caller. onCreate reads the
 * current value from the AlarmDurationID extra, with 6 as the default. It then hosts either
 * AlarmDurationFragment or CameraAlarmSensitivityFragment, depending on whether the user has smart
 * service. Both fragments get the same arguments and a listener that overwrites alarmDuration.
 * Back press and the navigation icon both end in onNavigationIconClick, which sets a result only
 * when the value changed.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.fragment.AlarmDurationFragment
import com.dorvania.yicamera.fragment.CameraAlarmSensitivityFragment
import com.syvolin.base.ui.SimpleBarRootActivity

class CameraAlarmTimeActivity : SimpleBarRootActivity(){

    private var timeFragment: CameraAlarmSensitivityFragment? = null
    private var sensitivityFragment: AlarmDurationFragment? = null
    /**
     * Starts at 0, but onCreate sets it from the intent before any fragment can report a
     * selection.
     */
    private var alarmDuration: Int = 0
    private var useSensitivityFragment = true

    private fun loadFragmentFlag() {
        // Must run before the fragment choice in onCreate; true selects AlarmDurationFragment.
        useSensitivityFragment = UserManager.getInstance().userInfo.hasSmartService()
    }

    override fun onBackPressed() {
        onNavigationIconClick(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_alarm_sensitivity)
        setTitle(R.string.alert_duration)

        loadFragmentFlag()

        val bundle = Bundle()
        alarmDuration = intent.getIntExtra("AlarmDurationID", 6)
        bundle.putInt("AlarmDurationID", alarmDuration)

        val transaction = supportFragmentManager.beginTransaction()

        if(useSensitivityFragment) {
            sensitivityFragment = AlarmDurationFragment()
            bundle.putInt("ALARM_START_TIME", 6)
            bundle.putInt("ALARM_END_TIME", 12)
            // Passes a string resource id, not a device uid, under the uid key.
            bundle.putInt("uid", R.string.system_time_second)
            sensitivityFragment!!.arguments = bundle
            sensitivityFragment!!.setListener(object : AlarmDurationListener {
                override fun onDurationSelected(duration: Int) {
                    alarmDuration = duration
                }
            })

            transaction.replace(R.id.content, sensitivityFragment!!)
            transaction.commit()
        } else {
            timeFragment = CameraAlarmSensitivityFragment()
            bundle.putInt("ALARM_START_TIME", 6)
            bundle.putInt("ALARM_END_TIME", 12)
            bundle.putInt("uid", R.string.system_time_second)
            timeFragment!!.arguments = bundle
            timeFragment!!.setAlarmTimeListener(object : AlarmDurationListener {
                override fun onDurationSelected(duration: Int) {
                    alarmDuration = duration
                }
            })

            transaction.replace(R.id.content, timeFragment!!)
            transaction.commit()
        }
    }

    override fun onNavigationIconClick(focusView: View?) {
        // Compares against the launch value, so returning to the original choice counts as
        // unchanged. Launched with 6, picking 9 and then 6 finishes with no result set, while
        // picking 9 returns RESULT_OK carrying 9.
        if (intent.getIntExtra("AlarmDurationID", 6) == alarmDuration) {
            finish()
        } else {
            val data = Intent()
            data.putExtra("AlarmDurationID", alarmDuration)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    interface AlarmDurationListener {
        fun onDurationSelected(duration: Int)
    }
}
