/*
 * Lets the user pick one of three alert sensitivity levels with a seek bar and returns the choice.
 * onCreate reads AlarmSensitivityID and positions the bar, and updateSensitivity snaps the bar and
 * updates the label each time a touch ends. Back and the navigation icon return the level only
 * when it differs from the incoming extra.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

public class CameraAlarmSensitivityActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {
    private int selectedSensitivity;
    private TextView senseExplainText;
    private SeekBar senseSeekBar;
    private String[] senseNames;

    /**
     * Snaps progress to 0, 50 or 100 and maps it inversely to levels 2, 1 and 0, which also index
     * senseNames. Example: releasing at 60 gives 50 and level 1, and releasing at 80 gives 100 and
     * level 0.
     */
    private void updateSensitivity(SeekBar seekBar, int progress) {
        if (progress <= 25) {
            seekBar.setProgress(0);
            selectedSensitivity = 2;
        } else if (progress > 25 && progress < 75) {
            seekBar.setProgress(50);
            selectedSensitivity = 1;
        } else if (progress >= 75) {
            seekBar.setProgress(100);
            selectedSensitivity = 0;
        }
        senseExplainText.setText(senseNames[selectedSensitivity]);
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_camera_alarm_sensitivity_vip);
        setTitle(R.string.cameraSetting_alert_sensitivityLevel);
        senseExplainText = findView(com.dorvania.yicamera.yilife.R.id.senseExplainText);
        senseSeekBar = findView(com.dorvania.yicamera.yilife.R.id.senseSeekBar);
        senseSeekBar.setOnSeekBarChangeListener(this);
        senseNames = getResources().getStringArray(R.array.sense_name);

        selectedSensitivity = getIntent().getIntExtra("AlarmSensitivityID", -1);
        AntsLog.d("CameraAlarmSensitivityActivity", "selectSensitivity:" + selectedSensitivity);
        // A missing or out-of-range value falls back to level 0, which puts the bar at 100.
        if (selectedSensitivity <= -1 || selectedSensitivity >= 3) {
            selectedSensitivity = 0;
        }
        if (selectedSensitivity == 0) {
            updateSensitivity(senseSeekBar, 100);
        } else if (selectedSensitivity == 1) {
            updateSensitivity(senseSeekBar, 50);
        } else if (selectedSensitivity == 2) {
            updateSensitivity(senseSeekBar, 0);
        }

    }

    @Override
    public void onNavigationIconClick(View v) {
        // The comparison uses the raw extra, so when it was missing (-1) the fallback level 0
        // differs and RESULT_OK with 0 is sent even if nothing was changed.
        if (getIntent().getIntExtra("AlarmSensitivityID", -1) == selectedSensitivity) {
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra("AlarmSensitivityID", selectedSensitivity);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Changes during a drag are ignored; snapping happens only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateSensitivity(seekBar, seekBar.getProgress());
    }
}
