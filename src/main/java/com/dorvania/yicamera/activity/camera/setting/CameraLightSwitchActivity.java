/*
 * Lets the user pick a night mode for a camera and, in auto mode, a duration of 6 to 45 seconds on
 * a seek bar. The starting mode and duration arrive as the "LightSwitch" and "result" intent
 * extras. onClick changes the mode, the seek bar changes the duration, and updateDurationView
 * keeps the floating value label in step. Leaving through the navigation icon or back returns both
 * values as a result, but only when either differs from what came in.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.log.AntsLog;

public class CameraLightSwitchActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {
    private LabelLayout onLayout;
    private LabelLayout offLayout;
    private LabelLayout autoLayout;
    /**
     * Mode codes used throughout are 0 off, 1 on and 2 auto. A missing extra gives -1, which
     * leaves every icon enabled and the duration panel hidden.
     */
    private int lightSwitchMode = 0;
    /**
     * Kept unchanged after onCreate so onNavigationIconClick can tell whether the user altered the
     * mode.
     */
    private int originalLightSwitchMode = 0;
    private SeekBar frequencySeekBar;
    private LinearLayout bottomLayout;
    private TextView minDurationView;
    private TextView maxDurationView;
    private TextView currentDurationView;
    private int duration = 0;
    /**
     * Raw incoming value, kept before clamping. If it was outside 6..45, the clamped duration
     * differs from it, so a result is returned on exit even without user changes.
     */
    private int initialDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_light_switch);
        setTitle(R.string.yiiot_night_mode);

        autoLayout = findView(R.id.llAuto);
        onLayout = findView(R.id.llOn);
        offLayout = findView(R.id.llOff);
        autoLayout.setOnClickListener(this);
        onLayout.setOnClickListener(this);
        offLayout.setOnClickListener(this);
        minDurationView = findView(R.id.min_duration);
        maxDurationView = findView(R.id.max_duration);
        currentDurationView = findView(R.id.current_duration);

        bottomLayout = findView(R.id.ll_bottom);
        originalLightSwitchMode = lightSwitchMode = getIntent().getIntExtra("LightSwitch", -1);
        TextView summaryView = autoLayout.getDescriptionView();
        summaryView.setSingleLine(false);
        // An option's icon is disabled when it is the selected one, so for modes 0 to 2 exactly
        // one of the three icons is disabled.
        autoLayout.getIconView().setEnabled(lightSwitchMode != 2);
        onLayout.getIconView().setEnabled(lightSwitchMode != 1);
        offLayout.getIconView().setEnabled(lightSwitchMode != 0);
        // The duration panel applies only to auto mode.
        if (lightSwitchMode == 2) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        frequencySeekBar = findView(R.id.frequencySeekBar);
        initialDuration = getIntent().getIntExtra("result", 0);
        duration = initialDuration;
        if (duration <= 6)
            duration = 6;
        if (duration > 45)
            duration = 45;

        AntsLog.e("CameraLightSwitchActivity", "=CameraYunTaiSettingActivity onCreate=result=" + initialDuration);

        // Progress 0..100 maps onto 6..45 s, a span of 39 (written here as 100 - 61).
        frequencySeekBar.setMax(100);
        frequencySeekBar.setOnSeekBarChangeListener(this);

        updateDurationView(duration);
        if (duration >= 6) {
            // Inverse of onProgressChanged, rounded up when the division is not exact. For 20 s,
            // 1400 / 39 is 35 remainder 35, so progress becomes 36, and 36 * 39 / 100 + 6 gives
            // back 20, where 35 would give 19. The listener is already registered, so a progress
            // change re-derives duration through onProgressChanged, and the rounding keeps it
            // equal to the clamped value.
            if (((duration - 6) * 100) % (100 - 61) != 0) {
                frequencySeekBar.setProgress((duration - 6) * 100 / (100 - 61) + 1);
                AntsLog.e("CameraLightSwitchActivity", "=CameraYunTaiSettingActivity onCreate=result 111=" + initialDuration);
            } else {
                frequencySeekBar.setProgress((duration - 6) * 100 / (100 - 61));
                AntsLog.e("CameraLightSwitchActivity", "=CameraYunTaiSettingActivity onCreate=result 222=" + initialDuration);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer math truncates, so each progress step adds 0.39 s and several progress values
        // share one duration; 0 gives 6 and 100 gives 45.
        duration = (progress * (100 - 61) / 100) + 6;
        AntsLog.e("CameraLightSwitchActivity", "=CameraYunTaiSettingActivity onCreate=result 333=" + duration);
        updateDurationView(duration);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void updateDurationView(int duration) {
        // The label's left margin places it along the track, taken as the screen width less 30 dp
        // on each side. At 25 s it sits (25 - 6) / 39, about 49 %, of the way across.
        int width = ScreenUtils.screenWidth - ScreenUtils.dpToPx(30.0F) * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentDurationView.getLayoutParams();
        int deltaLeftMargin = (int) (width * ((duration - 6) * 100 / 39f) / 100);
        // Small dp nudges near each end of the range; at 45 s the full track width is pulled back
        // by 8 dp.
        if (duration < 10 && deltaLeftMargin > 0) {
            deltaLeftMargin += ScreenUtils.dpToPx(2.0F);
        }
        if (duration == 45) {
            deltaLeftMargin -= ScreenUtils.dpToPx(8.0F);
        } else if (duration > 35) {
            deltaLeftMargin -= ScreenUtils.dpToPx(2.0F);
        }
        layoutParams.leftMargin = deltaLeftMargin;
        currentDurationView.setLayoutParams(layoutParams);
        currentDurationView.setText(String.valueOf(duration) + "s");
        currentDurationView.setVisibility(View.VISIBLE);
        // The fixed end labels are hidden while the current value is within 5 s of them: the min
        // label below 11 s, the max label above 40 s.
        if (duration < 6+5)
            minDurationView.setVisibility(View.GONE);
        else
            minDurationView.setVisibility(View.VISIBLE);
        if (duration > 45-5)
            maxDurationView.setVisibility(View.GONE);
        else
            maxDurationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Without a change no result is set, so the caller gets the default cancelled result. The
        // duration guard repeats the lower clamp from onCreate.
        if (originalLightSwitchMode != lightSwitchMode || initialDuration != duration) {
            Intent data = new Intent();
            data.putExtra("LightSwitch", lightSwitchMode);
            if (duration <= 6)
                duration = 6;
            data.putExtra("result", duration);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same result logic as the navigation icon.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        // A click on any other view leaves the mode as it was but still refreshes the icons and
        // the panel.
        switch (v.getId()) {
            case R.id.llAuto:
                lightSwitchMode = 2;
                break;
            case R.id.llOn:
                lightSwitchMode = 1;
                break;
            case R.id.llOff:
                lightSwitchMode = 0;
                break;
        }
        autoLayout.getIconView().setEnabled(lightSwitchMode != 2);
        onLayout.getIconView().setEnabled(lightSwitchMode != 1);
        offLayout.getIconView().setEnabled(lightSwitchMode != 0);
        if (lightSwitchMode == 2) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }
}
