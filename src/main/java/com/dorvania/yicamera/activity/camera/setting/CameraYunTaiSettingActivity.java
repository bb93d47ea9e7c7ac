/*
 * Lets the user pick a duration on a seek bar and returns it to the caller only if it changed. The
 * intent's position extra picks the title, and its result extra is the starting value, shown on a
 * 0 to 100 bar scaled from 45. Releasing the bar converts the position back into currentType, and
 * leaving by back or the navigation icon compares it with preDuration.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

public class CameraYunTaiSettingActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {
    private SeekBar frequencySeekBar;
    private int position;

    private int preDuration;

    private int currentType = 0;

    @Override
    public void onBackPressed() {
        AntsLog.e("===", "=onBackPressed==");
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting_yuntai);
        position = getIntent().getIntExtra("position", 0);
        setTitle(position == 0 ? getString(R.string.cameraSetting_gimbal_restore) : getString(R.string.white_light_duration));
        frequencySeekBar = findView(R.id.frequencySeekBar);
        int result = getIntent().getIntExtra("result", 0);

        // preDuration keeps the incoming value for the change check when the screen closes.
        preDuration = currentType = result;
        AntsLog.e("===", "=CameraYunTaiSettingActivity onCreate=result=" + result);
        frequencySeekBar.setMax(100);
        // Scales a 0 to 45 value onto the bar. For example, 30 gives 3000 / 45 = 66.
        frequencySeekBar.setProgress(result * 100 / 45);
        frequencySeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onNavigationIconClick(View v) {
        AntsLog.e("===", "=preDuration==" + preDuration);
        AntsLog.e("===", "=currentType==" + currentType);
        // The result is set only on a change. Otherwise finish returns no RESULT_OK. The incoming
        // intent is reused, so its other extras go back as well.
        if (preDuration != currentType) {
            Intent intent = getIntent();
            intent.putExtra("result", currentType);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Integer division makes the round trip lossy: progress 66 gives 2970 / 100 = 29, not the
        // original 30. Any value of 3 or less, including progress 0, becomes 3.
        currentType = seekBar.getProgress() * 45 / 100;
        if (currentType <= 3) {
            currentType = 3;
        }
    }
}
