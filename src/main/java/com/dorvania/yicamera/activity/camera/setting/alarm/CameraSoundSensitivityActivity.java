/*
 * Shows a decibel scale that starts at the intent's value, or 80 if none is given, and returns the
 * scale's current value to the caller whenever the screen is left through back or the navigation
 * icon.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.view.DecibelScaleLine;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class CameraSoundSensitivityActivity extends SimpleBarRootActivity {
    private DecibelScaleLine decibelScale;

    private void initView() {
        decibelScale = findView(R.id.decibelScaleLine);
        Intent intent = getIntent();
        int decibel = intent.getIntExtra("intent_alarm_sound_sensitivity", 80);
        decibelScale.setDecibel(decibel);
    }

    @Override
    public void onBackPressed() {
        // The result is set on every back press, even if the value is unchanged, so the caller
        // always gets a value.
        Intent intent = new Intent();
        intent.putExtra("intent_alarm_sound_sensitivity", decibelScale.getDecibel());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onNavigationIconClick(View v) {
        // onBackPressed sets the result and finishes; after that, the base class's navigation
        // handling still runs.
        onBackPressed();
        super.onNavigationIconClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.yilife_android_smartDetection_soundSensitivity);
        setContentView(R.layout.activity_camera_sound_sensitivity);

        initView();
    }
}
